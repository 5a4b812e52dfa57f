package valmeMex.valmeMex.data;

/**
 * Location request settings the page gives to startLocationUpdates: the interval and the fastest
 * interval in milliseconds, and the priority as the Play services location priority values
 * (100 high accuracy, 102 balanced power accuracy, 104 low power, 105 passive).
 */
public class LocationConfigurationParams {
    private final long interval;
    private final long fastestInterval;
    private final int priority;

    /**
     * Values are kept unchecked. An unknown priority only fails later, in
     * LocationManager.getProvidersForPriority, and reaches the listener as OTHER.
     */
    public LocationConfigurationParams(long interval, long fastestInterval, int priority) {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.priority = priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
