/*
 * Robolectric tests that drive the app through AppHost bridge calls and check what leaves it: the
 * intents it starts, the scripts it evaluates, its toasts, and the screens those intents open.
 * setUp gives each test a freshly launched host and a MockWebServer on loopback, which tearDown
 * shuts down. Started intents are read from host.started, newest last. open first checks that the
 * newest intent targets the expected activity and only then lets the host open it, so a bridge
 * call that starts an intent must come before each open. The PDF tests serve the two-page document
 * below and read back its pages as orientations through pdfShown.
 */
package valmeMex.valmeMex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.activities.BarcodeScannerActivity;
import valmeMex.valmeMex.activities.DiagnosticsActivity;
import valmeMex.valmeMex.activities.MissingBrowserActivity;
import valmeMex.valmeMex.activities.PdfViewerActivity;
import valmeMex.valmeMex.activities.ScanActivity;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.notifications.MessagingService;
import valmeMex.valmeMex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class OutsideContentTest {
    /** Two pages: a portrait one whose size comes from the page tree, and a landscape one. */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";
    /**
     * Rebuilt for each test; within one test its started intents and evaluated scripts only grow,
     * which is why assertions read the newest entries.
     */
    private AppHost host;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        host = AppHost.launch();
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test frees the port and drops any responses a test queued but
        // never used.
        server.shutdown();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was started, so each use must follow a call
     * that starts an intent.
     */
    private Intent last() {
        return host.started.get(host.started.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) throws Exception {
        // The class name is checked first because the cast below is unchecked: a wrong screen
        // would otherwise fail only later, where the caller uses the result.
        assertEquals(type.getName(), last().getComponent().getClassName());
        return (T) host.open();
    }

    /**
     * Resolves resource ids against the application, so expected messages follow the current
     * resources instead of copied text.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the whole content URI through the content resolver and decodes it with the platform
     * default charset; used for files the app attaches to share and mail intents.
     */
    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    /** What the viewer shows once it is done: its message, or its pages' sizes. */
    private String pdfShown(PdfViewerActivity viewer) {
        TextView message = viewer.findViewById(R.id.pdf_message);
        LinearLayout pages = viewer.findViewById(R.id.pdf_pages_container);
        // Settles the host up to 20 times while the message still reads as loading and no page
        // view exists; whichever changes first ends the wait, and after 20 rounds the state at
        // that moment is returned.
        for (int i = 0; i < 20 && message.getText().toString().equals(text(R.string.pdf_loading)) && pages.getChildCount() == 0; i++)
            host.settle();
        // No page views means the viewer ended on a message, such as the download-failed or
        // render-failed text.
        if (pages.getChildCount() == 0)
            return message.getText().toString();
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Each child must be an ImageView holding a BitmapDrawable; a page 842 wide and 595
            // high reads as landscape, 612 by 792 as portrait, and equal sides count as portrait.
            Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
            sizes.append(page.getWidth() > page.getHeight() ? "landscape " : "portrait ");
        }
        // Trimming drops the space after the last word, giving "portrait landscape".
        return sizes.toString().trim();
    }

    @Test
    public void scanBarcodePassesTheScannedTextEscapedAndAFailedScanEndsWithoutIt() throws Exception {
        host.call("onJavaScriptLoaded");
        // The queued text holds an apostrophe so the test can see it escaped inside the
        // single-quoted callback.
        QueuedCodeScanner.queue("QR_CODE it's");
        host.call("scanBarcode", "onScan('{0}')");
        assertEquals("onScan('{0}')", last().getStringExtra("callback"));
        open(BarcodeScannerActivity.class);
        // {0} is replaced with the scanned text, its quote escaped: it's becomes it\'s.
        assertEquals("onScan('it\\'s')", host.lastEvaluated());
        // The barcodeScan event is evaluated just before the callback, so it is second to last.
        String scanEvent = host.evaluated().get(host.evaluated().size() - 2);
        assertTrue(scanEvent, scanEvent.contains("barcodeScan(") && scanEvent.contains("\"symbology\":\"QR Code\""));
        assertTrue(scanEvent.contains("\"scanSucceeded\":true"));

        // Nothing is queued now, so QueuedCodeScanner fails the scan as unavailable; the screen
        // must finish cancelled, report scanSucceeded false and show the failure toast.
        host.call("scanBarcode", "onScan('{0}')");
        BarcodeScannerActivity scanner = open(BarcodeScannerActivity.class);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(host.lastEvaluated(), host.lastEvaluated().contains("\"scanSucceeded\":false"));
        assertEquals(text(R.string.barcode_scanner_failed), host.latestToast());
    }

    @Test
    public void scanCodeEndsWithoutResultWhenTheLicenceIsRefused() throws Exception {
        // The key goes through unchanged as the custom_api_key extra; when the licence is refused
        // the screen finishes cancelled with no result intent.
        host.call("scanCode", "onCode('{0}')", "some-key");
        assertEquals("some-key", last().getStringExtra("custom_api_key"));
        ScanActivity scanner = open(ScanActivity.class);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
        assertEquals(text(R.string.scanner_license_refused), host.latestToast());
    }

    @Test
    public void pdfLinkOpensTheViewerWhichDownloadsWithTheCookie() throws Exception {
        // The cookie is set on every zone's host, so the test holds whichever zone the app treats
        // as current.
        for (DrzZone zone : DrzZone.values())
            CookieManager.getInstance().setCookie(zone.getHost(), ".JEENEEATH=tok-1");
        server.enqueue(new MockResponse().setBody(PDF));
        String url = server.url("/files/report.pdf").toString();
        // A URL whose path ends in .pdf goes to the in-app viewer, with the cookie's value and the
        // app name as extras.
        host.call("externalLink", url);
        assertEquals(url, last().getStringExtra("pdf_url"));
        assertEquals("tok-1", last().getStringExtra("extra_auth_cookie"));
        assertTrue(last().hasExtra("appLongName"));

        PdfViewerActivity viewer = open(PdfViewerActivity.class);
        // Waits up to 10 seconds for the viewer's download; on timeout takeRequest returns null
        // and getPath fails.
        RecordedRequest request = server.takeRequest(10, SECONDS);
        assertEquals("/files/report.pdf", request.getPath());
        // The viewer sends the value back under the .JEENEEATH name.
        assertEquals(".JEENEEATH=tok-1", request.getHeader("Cookie"));
        // Page 3 inherits 612 by 792 from the page tree; page 4 declares 842 by 595.
        assertEquals("portrait landscape", pdfShown(viewer));
    }

    @Test
    public void linksOpenOutsideTheApp() {
        host.call("externalLink", "intent://scan/#Intent;scheme=zxing;package=com.example.reader;component=com.example.reader/.Secret;end");
        Intent outside = last();
        assertNull(outside.getComponent());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("zxing://scan/", outside.getDataString());

        host.call("externalLink", "https://example.com/page");
        assertEquals(Intent.ACTION_VIEW, last().getAction());
        assertEquals("https://example.com/page", last().getDataString());
        // The session extra shows an ordinary https link opens in a custom tab.
        assertTrue(last().hasExtra("android.support.customtabs.extra.SESSION"));

        host.call("openInNativeBrowser", "https://example.com/native");
        assertEquals("https://example.com/native", last().getDataString());
        // A geo URI is sent to the maps package named in the assertion below.
        host.call("openMap", "geo:0,0?q=Berlin");
        assertEquals("geo:0,0?q=Berlin", last().getDataString());
        assertEquals("com.google.android.apps.maps", last().getComponent().getPackageName());
    }

    @Test
    public void signInOpensThePageAndMissingBrowserOffersTheStore() throws Exception {
        host.call("GoogleSignIn", "https://accounts.example.com/signin");
        assertEquals("https://accounts.example.com/signin", last().getDataString());
        // After opening the page the app tells the page through an onNativeExternalLogin script.
        assertTrue(host.lastEvaluated().contains("onNativeExternalLogin"));

        host.call("triggerChromeInstall");
        MissingBrowserActivity screen = open(MissingBrowserActivity.class);
        screen.findViewById(R.id.install_browser_button).performClick();
        // Lets posted work run so the store intent is in host.started before it is read.
        host.settle();
        assertEquals("market://details?id=com.android.chrome", last().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareTextStartsTheChooserWithTheFileReadable() throws Exception {
        // With only subject and body, the send intent carries them as extras and is wrapped in a
        // chooser.
        host.call("shareText", "Subject", "Body");
        Intent send = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, last().getAction());
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // With a file name and base64 content, the app writes the file and attaches its URI; the
        // read grant must be on the inner send intent so the receiving app can open it.
        host.call("shareText", "Subject", "Body", "note.txt", "aGVsbG8=");
        send = last().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("hello", read(file));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void diagnosticsShowVersionsAndTokenAndMailTheLog() throws Exception {
        // A random token can only match if this test delivered it.
        String token = "token-" + UUID.randomUUID();
        // Delivers the token the way the messaging service receives a new one, before the
        // diagnostics screen reads it.
        Robolectric.setupService(MessagingService.class).onNewToken(token);
        host.call("openDiagnosticsActivity");
        DiagnosticsActivity screen = open(DiagnosticsActivity.class);
        String shown = ((TextView) screen.findViewById(R.id.diagnostics_text)).getText().toString();
        assertTrue(shown, shown.contains("Device name: "));
        assertTrue(shown.contains("Android version: 15"));
        assertTrue(shown.contains("version name: 17.1"));
        assertTrue(shown.contains("notification token: " + token));

        // The send button starts a chooser around ACTION_SEND whose attached log must contain the
        // bridge call that opened the screen.
        screen.findViewById(R.id.send_diagnostics_button).performClick();
        host.settle();
        Intent mail = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(read(mail.getParcelableExtra(Intent.EXTRA_STREAM)).contains("openDiagnosticsActivity"));
    }

    @Test
    public void pdfUrlsAreRecognised() {
        // Cases: the extension ignores case, a query may follow .pdf, a fileName parameter counts,
        // and a base64 i parameter is decoded and searched for fileName.
        assertTrue(Util.isPdfUrl("https://h.example/a/Report.PDF"));
        assertTrue(Util.isPdfUrl("https://h.example/a/report.pdf?v=2"));
        assertTrue(Util.isPdfUrl("https://h.example/get?fileName=r.pdf"));
        // A plain fileName that is not a PDF wins over a PDF name hidden in i.
        assertFalse(Util.isPdfUrl("https://h.example/get?fileName=r.txt&i=" + base64("fileName=r.pdf")));
        assertTrue(Util.isPdfUrl("https://h.example/get?i=" + base64("x=1&fileName=r.pdf")));
        assertFalse(Util.isPdfUrl("https://h.example/get?i=" + base64("fileName=r.png")));
        // An i value that cannot be decoded gives false rather than an exception.
        assertFalse(Util.isPdfUrl("https://h.example/get?i=%%%"));
        assertFalse(Util.isPdfUrl("https://h.example/pdf"));
        assertFalse(Util.isPdfUrl("mailto:a@h.example"));
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoding on one line, and Uri.encode escapes its + / = so the value
        // survives as a query parameter.
        return Uri.encode(android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP));
    }

    @Test
    public void pdfViewerUsesTheCachedCopyAndSaysWhenADownloadOrFileFails() throws Exception {
        // Responses are served in order: the PDF answers cacheFiles, the 404 answers the later
        // missing.pdf request.
        server.enqueue(new MockResponse().setBody(PDF));
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/cached.pdf").toString();
        host.call("cacheFiles", "[\"" + url + "\"]", "Template " + UUID.randomUUID(), "cached()");
        // Confirms cacheFiles downloaded the file before the link is opened.
        assertEquals("/cached.pdf", server.takeRequest(10, SECONDS).getPath());
        host.call("externalLink", url);
        assertEquals("portrait landscape", pdfShown(open(PdfViewerActivity.class)));
        // Still one request: the viewer showed the cached copy without downloading again.
        assertEquals(1, server.getRequestCount());

        host.call("externalLink", server.url("/missing.pdf").toString());
        assertEquals(text(R.string.pdf_download_failed), pdfShown(open(PdfViewerActivity.class)));
        // The second request got the 404, which the viewer reports as a failed download.
        assertEquals(2, server.getRequestCount());

        // The HTML body downloads fine but does not start with %PDF-, so PlainPdfRenderer throws
        // IOException and the viewer shows the render failure.
        server.enqueue(new MockResponse().setBody("<html>not a PDF</html>"));
        host.call("externalLink", server.url("/page.pdf").toString());
        assertEquals(text(R.string.pdf_render_failed), pdfShown(open(PdfViewerActivity.class)));
    }

    @Test
    public void intentUrlsLoseTheirComponentsAndBadOnesAreRefused() {
        // SEL; starts the selector's part of the intent URI, which names its own component.
        host.call("externalLink", "intent://x/#Intent;scheme=s;component=com.example.a/.A;"
                + "SEL;action=android.intent.action.VIEW;component=com.example.b/.B;end");
        Intent outside = last();
        assertNull(outside.getComponent());
        // Both the main intent and its selector lose their components, and the selector is marked
        // browsable too.
        assertNull(outside.getSelector().getComponent());
        assertTrue(outside.getSelector().hasCategory(Intent.CATEGORY_BROWSABLE));
        // The browser application id extra is set to the app's own package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                outside.getStringExtra("com.android.browser.application_id"));

        int started = host.started.size();
        // Without an end marker the intent URL cannot be parsed: nothing is started and the
        // generic error toast appears.
        host.call("externalLink", "intent://x/#Intent;scheme=s");
        assertEquals(started, host.started.size());
        assertEquals("An error has occurred", host.latestToast());
    }

    @Test
    public void sharedFileNamesStayInsideTheTempFolder() {
        // A plain name succeeds first, so the refusals below come from the names themselves.
        host.call("shareText", "S", "B", "inside.txt", "aGVsbG8=");
        // One name climbs out of the folder; the other climbs out and into a sibling folder whose
        // name starts the same.
        for (String name : new String[]{"../x.txt", "../temp_files2/x.txt"}) {
            int started = host.started.size();
            host.call("shareText", "S", "B", name, "aGVsbG8=");
            assertEquals(started, host.started.size());
            assertEquals(text(R.string.share_file_failed), host.latestToast());
        }
        // Neither refused name left a file under the files directory.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertFalse(new File(files, "x.txt").exists());
        assertFalse(new File(files, "temp_files2/x.txt").exists());
    }

    @Test
    public void withoutABrowserTheUserIsTold() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no
        // installed activity resolves, as on a device without a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.call("externalLink", "https://example.com/page");
        assertEquals(text(R.string.open_link_failed), host.latestToast());
        host.call("openInNativeBrowser", "https://example.com/n");
        assertEquals("No app can handle url: https://example.com/n", host.latestToast());
        host.call("externalLink", "intent://x/#Intent;scheme=s;package=com.example.none;end");
        // An intent URL naming an absent package gets a toast naming that package.
        assertEquals("No installed app can open com.example.none", host.latestToast());

        // Sign-in without a browser opens MissingBrowserActivity; with no store either, the
        // install button toasts and the screen stays open.
        host.call("GoogleSignIn", "https://accounts.example.com/signin");
        MissingBrowserActivity screen = open(MissingBrowserActivity.class);
        screen.findViewById(R.id.install_browser_button).performClick();
        host.settle();
        assertEquals(text(R.string.missing_browser_store_missing), host.latestToast());
        assertFalse(screen.isFinishing());
    }
}
