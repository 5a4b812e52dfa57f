package valmeMex.valmeMex.generic;

public enum DrzZone {

    GLOBAL("www.appsheet.com"),
    EU("eu.appsheet.com"),
    ASIA_SOUTHEAST("asia-southeast.appsheet.com"),
    STAGING("gcp-staging.appsheet.com");

    private final String host;

    DrzZone(String host) {
        this.host = host;
    }

    public static DrzZone fromHostUrl(String url) {
        for (DrzZone drz: DrzZone.values()) {
            if (drz.host.equalsIgnoreCase(url)) {
                return drz;
            }
        }
        // Unknown or null input falls back to GLOBAL rather than failing.
        return GLOBAL;
    }

    public static DrzZone fromString(String name) {
        for (DrzZone drz: DrzZone.values()) {
            if (drz.name().equalsIgnoreCase(name)) {
                return drz;
            }
        }
        // Matches the constant name case-insensitively, for example "eu" gives EU; anything else
        // gives GLOBAL.
        return GLOBAL;
    }

    public String getHost() {
        // Stored hosts carry no scheme; it is added only here.
        return "https://" + host;
    }

    /**
     * Check if given host is one of the preconfigured app hosts
     *
     * @param host host name without the leading "https://"
     * @return true if host is known, otherwise false
     */
    public static boolean isKnownHost(String host) {
        // Unlike fromHostUrl, this reports a miss instead of defaulting to GLOBAL.
        for (DrzZone drz: DrzZone.values()) {
            if (drz.host.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }
}
