/*
 * Displays a PDF as a vertical list of page images. onCreate uses the cached file when the offline
 * cache holds the url for the app; otherwise downloadPdf fetches the file into a new temp file and
 * records it in downloadedFile, which onDestroy deletes, while a cached file is left in place.
 * renderPdf draws the pages on a pool thread and posts each bitmap to the UI thread, where addPage
 * appends it and hides the message view; showError reuses that view and also shows a toast.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.storage.OfflineCache;

/**
 * Shows a PDF page by page. The file is taken from the offline cache of the app when it holds the
 * url, else it is downloaded with the auth cookie to a temp file that is deleted when the viewer closes.
 */
public class PdfViewerActivity extends Activity {
    private static final String EXTRA_PDF_URL = "pdf_url";
    private static final String EXTRA_APP_LONG_NAME = "appLongName";
    private static final String EXTRA_AUTH_COOKIE = "extra_auth_cookie";

    private LinearLayout pagesContainer;
    private TextView messageView;
    private File downloadedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        pagesContainer = findViewById(R.id.pdf_pages_container);
        messageView = findViewById(R.id.pdf_message);

        String url = getIntent().getStringExtra(EXTRA_PDF_URL);
        String appLongName = getIntent().getStringExtra(EXTRA_APP_LONG_NAME);
        String authCookie = getIntent().getStringExtra(EXTRA_AUTH_COOKIE);

        OfflineCache offlineCache = OfflineCache.getInstance();
        // The lookup is still null-checked after the containment check; a null entry falls through
        // to downloading.
        if (appLongName != null && offlineCache.containsCachedDataForUrl(appLongName, url)) {
            OfflineCache.CachedFileMetadata cachedFile = offlineCache.getCachedDataForUrl(appLongName, url);
            if (cachedFile != null) {
                Logger.logDebug("Showing PDF from the offline cache: " + url);
                renderPdf(new File(cachedFile.getFilePath()));
                // Returning skips the download and leaves downloadedFile null, so onDestroy
                // deletes nothing.
                return;
            }
        }
        downloadPdf(url, authCookie);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a file created by downloadPdf is deleted; a failed delete is only logged.
        if (downloadedFile != null && !downloadedFile.delete()) {
            Logger.logDebug("Failed to delete downloaded PDF " + downloadedFile.getPath());
        }
    }

    private void downloadPdf(String url, String authCookie) {
        final File destination;
        try {
            // createTempFile picks a unique name in the cache directory, so two viewers open at
            // once do not write the same file.
            destination = File.createTempFile("pdf_viewer", ".pdf", getCacheDir());
        } catch (IOException e) {
            Logger.logDebugException("Failed to create a temp file for the PDF", e);
            showError(R.string.pdf_download_failed);
            return;
        }
        // Recorded before the download starts, so onDestroy removes the temp file even when the
        // download fails.
        downloadedFile = destination;
        Logger.logDebug("Downloading PDF: " + url);
        FileDownloader.download(url, destination.getAbsolutePath(), authCookie, result -> {
            Logger.logDebug("PDF download finished: " + result.getStatus());
            if (result.getStatus() == Status.Success) {
                renderPdf(destination);
            } else {
                // The Throwable only carries a message for logDebugException; nothing was thrown
                // here.
                Logger.logDebugException("Failed to download PDF. url: " + url, new Throwable("PDF download failed"));
                runOnUiThread(() -> showError(R.string.pdf_download_failed));
            }
        });
    }

    /**
     * Renders every page to a bitmap as wide as the screen off the UI thread, and adds each one to
     * the page list as it is ready.
     */
    private void renderPdf(File pdfFile) {
        // Read on the calling thread before the pool task starts; every page is scaled to this
        // width.
        final int pageWidth = getResources().getDisplayMetrics().widthPixels;
        ThreadPoolManager.execute(() -> {
            // try-with-resources closes the renderer before the descriptor, the reverse of their
            // opening order.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                int pageCount = renderer.getPageCount();
                Logger.logDebug("Rendering PDF with " + pageCount + " pages");
                // A document with no pages is reported as a render failure instead of showing an
                // empty list.
                if (pageCount == 0) {
                    runOnUiThread(() -> showError(R.string.pdf_render_failed));
                    return;
                }
                for (int i = 0; i < pageCount; i++) {
                    Bitmap bitmap;
                    // PdfRenderer allows only one open page at a time, so each page is closed
                    // before the next is opened.
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // The height keeps the page's aspect ratio at the screen width: a 612x792
                        // page at 1080 px wide gives round(792*1080/612) = 1398. The Math.max
                        // calls keep the divisor and the bitmap height at least 1.
                        int pageHeight = Math.max(1, Math.round((float) page.getHeight() * pageWidth / Math.max(1, page.getWidth())));
                        bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                        // A new ARGB_8888 bitmap is transparent, so the page is drawn over white
                        // instead.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                    final Bitmap pageBitmap = bitmap;
                    // Each page is posted as soon as it is rendered, so early pages appear while
                    // later ones are still drawn, and the queued posts keep page order.
                    runOnUiThread(() -> addPage(pageBitmap));
                }
            } catch (IOException | RuntimeException | Error e) {
                // Errors too: bitmaps of a large PDF can run out of memory; the viewer then says it failed.
                Logger.logDebugException("Failed to render PDF " + pdfFile.getPath(), e);
                // Pages added before the failure stay in the list; the message becomes visible
                // alongside them.
                runOnUiThread(() -> showError(R.string.pdf_render_failed));
            }
        });
    }

    private void addPage(Bitmap pageBitmap) {
        // Hidden once the first page arrives; showError makes it visible again.
        messageView.setVisibility(View.GONE);
        ImageView pageView = new ImageView(this);
        // With adjustViewBounds the view's height follows the bitmap's aspect ratio under the
        // MATCH_PARENT width.
        pageView.setAdjustViewBounds(true);
        pageView.setImageBitmap(pageBitmap);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 4 dp between pages, converted to pixels: at density 2.75 that is round(11.0) = 11 px.
        params.bottomMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        pagesContainer.addView(pageView, params);
    }

    private void showError(int messageId) {
        String message = getString(messageId);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // The message appears both in the view and as a toast.
        Toaster.displayToast(message);
    }
}
