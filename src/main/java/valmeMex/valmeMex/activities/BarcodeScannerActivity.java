/*
 * Runs one scan with the Google Play services code scanner and returns the outcome to the caller.
 * onCreate records the start time and starts the scan. A success goes through onBarcodeScanned; a
 * cancellation or failure goes through onScanEnded. Both paths call logScan, which measures the
 * time since scanStartTime, before they set the result and finish.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

/**
 * Scans one barcode with the code scanner of Google Play services, which shows its own camera screen.
 * A scanned code returns RESULT_OK with the extras callback and text; a cancelled or failed scan
 * returns RESULT_CANCELED. Every scan is logged as an event.
 */
public class BarcodeScannerActivity extends Activity {
    private static final String EXTRA_CALLBACK = "callback";
    private static final String EXTRA_TEXT = "text";

    private String callback;
    private long scanStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to be echoed back under the same extra in the result; the scan itself never
        // reads it.
        callback = getIntent().getStringExtra(EXTRA_CALLBACK);

        // elapsedRealtime is monotonic, so wall-clock changes do not affect secondsToScan, which
        // covers the whole time the scanner screen was open.
        scanStartTime = SystemClock.elapsedRealtime();
        GmsBarcodeScanning.getClient(this)
                .startScan()
                .addOnSuccessListener(this::onBarcodeScanned)
                .addOnCanceledListener(() -> {
                    Logger.logDebug("Barcode scan cancelled");
                    onScanEnded();
                })
                .addOnFailureListener(e -> {
                    Logger.logDebugException("Barcode scan failed", e);
                    // A failure shows a toast and then ends exactly like a cancellation, with
                    // RESULT_CANCELED.
                    Toaster.displayToast(getString(R.string.barcode_scanner_failed));
                    onScanEnded();
                });
    }

    private void onBarcodeScanned(Barcode barcode) {
        Logger.logDebug("Barcode scanned");
        logScan(Util.getBarcodeFormat(barcode.getFormat()), true);

        Intent result = new Intent();
        result.putExtra(EXTRA_CALLBACK, callback);
        // The raw value is returned under the text extra.
        result.putExtra(EXTRA_TEXT, barcode.getRawValue());
        setResult(RESULT_OK, result);
        finish();
    }

    private void onScanEnded() {
        // No symbology is known when nothing was scanned, so null is logged together with
        // scanSucceeded false.
        logScan(null, false);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void logScan(String symbology, boolean scanSucceeded) {
        SharedPrefUtils prefs = SharedPrefUtils.getInstance();
        // Milliseconds to seconds as a float: 2450 ms elapsed gives 2.45.
        float secondsToScan = (SystemClock.elapsedRealtime() - scanStartTime) / 1000f;
        // The camera facing is read from the stored preferences for the log only; the scan started
        // in onCreate is not configured from it.
        EventLogManager.getInstance().logBarcodeScanEvent(true,
                prefs.getBarcodeScannerMode().toString(),
                0,
                false,
                prefs.isBarcodeScannerCameraFront() ? "front" : "back",
                symbology,
                scanSucceeded,
                secondsToScan);
    }
}
