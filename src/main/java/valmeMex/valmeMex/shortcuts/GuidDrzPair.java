package valmeMex.valmeMex.shortcuts;

import android.content.pm.ShortcutInfo;
import android.net.Uri;

import java.util.Objects;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.DrzZone;

/**
 * An app guid with the zone it lives in.
 */
public class GuidDrzPair {

    public final String appGuid;
    public final DrzZone drzZone;

    public GuidDrzPair(String appGuid, DrzZone drzZone) {
        this.appGuid = appGuid;
        this.drzZone = drzZone;
    }

    /**
     * Reads back a shortcut built with ShortcutUtils: the guid is its id, the zone is the
     * shortcutDrzKey parameter of its intent's Uri.
     */
    public GuidDrzPair(ShortcutInfo shortcutInfo) {
        // Only for shortcuts with a data Uri, as ShortcutUtils builds them. Any other shortcut
        // throws a NullPointerException here.
        Uri uri = shortcutInfo.getIntent().getData();
        this.appGuid = shortcutInfo.getId();
        this.drzZone = DrzZone.fromString(uri.getQueryParameter(MainActivity.SHORTCUT_DRZ_QUERY_PARAMETER_NAME));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GuidDrzPair))
            return false;

        GuidDrzPair other = (GuidDrzPair) o;
        // equals and hashCode use the same two fields, so pairs work as set elements and map keys.
        return Objects.equals(appGuid, other.appGuid) && drzZone == other.drzZone;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appGuid, drzZone);
    }
}
