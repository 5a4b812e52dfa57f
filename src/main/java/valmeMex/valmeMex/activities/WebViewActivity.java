package valmeMex.valmeMex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Base of activities that host a WebView with a JavaScript interface.
 *
 * onCreate configures the WebView that the subclass returns from getWebView() (which must already
 * exist when super.onCreate is called), adds the JavaScript interface and registers the activity
 * result handlers. The subclass calls setupWebView() itself once its own fields are ready.
 */
public abstract class WebViewActivity extends ComponentActivity {

    /**
     * Maps each request code to a single handler.
     */
    private final Map<Integer, ActivityResultHandler> activityResultHandlers = new HashMap<>();

    private boolean allowCustomViews = false;

    // the permission request waiting for its answer; only one at a time
    private PermissionResultCallback pendingPermissionCallback;
    private int pendingPermissionRequestCode;
    private String pendingPermissionExplanation;

    protected abstract WebView getWebView();

    /**
     * @return the object the page reaches under getJavascriptInterfaceName()
     */
    protected abstract Object getJavascriptInterface();

    protected abstract String getJavascriptInterfaceName();

    /**
     * Called from onCreate; register the handlers with addOnActivityResultHandler here.
     */
    protected abstract void initializeActivityResultHandlers();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws NullPointerException if the subclass has not created its WebView before calling
        // super.onCreate.
        WebView webView = getWebView();
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for the page to reach the interface; DOM storage gives pages
        // localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // An object added this way is only visible to pages loaded afterwards, so it is registered
        // before any page loads.
        webView.addJavascriptInterface(getJavascriptInterface(), getJavascriptInterfaceName());

