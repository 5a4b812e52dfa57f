/*
 * Holds the metric keys, JSON label names and label values that MetricsLogger fills into its event
 * template. Package-private keys are reachable only within this package, while public label values
 * and the error enum can be supplied from elsewhere.
 */
package valmeMex.valmeMex.MetricsLogging;

public class MetricsConstants {

    /**
     * Public label key for the JSON object built by recordPurpleHazeSpeechRecognitionError.
     */
    public static final String PURPLE_HAZE_ERROR_MESSAGE_LABEL = "ErrorMessage";
    public static final String IMAGE_MARKUP_BLANK_VALUE = "blank";
    public static final String IMAGE_MARKUP_NATIVE_MEMORY_VALUE = "native memory";
    public static final String IMAGE_MARKUP_SAVE_VALUE = "save";
    public static final String IMAGE_MARKUP_CANCEL_VALUE = "cancel";
    public static final String IMAGE_MARKUP_CAMERA_VALUE = "camera";
    public static final String IMAGE_MARKUP_URL_VALUE = "url";
    /**
     * Label names used as JSON keys in the labels object shared by the four image markup
     * distribution events.
     */
    static final String IMAGE_MARKUP_IMAGE_ORIGIN_LABEL = "ImageOrigin";
    static final String IMAGE_MARKUP_STATUS_LABEL = "Status";
    /**
     * Metric keys; MetricsLogger inserts one in place of {0} in each event it builds.
     */
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_START = "native_speech_recognition_started";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_STOP = "native_speech_recognition_stopped";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_RECORDING_ERRORS  = "native_speech_recognition_recording_errors";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_PERMISSION_ERRORS = "native_speech_recognition_permission_errors";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_RECORDING_LENGTH = "native_speech_recognition_recording_length";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_TRANSCRIPT_LENGTH = "native_speech_recognition_transcript_length";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_SILENCE_TIMEOUT = "native_speech_recognition_silence_timeout";
    static final String PURPLE_HAZE_SPEECH_RECOGNITION_RECORDING_LENGTH_TIMEOUT = "native_speech_recognition_recording_length_timeout";
    static final String IMAGE_MARKUP_EDIT_TIME = "image_markup_edit_time";
    static final String IMAGE_MARKUP_ELEMENT_COUNT = "image_markup_element_count";
    static final String IMAGE_MARKUP_CLICK_COUNT = "image_markup_click_count";
    static final String IMAGE_MARKUP_UNDO_COUNT = "image_markup_undo_count";

    /**
     * Each constant carries the readable text that becomes the ErrorMessage label value in speech
     * recognition error events.
     */
    public enum PurpleHazeErrorMessage {
        ERROR_VALUE_INITIALIZATION_FAILED("Initialization failed"),
        ERROR_VALUE_FAILED_TO_START("Failed to start"),
        ERROR_VALUE_SPEECH_RECOGNIZER_ERROR("Speech Recognizer error"),
        ERROR_VALUE_SPEECH_RECOGNITION_DUPLICATED_START("Duplicated start");

        private final String value;

        PurpleHazeErrorMessage(String value) {
            this.value = value;
        }

        /**
         * Returns the readable text rather than the constant name, so ERROR_VALUE_FAILED_TO_START
         * serializes as Failed to start.
         */
        @Override
        public String toString() {
            return this.value;
        }
    }
}
