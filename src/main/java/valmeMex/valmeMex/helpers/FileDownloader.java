package valmeMex.valmeMex.helpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.generic.Status;

/**
 * Downloads remote files over HTTP, optionally sending the auth cookie.
 */
public class FileDownloader {

    /**
     * Name of the auth cookie whose value callers pass in.
     */
    private static final String AUTH_COOKIE_NAME = ".JEENEEATH";

    /**
     * One shared client, so all downloads reuse its connection pool. The 30 s limits apply to
     * connecting and to each read, not to the whole download.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build();

    private FileDownloader() {
    }

    public interface DownloadListener {
        void onDownloadComplete(DownloadResult result);
    }

    public static class DownloadResult {
        private final Status status;

        DownloadResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    /**
     * Downloads url into the destination path on a background thread, then tells the listener
     * (on that thread) whether it worked. An HTTP error answer counts as a failure.
     */
    public static void download(final String url, final String destination, final String authCookie, final DownloadListener listener) {
        // Runs on the pool, so the listener is called off the main thread and must post UI work
        // itself.
        ThreadPoolManager.execute(() -> {
            // Starts as Failure, so every path that does not finish the copy reports failure,
            // exceptions included.
            Status status = Status.Failure;
            // try-with-resources closes the response, and with it the body stream, on every path.
            try (Response response = downloadFileSync(url, authCookie)) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    // Creates missing parent directories and overwrites an existing file at
                    // destination.
                    FileUtils.copyInputStreamToFile(body.byteStream(), new File(destination));
                    status = Status.Success;
                } else {
                    Logger.logDebug("FileDownloader: download of " + url + " failed with HTTP " + response.code());
                }
            } catch (Exception e) {
                Logger.logDebugException("FileDownloader: failed to download " + url, e);
            }
            // Called exactly once per download, after the response is closed.
            listener.onDownloadComplete(new DownloadResult(status));
        });
    }

    /**
     * Runs the request on the calling thread. The caller closes the response.
     *
     * @param authCookie value of the auth cookie, sent in the Cookie header when not null
     */
    public static Response downloadFileSync(String url, String authCookie) throws IOException {
        // url() throws IllegalArgumentException for a URL that is not http or https. download
        // catches it as a failure.
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (authCookie != null)
            requestBuilder.header("Cookie", AUTH_COOKIE_NAME + "=" + authCookie);
        // Blocks and throws IOException on a network failure. An HTTP error status still returns a
        // Response.
        return client.newCall(requestBuilder.build()).execute();
    }
}
