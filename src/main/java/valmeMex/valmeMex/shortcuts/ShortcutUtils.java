package valmeMex.valmeMex.shortcuts;

import android.net.Uri;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;

/**
 * Builds the ids and launch Uris of home-screen shortcuts. GuidDrzPair(ShortcutInfo) reads them
 * back.
 */
public final class ShortcutUtils {

    /**
     * Host of the shortcut Uri; MainActivity.handleIntent reads it through the appId and
     * shortcutDrzKey parameters (the "app" and "login" hosts take other branches).
     */
    private static final String SHORTCUT_URI_HOST = "shortcut";

    private ShortcutUtils() {
    }

    /**
     * The id is the app guid itself: DynanmicShortcutsManager reads the guid back from the id.
     */
    public static String generateShortcutId(GuidDrzPair guidDrzPair) {
        // Two pairs with the same guid but different zones get the same id.
        return guidDrzPair.appGuid;
    }

    /**
     * Builds url_scheme://shortcut?appId=<guid>&shortcutDrzKey=<zone>&createShortcut=false. The
     * false createShortcut makes MainActivity log the launch as a shortcut start.
     */
    public static Uri createAppSheetUriToStartApp(GuidDrzPair guidDrzPair) {
        // The zone is written as its name(). GuidDrzPair reads it back with DrzZone.fromString, so
        // the two must match. Uri.Builder encodes the values.
        return new Uri.Builder()
                .scheme(AppSheetApplication.getContext().getString(R.string.url_scheme))
                .authority(SHORTCUT_URI_HOST)
                .appendQueryParameter(MainActivity.APP_ID_QUERY_PARAMETER_NAME, guidDrzPair.appGuid)
                .appendQueryParameter(MainActivity.SHORTCUT_DRZ_QUERY_PARAMETER_NAME, guidDrzPair.drzZone.name())
                .appendQueryParameter(MainActivity.CREATE_SHORTCUT_QUERY_PARAMETER_NAME, String.valueOf(false))
                .build();
    }
}
