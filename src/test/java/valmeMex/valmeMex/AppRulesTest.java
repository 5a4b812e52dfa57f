/*
 * Checks app rules through AppHost and helpers shared with StartJobsTest: which URLs are trusted,
 * how install referrers and deep links select the app and zone, how page calls reach the status
 * bar, cookies and crash logs, how localized strings fall back, and how JavaScript callback
 * parameters are quoted.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valmeMex.valmeMex.StartJobsTest.EU;
import static valmeMex.valmeMex.StartJobsTest.GLOBAL;
import static valmeMex.valmeMex.StartJobsTest.assertApp;
import static valmeMex.valmeMex.StartJobsTest.guid;
import static valmeMex.valmeMex.StartJobsTest.intent;
import static valmeMex.valmeMex.StartJobsTest.link;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void onlyPathsOnZoneHostsOverHttpsAreTrusted() {
        // Every zone host passes with a path, query and fragment after it.
        for (DrzZone zone : DrzZone.values())
            assertTrue(zone.name(), Util.isTrustedUrl(zone.getHost() + "/start/x?y=1#z"));
        String global = DrzZone.GLOBAL.getHost();
        // The host with no path, a query with no path, a longer host, user info, plain http, the
        // host inside another site's path, and a javascript URL are all rejected.
        for (String url : new String[]{global, global + "?a=1", global + ".evil.example/",
                global + "@evil.example/", global.replace("https:", "http:") + "/",
                "https://evil.example/" + global + "/", "javascript:location='" + global + "/'"})
            assertFalse(url, Util.isTrustedUrl(url));
    }

    @Test
    public void aReferrerWithoutAGuidLeavesTheDefaultApp() {
        // The referrer names a zone host but its utm_source is not a GUID, so the first launch
        // keeps the global default app.
        AppHost.installReferrer("utm_source=not-a-guid&ashost=" + Uri.parse(EU).getHost());
        assertApp(AppHost.launch(), GLOBAL, "default", "");
    }

    @Test
    public void deepLinksNeedAZoneHostAndStartPathAndKeepTheHashState() {
        AppHost host = AppHost.launch();
        String start = host.loadedUrl(), app = guid(), other = guid();
        // Each of these three links breaks one rule (a foreign host, no app after /start, a path
        // other than /start), so the loaded URL stays unchanged.
        host.newIntent(link("https://evil.example/start/" + app + "#a"));
        host.newIntent(link(EU + "/start"));
        host.newIntent(link(EU + "/open/" + app));
        assertEquals(start, host.loadedUrl());

        // Extra path segments after the app id still open that app on the EU host.
        host.newIntent(link(EU + "/start/" + app + "/more"));
        assertApp(host, EU + "?", app, "isCompliant=false#");
        String asia = DrzZone.ASIA_SOUTHEAST.getHost();
        // The host is matched without regard to case, and everything from the first # on,
        // including the second #, is kept as the hash.
        host.newIntent(link(asia.toUpperCase().replace("HTTPS", "https") + "/start/" + other + "#a=1#b"));
        assertApp(host, asia + "?", other, "#a=1#b");
        // The valme scheme with appGuid opens the app on the global host.
        host.newIntent(link("valme://app?appGuid=" + app));
        assertApp(host, GLOBAL, app, "isCompliant=false#");

        // This bridge call shows the invalid-deep-link toast, while the other app ends up loaded
        // on the global host.
        host.call("navigateToApp", other, "view=Home");
        assertEquals("Invalid deep link.", host.latestToast());
        assertApp(host, GLOBAL, other, "isCompliant=false");
    }

    @Test
    public void pageSettingsReachTheWindowCookiesAndCrashReporter() {
        AppHost host = AppHost.launch();
        assertEquals(Color.BLACK, host.activity.getWindow().getStatusBarColor());
        host.call("setStatusBarColor", "#FF336699");
        // An unparsable colour is ignored, so the earlier colour stays set.
        host.call("setStatusBarColor", "not a colour");
        assertEquals(0xFF336699, host.activity.getWindow().getStatusBarColor());

        CookieManager.getInstance().setCookie(EU, "session=1");
        host.call("clearCookies");
        assertNull(CookieManager.getInstance().getCookie(EU));

        EventLogManager.getInstance().setEventLogListener(js -> { });
        host.call("onJavaScriptLoaded");
        assertEquals("AppState.UserInformation.Id", host.lastEvaluated());
        // Answers the script that reads the user id with "17", which then appears in the crash
        // report's message.
        host.shadowWebView().getLastEvaluatedJavascriptCallback().onReceiveValue("17");
        host.call("logError", "Could not save", "save failed");
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        ShadowLog.LogItem report = reports.get(reports.size() - 1);
        assertTrue(report.msg, report.msg.startsWith("non-fatal (user 17,"));
        assertEquals("Could not save", report.throwable.getMessage());
    }

    @Test
    public void localizedTextFallsBackToTheDefaultString() {
        AppHost host = AppHost.launch();
        MainActivity activity = host.activity;
        String german = "{\"Cancel\":\"Abbrechen\"}";
        host.call("setNativeLocalizationStrings", german);
        assertEquals("Abbrechen", activity.getLocalizeStringOrDefault(R.string.cancel));
        assertEquals("Close", activity.getLocalizeStringOrDefault(R.string.close_dialog_ok_button));
        // After valid strings each time, every unusable value resets text to the built-in
        // defaults.
        for (Object unusable : new Object[]{"undefined", "{not json", "", JSONObject.NULL}) {
            host.call("setNativeLocalizationStrings", german);
            host.call("setNativeLocalizationStrings", unusable);
            assertEquals("Cancel", activity.getLocalizeStringOrDefault(R.string.cancel));
        }
    }

    @Test
    public void callbackParametersAreQuotedEscapedAndPlacedByIndex() {
        // The value holds an apostrophe, double quotes, placeholder text, a newline, a backslash
        // and $1, so the test shows that inserted text is escaped and is not scanned again for
        // placeholders.
        String value = "it's \"{1}\"\n\\$1";
        String js = new JsCallbackBuilder("f({1}, {0}, {2}, {0}, {3})")
                .insertStringParameter(value).insertStringParameter(null).insertBooleanParameter(true).toString();
        String quoted = "'it\\'s \\\"{1}\\\"\\n\\\\$1'";
        // {0} is filled in both places, the null parameter appears as bare null, and {3}, which
        // has no parameter, stays as written.
        assertEquals("f(null, " + quoted + ", true, " + quoted + ", {3})", js);
    }
}
