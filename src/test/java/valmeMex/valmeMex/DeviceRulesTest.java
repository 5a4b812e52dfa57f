/*
 * Robolectric tests of the device helpers used without the activity host. They cover how
 * LocationManager picks a platform provider from a priority and reports failures, and how
 * NFCManager turns NDEF records in an intent into text. They also cover how VolumeAggregator paces
 * levels, how SpeechRecognitionArgs parses JSON, and that speech capture logs its recording length
 * when its session ends. The location test shares one listener and one received list through
 * register, which clears the list and stops updates each time.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationRequest;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import com.google.android.gms.common.api.ResolvableApiException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

import valmeMex.valmeMex.MetricsLogging.MetricsLogger;
import valmeMex.valmeMex.SpeechRecognition.SpeechRecognitionManager;
import valmeMex.valmeMex.SpeechRecognition.VolumeAggregator;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.NFCManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private static final String GPS = android.location.LocationManager.GPS_PROVIDER;
    private static final String NETWORK = android.location.LocationManager.NETWORK_PROVIDER;
    private static final String PASSIVE = android.location.LocationManager.PASSIVE_PROVIDER;

    /**
     * Holds, in call order, the provider name of each fix and the error name of each failure, for
     * register to return.
     */
    private final List<String> received = new ArrayList<>();
    private final LocationManager.OnLocationUpdateListener listener = new LocationManager.OnLocationUpdateListener() {
        public void onLocationUpdate(Location location) {
            received.add(location.getProvider());
        }

        // A resolvable failure also names the action of the intent its resolution would start. For
        // example, this yields LOCATION_SETTINGS followed by the location settings action.
        public void onLocationFailure(LocationManager.LocationError error, Exception cause) {
            received.add(error + (cause instanceof ResolvableApiException
                    ? " " + shadowOf(((ResolvableApiException) cause).getResolution()).getSavedIntent().getAction() : ""));
        }
    };

    /**
     * Shadow of the platform location service; tests switch its providers and read the requests
     * recorded on it.
     */
    private static ShadowLocationManager platform() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class));
    }

    /** Registers with the priority; returns the platform requests made and the failures reported. */
    private List<String> register(int priority) {
        received.clear();
        // The 3000 and 500 reappear below as the request's interval and minimum update interval;
        // the priority under test becomes the request quality or picks the provider.
        LocationManager.getInstance().registerForLocation(listener, new LocationConfigurationParams(3000, 500, priority));
        // Each recorded platform request becomes the text "provider interval minInterval quality",
        // for example "gps 3000 500 100".
        for (String provider : Arrays.asList(GPS, NETWORK, PASSIVE))
            for (LocationRequest request : platform().getLocationRequests(provider))
                received.add(provider + " " + request.getIntervalMillis() + " "
                        + request.getMinUpdateIntervalMillis() + " " + request.getQuality());
        // Idling the main looper runs failures posted to it before the list is copied. Stopping
        // afterwards removes the request, so the next call sees only its own.
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager.getInstance().stopLocationUpdates();
        return new ArrayList<>(received);
    }

    @Test
    public void locationProviderFollowsPriority() {
        // Before fine location is granted, registration only reports NO_PERMISSION and makes no
        // platform request.
        assertEquals(Arrays.asList("NO_PERMISSION"), register(100));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String provider : Arrays.asList(GPS, NETWORK, PASSIVE))
            platform().setProviderEnabled(provider, true);

        // With all providers on, 100 maps to gps, 102 and 104 map to network with their quality
        // kept, and 105 maps to passive with quality 104. With gps off, 100 falls back to network;
        // with network also off, 104 falls back to passive. An unknown priority such as 7 fails as
        // OTHER.
        assertEquals(Arrays.asList("gps 3000 500 100"), register(100));
        assertEquals(Arrays.asList("network 3000 500 102"), register(102));
        assertEquals(Arrays.asList("network 3000 500 104"), register(104));
        assertEquals(Arrays.asList("passive 3000 500 104"), register(105));
        platform().setProviderEnabled(GPS, false);
        assertEquals(Arrays.asList("network 3000 500 100"), register(100));
        platform().setProviderEnabled(NETWORK, false);
        assertEquals(Arrays.asList("passive 3000 500 104"), register(104));
        assertEquals(Arrays.asList("OTHER"), register(7));

        // With location off for the whole device, the failure is resolvable and its intent opens
        // the location settings screen.
        platform().setLocationEnabled(false);
        assertEquals(Arrays.asList("LOCATION_SETTINGS " + Settings.ACTION_LOCATION_SOURCE_SETTINGS), register(100));
    }

    /**
     * Wraps the records in one NDEF message inside an NDEF_DISCOVERED intent, the form that
     * getRecordsFromIntent reads.
     */
    private static String read(NdefRecord... records) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
        return NFCManager.getInstance().getRecordsFromIntent(intent);
    }

    private static NdefRecord text(byte[] payload) {
        // Builds a well-known text record from a raw payload, so the status byte and language code
        // can be set by hand, including invalid ones.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    @Test
    public void ndefRecordsAreReadAsText() {
        // Text records give their text, URI records give their URI, MIME records give their
        // payload as UTF-8, and several records are joined with a newline.
        assertEquals("Shelf 12", read(NdefRecord.createTextRecord("en", "Shelf 12")));
        assertEquals("https://example.org/a?b=1", read(NdefRecord.createUri("https://example.org/a?b=1")));
        assertEquals("päck\nhttps://example.org/",
                read(NdefRecord.createTextRecord("de", "päck"), NdefRecord.createUri("https://example.org/")));
        assertEquals("{\"id\":3}", read(NdefRecord.createMime("application/json", "{\"id\":3}".getBytes(StandardCharsets.UTF_8))));

        byte[] utf16 = "Größe".getBytes(StandardCharsets.UTF_16BE);
        byte[] payload = new byte[3 + utf16.length];
        // The status byte 0x82 has its top bit set, which marks UTF-16 text, and its low six bits
        // give a language code length of 2. The text therefore starts after byte 3: d, e, then
        // Größe in big-endian UTF-16.
        payload[0] = (byte) 0x82;
        payload[1] = 'd';
        payload[2] = 'e';
        System.arraycopy(utf16, 0, payload, 3, utf16.length);
        assertEquals("Größe", read(text(payload)));

        // An empty record and an intent with no messages both give RESULT_NO_RECORDS.
        assertEquals(NFCManager.RESULT_NO_RECORDS, read(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
        assertEquals(NFCManager.RESULT_NO_RECORDS, NFCManager.getInstance().getRecordsFromIntent(new Intent()));
        // An empty payload gives RESULT_ERROR, as does a status byte claiming a five-byte language
        // code in a three-byte payload.
        assertEquals(NFCManager.RESULT_ERROR, read(text(new byte[0])));
        assertEquals(NFCManager.RESULT_ERROR, read(text(new byte[]{5, 'e', 'n'})));
    }

    @Test
    public void volumeIsAggregatedAtSteadyPace() {
        List<Float> levels = new ArrayList<>();
        VolumeAggregator aggregator = new VolumeAggregator(levels::add);
        // 0.2 is dispatched at once. 0.4 and 0.6 arrive before DISPATCH_INTERVAL_MS has passed and
        // are held.
        aggregator.onNewVolReceived(0.2f);
        aggregator.onNewVolReceived(0.4f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(VolumeAggregator.DISPATCH_INTERVAL_MS - 1));
        aggregator.onNewVolReceived(0.6f);
        assertEquals(Arrays.asList(0.2f), levels);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // When 0.8 arrives at exactly one interval, 0.6 is dispatched, which is the mean of 0.4,
        // 0.6 and 0.8. After another full interval, 0.1 alone is dispatched.
        aggregator.onNewVolReceived(0.8f);
        assertEquals(2, levels.size());
        assertEquals(0.6f, levels.get(1), 1e-6);
        ShadowSystemClock.advanceBy(Duration.ofMillis(VolumeAggregator.DISPATCH_INTERVAL_MS));
        aggregator.onNewVolReceived(0.1f);
        assertEquals(0.1f, levels.get(2), 1e-6);
    }

    @Test
    public void speechArgumentsAreParsed() {
        SpeechRecognitionArgs args = new SpeechRecognitionArgs("{\"callback\":\"sp('{0}',{1})\","
                + "\"volumeChangedCallback\":\"vol({0})\",\"saveAudioFile\":true,\"maxRecordingLength\":30,\"silenceTimeout\":3}");
        // All fields are given, so the callbacks are kept, saveAudioFile is true, and the limits
        // 30 and 3 count as set.
        assertEquals("sp('{0}',{1})", args.callback);
        assertTrue(args.hasVolumeChangedCallback());
        assertTrue(args.saveAudioFile);
        assertEquals(30, args.maxRecordingLength);
        assertEquals(3, args.silenceTimeout);
        assertTrue(args.isMaxRecordingLengthSet() && args.isSilenceTimeoutSet());

        // A JSON null volume callback counts as absent, and a silenceTimeout of 0 counts as unset,
        // like the keys that are left out.
        args = new SpeechRecognitionArgs("{\"callback\":\"sp({0})\",\"volumeChangedCallback\":null,\"silenceTimeout\":0}");
        assertFalse(args.hasVolumeChangedCallback());
        assertFalse(args.isSilenceTimeoutSet() || args.isMaxRecordingLengthSet() || args.saveAudioFile);

        // Malformed JSON and null do not throw; they give an empty callback, a null volume
        // callback and no limits.
        for (String bad : new String[]{"{callback:", "not json", null}) {
            args = new SpeechRecognitionArgs(bad);
            assertEquals("", args.callback);
            assertNull(args.volumeChangedCallback);
            assertFalse(args.isMaxRecordingLengthSet());
        }
    }

    /** A managed capture (Android 13+) ends with its session, also when an error or the recognizer ends it. */
    @Test
    public void managedCaptureEndsWithItsSession() throws Exception {
        BlockingQueue<String> ended = new LinkedBlockingQueue<>();
        // The logger fills its template {0} with the metric name. One recording-length metric is
        // queued each time a capture ends.
        MetricsLogger.getInstance().initialize("{0}", metric -> {
            if (metric.equals("native_speech_recognition_recording_length"))
                ended.add(metric);
        });
        SpeechRecognitionManager manager = SpeechRecognitionManager.getInstance();
        SpeechRecognitionManager.SpeechRecognitionListener quiet = new SpeechRecognitionManager.SpeechRecognitionListener() {
            public void onVolumeChanged(float volume) {}
            public void onSpeechResult(String result) {}
            public void onPartialResult(String result) {}
            public void onSpeechRecognitionEnded() {}
            public void onSpeechFailure(String message) {}
        };
        // Idling before the trigger lets queued start work run, and idling after it lets the
        // reaction to the error or session end run.
        Runnable error = () -> {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            shadowOf(Looper.getMainLooper()).idle();
        };
        Runnable sessionEnd = () -> {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnEndOfSegmentedSession();
            shadowOf(Looper.getMainLooper()).idle();
        };
        try {
            // the recognizer ended the session, then the capture reaches its length limit
            manager.startSpeechRecognition(new SpeechRecognitionArgs("{\"maxRecordingLength\":1}"), quiet);
            // The session ends first; two seconds later the one-second length limit has passed,
            // and the capture must still log its length.
            sessionEnd.run();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            // The metric may arrive off the test thread, so each check waits up to five seconds
            // and fails on null.
            assertNotNull(ended.poll(5, TimeUnit.SECONDS));

            manager.startSpeechRecognition(new SpeechRecognitionArgs("{\"saveAudioFile\":true}"), quiet);
            error.run();
            assertNotNull(ended.poll(5, TimeUnit.SECONDS));

            // a new session after the recognizer ended one
            manager.startSpeechRecognition(new SpeechRecognitionArgs("{\"saveAudioFile\":true}"), quiet);
            sessionEnd.run();
            manager.startSpeechRecognition(new SpeechRecognitionArgs("{\"saveAudioFile\":true}"), quiet);
            assertNotNull(ended.poll(5, TimeUnit.SECONDS));
            error.run();
            assertNotNull(ended.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping and destroying leaves the singleton idle, and initialize(null, null)
            // removes the metric callback so later tests do not feed this queue.
            manager.stopSpeechRecognition();
            manager.destroySpeechRecognition();
            MetricsLogger.getInstance().initialize(null, null);
        }
    }
}
