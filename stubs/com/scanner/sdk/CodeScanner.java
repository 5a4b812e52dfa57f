// Stand-in for the licensed barcode scanner SDK that ScanActivity uses, which no registry here serves.
// Its licence check refuses every key, so no scanner is ever made and its other members do nothing.
package com.scanner.sdk;

import android.content.Context;
import android.view.ViewGroup;

public final class CodeScanner {

    /** Receives each code the scanner reads, with the name of its symbology. */
    public interface OnCodeScannedListener {
        void onCodeScanned(String text, String symbology);
    }

    private CodeScanner() {}

    /**
     * Checks the licence key and makes a scanner. No key is valid for this stand-in: every key,
     * and a missing one, is refused.
     */
    public static CodeScanner create(Context context, String licenseKey) throws LicenseException {
        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new LicenseException("No scanner licence key was given");
        }
        throw new LicenseException("The scanner licence key was refused");
    }

    public void setOnCodeScannedListener(OnCodeScannedListener listener) {
    }

    /** Starts the camera preview inside the container. */
    public void start(ViewGroup container) {
    }

    public void stop() {
    }
}
