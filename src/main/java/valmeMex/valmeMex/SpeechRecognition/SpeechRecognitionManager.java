/*
 * Drives the Android SpeechRecognizer for one caller-supplied listener at a time, as a
 * process-wide singleton. startSpeechRecognition takes one of two paths. In the plain path the
 * recognizer uses the microphone itself. In the managed path, chosen on API 33+ when saving audio,
 * a length limit or a silence timeout is requested, this code records 16 kHz mono PCM on a pool
 * thread and pipes it into the recognizer. Recognizer callbacks come back to this object: segment
 * results build a running transcription, partial results are shown after it, and a final result,
 * error or end of segmented session reports to the listener and clears it. A non-null
 * currentListener marks a live session and must be cleared before another start is accepted.
 */
package valmeMex.valmeMex.SpeechRecognition;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.MetricsLogging.MetricsConstants.PurpleHazeErrorMessage;
import valmeMex.valmeMex.MetricsLogging.MetricsLogger;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.storage.StorageUtils;

/**
 * Implements RecognitionListener so the recognizer it creates reports back to this same instance,
 * for both start paths.
 */
public class SpeechRecognitionManager implements RecognitionListener {

    /**
     * Caller callbacks. onSpeechFailure gets null from errors, duplicate starts and empty results,
     * and a text message only when the managed start fails.
     */
    public interface SpeechRecognitionListener {
        void onVolumeChanged(float volume);
        void onSpeechResult(String result);
        void onPartialResult(String result);
        void onSpeechRecognitionEnded();
        void onSpeechFailure(@Nullable String message);
    }

    // Constants ------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static final String TAG = "SpeechRecognitionManager";
    /**
     * These audio settings must match the EXTRA_AUDIO_SOURCE_* extras in prepareSpeechRecognition.
     * 16000 samples of 2 bytes on one channel is 32000 bytes per second.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // Singleton ------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final Object singletonLocker = new Object();
    /**
     * Stays null until the first getInstance call, so the static isSpeechRecognitionAlive and
     * isSpeechRecognitionActive report false before then.
     */
    private static SpeechRecognitionManager INSTANCE = null;

    private SpeechRecognitionManager() {}

