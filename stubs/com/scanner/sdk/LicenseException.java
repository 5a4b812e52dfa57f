// Stand-in for the licensed barcode scanner SDK that ScanActivity uses, which no registry here serves:
// the error its licence check raises for a key it does not accept.
package com.scanner.sdk;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
