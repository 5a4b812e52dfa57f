package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valmeMex.valmeMex.util.Util;

/**
 * NDEF tag scans for the page: while a scan is in progress, tags go to the scanning activity
 * (foreground dispatch), and the records of a scanned tag are read into text.
 */
public class NFCManager {

    public static final String RESULT_NO_RECORDS = "no records";
    public static final String RESULT_ERROR = "error";
    // Separates the texts of several records
    public static final String RECORD_SEPARATOR = "\n";

    // Singleton -----------------------------------------------------------------------------------

    private static final Object singletonLocker = new Object();
    private static NFCManager INSTANCE = null;

    private NFCManager() {}

    public static NFCManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new NFCManager();
                }
            }
        }
        return INSTANCE;
    }

    // Fields --------------------------------------------------------------------------------------

    private volatile boolean ndefScanInProgress = false;

    // Public methods ------------------------------------------------------------------------------

    /**
     * Sends every tag discovered while the activity is in the foreground to the given intent (as a
     * pending intent with the tag's extras filled in). Runs on the activity's UI thread.
     */
    public void startNdefScan(final Activity activity, Intent intent, int requestCode) {
        // Null on devices without NFC. Nothing is enabled and the in-progress flag is left
        // unchanged.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            Logger.logDebug("NFC scan: no NFC adapter");
            return;
        }

        // If the target activity is already on top, the tag intent goes to its onNewIntent instead
        // of starting a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable, so the system can add the tag's extras
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutableFlag(true));

        // Set before the dispatch is actually enabled on the UI thread, so it can read true
        // briefly before tags are dispatched. It is cleared again if enabling fails.
        ndefScanInProgress = true;
        activity.runOnUiThread(() -> {
            try {
                // No filters: every tag is dispatched, with ACTION_TAG_DISCOVERED
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
                Logger.logDebug("NFC scan started");
            } catch (IllegalStateException e) {
                ndefScanInProgress = false;
                Logger.logDebugException("NFC scan: failed to enable foreground dispatch", e);
            }
        });
    }

    /**
     * Ends the scan started by {@link #startNdefScan}. Runs on the activity's UI thread.
     */
    public void stopNdefScan(final Activity activity) {
        // Cleared first, even when there is no adapter.
        ndefScanInProgress = false;
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                nfcAdapter.disableForegroundDispatch(activity);
                Logger.logDebug("NFC scan stopped");
            } catch (IllegalStateException e) {
                Logger.logDebugException("NFC scan: failed to disable foreground dispatch", e);
            }
        });
    }

    public boolean isNdefScanInProgress() {
        return ndefScanInProgress;
    }

    /**
     * Reads the NDEF messages of a tag intent into text: a text record gives its text, a URI record
     * its URI, any other record its payload as UTF-8; the texts of several records are joined by
     * {@link #RECORD_SEPARATOR}.
     *
     * @return the text, {@link #RESULT_NO_RECORDS} when the tag holds no records, or
     * {@link #RESULT_ERROR} when they cannot be read
     */
    public String getRecordsFromIntent(Intent intent) {
        // Catches malformed records (decodeTextPayload throws IllegalArgumentException) and
        // unexpected extras, turning them into RESULT_ERROR.
        try {
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // No NDEF messages in the intent, for example a tag without NDEF data.
            if (rawMessages == null) {
                return RESULT_NO_RECORDS;
            }

            List<String> texts = new ArrayList<>();
            for (Parcelable rawMessage : rawMessages) {
                for (NdefRecord record : ((NdefMessage) rawMessage).getRecords()) {
                    // Empty records are skipped, so a tag holding only empty records gives
                    // RESULT_NO_RECORDS.
                    if (record.getTnf() != NdefRecord.TNF_EMPTY) {
                        texts.add(getRecordText(record));
                    }
                }
            }

            if (texts.isEmpty()) {
                return RESULT_NO_RECORDS;
            }
            return String.join(RECORD_SEPARATOR, texts);
        } catch (Exception e) {
            Logger.logDebugException("NFC scan: failed to read the tag's records", e);
            return RESULT_ERROR;
        }
    }

    // Private methods -----------------------------------------------------------------------------

    private static String getRecordText(NdefRecord record) {
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            return decodeTextPayload(record.getPayload());
        }
        if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                || record.getTnf() == NdefRecord.TNF_WELL_KNOWN && (Arrays.equals(record.getType(), NdefRecord.RTD_URI)
                || Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER))) {
            // toUri gives null when the record holds no URI. The record then falls through to its
            // raw payload.
            Uri uri = record.toUri();
            if (uri != null) {
                return uri.toString();
            }
        }
        return new String(record.getPayload(), StandardCharsets.UTF_8);
    }

    /**
     * Decodes the payload of an NFC Forum text record: a status byte (bit 7 set for UTF-16, bits
     * 5..0 the length of the language code), the language code, then the text.
     */
    public static String decodeTextPayload(byte[] payload) {
        if (payload.length == 0) {
            throw new IllegalArgumentException("Empty text record");
        }
        // The byte is sign-extended to an int. The masks below look only at bits 7 and 5..0, so
        // the sign does not matter.
        int status = payload[0];
        // Java's UTF_16 honours a byte-order mark and reads big-endian when there is none.
        Charset charset = (status & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        int languageCodeLength = status & 0x3F;
        // Example: status 0x02 with language "en" puts the text at index 3.
        int textStart = 1 + languageCodeLength;
        // A textStart equal to the length yields an empty string, not an error.
        if (textStart > payload.length) {
            throw new IllegalArgumentException("Text record shorter than its language code");
        }
        return new String(payload, textStart, payload.length - textStart, charset);
    }
}
