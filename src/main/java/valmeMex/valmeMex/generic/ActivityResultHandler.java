package valmeMex.valmeMex.generic;

import android.content.Intent;

/**
 * Handles the result of an activity started for a result with the request code it was registered
 * under (see WebViewActivity.addOnActivityResultHandler).
 */
public interface ActivityResultHandler {
    /**
     * data may be null, for example when the started activity was cancelled.
     */
    void onActivityResult(int resultCode, Intent data);
}
