/*
 * Lazily created singleton that turns metric events into strings by filling a caller-supplied
 * template and handing each result to a listener. initialize must run first, because until a
 * listener is set every record method sends nothing. Counters put the literal text null in the
 * value slot, while distributions put the measured value as text. Label maps travel as a JSON
 * object string or as null.
 */
package valmeMex.valmeMex.MetricsLogging;

import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.ImageEdit.ImageEditMetricsValues;
import valmeMex.valmeMex.helpers.Logger;

public class MetricsLogger {
    public static final String TAG = "MetricsLogger";
    private static final Object singletonLocker = new Object();
    /**
     * Literal text null, not a Java null, placed in the value slot of counters and in the labels
     * slot when no labels exist.
     */
    private static final String EMPTY_VALUE = "null";
    private static MetricsLogger INSTANCE;
    /**
     * Template holding {0}, {1} and {2}. It must be non-null whenever a listener is set, since
     * fillCallback calls replace on it.
     */
    private String JSCallback = null;
    private MetricEventReadyListener listener;

    public static MetricsLogger getInstance() {
        //Check to see if a MetricsLogger singleton exists, and if not, create one.
        if (MetricsLogger.INSTANCE == null) {
            // The second check inside the lock stops two threads that both passed the first check
            // from each creating an instance.
            synchronized (singletonLocker) {
                if (MetricsLogger.INSTANCE == null) {
                    MetricsLogger.INSTANCE = new MetricsLogger();
                }
            }
        }
        return MetricsLogger.INSTANCE;
    }

    /**
     * Calling again replaces both template and listener, and passing a null listener turns
     * recording off.
     */
    public void initialize(String JSCallback, MetricEventReadyListener listener) {
        this.JSCallback = JSCallback;
        this.listener = listener;
    }

    private String fillCallback(String countKey, String countValue, String labelsValues) {
        // Replacements run in order, so text inserted for {0} is also scanned for {1} and {2},
        // while the labels text goes in untouched. For example, template f('{0}',{1},{2}) with key
        // native_speech_recognition_started gives
        // f('native_speech_recognition_started',null,null).
        return this.JSCallback.replace("{0}", countKey).replace("{1}", countValue)
                .replace("{2}", labelsValues);
    }

    private void recordCounterMetric(String key) {
        recordCounterMetric(key, EMPTY_VALUE);
    }

    private void recordCounterMetric(String key, String labelsValues) {
        if (listener != null) {
            String callback = fillCallback(key, EMPTY_VALUE, labelsValues);
            this.listener.onMetricEventReady(callback);
        }
    }

    private void recordDistributionMetric(String key, String value) {
        recordDistributionMetric(key, value, EMPTY_VALUE);
    }

    private void recordDistributionMetric(String key, String value, String labelsValues) {
        if (listener != null) {
            String callback = fillCallback(key, value, labelsValues);
            this.listener.onMetricEventReady(callback);
        }
    }

    public void recordPurpleHazeStartSpeechRecognition() {
        recordCounterMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_START);
    }

    public void recordPurpleHazeStopSpeechRecognition() {
        recordCounterMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_STOP);
    }

    public void recordPurpleHazeSpeechRecognitionError(MetricsConstants.PurpleHazeErrorMessage errorMessage) {
        if (listener != null) {
            try {
                JSONObject errorMsgLabelJson = new JSONObject();
                // Labels come out as {"ErrorMessage":"Duplicated start"} for
                // ERROR_VALUE_SPEECH_RECOGNITION_DUPLICATED_START.
                errorMsgLabelJson.put(MetricsConstants.PURPLE_HAZE_ERROR_MESSAGE_LABEL, errorMessage.toString());
                String callback = fillCallback(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_RECORDING_ERRORS, EMPTY_VALUE, errorMsgLabelJson.toString());
                this.listener.onMetricEventReady(callback);
            } catch (JSONException e) {
                // On a JSON failure the error event is logged and not sent.
                Logger.logDebugException("Exception thrown while recording speech recognition failure", e);
            }
        }
    }

    public void recordPurpleHazePermissionError() {
        recordCounterMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_PERMISSION_ERRORS);
    }

    public void recordPurpleHazeSpeechRecognitionRecordingTimeout() {
        recordCounterMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_RECORDING_LENGTH_TIMEOUT);
    }

    public void recordPurpleHazeSpeechRecognitionSilenceTimeout() {
        recordCounterMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_SILENCE_TIMEOUT);
    }

    public void recordPurpleHazeSpeechRecognitionRecordingLength(float duration) {
        // String.valueOf(2.5f) gives 2.5 as the value slot.
        recordDistributionMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_RECORDING_LENGTH,
                String.valueOf(duration));
    }

    public void recordPurpleHazeTranscriptLength(int transcriptLength) {
        recordDistributionMetric(MetricsConstants.PURPLE_HAZE_SPEECH_RECOGNITION_TRANSCRIPT_LENGTH,
                String.valueOf(transcriptLength));
    }

    public void recordImageMarkupMetrics(ImageEditMetricsValues metricsValues) {
        String labelsValues;
        try {
            JSONObject labelsValuesJson = new JSONObject();
            // Status and origin go into one labels object shared by all four events below.
            labelsValuesJson.put(MetricsConstants.IMAGE_MARKUP_STATUS_LABEL, metricsValues.getStatus());
            labelsValuesJson.put(MetricsConstants.IMAGE_MARKUP_IMAGE_ORIGIN_LABEL, metricsValues.getOrigin());
            labelsValues = labelsValuesJson.toString();
        } catch (JSONException e) {
            Logger.logDebugException("failed to create labels JSON", e);
            // If the labels cannot be built, the four events are still sent with null labels.
            labelsValues = MetricsLogger.EMPTY_VALUE;
        }
        // Each getter's string becomes the value slot, and nothing is sent unless a listener is
        // set.
        recordDistributionMetric(MetricsConstants.IMAGE_MARKUP_EDIT_TIME, metricsValues.getTimeSpent(), labelsValues);
        recordDistributionMetric(MetricsConstants.IMAGE_MARKUP_ELEMENT_COUNT, metricsValues.getElementCount(), labelsValues);
        recordDistributionMetric(MetricsConstants.IMAGE_MARKUP_CLICK_COUNT, metricsValues.getClickCount(), labelsValues);
        recordDistributionMetric(MetricsConstants.IMAGE_MARKUP_UNDO_COUNT, metricsValues.getUndoCount(), labelsValues);
    }

    /**
     * Receives the filled template for one event.
     */
    public interface MetricEventReadyListener {
        void onMetricEventReady(String metricEvent);
    }
}
