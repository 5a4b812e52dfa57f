package valmeMex.valmeMex.helpers;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import javax.annotation.Nullable;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.storage.StorageUtils;

/**
 * Shares text, and optionally a file, with any app the user picks.
 */
public class ShareManager {
    private ShareManager() {}

    /**
     * Starts a chooser for ACTION_SEND with the subject and body; a file Uri, when given, is attached
     * and the chosen app may read it.
     */
    public static void shareWithAnyApp(Context context, String subject, String body, @Nullable Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (fileUri != null) {
            String mimeType = context.getContentResolver().getType(fileUri);
            intent.setType(mimeType != null ? mimeType : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The clip data carries the read grant through the chooser to the chosen app.
            intent.setClipData(ClipData.newRawUri("", fileUri));
            // Applies to the Uri in the clip data, and only for the receiving app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // The chooser intent has no FLAG_ACTIVITY_NEW_TASK, so the context passed in must be an
        // Activity.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_title)));
    }

    /**
     * Writes the base64 content to a temp file named fileName and shares it with the text.
     */
    public static void createFileAndShareWithAnyApp(Context context, String subject, String body, String fileName, String base64Content) {
        try {
            Uri fileUri = StorageUtils.createTempFileFromBase64String(context, fileName, base64Content);
            shareWithAnyApp(context, subject, body, fileUri);
        } catch (IOException e) {
            // Nothing is shared. The user sees a toast instead.
            Logger.logDebugException("Failed to create file to share: " + fileName, e);
            Toaster.displayToast(context.getString(R.string.share_file_failed));
        }
    }
}
