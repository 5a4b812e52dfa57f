/*
 * Displays the diagnostic text that DiagnosticsHelper builds for this device and lets the user
 * email it with a button.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.DiagnosticsHelper;

/**
 * Shows the device's diagnostic information and sends it, with the log file, by email.
 */
public class DiagnosticsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        TextView diagnosticsText = findViewById(R.id.diagnostics_text);
        // The text is built once in onCreate, so it is not refreshed while the activity stays
        // open.
        diagnosticsText.setText(DiagnosticsHelper.getAllDiagnosticInfoAsString(this));

        // The activity does not finish after sending, so the text stays on screen.
        findViewById(R.id.send_diagnostics_button).setOnClickListener(
                v -> DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(this));
    }
}
