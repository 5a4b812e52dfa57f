/*
 * Stores a few user settings in one private SharedPreferences file through a single shared
 * instance. Each setter writes one key with apply(), which saves in the background. Each getter
 * reads that key with a fixed default, so the getters work before any setter has run.
 */
package valmeMex.valmeMex.util;

import android.content.Context;
import android.content.SharedPreferences;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.generic.BarcodeScanMode;

public class SharedPrefUtils {

    private static final String IMAGE_EDIT_SELECTED_INK = "image_edit_selected_ink";
    private static final String BARCODE_SCANNER_CAMERA_DIRECTION_KEY = "barcode_scanner_camera_direction_key";
    private static final String BARCODE_SCANNER_MODE_KEY = "barcode_scanner_mode_key";
    private static final String MAIN_PREFERENCES = "main_preferences";
    private static final String SHARED_PREFS_FIRST_LAUNCH_KEY = "shared_prefs_first_launch_key";

    private static final String EXTERNAL_SERVICES_SETTINGS_KEY = "external_services_settings_key";

    /**
     * Created when the class loads, so the application context must already exist before the first
     * use.
     */
    private static final SharedPrefUtils INSTANCE = new SharedPrefUtils();
    private SharedPreferences mPrefs;

    public static SharedPrefUtils getInstance() {
        return INSTANCE;
    }

    private SharedPrefUtils() {
        mPrefs = AppSheetApplication.getContext().getSharedPreferences(MAIN_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stores false, so isFirstLaunch returns false from then on.
     */
    public void setFirstLaunch() {
        mPrefs.edit().putBoolean(SHARED_PREFS_FIRST_LAUNCH_KEY, false).apply();
    }

    /**
     * Defaults to true until setFirstLaunch has been called.
     */
    public boolean isFirstLaunch() {
        return mPrefs.getBoolean(SHARED_PREFS_FIRST_LAUNCH_KEY, true);
    }

    public void setBarcodeScannerMode(BarcodeScanMode barcodeScanMode) {
        // Stored through toString and read back through valueOf, so this only round-trips while
        // toString returns the constant's name.
        mPrefs.edit().putString(BARCODE_SCANNER_MODE_KEY, barcodeScanMode.toString()).apply();
    }

    public BarcodeScanMode getBarcodeScannerMode() {
        // valueOf throws IllegalArgumentException if the stored text matches no constant.
        return BarcodeScanMode.valueOf(mPrefs.getString(BARCODE_SCANNER_MODE_KEY, BarcodeScanMode.FULL_SCREEN.toString()));
    }

    public void setBarcodeScannerCameraDirection(boolean frontCamera) {
        mPrefs.edit().putBoolean(BARCODE_SCANNER_CAMERA_DIRECTION_KEY, frontCamera).apply();
    }

    public boolean isBarcodeScannerCameraFront() {
        return mPrefs.getBoolean(BARCODE_SCANNER_CAMERA_DIRECTION_KEY, false);
    }

    public void setImageEditSelectedInk(int color) {
        mPrefs.edit().putInt(IMAGE_EDIT_SELECTED_INK, color).apply();
    }

    public int getImageEditSelectedInk() {
        // Returns 1 when no ink has been saved.
        return mPrefs.getInt(IMAGE_EDIT_SELECTED_INK, 1);
    }
}
