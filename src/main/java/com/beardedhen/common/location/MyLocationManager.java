package com.beardedhen.common.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A general class to manage location update requests for the GPS and
 * network providers. Consumers must call {@link #registerForUpdates(Context, LocationProvider)}
 * before any location updates will be received.
 * <p>
 * Minimum update distances and times may be set but have sensible defaults
 * provided in case not explicitly set.
 * <p>
 * When a location update is successful, an {@link Intent} containing the latitude
 * and longitude is sent as a broadcast to any registered receivers.
 * A consumer must register their {@link android.content.BroadcastReceiver} with the action
 * ACTION_LOCATION_CHANGED.
 * <p>
 * Location updates are requested from every matching provider.
 * The best location is then determined and used for any subsequent events.
 */
public class MyLocationManager {

    /**
     * Receivers must register for this action; the extras are stored under LOCATION_LATITUDE and
     * LOCATION_LONGITUDE as doubles.
     */
    public static final String ACTION_LOCATION_CHANGED = "com.beardedhen.common.location.ACTION_LOCATION_CHANGED";
    public static final String LOCATION_LATITUDE = "latitude";
    public static final String LOCATION_LONGITUDE = "longitude";

    /**
     * 120000 ms. Fixes further apart than this are judged on time alone, and closer ones on
     * accuracy.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * 5000 ms, paired with 5 metres. Both are read only when a listener is registered.
     */
    private static final long DEFAULT_UPDATE_TIME = 1000 * 5;
    private static final int DEFAULT_UPDATE_DISTANCE = 5;

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static MyLocationManager instance = null;

    private LocationManager locationManager;
    private int updateDistanceMeters = DEFAULT_UPDATE_DISTANCE;
    private long updateTimeMillis = DEFAULT_UPDATE_TIME;
    private LocationProvider provider = LocationProvider.ANY;
    /**
     * Grows by one entry per matching provider on each registerForUpdates call;
     * unregisterForUpdates empties it.
     */
    private List<LocationListener> listeners = new ArrayList<LocationListener>();
    /**
     * Written only in processLocation and read only in getLocation. Both are synchronized on this
     * object.
     */
    private Location currentLocation;

    /**
     * Retrieve an instance of this location manager.
     * @param context
     * @return the shared {@link MyLocationManager}
     */
    public static synchronized MyLocationManager getInstance(Context context) {
        // getInstance is synchronized, so concurrent first calls still create one instance. The
        // context passed on later calls is ignored.
        if (instance == null) {
            instance = new MyLocationManager(context);
        }
        return instance;
    }

    private MyLocationManager(Context context) {
        // Only the context from the first getInstance call reaches this constructor.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Begin listening for location-based events.
     * @param context a Context to use
     * @param provider the provider(s) to be used when updating the location
     */
    public void registerForUpdates(Context context, LocationProvider provider) {
        this.provider = provider;
       	// guard against null providers
        if (this.provider == null) {
        	this.provider = LocationProvider.ANY;
        }

        // Seeding from the last known fixes first means a location can be broadcast before any
        // live update arrives. Live updates are then compared against that seed.
        getLastBestLocation(context);
        registerLocationUpdates(context);
    }

    /**
     * Stop listening for location-related event broadcasts.
     * Existing results are retained until {@link #registerForUpdates(android.content.Context, com.beardedhen.common.location.MyLocationManager.LocationProvider)} is called again.
     * @param context a Context to use
     */
    public void unregisterForUpdates(Context context) {
        for (LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
    }

    /**
     * Set the minimum distance to be moved before triggering a location update event.
     * Defaults to 5 metres if not specified.
     * @param meters the distance in metres
     */
    public void setMinimumUpdateDistance(int meters) {
        updateDistanceMeters = meters;
    }

    /**
     * Set the minimum time to elapse before triggering a location update event.
     * Defaults to 5 seconds if not specified.
     * @param millis the time is milliseconds
     */
    public void setMinimumUpdateTime(long millis) {
        updateTimeMillis = millis;
    }

    /**
     * Determine if the user has any providers enabled at all.
     * @return true if a provider (either GPS or network) is enabled
     */
    public boolean providersEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Determine if the GPS provider is enabled.
     * @return true if GPS is enabled
     */
    public boolean isGPSProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Register listeners to receive updates from the matching location providers.
     * @param context the context to use
     */
    private void registerLocationUpdates(Context context) {
        // getAllProviders lists every provider the platform knows, whether or not it is enabled.
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {

            // any will match all providers
            if (this.provider.equals(LocationProvider.ANY)) {
                registerListener(context, provider);
            }

            // otherwise check for specific providers
            else {

                if (LocationManager.GPS_PROVIDER.equals(provider)
                        && this.provider.equals(LocationProvider.GPS_ONLY)) {
                    registerListener(context, provider);
                    // The network check below cannot match a GPS provider name, so skipping it
                    // changes nothing.
                    continue;
                }

                if (LocationManager.NETWORK_PROVIDER.equals(provider)
                        && this.provider.equals(LocationProvider.NETWORK_ONLY)) {
                    registerListener(context, provider);
                }
            }
        }
    }

    /**
     * Register a new listener for the given provider with the specified update time and distance.
     * @param context the context to use
     * @param provider the provider with which to register
     */
    private void registerListener(Context context, String provider) {
        LocationListener listener = new MyLocationListener(context);
        // The current time and distance values are fixed into this request. Setter calls made
        // afterwards only affect listeners registered later.
        locationManager.requestLocationUpdates(provider, updateTimeMillis, updateDistanceMeters, listener);
        listeners.add(listener);
    }

    /**
     * Returns the best known location based on prior returned values from each provider.
     * @return the best {@link Location} so far, or null if none
     */
    public synchronized Location getLocation() {
        return currentLocation;
    }

    /**
     * Retrieve the most accurate location so far.
     * @param context the context to use
     */
    private void getLastBestLocation(Context context) {
        List<String> matchingProviders = locationManager.getAllProviders();

        // iterate all available providers' last known locations
        for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            processLocation(context, location);
        }
    }

    /**
     * Checks to see if the new location is superior to the currently stored value.
     * If so, it is stored as the current location and broadcast.
     * @param context the context to use
     * @param location the new location
     */
    private synchronized void processLocation(Context context, Location location) {
        // Null last known fixes are skipped. A broadcast is sent only when the stored fix is
        // replaced.
        if (location != null && isBetterLocation(location, currentLocation)) {
            currentLocation = location;

            // update the intent and send it
            Intent intent = new Intent();
            intent.setAction(ACTION_LOCATION_CHANGED);
            intent.putExtra(LOCATION_LATITUDE, location.getLatitude());
            intent.putExtra(LOCATION_LONGITUDE, location.getLongitude());
            context.sendBroadcast(intent);
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        }

        // Check whether the new location fix is newer or older
        else {
            // Example: new time 300000, current time 150000, delta 150000. That is above 120000,
            // so the new fix wins regardless of accuracy.
            long timeDelta = location.getTime() - currentBestLocation.getTime();

            boolean isSignificantlyNewer = (timeDelta > TWO_MINUTES);
            boolean isSignificantlyOlder = (timeDelta < -TWO_MINUTES);
            boolean isNewer = (timeDelta > 0);

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetterLocation = true;

                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;

            }

            // at this point, the fixes are within two minutes of each other

            // Check whether the new location fix is more or less accurate
            else {
                // Accuracy is a radius in metres, so smaller is better. The cast truncates toward
                // zero, so 10.0 against 10.9 gives -0.9 and then 0, which counts as neither more
                // nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // True only when the fix is more than 200 metres worse.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetterLocation = true;

                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;

                } else {
                    // Example: a newer fix from the same provider that is 150 m worse is accepted,
                    // while one that is 250 m worse is rejected.
                    isBetterLocation = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
                }
            }
        }

        return isBetterLocation;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Supported provider mechanisms.
     */
    public enum LocationProvider {
        GPS_ONLY,
        NETWORK_ONLY,
        ANY
    }

    /**
     * Listens for updates from the given provider. Used internally only.
     */
    private class MyLocationListener implements LocationListener {

        private Context context;

        /**
         * Each listener keeps the context it was created with and uses it for every broadcast it
         * triggers.
         */
        public MyLocationListener(Context context) {
            this.context = context;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Runs on whatever thread the platform delivers updates on. processLocation is
            // synchronized against getLocation.
            processLocation(context, location);
        }

        /**
         * Provider enable, disable and status events are ignored, so the listener stays registered
         * through them.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

}
