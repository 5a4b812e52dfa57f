/*
 * Turns a page's location settings into a platform location request: the priority picks an ordered
 * list of providers, the first enabled one is used, and the priority also sets the request
 * quality. A single shared instance keeps the listener of the current registration, so every new
 * registration first removes the previous one; register and stopLocationUpdates are synchronized
 * on the instance to keep that field consistent. Failures go through reportFailure as a
 * LocationError with a cause, posted to the main thread, while updates arrive through the main
 * executor, so the page's listener always runs on the main thread.
 */
package valmeMex.valmeMex.helpers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.util.Util;

/**
 * Location updates for the page, taken from the platform's location providers. One registration at
 * a time: registering again replaces the previous one. Updates and failures reach the listener on
 * the main thread.
 */
public class LocationManager {

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);
        void onLocationFailure(LocationError error, Exception cause);
    }

    public enum LocationError {
        // Location is switched off; the cause is a ResolvableApiException opening the location settings
        LOCATION_SETTINGS,
        NO_PERMISSION,
        OTHER
    }

    // Location priorities as the page gives them (the Play services location priority values)
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_PASSIVE = 105;

    // Interval of registerForHighAccuracyLocation
    private static final long HIGH_ACCURACY_INTERVAL_MS = 5000;
    /**
     * Both values are in milliseconds: ask for an update every 5 s but accept them as often as
     * every 1 s.
     */
    private static final long HIGH_ACCURACY_FASTEST_INTERVAL_MS = 1000;

    // Singleton -----------------------------------------------------------------------------------

    private static final Object singletonLocker = new Object();
    private static LocationManager INSTANCE = null;

    private LocationManager() {}

    /**
     * The outer check skips the lock once the instance exists; the inner one stops two threads
     * that both saw null from each creating an instance.
     */
    public static LocationManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationManager();
                }
            }
        }
        return INSTANCE;
    }

    // Fields --------------------------------------------------------------------------------------

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The platform listener of the current registration, null when there is none
    private LocationListenerCompat currentLocationListener;

    // Public methods ------------------------------------------------------------------------------

    /**
     * Registers for updates from the most accurate enabled provider (GPS, then network, then passive).
     */
    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
        register(listener, new LocationConfigurationParams(HIGH_ACCURACY_INTERVAL_MS,
                HIGH_ACCURACY_FASTEST_INTERVAL_MS, PRIORITY_HIGH_ACCURACY));
    }

    /**
     * Registers for updates as the params say: the interval is the time wanted between updates, the
     * fastest interval the shortest time allowed between them, and the priority picks the provider
     * (see {@link #getProvidersForPriority(int)}).
     */
    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams params) {
        register(listener, params);
    }

    /**
     * Synchronized on the same instance as register, which calls it while holding the lock; Java
     * locks are reentrant, so that inner call does not block.
     */
    public synchronized void stopLocationUpdates() {
        if (currentLocationListener != null) {
            LocationManagerCompat.removeUpdates(getPlatformLocationManager(), currentLocationListener);
            currentLocationListener = null;
            Logger.logDebug("Location updates stopped");
        }
    }

    /**
     * The providers that may serve a priority, the preferred first.
     *
     * @throws IllegalArgumentException for a value that is no location priority
     */
    public static List<String> getProvidersForPriority(int priority) {
        // Order matters: getEnabledProvider takes the first enabled entry. For 102 with network
        // off and GPS on, the list is network, GPS, passive and GPS is chosen.
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                return Arrays.asList(android.location.LocationManager.GPS_PROVIDER,
                        android.location.LocationManager.NETWORK_PROVIDER,
                        android.location.LocationManager.PASSIVE_PROVIDER);
            case PRIORITY_BALANCED_POWER_ACCURACY:
                return Arrays.asList(android.location.LocationManager.NETWORK_PROVIDER,
                        android.location.LocationManager.GPS_PROVIDER,
                        android.location.LocationManager.PASSIVE_PROVIDER);
            case PRIORITY_LOW_POWER:
                return Arrays.asList(android.location.LocationManager.NETWORK_PROVIDER,
                        android.location.LocationManager.PASSIVE_PROVIDER);
            case PRIORITY_PASSIVE:
                return Collections.singletonList(android.location.LocationManager.PASSIVE_PROVIDER);
            default:
                // Called from register, this exception is caught there and reported to the
                // listener as OTHER rather than thrown to the caller.
                throw new IllegalArgumentException("Unknown location priority: " + priority);
        }
    }

    // Private methods -----------------------------------------------------------------------------

    private synchronized void register(final OnLocationUpdateListener listener, LocationConfigurationParams params) {
        // Runs before any check, so even a registration that then fails leaves the old listener
        // removed and no updates flowing.
        stopLocationUpdates();

        Context context = AppSheetApplication.getContext();
        // Only fine location is checked; without it the request is refused before touching the
        // platform manager.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            reportFailure(listener, LocationError.NO_PERMISSION,
                    new SecurityException("ACCESS_FINE_LOCATION is not granted"));
            return;
        }

        try {
            android.location.LocationManager platformLocationManager = getPlatformLocationManager();
            String provider = getEnabledProvider(platformLocationManager, getProvidersForPriority(params.getPriority()));
            if (provider == null) {
                // Reaching here means location is off or none of the priority's providers is
                // enabled; the page can resolve the exception to open the settings screen.
                reportFailure(listener, LocationError.LOCATION_SETTINGS, createLocationSettingsException(context));
                return;
            }

            // The interval passed to the builder is the wanted interval and the fastest interval
            // becomes the minimum gap; for registerForHighAccuracyLocation that is 5000 and 1000
            // ms.
            LocationRequestCompat request = new LocationRequestCompat.Builder(params.getInterval())
                    .setMinUpdateIntervalMillis(params.getFastestInterval())
                    .setQuality(getQuality(params.getPriority()))
                    .build();
            LocationListenerCompat locationListener = new LocationListenerCompat() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    listener.onLocationUpdate(location);
                }
            };
            // The main executor makes onLocationChanged, and so the page's listener, run on the
            // main thread.
            LocationManagerCompat.requestLocationUpdates(platformLocationManager, provider, request,
                    ContextCompat.getMainExecutor(context), locationListener);
            // Saved only after the request succeeded, so a request that threw leaves no listener
            // for stopLocationUpdates to remove.
            currentLocationListener = locationListener;
            Logger.logDebug("Location updates requested from " + provider + ", interval " + params.getInterval()
                    + " ms, fastest " + params.getFastestInterval() + " ms, priority " + params.getPriority());
        } catch (SecurityException e) {
            reportFailure(listener, LocationError.NO_PERMISSION, e);
        } catch (Exception e) {
            reportFailure(listener, LocationError.OTHER, e);
        }
    }

    /**
     * @return the first provider of the list that is enabled, or null when location is off or none is
     */
    private static String getEnabledProvider(android.location.LocationManager platformLocationManager, List<String> providers) {
        // When location is switched off as a whole, null is returned without looking at single
        // providers.
        if (!LocationManagerCompat.isLocationEnabled(platformLocationManager)) {
            return null;
        }
        for (String provider : providers) {
            if (platformLocationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Low power and passive both map to low power quality; an unknown priority never gets here
     * because getProvidersForPriority has already thrown for it.
     */
    private static int getQuality(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                return LocationRequestCompat.QUALITY_HIGH_ACCURACY;
            case PRIORITY_BALANCED_POWER_ACCURACY:
                return LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY;
            default:
                return LocationRequestCompat.QUALITY_LOW_POWER;
        }
    }

    /**
     * The failure for location switched off: its resolution opens the location settings screen.
     */
    private static ResolvableApiException createLocationSettingsException(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every such failure
        // instead of creating a new one each time.
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutableFlag(false));
        // RESOLUTION_REQUIRED with a PendingIntent is what makes the exception resolvable; the
        // page's handler starts that resolution to show the settings.
        return new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                "Location is switched off", resolution));
    }

    /**
     * Posting to the main handler delivers failures on the main thread like updates, and only
     * after register has returned and released its lock.
     */
    private void reportFailure(final OnLocationUpdateListener listener, final LocationError error, final Exception cause) {
        Logger.logDebug("Location request failed: " + error.name() + " " + cause.getMessage());
        mainHandler.post(() -> listener.onLocationFailure(error, cause));
    }

    /**
     * Uses the application context, so the platform manager is not tied to an activity that may
     * have been destroyed.
     */
    private static android.location.LocationManager getPlatformLocationManager() {
        return (android.location.LocationManager) AppSheetApplication.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }
}
