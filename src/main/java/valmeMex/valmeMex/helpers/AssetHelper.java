package valmeMex.valmeMex.helpers;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class AssetHelper {
    private AssetHelper() {}

    /**
     * Reads an asset file as UTF-8 text.
     *
     * @return the file's text, or null when it cannot be read
     */
    public static String getAsset(Context context, String name) {
        // try-with-resources closes the stream on every path. A missing asset raises IOException
        // and yields null.
        try (InputStream input = context.getAssets().open(name)) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logDebugException("failed to read asset: " + name, e);
            return null;
        }
    }
}
