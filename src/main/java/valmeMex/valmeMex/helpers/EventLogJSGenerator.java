/*
 * Turns logged app events into JavaScript call strings of the form
 * "JeeneeBrowserAPI.log.<event>(args)", which EventLogManager queues for a listener to evaluate.
 * Scalar events are formatted with String.format using a fixed US locale. Barcode scans collect
 * their fields in a BarcodeScanArgs JSON object and pass it as a single object argument, and
 * image-edit metrics are passed as the JSON string that the metrics object produces.
 */
package valmeMex.valmeMex.helpers;

import java.util.Locale;

import javax.annotation.CheckReturnValue;

import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.ImageEdit.ImageEditMetricsValues;

/**
 * Infers which events are logged, in which way.
 * Also knows at which endpoint the log should be sent.
 * All methods are annotated @CheckReturnValue
 */
class EventLogJSGenerator {

    /**
     * Specifies which object we'll try to trigger the method on.
     */
    private static final String CLIENT_ENDPOINT = "JeeneeBrowserAPI.log.";

    // Prefer English formatting for numbers.
    private static final Locale locale = Locale.US;

    @CheckReturnValue
    static String getVideoTakenJS(boolean isFromGallery, long durationMs, long fileSize, boolean didExceedMaxDuration) {
        // For example, (true, 1500, 2048, false) yields "JeeneeBrowserAPI.log.videoTaken(true,
        // 1500, 2048, false)", because %b prints a boolean as the word true or false.
        return String.format(locale, CLIENT_ENDPOINT + "videoTaken(%b, %d, %d, %b)",
                isFromGallery, durationMs, fileSize, didExceedMaxDuration);
    }

    @CheckReturnValue
    static String getAppSubscriptionJS(int count) {
        return String.format(locale, CLIENT_ENDPOINT + "appSubscription(%d)", count);
    }

    @CheckReturnValue
    static String getBarcodeScanJS(boolean isMLKit, String scannerMode, int modeChangeCount, boolean scanSucceeded, float timeToScan) {
        // Builds a JSON object holding only scanner type, mode, mode-change count, success and
        // time; the torch, camera and symbology keys are left out.
        BarcodeScanArgs args =
                new BarcodeScanArgs()
                        .setScannerType(isMLKit)
                        .setScannerMode(scannerMode)
                        .setModeChangeCount(modeChangeCount)
                        .setScanSucceeded(scanSucceeded)
                        .setTimeToScan(timeToScan);
        // The JSON text is inserted unquoted, so the JavaScript receives an object literal, e.g.
        // barcodeScan({"scannerType":"MLKit scanner",...}).
        return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());
    }

    /**
     * Also includes torch status, camera direction and symbology.
     */
    @CheckReturnValue
    static String getBarcodeScanJS(boolean isMLKit, String scannerMode, int modeChangeCount, boolean isTorchOn, String cameraDirection, String symbology, boolean scanSucceeded, float timeToScan) {
        // Same chain as the shorter overload, with the torch, camera-direction and symbology
        // setters added.
        BarcodeScanArgs args =
                new BarcodeScanArgs()
                        .setScannerType(isMLKit)
                        .setScannerMode(scannerMode)
                        .setModeChangeCount(modeChangeCount)
                        .setTorchStatus(isTorchOn)
                        .setCameraDirection(cameraDirection)
                        .setSymbology(symbology)
                        .setScanSucceeded(scanSucceeded)
                        .setTimeToScan(timeToScan);
        return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());
    }

    @CheckReturnValue
    static String getCachedFileRecoveredJS(long timeFileSpentInPendingState) {
        return String.format(locale, CLIENT_ENDPOINT + "cachedFileRecovered(%d)", timeFileSpentInPendingState);
    }

    @CheckReturnValue
    static String getCachedFilesDeletedJS(int numberOfFilesDeleted) {
        return String.format(locale, CLIENT_ENDPOINT + "cachedFilesDeleted(%d)", numberOfFilesDeleted);
    }

    @CheckReturnValue
    static String getImageEditCompletedJS(ImageEditMetricsValues metricsValues) {
        // The metrics JSON string is inserted verbatim as the call argument.
        return String.format(locale, CLIENT_ENDPOINT + "imageEditCompleted(%s)",
                metricsValues.toJSONString());
    }

    @CheckReturnValue
    static String getNotificationAppStartJS() {
        // These events take no arguments, so the string is built by plain concatenation and no
        // formatting is involved.
        return CLIENT_ENDPOINT + "notificationAppStart()";
    }

    @CheckReturnValue
    static String getShortcutAppStartJS() {
        return CLIENT_ENDPOINT + "shortcutAppStart()";
    }

    /**
     * Fluent builder: each setter writes one key into the shared JSONObject and returns this, so
     * calls can be chained. A JSONException from put is printed and swallowed, so the affected key
     * is missing but the chain continues.
     */
    private static class BarcodeScanArgs {
        private final JSONObject args = new JSONObject();

        public BarcodeScanArgs() {
            // Initializing blank JSON object with no args set.
        }

        // These methods assign the relevant keys and values to a barcodeScan() method in the
        // JavaScript layer.

        public BarcodeScanArgs setScannerType(boolean isMLKit) {
            try {
                // The boolean is stored as a scanner label string, "MLKit scanner" or "Scandit",
                // rather than as true or false.
                this.args.put("scannerType", isMLKit ? "MLKit scanner" : "Scandit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setScannerMode(String scannerMode) {
            try {
                // In org.json, putting a null value removes the key, so a null mode simply leaves
                // scannerMode out of the object.
                this.args.put("scannerMode", scannerMode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setModeChangeCount(int modeChangeCount) {
            try {
                this.args.put("modeChangeCount", modeChangeCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setTorchStatus(boolean isTorchOn) {
            try {
                this.args.put("isTorchOn", isTorchOn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setCameraDirection(String cameraDirection) {
            try {
                this.args.put("cameraDirection", cameraDirection);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setSymbology(String symbology) {
            try {
                this.args.put("symbology", symbology);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setScanSucceeded(boolean scanSucceeded) {
            try {
                this.args.put("scanSucceeded", scanSucceeded);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public BarcodeScanArgs setTimeToScan(float timeToScan) {
            // The float is widened to double on put; a NaN or infinite time makes put throw
            // JSONException, which is caught, so timeToScan is left out.
            try {
                this.args.put("timeToScan", timeToScan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        @Override
        public String toString() {
            return this.args.toString();
        }
    }
}
