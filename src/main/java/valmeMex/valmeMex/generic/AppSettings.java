/*
 * Holds the settings for one app: its guid and zone kept together in a GuidDrzPair, plus an
 * automatic-updates flag. The two-argument constructor sets the flag to false, and getDefaultApp
 * builds settings for the default template guid.
 */
package valmeMex.valmeMex.generic;

import javax.annotation.Nullable;

import valmeMex.valmeMex.shortcuts.GuidDrzPair;

public class AppSettings {

    private static final String DEFAULT_APP_TEMPLATE = "default";

    private final GuidDrzPair guidDrzPair;

    private final boolean hasAutomaticUpdates;

    public AppSettings(String guid, DrzZone drz) {
        this(guid, drz, false);
    }

    public AppSettings(String guid, DrzZone drz, boolean hasAutomaticUpdates) {
        this.guidDrzPair = new GuidDrzPair(guid, drz);
        this.hasAutomaticUpdates = hasAutomaticUpdates;
    }

    public String getGuid() {
        return guidDrzPair.appGuid;
    }

    public DrzZone getDrz() {
        return guidDrzPair.drzZone;
    }

    public boolean hasAutomaticUpdates() {
        return hasAutomaticUpdates;
    }

    public static AppSettings getDefaultApp(@Nullable DrzZone drz) {
        // A null zone falls back to GLOBAL, so the settings built here always carry a non-null
        // zone.
        drz = drz == null ? DrzZone.GLOBAL : drz;
        return new AppSettings(DEFAULT_APP_TEMPLATE, drz, false);
    }
}