        // Runs last, so the handlers can rely on a WebView that is already configured.
        initializeActivityResultHandlers();
    }

    /**
     * Sets the WebChromeClient. With setAllowCustomViews(true) it shows the page's custom views
     * (e.g. full-screen video) over the whole window.
     */
    protected void setupWebView() {
        // Replaces any WebChromeClient set earlier.
        getWebView().setWebChromeClient(allowCustomViews ? new CustomViewChromeClient() : new WebChromeClient());
    }

    /**
     * Takes effect on the next setupWebView().
     */
    protected void setAllowCustomViews(boolean allowCustomViews) {
        this.allowCustomViews = allowCustomViews;
    }

    /**
     * Evaluates the script in the WebView on the UI thread.
     *
     * @param resultCallback gets the script's result as JSON; may be null
     */
    protected void executeJavascript(final String javascript, final ValueCallback<String> resultCallback) {
        // evaluateJavascript must be called on the UI thread; posting it there lets callers use
        // any thread.
        runOnUiThread(() -> getWebView().evaluateJavascript(javascript, resultCallback));
    }

    protected void executeJavascript(String javascript) {
        executeJavascript(javascript, null);
    }

    /**
     * Registers the handler for results of activities started with this request code, replacing
     * any handler registered before for it.
     */
    protected void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        activityResultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        // Results for request codes with no registered handler are only logged.
        if (handler != null)
            handler.onActivityResult(resultCode, data);
        else
            Logger.logDebug("no activity result handler for request code " + requestCode);
    }

    protected void explicitlyRequestPermission(List<String> permissions, int requestCode,
                                               PermissionResultCallback callback) {
        explicitlyRequestPermission(permissions, requestCode, callback, null);
    }

    /**
     * Asks for the permissions unless all are held already, in which case the callback is answered
     * at once with Success. Otherwise the callback is answered from onRequestPermissionsResult:
     * Success when every permission was granted, Failure otherwise.
     *
     * @param explanation shown in a dialog when the user refuses; null for none
     * @throws IllegalStateException while an earlier request still waits for its answer
     */
    protected void explicitlyRequestPermission(List<String> permissions, int requestCode,
                                               PermissionResultCallback callback, String explanation) {
        // Refuses a second request instead of overwriting the first one's callback, which would
        // then never be answered.
        if (pendingPermissionCallback != null)
            throw new IllegalStateException("A permission request is already in progress (request code "
                    + pendingPermissionRequestCode + ")");

        int[] results = new int[permissions.size()];
        boolean allGranted = true;
        for (int i = 0; i < permissions.size(); i++) {
            results[i] = checkSelfPermission(permissions.get(i));
            // With an empty list allGranted stays true, so the callback is answered at once with
            // an empty array.
            allGranted &= results[i] == PackageManager.PERMISSION_GRANTED;
        }

        if (allGranted) {
            // No system prompt and no pending state: the callback runs before this method returns.
            callback.onPermissionResult(results, Status.Success);
            return;
        }

        Logger.logDebug("requesting permissions: " + permissions);
        // Stored before the request is sent, because the answer arrives later in
        // onRequestPermissionsResult.
        pendingPermissionCallback = callback;
        pendingPermissionRequestCode = requestCode;
        pendingPermissionExplanation = explanation;
        requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Answers for other request codes, or answers that arrive with nothing pending, are
        // ignored.
        if (pendingPermissionCallback == null || requestCode != pendingPermissionRequestCode)
            return;

        // cleared first, so the callback may ask again
        PermissionResultCallback callback = pendingPermissionCallback;
        String explanation = pendingPermissionExplanation;
        pendingPermissionCallback = null;
        pendingPermissionExplanation = null;

        // an empty result means the request was interrupted: treated as refused
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults)
            allGranted &= result == PackageManager.PERMISSION_GRANTED;

        Logger.logDebug("permission results for " + Arrays.toString(permissions) + ": " + Arrays.toString(grantResults));
        // The explanation dialog appears only on refusal, and only when the caller gave an
        // explanation.
        if (!allGranted && explanation != null)
            displayErrorDialog(getString(R.string.permission_not_granted_dialog_title), explanation,
                    getString(R.string.permission_not_granted_ok_text));

        // The callback receives the system's grantResults as they are; the permissions are not
        // checked again.
        callback.onPermissionResult(grantResults, allGranted ? Status.Success : Status.Failure);
    }

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Shows a dialog with a single button that closes it.
     */
    protected void displayErrorDialog(String title, String message, String buttonText) {
        // Posted to the UI thread, so this may be called from any thread.
        runOnUiThread(() -> getAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .create()
                .show());
    }

    /**
     * Shows a dialog with a positive button and a Cancel button.
     *
     * @param positiveListener run when the positive button is pressed; null only closes the dialog
     * @param negativeListener run when Cancel is pressed; null only closes the dialog
     */
    protected void displayErrorDialog(String title, String message, String positiveText,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener) {
        // The Cancel label comes from getLocalizeStringOrDefault so that an override can localize
        // it.
        runOnUiThread(() -> getAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(getLocalizeStringOrDefault(R.string.cancel), negativeListener)
                .create()
                .show());
    }

    // MainActivity's public method of this name overrides it with the page's localization
    public String getLocalizeStringOrDefault(int id) {
        return getString(id);
    }

    protected void setStatusBarColor(int color) {
        // The status bar colour takes effect only when the window draws system bar backgrounds and
        // the status bar is not translucent, hence both flag changes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /**
     * Lets the WebViews of this app be inspected from a desktop browser's developer tools.
     */
    protected void makeWebViewDebuggable() {
        // This setting is process-wide: it applies to every WebView in the app, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Shows the page's custom view (e.g. a video in full screen) over the whole window and hides
     * the system bars until the page hides it.
     */
    private class CustomViewChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        private int systemUiVisibilityBefore;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view while one is already showing is refused at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            customViewCallback = callback;

            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            // Saved so that onHideCustomView can restore the system bars exactly as they were.
            systemUiVisibilityBefore = decorView.getSystemUiVisibility();
            decorView.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // In sticky immersive mode a swipe shows the bars briefly, and they hide again on
            // their own.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() {
            // A hide with no custom view showing does nothing.
            if (customView == null)
                return;

            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            decorView.removeView(customView);
            decorView.setSystemUiVisibility(systemUiVisibilityBefore);

            // The fields are cleared before the callback runs, so a show call made from inside it
            // is accepted.
            CustomViewCallback callback = customViewCallback;
            customView = null;
            customViewCallback = null;
            callback.onCustomViewHidden();
        }
    }
}
