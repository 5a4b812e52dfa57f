/*
 * Robolectric tests that start MainActivity through an AppHost harness and check which URL the web
 * view loads. They cover a plain launch, the install referrer, launch intents, deep links and
 * calls made from the page. They also check the loading view, held scripts, memory and metric
 * callbacks, the localized close dialog and the back key. Each test launches with AppHost.launch,
 * then drives the activity with newIntent or call. It reads the outcome back through loadedUrl,
 * evaluated, lastEvaluated or dialog, and assertApp matches an app URL by its prefix, its from
 * parameter and its suffix.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.MetricsLogging.MetricsLogger;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.EventLogManager;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The "?" is added here so that a prefix check covers the host and the start of the query. EU
     * stays bare because it is also used to build paths and host names, so callers append "?"
     * themselves.
     */
    static final String GLOBAL = DrzZone.GLOBAL.getHost() + "?";
    static final String EU = DrzZone.EU.getHost();
    /**
     * Script text looked for among the evaluated scripts, as proof that the display theme was
     * applied for the current app.
     */
    static final String THEME = "window.AppModel.AppTemplate.Presentation.DisplayTheme";

    static String guid() {
        return UUID.randomUUID().toString();
    }

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static Intent link(String uri) {
        return intent().setData(Uri.parse(uri));
    }

    static void assertApp(AppHost host, String start, String guid, String end) {
        String url = host.loadedUrl();
        // All three parts must hold: the URL starts with start, contains "&from=<guid>&" with an
        // ampersand on both sides, and ends with end. An empty end matches any URL, and the URL
        // itself is the failure message. For example, start GLOBAL, guid "default" and end ""
        // accept any GLOBAL URL carrying "&from=default&".
        assertTrue(url, url.startsWith(start) && url.contains("&from=" + guid + "&") && url.endsWith(end));
    }

    @Test
    public void startShowsLoadingAndLoadsTheDefaultAppOnGlobalOrStaging() {
        AppHost host = AppHost.launch();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.loading_view).getVisibility());
        // With no extras or data, the app loaded is "default" on the global host, and
        // closeAfterSync is false.
        assertApp(host, GLOBAL, "default", "");
        assertTrue(host.loadedUrl().contains("&closeAfterSync=false&"));
        host = AppHost.launch(intent().putExtra(MainActivity.EXTRA_STAGING_ENVIRONMENT_KEY, true));
        assertApp(host, DrzZone.STAGING.getHost() + "?", "default", "");
    }

    @Test
    public void firstLaunchOpensTheAppTheInstallReferrerNames() {
        String app = guid();
        // The referrer names both the app and the EU host.
        AppHost.installReferrer("utm_source=" + app + "&ashost=" + Uri.parse(EU).getHost());
        AppHost host = AppHost.launch();
        assertApp(host, EU + "?", app, "");
        // The second launch falls back to the default app on the global host, so the referrer
        // counts only on the first launch.
        host = AppHost.launch();
        assertApp(host, GLOBAL, "default", "");
    }

    @Test
    public void launchIntentsOpenTrustedUrlsAppsAndDeepLinks() {
        String page = EU + "/page";
        AppHost host = AppHost.launch(intent().putExtra("url", page));
        assertEquals(page, host.loadedUrl());
        // Finishing the first page load is what triggers clearHistory on the web view.
        host.shadowWebView().getWebViewClient().onPageFinished(host.webView(), page);
        assertTrue(host.shadowWebView().wasClearHistoryCalled());
        // A url extra on a host outside the zones leaves the loaded page unchanged.
        host.newIntent(intent().putExtra("url", "https://evil.example/steal"));
        assertEquals(page, host.loadedUrl());

        String app = guid(), template = guid(), linked = guid();
        host.newIntent(intent().putExtra("appid", app));
        assertApp(host, GLOBAL, app, "");
        // When both are given, the template becomes the from value instead of appid, and ashost
        // moves the load to EU.
        host.newIntent(intent().putExtra("template", template).putExtra("appid", app)
                .putExtra("ashost", Uri.parse(EU).getHost()));
        assertApp(host, EU + "?", template, "");
        // In the custom-scheme link the app comes from appGuid, and the fragment is carried to the
        // end of the loaded URL.
        host.newIntent(link("valme://app?appGuid=" + linked + "#view=Orders"));
        assertApp(host, GLOBAL, linked, "#view=Orders");
        // An https link on a zone host takes the app from the path segment after /start/.
        host.newIntent(link(EU + "/start/" + app + "#row=7"));
        assertApp(host, EU + "?", app, "#row=7");

        host.newIntent(link("valme://login?returnticket=" + Uri.encode(page + "?t=1")));
        assertEquals(page + "?t=1", host.loadedUrl());
        host.newIntent(link("valme://login?returnticket=" + Uri.encode("https://evil.example/")));
        assertEquals(page + "?t=1", host.loadedUrl());
    }

    @Test
    public void pageNavigatesBetweenAppsSetsTheCurrentAppAndClosesTheShell() {
        AppHost host = AppHost.launch();
        String app = guid();
        host.call("navigateToApp", app, "#view=Home");
        assertApp(host, GLOBAL, app, "#view=Home");
        assertTrue(host.loadedUrl().contains("&closeAfterSync=false&"));
        // This variant differs only in setting closeAfterSync to true.
        host.call("navigateToAppAndCloseAfterSync", app, "#sync");
        assertTrue(host.loadedUrl().contains("&closeAfterSync=true&") && host.loadedUrl().endsWith("#sync"));

        host.call("onJavaScriptLoaded");
        host.call("setCurrentAppGuid", app, "EU", false);
        assertTrue(host.evaluated().contains(THEME));
        int seen = host.evaluated().size();
        // A repeat with the same guid, the zone in another case and the flag set to true evaluates
        // nothing more.
        host.call("setCurrentAppGuid", app, "eu", true);
        assertEquals(seen, host.evaluated().size());
        host.call("setCurrentTemplate", "Orders");
        assertEquals("Orders", host.activity.getCurrentAppLongName());

        host.call("hideLoadingView");
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.loading_view).getVisibility());
        assertFalse(host.activity.isFinishing());
        // closeAppSheet finishes the activity.
        host.call("closeAppSheet", "about:blank");
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void pageReadinessRunsHeldScriptsAndCallbacks() {
        EventLogManager.getInstance().setEventLogListener(null);
        String app = guid();
        AppHost host = AppHost.launch(link("valme://open?appId=" + app + "&createShortcut=false"));
        assertApp(host, GLOBAL, app, "");
        // Each of these happens before onJavaScriptLoaded, so the resulting scripts are held and
        // nothing is evaluated yet.
        host.call("setCurrentAppGuid", guid(), "EU", false);
        host.call("registerOutOfMemoryCallback", "oom({0})");
        host.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        host.settle();
        assertTrue(host.evaluated().toString(), host.evaluated().isEmpty());

        // Readiness runs the held scripts: user information, the theme and shortcutAppStart, even
        // though the link asked for createShortcut=false.
        host.call("onJavaScriptLoaded");
        List<String> js = host.evaluated();
        assertTrue(js.toString(), js.contains("AppState.UserInformation.Id") && js.contains(THEME)
                && js.stream().anyMatch(s -> s.contains("shortcutAppStart()")));

        // Together the two trims add exactly one script, the oom template with {0} replaced by
        // JSON whose trimLevel is running_critical.
        host.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        host.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        host.settle();
        assertTrue(host.lastEvaluated(), host.lastEvaluated().startsWith("oom({\"trimLevel\":\"running_critical\""));
        assertEquals(js.size() + 1, host.evaluated().size());

        // In the template, {0} takes the metric name, {1} the value and {2} a third argument that
        // is null here.
        host.call("registerMetricsCallback", "metric('{0}',{1},{2})");
        MetricsLogger.getInstance().recordPurpleHazeTranscriptLength(7);
        host.settle();
        assertEquals("metric('native_speech_recognition_transcript_length',7,null)", host.lastEvaluated());

        // Title and buttons come from this map, while the message has no entry and stays in
        // English. Buttons -1 and -2 are DialogInterface's positive and negative buttons.
        host.call("setNativeLocalizationStrings", "{\"Close the app?\":\"App schließen?\",\"Close\":\"Schließen\",\"Cancel\":\"Abbrechen\"}");
        host.call("goBack", false);
        assertEquals("App schließen?", shadowOf(host.dialog()).getTitle());
        assertEquals("There are no more pages to go back to.", shadowOf(host.dialog()).getMessage());
        assertEquals("Schließen", host.dialog().getButton(-1).getText());
        assertEquals("Abbrechen", host.dialog().getButton(-2).getText());
    }

    @Test
    public void backKeyRunsBackScriptThenGoesBackOrOffersToClose() {
        AppHost host = AppHost.launch();
        host.back();
        // The back key evaluates the back.js asset rather than navigating directly.
        assertEquals(AssetHelper.getAsset(host.activity, "back.js"), host.lastEvaluated());

        // With no history, goBack(true) offers the close dialog, and click(1) dismisses it without
        // moving the task back.
        host.call("goBack", true);
        assertEquals("Close the app?", shadowOf(host.dialog()).getTitle());
        host.click(1);
        assertNull(host.dialog());
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());

        // Once history exists, goBack(true) navigates back once and shows no dialog.
        host.shadowWebView().setCanGoBack(true);
        host.call("goBack", true);
        assertEquals(1, host.shadowWebView().getGoBackInvocations());
        assertNull(host.dialog());

        // goBack(false) skips navigation even though history exists and shows the dialog, where
        // click(0) moves the task to the back.
        host.call("goBack", false);
        assertEquals(1, host.shadowWebView().getGoBackInvocations());
        host.click(0);
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }
}
