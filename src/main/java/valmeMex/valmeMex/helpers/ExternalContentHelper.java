/*
 * Builds a Custom Tab intent themed from the app's theme string and launches it, falling back
 * first to a plain browser intent and then to a toast, so a missing handler never throws to the
 * caller.
 */
package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.util.Util;

/**
 * Opens links that leave the app: in a Custom Tab when a browser supports one, else in any browser.
 */
public class ExternalContentHelper {
    /**
     * Toolbar colours for the two themes as ARGB ints; the leading FF makes each fully opaque.
     */
    private static final int DARK_TOOLBAR_COLOR = 0xFF202124;
    private static final int LIGHT_TOOLBAR_COLOR = 0xFFFFFFFF;

    private ExternalContentHelper() {}

    /**
     * Opens the url outside the WebView, in the dark or light colours of the app's theme.
     */
    public static void openExternalUrl(Activity activity, String url, String appTheme) {
        Uri uri = Uri.parse(url);
        boolean isDark = Util.isThemeDark(appTheme);
        CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(isDark ? DARK_TOOLBAR_COLOR : LIGHT_TOOLBAR_COLOR)
                .build();
        // The scheme and the default params are both set, so the tab shows the chosen toolbar
        // colour in the app's own light or dark mode.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setColorScheme(isDark ? CustomTabsIntent.COLOR_SCHEME_DARK : CustomTabsIntent.COLOR_SCHEME_LIGHT)
                .setDefaultColorSchemeParams(colorSchemeParams)
                .build();
        try {
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            Logger.logDebug("No Custom Tab for " + url + ", opening a browser");
            // A plain ACTION_VIEW intent lets any installed browser take the link; a second
            // failure means no app at all can open it.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ex) {
                Logger.logDebugException("No app can open url: " + url, ex);
                Toaster.displayToast(activity.getString(R.string.open_link_failed));
            }
        }
    }
}
