package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

/**
 * Opens a sign-in page in a browser outside the WebView. The page returns to the app through the
 * url_scheme's login host, which MainActivity handles.
 */
public class ExternalBrowserLoginHelper {
    private ExternalBrowserLoginHelper() {}

    /**
     * Returns once the browser is started. The sign-in result arrives later through MainActivity,
     * not here.
     */
    public static void initiateExternalBrowserLogin(Activity activity, Uri loginUri) {
        try {
            new CustomTabsIntent.Builder().build().launchUrl(activity, loginUri);
        } catch (ActivityNotFoundException e) {
            Logger.logDebugException("No browser to sign in with", e);
            // launchUrl threw because no app handles the Intent. This screen is shown instead of
            // the sign-in failing silently.
            activity.startActivity(new Intent(activity, MissingBrowserActivity.class));
        }
    }
}
