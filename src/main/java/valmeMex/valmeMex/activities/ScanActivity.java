/*
 * Scans with the licensed scanner SDK inside this activity's own preview container and returns the
 * scanned text. onCreate creates the scanner with the key from the intent; when the licence is
 * refused, scanner stays null, and onResume and onPause check for that and do nothing. The scanner
 * runs between onResume and onPause, and the first scanned code stops it, logs the scan and
 * finishes with the result.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.scanner.sdk.CodeScanner;
import com.scanner.sdk.LicenseException;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.util.SharedPrefUtils;

/**
 * Scans with the licensed scanner SDK, licensed by the custom_api_key extra. A scanned code returns
 * RESULT_OK with the extras callback and text. When the licence is refused the user is told and the
 * activity ends without a result.
 */
public class ScanActivity extends Activity {
    private static final String EXTRA_CALLBACK = "callback";
    private static final String EXTRA_API_KEY = "custom_api_key";
    private static final String EXTRA_TEXT = "text";

    private CodeScanner scanner;
    private String callback;
    private long scanStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        callback = getIntent().getStringExtra(EXTRA_CALLBACK);

        try {
            scanner = CodeScanner.create(this, getIntent().getStringExtra(EXTRA_API_KEY));
        } catch (LicenseException e) {
            Logger.logDebugException("Scanner licence refused", e);
            // A long toast keeps the message visible after the activity closes, which happens
            // right after this.
            Toaster.displayLongToast(getString(R.string.scanner_license_refused));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The result is handled on the UI thread via runOnUiThread; the symbology argument is
        // dropped.
        scanner.setOnCodeScannedListener((text, symbology) -> runOnUiThread(() -> onCodeScanned(text)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            // Reset on every resume, so secondsToScan counts only from the latest resume, not time
            // spent paused.
            scanStartTime = SystemClock.elapsedRealtime();
            scanner.start((ViewGroup) findViewById(R.id.scan_preview_container));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            // The preview is stopped whenever the activity is not in the foreground; onResume
            // starts it again.
            scanner.stop();
        }
    }

    private void onCodeScanned(String text) {
        // Stopped at the first code before the result is set and the activity finishes.
        scanner.stop();
        // Elapsed milliseconds over 1000: 1830 ms gives 1.83 seconds.
        float secondsToScan = (SystemClock.elapsedRealtime() - scanStartTime) / 1000f;
        EventLogManager.getInstance().logBarcodeScanEvent(false,
                SharedPrefUtils.getInstance().getBarcodeScannerMode().toString(),
                0,
                true,
                secondsToScan);

        Intent result = new Intent();
        result.putExtra(EXTRA_CALLBACK, callback);
        result.putExtra(EXTRA_TEXT, text);
        setResult(RESULT_OK, result);
        finish();
    }
}
