/*
 * Explains that a browser is needed and, on a button press, opens the browser's store listing:
 * first through a store app's market: URI, then through the store's web page, and as a last resort
 * shows a toast.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Tells the user that signing in needs a web browser and offers to install one from the store.
 */
public class MissingBrowserActivity extends Activity {
    private static final String BROWSER_PACKAGE = "com.android.chrome";
    private static final String STORE_URI = "market://details?id=" + BROWSER_PACKAGE;
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=" + BROWSER_PACKAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);
        findViewById(R.id.install_browser_button).setOnClickListener(v -> openStore());
    }

    private void openStore() {
        try {
            // A market: URI resolves only when a store app is installed; ActivityNotFoundException
            // signals that none is.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URI)));
        } catch (ActivityNotFoundException e) {
            Logger.logDebug("No store app, trying the store's web page");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL)));
            } catch (ActivityNotFoundException ex) {
                Logger.logDebugException("Nothing can open the store", ex);
                Toaster.displayToast(getString(R.string.missing_browser_store_missing));
                // Returning skips finish, so the explanation stays on screen after the toast.
                return;
            }
        }
        // Reached after either start succeeded; finishing removes this screen from the back stack.
        finish();
    }
}
