package valmeMex.valmeMex.generic;

/**
 * Barcode scanner display mode, stored by SharedPrefUtils under its name.
 */
public enum BarcodeScanMode {
    /**
     * The constant's name is what is stored, so renaming it breaks values stored earlier.
     */
    FULL_SCREEN
}
