package valmeMex.valmeMex.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.util.Util;

/**
 * The main WebView's client: answers requests from the offline cache of the current app and from
 * photo storage, shows the loading view while a page loads, and sends links to untrusted hosts
 * out of the app.
 */
public class MainWebViewClient extends WebViewClient {

    private final MainActivity activity;
    private final OfflineCache offlineCache;
    private final PhotoStorage photoStorage;

    public MainWebViewClient(MainActivity activity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        this.activity = activity;
        this.offlineCache = offlineCache;
        this.photoStorage = photoStorage;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shown on every page start, including reloads and redirects.
        activity.showLoadingView();
    }

    /**
     * Clears the back stack once the page that asked for it has loaded, so that page becomes the
     * first one.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is read and reset in one call, so only the first page finished after the
        // request clears history. clearHistory keeps the current entry, which is why it runs after
        // loading.
        if (activity.getAndResetShouldClearHistoryAfterLoad())
            view.clearHistory();
    }

    /**
     * Main-frame links to trusted hosts stay in the WebView; any other link is handed to the app
     * that views it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Subframe requests are never sent out, whatever their host. Returning false lets the
        // WebView load the url itself.
        if (!request.isForMainFrame() || Util.isTrustedUrl(url))
            return false;

        Logger.logDebug("Opening untrusted url outside the WebView: " + url);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        } catch (ActivityNotFoundException e) {
            Logger.logDebugException("No app can open url: " + url, e);
        }
        // True even when no app took the url, so the WebView never loads an untrusted main-frame
        // url.
        return true;
    }

    /**
     * A url cached for the current app is answered from its file. A url whose last path segment is
     * a photo token is answered with that stored photo. Anything else goes to the network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        // WebView calls this off the main thread for every request, so each one costs a database
        // query. The match is on the exact url string, so a different query string misses. A null
        // app name finds nothing.
        OfflineCache.CachedFileMetadata cachedFile = offlineCache.getCachedDataForUrl(activity.getCurrentAppLongName(), uri.toString());
        if (cachedFile != null) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(cachedFile.getFilePath()), null,
                        new FileInputStream(cachedFile.getFilePath()));
            } catch (FileNotFoundException e) {
                // A record whose file is gone falls through to the photo check and then the
                // network.
                Logger.logDebugException("Cached file is missing, loading from the network: " + cachedFile.getFilePath(), e);
            }
        }

        String lastPathSegment = uri.getLastPathSegment();
        if (Util.isGuid(lastPathSegment)) {
            WebResourceResponse photoResponse = getPhotoResponse(lastPathSegment);
            if (photoResponse != null)
                return photoResponse;
        }

        // The default answer is null, which lets the WebView fetch from the network.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * @return the stored photo of the token, or null when the token is not one photo storage holds
     */
    private WebResourceResponse getPhotoResponse(String token) {
        String filePathOrUri;
        try {
            filePathOrUri = photoStorage.getFilePathOrUriForToken(token);
        } catch (SQLiteDoneException e) {
            return null;
        }

        try {
            // Example: a path ending in ".jpg" gives image/jpeg by name. Content Uris ask their
            // provider instead.
            String mimeType = filePathOrUri.startsWith("content://")
                    ? AppSheetApplication.getContext().getContentResolver().getType(Uri.parse(filePathOrUri))
                    : URLConnection.guessContentTypeFromName(filePathOrUri);
            return new WebResourceResponse(mimeType, null, StorageUtils.getInputStream(filePathOrUri));
        } catch (FileNotFoundException e) {
            // A token whose file was removed loads from the network like an unknown one.
            Logger.logDebugException("Stored photo is missing for token " + token, e);
            return null;
        }
    }
}