    /**
     * Lazy creation. The lock is taken only while the instance is still null, and the second check
     * stops two racing threads from both constructing one.
     */
    public static SpeechRecognitionManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new SpeechRecognitionManager();
                }
            }
        }

        return INSTANCE;
    }

    // Fields ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    volatile boolean isManagedRecordingInProgress = false;

    // Android speech recognizer
    private SpeechRecognizer speechRecognizer;
    // Current listener
    private SpeechRecognitionListener currentListener;
    /**
     * Segment results joined by spaces. It is replaced on every accepted start and read by
     * onPartialResults, onEndOfSegmentedSession and destroySpeechRecognition.
     */
    private StringBuilder currentTranscription;
    // Timestamp of the beginning of silence in ms
    private long silenceStartTimestamp;
    // Stream for audio data for managed speech recognition
    private volatile ParcelFileDescriptor.AutoCloseOutputStream recognizerAudioStream;
    // Volume aggregator
    private final VolumeAggregator volumeAggregator = new VolumeAggregator(volLevel -> {
       // The listener is checked because volume updates can still arrive after a result or error
       // has cleared the session.
       if (currentListener != null) {
           currentListener.onVolumeChanged(volLevel);
       }
    });

    // Public methods -------------------------------------------------------------------------------------------------------------------------------------------------------

    // Handling start/stop ----------------------------------------------------------------------------------------------------------------------------------------------

    public void startSpeechRecognition(SpeechRecognitionArgs speechRecognitionArgs, SpeechRecognitionListener listener) {
        // A second start is refused. The new caller gets a failure, while the running session and
        // its listener are left untouched.
        if (currentListener != null) {
            Logger.logDebug("SpeechRecognition error: listener already exists");
            MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionError(PurpleHazeErrorMessage.ERROR_VALUE_SPEECH_RECOGNITION_DUPLICATED_START);
            listener.onSpeechFailure(null);
            return;
        }

        currentListener = listener;
        currentTranscription = new StringBuilder();
        // Long.MAX_VALUE means no silence yet: currTimestamp minus any timeout can never exceed
        // it, so the silence check cannot fire until onEndOfSpeech sets a real time.
        silenceStartTimestamp = Long.MAX_VALUE;

        // && binds tighter than ||, so the plain path runs when none of the three options is set,
        // or on any API below 33 whatever is set. For example, API 32 with silenceTimeout 5 still
        // goes here.
        if (!speechRecognitionArgs.saveAudioFile && !speechRecognitionArgs.isMaxRecordingLengthSet() && !speechRecognitionArgs.isSilenceTimeoutSet()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The recognizer is created once and reused across sessions until
            // destroySpeechRecognition nulls it.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
                speechRecognizer.setRecognitionListener(this);
            }

            speechRecognizer.startListening(getRecognizeIntent());
            return;
        }

        startManagedSpeechRecognition(speechRecognitionArgs);
    }

    /**
     * The plain-path intent only asks for partial results; the managed intent adds a language
     * model, the calling package and the audio source.
     */
    private Intent getRecognizeIntent() {
        Intent recognizerIntent = new Intent();
        recognizerIntent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        return recognizerIntent;
    }

    /**
     * Relies on currentListener already being set, as startSpeechRecognition does before calling
     * it.
     */
    public void startManagedSpeechRecognition(SpeechRecognitionArgs speechRecognitionArgs) {
        Logger.logDebug(TAG, "Starting managed recognition");

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

        // On failure the listener is cleared so a later start is not refused as a duplicate.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionError(
                    PurpleHazeErrorMessage.ERROR_VALUE_INITIALIZATION_FAILED);
            currentListener.onSpeechFailure("Error: failed to start speech recognition");
            currentListener = null;
            Logger.logDebugException(TAG, new Throwable("Speech recognizer: bad record state: " + audioRecord.getState()));
            return;
        }

        try {
            // The recognizer is already listening on the pipe before recording starts, so the
            // first chunks have a reader.
            recognizerAudioStream = prepareSpeechRecognition();
        } catch (IOException e) {
            e.printStackTrace();
            MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionError(PurpleHazeErrorMessage.ERROR_VALUE_FAILED_TO_START);
            currentListener.onSpeechFailure("Failed to start speech recognition");
            currentListener = null;
            // The recorder never started, so it is only released here; nothing else would free it.
            audioRecord.release();
            return;
        }

        // Taken just before recording and shared by the length limit and the recording-length
        // metric.
        final long startTimestamp = System.currentTimeMillis();
        audioRecord.startRecording();
        // Besides the two timeouts, the capture loop ends when this flag is cleared
        // (stopSpeechRecognition, onError), or when the audio can't be read or written.
        isManagedRecordingInProgress = true;

        // Each capture writes to its own session's stream, and ends when a new session replaces it.
        final ParcelFileDescriptor.AutoCloseOutputStream audioStream = recognizerAudioStream;
        // Runs the capture loop off the calling thread; the loop writes each chunk to the pipe and
        // checks both timeouts after it.
        ThreadPoolManager.execute(() -> {
            try {
                // Reads use half the minimum buffer. For example, a 1280-byte minimum gives
                // 640-byte reads, which is 320 samples or 20 ms at 16 kHz.
                byte[] audioData = new byte[bufferSize / 2];

                // Comparing against the field ends this loop once a newer session has replaced the
                // stream, even if the flag was set again.
                while (isManagedRecordingInProgress && audioStream == recognizerAudioStream) {
                    int bytesRead = audioRecord.read(audioData, 0, audioData.length);
                    // A negative count is an error code: the recorder can't deliver audio any more
                    if (bytesRead < 0)
                        break;

                    audioStream.write(audioData, 0, bytesRead);
                    // Flushing after each chunk hands the audio on at once rather than letting it
                    // wait in a buffer.
                    audioStream.flush();

                    // Check maximum recording length
                    long currTimestamp = System.currentTimeMillis();
                    // The limit is in seconds and only checked after a read. With
                    // maxRecordingLength 30, the loop ends on the first chunk read after 30000 ms.
                    if (speechRecognitionArgs.maxRecordingLength > 0 && currTimestamp > startTimestamp + speechRecognitionArgs.maxRecordingLength * 1000) {
                        MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionRecordingTimeout();
                        Logger.logDebug(TAG, "Reached max recording length. Stopping recording");
                        SpeechRecognitionListener listener = currentListener;
                        // an error or result may have ended the session already
                        if (listener != null)
                            listener.onSpeechRecognitionEnded();
                        break;
                    }
                    // Check silence timeout
                    if (speechRecognitionArgs.silenceTimeout > 0 && currTimestamp - speechRecognitionArgs.silenceTimeout * 1000 > silenceStartTimestamp) {
                        // With silenceTimeout 3 and onEndOfSpeech at time 10000, this fires on the
                        // first chunk after 13000; onBeginningOfSpeech pushes it back by resetting
                        // the timestamp.
                        MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionSilenceTimeout();
                        Logger.logDebug(TAG, "No speech for over " + speechRecognitionArgs.silenceTimeout + " seconds. Stopping recording");
                        SpeechRecognitionListener listener = currentListener;
                        if (listener != null)
                            listener.onSpeechRecognitionEnded();
                        break;
                    }
                }

            } catch (IOException e) {
                // the recognizer no longer takes audio; the capture ends here
                Logger.logDebug(TAG, "Audio stream closed: " + e.getMessage());

            } finally {
                // Runs however the loop ended. Closing the stream also closes the read end through
                // the close override, so the pipe's reader sees end of stream.
                audioRecord.stop();
                audioRecord.release();
                StorageUtils.tryCloseStream(audioStream);
            }

            // Logged after every capture, including read errors. For example, 4500 ms gives 4.5
            // seconds.
            float recordingLengthSec = (float) (System.currentTimeMillis() - startTimestamp) / 1000;
            MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionRecordingLength(recordingLengthSec);
        });
    }

    /**
     * Creates the recognizer if needed, opens a pipe, starts listening with the read end as the
     * audio source, and returns the write end for the capture loop.
     */
    private ParcelFileDescriptor.AutoCloseOutputStream prepareSpeechRecognition() throws IOException {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
            speechRecognizer.setRecognitionListener(this);
        }

        // createPipe returns the read side at index 0 and the write side at index 1.
        ParcelFileDescriptor[] pfdPipe = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor pfdRead = pfdPipe[0];
        ParcelFileDescriptor pfdWrite = pfdPipe[1];
        // Closing the stream also closes this process's read end, once the capture is over
        ParcelFileDescriptor.AutoCloseOutputStream recognizerAudioStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfdWrite) {
            @Override
            public void close() throws IOException {
                super.close();
                pfdRead.close();
            }
        };

        Intent recognizerIntent = new Intent();
        recognizerIntent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, AppSheetApplication.getContext().getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // The extras describe the piped PCM and must agree with the AudioRecord settings. A
        // segmented session delivers onSegmentResults and then onEndOfSegmentedSession instead of
        // a single onResults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pfdRead);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);
        }

        speechRecognizer.startListening(recognizerIntent);

        return recognizerAudioStream;
    }

    /**
     * Used only for log text. Any code not listed is logged with its number.
     */
    private static String getErrorCodeString(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Other client side errors";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Other network related errors";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network operation timed out";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No recognition result matched";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "Server sends error status";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            default:
                return "UNKNOWN ERROR: " + errorCode;
        }
    }

    /**
     * True once a recognizer exists, even between sessions; destroySpeechRecognition makes it
     * false again.
     */
    public static boolean isSpeechRecognitionAlive() {
        return INSTANCE != null && INSTANCE.speechRecognizer != null;
    }

    /**
     * True while a session holds a listener, meaning no result, error or destroy has ended it yet.
     */
    public static boolean isSpeechRecognitionActive() {
        return INSTANCE != null && INSTANCE.currentListener != null;
    }

    /**
     * Takes the first entry of the recognition list, the recognizer's top candidate. It returns
     * null when the key is missing or the list is null or empty, which onResults treats as a
     * failure.
     */
    private String getResultFromBundle(Bundle bundle) {
        if (bundle.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            ArrayList<String> voiceResults = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (voiceResults != null && !voiceResults.isEmpty()) {
                return voiceResults.get(0);
            }
        }

        return null;
    }

    public void stopSpeechRecognition() {
        // The flag is cleared before the checks, so a running capture loop stops even when there
        // is no session to stop.
        isManagedRecordingInProgress = false;
        if (currentListener == null || speechRecognizer == null) {
            return;
        }
        // Asks the recognizer to finish, so the result or segment-end callbacks still follow and
        // end the session.
        speechRecognizer.stopListening();
    }

    /**
     * Cancels and frees the recognizer, then hands any accumulated segment text to the listener as
     * a result so it is not lost. With no text, the listener is dropped without a failure call.
     */
    public void destroySpeechRecognition() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (currentListener != null) {
            if (currentTranscription.length() > 0) {
                String transcript = currentTranscription.toString();
                Logger.logDebug(TAG, "Final transcript before destroying: " + transcript);
                currentListener.onSpeechResult(transcript);
            }
            currentListener = null;
        }
    }

    // RecognitionListener interface methods --------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onReadyForSpeech(Bundle bundle) { }

    @Override
    public void onBeginningOfSpeech() {
        Logger.logDebug(TAG, "Beginning of speech");
        // New speech cancels the pending silence, so the silence timeout can only run from the
        // latest end of speech.
        silenceStartTimestamp = Long.MAX_VALUE;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Normalize to 0..1
        float volumeLevel = Math.min(Math.max((rmsdB + 2.0f) / 12.0f, 0f), 1f); // Normalize between 0 and 1
        // The value is mapped and clamped to 0..1. For example, -2 dB gives 0, 4 dB gives 0.5, and
        // 10 dB or more gives 1.
        volumeAggregator.onNewVolReceived(volumeLevel);
    }

    @Override
    public void onEndOfSpeech() {
        Logger.logDebug(TAG, "End of speech");
        // Starts the silence clock that the managed capture loop compares against silenceTimeout.
        silenceStartTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onError(int error) {
        // No match is left out of the error metric but still ends the session as a failure below.
        if (error != SpeechRecognizer.ERROR_NO_MATCH) {
            MetricsLogger.getInstance().recordPurpleHazeSpeechRecognitionError(
                    PurpleHazeErrorMessage.ERROR_VALUE_SPEECH_RECOGNIZER_ERROR);
        }

        Logger.logDebug("SpeechRecognition error: " + getErrorCodeString(error));
        // the recognizer takes no more audio, so a managed capture ends too
        isManagedRecordingInProgress = false;
        if (currentListener != null) {
            currentListener.onSpeechFailure(null);
            currentListener = null;
        }
    }

    @Override
    public void onBufferReceived(byte[] bytes) { }

    @Override
    public void onResults(Bundle bundle) {
        Logger.logDebug("SpeechRecognition onResult");
        // Late results after a session has already ended are ignored.
        if (currentListener == null) return;

        String result = getResultFromBundle(bundle);
        if (result != null) {
            Logger.logDebug(TAG, "SpeechRecognition final result: " + result);
            currentListener.onSpeechResult(result);
            currentListener = null;

        } else {
            Logger.logDebug("SpeechRecognition error: Empty results");
            currentListener.onSpeechFailure(null);
            currentListener = null;
        }
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        String result = getResultFromBundle(bundle);
        if (result != null && !result.isEmpty()) {
            Logger.logDebug(TAG, "SpeechRecognition partial result: " + result);
            // Shows the in-progress words after the finished segments. For example, a
            // transcription "hello there" plus the partial "how are" gives "hello there how are".
            currentListener.onPartialResult(currentTranscription.length() > 0 ? currentTranscription + " " + result : result);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle bundle) { }

    @Override
    public void onSegmentResults(Bundle segmentResults) {
        // Calls the interface default before handling the segment itself.
        RecognitionListener.super.onSegmentResults(segmentResults);
        String result = getResultFromBundle(segmentResults);
        Logger.logDebug(TAG, "onSegmentResults: " + result);
        if (result != null) {
            // segments are separate utterances, joined by a space
            if (currentTranscription.length() > 0)
                currentTranscription.append(' ');
            currentTranscription.append(result);
            // Sends the whole transcription so far, for example "hello there" after segments
            // "hello" and "there".
            currentListener.onPartialResult(currentTranscription.toString());
        }
    }

    @Override
    public void onEndOfSegmentedSession() {
        RecognitionListener.super.onEndOfSegmentedSession();
        Logger.logDebug(TAG, "onEndOfSegmentedSession");
        // The joined segments become the final result, and a session with no segments reports a
        // failure. Either way the listener is cleared so a new start is accepted.
        if (currentTranscription.length() > 0) {
            String transcript = currentTranscription.toString();
            Logger.logDebug(TAG, "Segmented Session final result: " + transcript);
            currentListener.onSpeechResult(transcript);
        } else {
            Logger.logDebug("SpeechRecognition error: Empty results");
            currentListener.onSpeechFailure(null);
        }
        currentListener = null;
    }
}
