package valmeMex.valmeMex;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the code scanner of Google Play services, whose camera screen is not on Robolectric's
 * device; a device is not rebuilt. A scan answers with the scan the host queued (the start's
 * @barcode): a code of that format and text, or "cancel" for a scanner the user closed. With nothing
 * queued it fails, as on a device without the scanner.
 */
@Implements(GmsBarcodeScanning.class)
public class QueuedCodeScanner {
    /**
     * Static so a scan can be queued before the app builds its client. reset clears it between
     * tests.
     */
    private static String queued;

    /** The next scan: "FORMAT TEXT", FORMAT a Barcode.FORMAT_* name without its prefix, or "cancel". */
    public static void queue(String scan) {
        queued = scan;
    }

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner() {
            @Override
            public Task<Barcode> startScan() {
                String scan = queued;
                // A queued scan is used once. A second startScan without a new queue fails as
                // unavailable.
                queued = null;
                if (scan == null)
                    return Tasks.forException(new MlKitException("The code scanner is not on this device",
                            MlKitException.CODE_SCANNER_UNAVAILABLE));
                if (scan.equals("cancel"))
                    return Tasks.forCanceled();
                // Splits at the first space only, so the text may hold spaces: "QR_CODE it's"
                // gives QR_CODE and "it's". Without a space, reading the raw value throws.
                String[] formatAndText = scan.split(" ", 2);
                // Looked up as Barcode.FORMAT_<name>; an unknown name throws here.
                int format = ReflectionHelpers.getStaticField(Barcode.class, "FORMAT_" + formatAndText[0]);
                return Tasks.forResult(new Barcode((BarcodeSource) Proxy.newProxyInstance(
                        BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
                        (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "getFormat":
                                    return format;
                                case "getRawValue":
                                    return formatAndText[1];
                                // Other getters answer null. A getter with a primitive return type
                                // would then throw NullPointerException, so only format and raw
                                // value may be read.
                                default:
                                    return null;
                            }
                        })));
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[0];
            }
        };
    }

    @Resetter
    public static void reset() {
        queued = null;
    }
}
