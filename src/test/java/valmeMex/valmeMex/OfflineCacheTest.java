/*
 * Robolectric tests of offline caching of template files, of the file downloader behind it, and of
 * the WebViewClient that serves cached files and routes navigation. A local MockWebServer answers
 * every request with "body of <path>", or with 404 for paths under /missing. A mutable status lets
 * a test make later downloads fail. Host tests fill the cache through bridge calls and then ask
 * the client to intercept requests, checking the served body and that the server request count
 * stays the same. The OfflineCache singleton is also driven directly, to check that caches are
 * kept per template and that existing files survive failed downloads.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.ImageEdit.ImageEditActivity;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.storage.OfflineCache;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Read on the server's dispatch thread, so the field is volatile so that a change from the
     * test thread is seen there.
     */
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        // Paths starting with /missing always get 404; all others get the current status and a
        // body naming the path.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/missing") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setResponseCode(status).setBody("body of " + request.getPath());
            }
        });
        // Port 0 lets the system pick a free port; url() reads it back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void await(AppHost host, BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
            host.settle();
    }

    /**
     * A minimal GET request for the main frame with no headers, enough for the client's intercept
     * and override checks.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void cachedFilesAreServedToTheWebViewUntilCleared() throws Exception {
        AppHost host = AppHost.launch();
        host.call("onJavaScriptLoaded");
        String template = "Inventory " + UUID.randomUUID();
        host.call("setCurrentTemplate", template);
        WebViewClient client = host.shadowWebView().getWebViewClient();

        // The files are passed as a JSON string. The call with "[not json" later gets no callback
        // and makes no request.
        host.call("cacheFiles", new JSONArray().put(url("/a.css")).put(url("/b.js")).toString(), template, "cached()");
        await(host, () -> host.evaluated().contains("cached()"));
        host.call("cacheFilesArray", new JSONArray().put(url("/c.png")).put(url("/d.json")), template, "arrayCached()");
        await(host, () -> host.evaluated().contains("arrayCached()"));
        host.call("cacheFiles", "[not json", template, "refused()");

        // Each successful call reports done 2 of total 2 for this template. Two such progress
        // scripts, one per call, are expected.
        String progress = "onCachingProgress(" + new JSONObject().put("templateName", template).put("done", 2).put("total", 2) + ")";
        assertEquals(2, host.evaluated().stream().filter(s -> s.endsWith(progress)).count());
        assertTrue(host.evaluated().contains("cached()"));
        assertTrue(host.evaluated().contains("arrayCached()"));
        assertFalse(host.evaluated().contains("refused()"));
        assertEquals(4, server.getRequestCount());
        // A cached file is served from disk: the request count stays at the 4 made while caching.
        assertEquals("body of /b.js", read(client.shouldInterceptRequest(host.webView(), request(url("/b.js")))));
        assertEquals("body of /c.png", read(client.shouldInterceptRequest(host.webView(), request(url("/c.png")))));
        // A URL that was never cached gives null, so the WebView would fetch it itself.
        assertNull(client.shouldInterceptRequest(host.webView(), request(url("/e.css"))));
        assertEquals(4, server.getRequestCount());

        host.call("clearCache");
        assertNull(client.shouldInterceptRequest(host.webView(), request(url("/b.js"))));
    }

    @Test
    public void cacheIsPerTemplateAndKeepsOnlyGoodDownloads() throws Exception {
        OfflineCache cache = OfflineCache.getInstance();
        String template = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
        String good = url("/good.txt"), missing = url("/missing.txt");

        cache.setCachedFilesForAppTemplate(template, "secret", new String[]{good, missing}, null);
        // The auth argument is sent as a cookie on the download request.
        assertEquals(".JEENEEATH=secret", server.takeRequest().getHeader("Cookie"));
        assertTrue(cache.containsCachedDataForUrl(template, good));
        // A 404 response is not stored.
        assertFalse(cache.containsCachedDataForUrl(template, missing));
        assertFalse(cache.containsCachedDataForUrl(other, good));
        File file = new File(cache.getCachedDataForUrl(template, good).getFilePath());
        assertEquals("body of /good.txt", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // From here every download returns 500. Re-caching must keep the earlier good file and
        // content, and must not add the new URL.
        status = 500;
        cache.setCachedFilesForAppTemplate(template, null, new String[]{good, url("/new.txt")}, null);
        assertTrue(cache.containsCachedDataForUrl(template, good));
        assertEquals("body of /good.txt", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(cache.containsCachedDataForUrl(template, url("/new.txt")));
    }

    @Test
    public void downloaderReportsSuccessAndFailure() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        Status[] results = new Status[2];
        // The downloader reports through callbacks, possibly on another thread, so the latch waits
        // up to 10 seconds for both.
        CountDownLatch done = new CountDownLatch(2);
        FileDownloader.download(url("/icon.png"), new File(dir, "ok").getPath(), null, r -> { results[0] = r.getStatus(); done.countDown(); });
        FileDownloader.download(url("/missing.png"), new File(dir, "no").getPath(), null, r -> { results[1] = r.getStatus(); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(Status.Success, results[0]);
        assertEquals("body of /icon.png", new String(Files.readAllBytes(new File(dir, "ok").toPath()), StandardCharsets.UTF_8));
        assertEquals(Status.Failure, results[1]);
        // A failed download leaves no file at the target path.
        assertFalse(new File(dir, "no").exists());
    }

    @Test
    public void markupTakesACachedImageFromTheCache() throws Exception {
        AppHost host = AppHost.launch();
        String template = UUID.randomUUID().toString(), image = url("/photo.jpg");
        host.call("setCurrentTemplate", template);
        OfflineCache.getInstance().setCachedFilesForAppTemplate(template, null, new String[]{image}, null);

        host.call("editImageMarkup", new JSONObject().put("src", image).put("callback", "edited({0})").toString());
        // The edit screen starts only after the image is found, so the test settles until an
        // intent appears.
        await(host, () -> !host.started.isEmpty());

        // The only request is the one made while caching: the image for markup comes from the
        // cache, not a new fetch.
        assertEquals(1, server.getRequestCount());
        Intent edit = host.started.get(host.started.size() - 1);
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen receives a path to a file holding the cached bytes.
        File copy = new File(edit.getStringExtra("photo_path_key"));
        assertEquals("body of /photo.jpg", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void clientClearsHistoryOnceAndSendsOtherHostsOut() {
        String start = DrzZone.GLOBAL.getHost() + "/start/" + UUID.randomUUID();
        // The start URL is given as an intent extra and is loaded as the first page.
        AppHost host = AppHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("url", start));
        WebViewClient client = host.shadowWebView().getWebViewClient();
        assertEquals(start, host.loadedUrl());

        client.onPageFinished(host.webView(), start);
        // The first finished page clears history, leaving no back entries.
        assertTrue(host.shadowWebView().wasClearHistoryCalled());
        assertEquals(0, host.webView().copyBackForwardList().getSize());

        host.shadowWebView().pushEntryToHistory(start + "#next");
        client.onPageFinished(host.webView(), start + "#next");
        // A later finished page does not clear again, so the pushed entry stays.
        assertEquals(1, host.webView().copyBackForwardList().getSize());

        // A URL that begins with the start URL stays in the WebView. The local server URL is
        // overridden, and after settling it is opened through an intent carrying that URI.
        assertFalse(client.shouldOverrideUrlLoading(host.webView(), request(start + "/next")));
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), request(url("/elsewhere"))));
        host.settle();
        assertEquals(Uri.parse(url("/elsewhere")), host.started.get(host.started.size() - 1).getData());
    }
}
