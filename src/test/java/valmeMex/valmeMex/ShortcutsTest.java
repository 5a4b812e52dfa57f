/*
 * Tests shortcut handling: creating one offline, opening the app from a shortcut URI, and the
 * GuidDrzPair value that identifies a shortcut. The round trip builds a ShortcutInfo as a launcher
 * would hold it and reads the pair back from its id and intent.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.net.ConnectivityManager;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.shortcuts.GuidDrzPair;
import valmeMex.valmeMex.shortcuts.ShortcutUtils;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    @Test
    public void createShortcutOfflineEndsInTheOfflineToast() {
        AppHost host = AppHost.launch();
        // A null active network makes the app see no connection, so creating a shortcut ends in
        // the offline toast.
        shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        host.call("createShortcut", UUID.randomUUID().toString(), "EU");

        assertEquals("Offline. Can't create shortcut.", host.latestToast());
    }

    @Test
    public void shortcutUriOpensItsAppInItsZone() {
        AppHost host = AppHost.launch();
        host.call("onJavaScriptLoaded");
        String guid = UUID.randomUUID().toString();

        // Delivers the shortcut's VIEW intent to the running activity as a new intent.
        host.newIntent(new Intent(Intent.ACTION_VIEW,
                ShortcutUtils.createAppSheetUriToStartApp(new GuidDrzPair(guid, DrzZone.ASIA_SOUTHEAST))));

        // The loaded URL starts with the zone's host and carries the guid as a from parameter with
        // more parameters after it.
        assertTrue(host.loadedUrl().startsWith(DrzZone.ASIA_SOUTHEAST.getHost() + "?"));
        assertTrue(host.loadedUrl().contains("&from=" + guid + "&"));
        assertTrue(host.lastEvaluated().endsWith("shortcutAppStart()"));
    }

    @Test
    public void shortcutReadsBackAsTheSamePair() {
        String guid = UUID.randomUUID().toString();
        // Each zone is tried, so no zone loses its identity in the round trip.
        for (DrzZone zone : DrzZone.values()) {
            GuidDrzPair pair = new GuidDrzPair(guid, zone);
            ShortcutInfo info = new ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), ShortcutUtils.generateShortcutId(pair))
                    .setShortLabel("App")
                    .setIntent(new Intent(Intent.ACTION_VIEW, ShortcutUtils.createAppSheetUriToStartApp(pair)))
                    .build();
            GuidDrzPair read = new GuidDrzPair(info);
            assertEquals(pair, read);
            // Equal pairs must also hash equally to work as map or set keys.
            assertEquals(pair.hashCode(), read.hashCode());
        }
    }

    @Test
    public void pairsAreEqualOnlyWithTheSameGuidAndZone() {
        String guid = UUID.randomUUID().toString();
        GuidDrzPair pair = new GuidDrzPair(guid, DrzZone.EU);

        // new String makes a distinct instance, so equality must compare contents, not identity.
        assertEquals(pair, new GuidDrzPair(new String(guid), DrzZone.EU));
        assertNotEquals(pair, new GuidDrzPair(guid, DrzZone.GLOBAL));
        assertNotEquals(pair, new GuidDrzPair(UUID.randomUUID().toString(), DrzZone.EU));
        // A pair never equals its bare guid string.
        assertNotEquals(pair, guid);
    }
}
