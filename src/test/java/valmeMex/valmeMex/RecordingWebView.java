/*
 * Robolectric shadow of WebView that appends each evaluated script to one static list shared by
 * all WebViews, then delegates, so tests can read the full history in order.
 */
package valmeMex.valmeMex;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the app evaluates (Robolectric's WebView keeps only the last one).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> EVALUATED = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The list is added to under its own lock, so readers should lock on it too.
        synchronized (EVALUATED) {
            EVALUATED.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
