/*
 * Robolectric tests that launch the app through an AppHost harness and check the script strings it
 * evaluates for device features: NFC tag scans, location updates and their errors, speech
 * recognition with partial, final, volume and failure results, and network changes. Each test
 * launches the host and sends onJavaScriptLoaded first. It then makes named calls with callback
 * templates whose {0} and {1} placeholders the app fills. Results are read through lastEvaluated,
 * evaluated, latestToast and dialog. Every test calls launchReady, which the @After teardown needs
 * because it uses host.controller.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import valmeMex.valmeMex.SpeechRecognition.SpeechRecognitionManager;
import valmeMex.valmeMex.helpers.NFCManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private AppHost host;

    /**
     * Sends onJavaScriptLoaded right after launch, so every later call in a test runs on a host
     * that has already received it.
     */
    private void launchReady() {
        host = AppHost.launch();
        host.call("onJavaScriptLoaded");
    }

    @After
    public void close() {
        // Runs pause, stop and destroy in lifecycle order, so scans, recognizers and listeners
        // that pausing releases do not carry into the next test.
        host.controller.pause().stop().destroy();
    }

    /**
     * Strips the five-character prefix loc(' and the two-character suffix ') and parses the rest
     * as JSON. For example, loc('{"latitude":52.5}') yields the object {"latitude":52.5}. The full
     * script is the assertion message, so a mismatch shows what was evaluated.
     */
    private static JSONObject locationArg(String script) throws Exception {
        assertTrue(script, script.startsWith("loc('") && script.endsWith("')"));
        return new JSONObject(script.substring(5, script.length() - 2));
    }

    /**
     * Reads the FLAG_KEEP_SCREEN_ON bit of the window; the speech tests expect it set while
     * recognition runs and cleared after pause.
     */
    private boolean screenKeptOn() {
        return (host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void nfcScanGivesTagTextToCallback() {
        launchReady();
        // As used here, host.nfc takes a mode word: none and off lead to toasts with no dialog, on
        // makes scanning possible, and any other text is delivered as the content of a scanned
        // tag.
        host.nfc("none");
        host.call("startNFCScan", "tag('{0}')");
        assertEquals("Your device does not support NFC", host.latestToast());
        host.nfc("off");
        host.call("startNFCScan", "tag('{0}')");
        assertEquals("NFC is disabled in your device's settings", host.latestToast());
        assertNull(host.dialog());

        host.nfc("on");
        host.call("startNFCScan", "tag('{0}')");
        assertEquals("Ready to scan", shadowOf(host.dialog()).getTitle().toString());
        assertTrue(NFCManager.getInstance().isNdefScanInProgress());
        host.nfc("Shelf 'B' 12");
        // Each single quote in the tag text comes back preceded by a backslash, so it cannot close
        // the quoted argument of tag('{0}') early; in the Java literal, \\' stands for backslash
        // then quote.
        assertEquals("tag('Shelf \\'B\\' 12')", host.lastEvaluated());
        assertNull(host.dialog());
        assertFalse(NFCManager.getInstance().isNdefScanInProgress());

        // another app's tag intent carrying a callback of its own runs none
        host.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra("NFC callback", "steal('{0}')")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "x"))}));
        // The last script is still the earlier tag result, showing that no script was evaluated
        // for the second intent.
        assertEquals("tag('Shelf \\'B\\' 12')", host.lastEvaluated());
    }

    @Test
    public void pauseStopsNfcScan() {
        launchReady();
        host.nfc("on");
        host.call("startNFCScan", "tag('{0}')");
        assertNotNull(host.dialog());
        host.pause();
        assertFalse(NFCManager.getInstance().isNdefScanInProgress());
        assertNull(host.dialog());
        // Pausing also turns off NFC foreground dispatch for this activity, which the shadow
        // adapter records as its disabled activity.
        assertEquals(host.activity, shadowOf(NfcAdapter.getDefaultAdapter(host.activity)).getDisabledActivity());
    }

    @Test
    public void locationUpdatesReachCallback() throws Exception {
        launchReady();
        // A fix given only as latitude and longitude is expected to report accuracy 5.0; altitude,
        // speed, bearing and time must be present, but their values are not checked.
        host.call("startLocationUpdates", "loc({0})");
        host.location("52.5 13.4");
        JSONObject fix = locationArg(host.lastEvaluated());
        assertEquals(52.5, fix.getDouble("latitude"), 1e-9);
        assertEquals(13.4, fix.getDouble("longitude"), 1e-9);
        assertEquals(5.0, fix.getDouble("accuracy"), 1e-9);
        for (String key : new String[]{"altitude", "speed", "bearing", "time"})
            assertTrue(key, fix.has(key));

        // A second start with the extra arguments 2000, 1000 and 104 still delivers fixes to the
        // same callback.
        host.call("startLocationUpdates", "loc({0})", 2000, 1000, 104);
        host.location("48.8 2.3");
        assertEquals(48.8, locationArg(host.lastEvaluated()).getDouble("latitude"), 1e-9);

        host.call("stopLocationUpdates");
        // Comparing script counts before and after a fix shows that no callback runs once updates
        // are stopped.
        int before = host.evaluated().size();
        host.location("1 1");
        assertEquals(before, host.evaluated().size());
    }

    @Test
    public void locationErrorsReachCallback() throws Exception {
        launchReady();
        // Only the next permission prompt is refused; the following start gets past the permission
        // check and fails for a different reason.
        host.denyNextPermission();
        host.call("startLocationUpdates", "loc({0})");
        assertEquals("Location permission denied", locationArg(host.lastEvaluated()).getString("error"));

        // An unsupported third argument, 999, is reported through the callback as Unknown error
        // rather than thrown.
        host.call("startLocationUpdates", "loc({0})", 2000, 1000, 999);
        assertEquals("Unknown error", locationArg(host.lastEvaluated()).getString("error"));

        // With device location off, start opens the location settings screen; coming back with
        // RESULT_CANCELED reports Device location is off.
        host.location("off");
        host.call("startLocationUpdates", "loc({0})");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.started.get(host.started.size() - 1).getAction());
        host.result(Activity.RESULT_CANCELED, null, null);
        assertEquals("Device location is off", locationArg(host.lastEvaluated()).getString("error"));

        // Turning location on and coming back with RESULT_OK lets the pending start go on, so the
        // next fix reaches loc without a new start call.
        host.call("startLocationUpdates", "loc({0})");
        host.location("on");
        host.result(Activity.RESULT_OK, null, null);
        host.location("40.5 -3.5");
        assertEquals(40.5, locationArg(host.lastEvaluated()).getDouble("latitude"), 1e-9);
    }

    @Test
    public void speechGivesPartialFinalAndFailureCallbacks() {
        launchReady();
        host.denyNextPermission();
        // The argument is JSON whose callback template takes the text as {0} and a partial flag as
        // {1}. A refused microphone gives a toast and also an empty, non-partial result.
        host.call("startSpeechRecognition", "{\"callback\":\"sp('{0}', {1})\"}");
        assertEquals("Microphone permission is needed", host.latestToast());
        assertEquals("sp('', false)", host.lastEvaluated());

        host.call("startSpeechRecognition", "{\"callback\":\"sp('{0}', {1})\",\"volumeChangedCallback\":\"vol({0})\"}");
        assertTrue(screenKeptOn());
        // As used here, host.speech takes a kind word then its data: partial and final deliver
        // text, and error delivers a SpeechRecognizer error code.
        host.speech("partial it's");
        assertEquals("sp('it\\'s', true)", host.lastEvaluated());
        // An RMS change of 4 is expected to reach vol as 0.5; settle lets the volume dispatch run
        // before the check.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnRmsChanged(4f);
        host.settle();
        assertEquals("vol(0.5)", host.lastEvaluated());
        host.speech("final it's done");
        assertEquals("sp('it\\'s done', false)", host.lastEvaluated());

        host.call("startSpeechRecognition", "{\"callback\":\"sp('{0}', {1})\"}");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Segment results build up: after the segment first words, a partial then gives first
        // words then. After a second segment, the end of the segmented session delivers all
        // segments joined as the final text. Reusing the Bundle works because each put replaces
        // the list.
        Bundle segment = new Bundle();
        segment.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("first words")));
        recognizer.triggerOnSegmentResults(segment);
        host.speech("partial then");
        assertEquals("sp('first words then', true)", host.lastEvaluated());
        segment.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("then more")));
        recognizer.triggerOnSegmentResults(segment);
        recognizer.triggerOnEndOfSegmentedSession();
        host.settle();
        assertEquals("sp('first words then more', false)", host.lastEvaluated());

        host.call("startSpeechRecognition", "{\"callback\":\"sp('{0}', {1})\"}");
        // A network error ends with an empty, non-partial result and leaves recognition inactive.
        host.speech("error " + SpeechRecognizer.ERROR_NETWORK);
        assertEquals("sp('', false)", host.lastEvaluated());
        assertFalse(SpeechRecognitionManager.isSpeechRecognitionActive());
    }

    @Test
    public void pauseEndsSpeechRecognition() {
        launchReady();
        host.call("startSpeechRecognition", "{\"callback\":\"sp('{0}', {1})\"}");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(SpeechRecognitionManager.isSpeechRecognitionActive());
        assertTrue(screenKeptOn());
        // Pausing destroys the recognizer and clears the keep-screen-on flag as well as the active
        // and alive states.
        host.pause();
        assertFalse(SpeechRecognitionManager.isSpeechRecognitionActive());
        assertFalse(SpeechRecognitionManager.isSpeechRecognitionAlive());
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertFalse(screenKeptOn());
    }

    @Test
    public void networkListenerGetsChanges() {
        launchReady();
        // The count is taken after registering, so a callback made at registration itself is not
        // compared.
        host.call("setOnNetworkConnectivityChangedListener", "net({0})");
        int before = host.evaluated().size();
        // Two off events in a row yield a single net(false), so a repeated state is not reported
        // again.
        host.network("off");
        host.network("off");
        host.network("on");
        assertEquals(java.util.Arrays.asList("net(false)", "net(true)"),
                host.evaluated().subList(before, host.evaluated().size()));
    }
}
