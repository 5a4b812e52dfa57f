package valmeMex.valmeMex.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.helpers.Logger;

/**
 * The page's arguments to startSpeechRecognition, a JSON object such as
 * {"callback": "onSpeech('{0}', {1})", "volumeChangedCallback": "onVolume({0})",
 * "saveAudioFile": false, "maxRecordingLength": 30, "silenceTimeout": 3}.
 * The two limits are in seconds; 0 or less (or missing) means no limit. Arguments that are not
 * valid JSON are logged and the defaults are kept.
 */
public class SpeechRecognitionArgs {
    private static final String KEY_CALLBACK = "callback";
    private static final String KEY_VOLUME_CHANGED_CALLBACK = "volumeChangedCallback";
    private static final String KEY_SAVE_AUDIO_FILE = "saveAudioFile";
    private static final String KEY_MAX_RECORDING_LENGTH = "maxRecordingLength";
    private static final String KEY_SILENCE_TIMEOUT = "silenceTimeout";

    // Javascript called with the transcript ({0}) and whether it is partial ({1})
    public String callback = "";
    // Javascript called with the volume level ({0}); null when the page gives none
    public String volumeChangedCallback = null;
    public boolean saveAudioFile = false;
    // seconds
    public int maxRecordingLength = 0;
    // seconds
    public int silenceTimeout = 0;

    /**
     * Null input keeps every default, so callback stays an empty string, not null.
     */
    public SpeechRecognitionArgs(String json) {
        if (json == null) {
            Logger.logDebug("SpeechRecognitionArgs: no arguments");
            return;
        }
        try {
            JSONObject args = new JSONObject(json);
            // Each key falls back to its own default when missing or of the wrong type. Only text
            // that is not a JSON object reaches the catch, and then every default is kept.
            callback = getString(args, KEY_CALLBACK, "");
            volumeChangedCallback = getString(args, KEY_VOLUME_CHANGED_CALLBACK, null);
            saveAudioFile = args.optBoolean(KEY_SAVE_AUDIO_FILE, false);
            maxRecordingLength = args.optInt(KEY_MAX_RECORDING_LENGTH, 0);
            silenceTimeout = args.optInt(KEY_SILENCE_TIMEOUT, 0);
        } catch (JSONException e) {
            Logger.logDebug("SpeechRecognitionArgs: invalid arguments, using defaults: " + e.getMessage());
        }
    }

    /**
     * e.g. 30 is a limit of 30 seconds; 0 or -5 means none.
     */
    public boolean isMaxRecordingLengthSet() {
        return maxRecordingLength > 0;
    }

    public boolean isSilenceTimeoutSet() {
        return silenceTimeout > 0;
    }

    /**
     * An empty string counts as no callback, the same as null.
     */
    public boolean hasVolumeChangedCallback() {
        return !TextUtils.isEmpty(volumeChangedCallback);
    }

    /**
     * isNull comes first because optString turns JSON null into the text "null". Other values are
     * turned into text, e.g. a number 5 gives "5".
     */
    private static String getString(JSONObject args, String key, String defaultValue) {
        return args.isNull(key) ? defaultValue : args.optString(key, defaultValue);
    }
}
