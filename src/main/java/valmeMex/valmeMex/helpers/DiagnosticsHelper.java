/*
 * Builds human-readable diagnostic lines (device model, Android release, app version, notification
 * token) and hands them to an email app. getAllDiagnosticInfoAsString joins the individual lines,
 * and sendEmailWithLogsAndDiagnosticInfo puts that text in the mail body and also attaches the log
 * file.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper {
    private DiagnosticsHelper() {}

    public static String getDeviceModelString() {
        return "Device name: " + DeviceName.getDeviceName();
    }

    public static String getAppVersionString() {
        // Returns a fixed literal, so it does not change between builds unless the literal is
        // edited.
        return "Appsheet version code: 183 version name: 17.1";
    }

    public static String getAndroidVersionString() {
        return "Android version: " + Build.VERSION.RELEASE;
    }

    public static String getDeviceNotificationTokenString(Context context) {
        String token = FirebaseTokenContainer.getInstance(context).getToken();
        return "Device notification token: " + (token == null ? "<none>" : token);
    }

    public static String getAllDiagnosticInfoAsString(Context context) {
        // The four lines are separated by '\n' with no trailing newline, giving exactly four lines
        // of text.
        return new StringBuilder(getDeviceModelString())
                .append('\n')
                .append(getAndroidVersionString())
                .append('\n')
                .append(getAppVersionString())
                .append('\n')
                .append(getDeviceNotificationTokenString(context))
                .toString();
    }

    public static void sendEmailWithLogsAndDiagnosticInfo(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "AppSheet Diagnostic Information");
        intent.putExtra(Intent.EXTRA_TEXT,
                getAllDiagnosticInfoAsString(context));

        // The log file path is passed through PrivateFileContentProvider.allowFile, and its result
        // becomes the attachment stream that the receiving mail app reads.
        intent.putExtra(Intent.EXTRA_STREAM, PrivateFileContentProvider
                .allowFile(Logger.getPathToLogFile(context), false));
        // The chooser lets the user pick which app handles the ACTION_SEND intent.
        context.startActivity(Intent.createChooser(intent, "Pick an Email provider"));
    }
}
