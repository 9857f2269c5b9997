package com.lorlezo.iSnap2.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * LocationUtils - runtime permissions for pictures and location, and the current device position
 */
public class LocationUtils {
    private static final String LOG_TAG = "LocationUtils";

    /** A last known fix younger than this is used as the current position. */
    private static final long LAST_FIX_MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(2);

    /** How long to wait for a new fix before giving up. */
    private static final long LOCATION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15);

    private LocationUtils() {
    }

    /**
     * The permissions for taking and choosing pictures that are not granted yet: CAMERA and the
     * permission to read pictures from storage (READ_EXTERNAL_STORAGE; READ_MEDIA_IMAGES instead
     * when both the device and the app's targetSdk are API 33 or newer). Never null; empty when
     * everything is granted.
     */
    public static List<String> getPicturePermissionsToRequest(Context context) {
        String readPictures = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            readPictures = Manifest.permission.READ_MEDIA_IMAGES;
        }

        return getNotGrantedPermissions(context, Manifest.permission.CAMERA, readPictures);
    }

    /**
     * The location permissions (ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION) that are not granted
     * yet. Never null; empty when both are granted.
     */
    public static List<String> getLocationPermissionsToRequest(Context context) {
        return getNotGrantedPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Gets the device position once; the listener is called exactly once, on the main thread:
     * <ul>
     * <li>{@link OnLocationRetrievedListener#gotLocation} with a last known fix younger than two
     * minutes (GPS or network, the newer one), right away;</li>
     * <li>otherwise {@link OnLocationRetrievedListener#gotLocation} with the first new fix from an
     * enabled GPS or network provider;</li>
     * <li>if none arrives within 15 seconds, {@link OnLocationRetrievedListener#gotLocation} with
     * the older last known fix, or with null when there is none;</li>
     * <li>{@link OnLocationRetrievedListener#noLocation} when no location permission is granted,
     * no provider is enabled or the location service refuses the request.</li>
     * </ul>
     */
    public static void requestCurrentLocation(Context context, OnLocationRetrievedListener listener) {
        new LocationRequest(context.getApplicationContext(), listener).start();
    }

    private static List<String> getNotGrantedPermissions(Context context, String... permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        return notGranted;
    }

    /**
     * One position request: it reports once and then removes its updates and timeout.
     */
    private static class LocationRequest implements LocationListener {
        private final Context context;
        private final OnLocationRetrievedListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable timeout = this::onTimeout;

        private LocationManager locationManager;
        private Location lastKnownLocation;
        private boolean finished = false;

        LocationRequest(Context context, OnLocationRetrievedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        void start() {
            // Everything below runs on the main thread, so updates and timeout can't race.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(this::start);
                return;
            }

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean fineGranted = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (locationManager == null || (!fineGranted && !coarseGranted)) {
                Logging.error(LOG_TAG, "No location service or no location permission.");
                finishWithoutLocation();
                return;
            }

            // GPS needs the fine permission; the network provider works with either.
            List<String> providers = new ArrayList<>();
            if (fineGranted && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }

            if (providers.isEmpty()) {
                Logging.error(LOG_TAG, "No location provider enabled.");
                finishWithoutLocation();
                return;
            }

            try {
                for (String provider : providers) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (lastKnownLocation == null
                            || location.getTime() > lastKnownLocation.getTime())) {
                        lastKnownLocation = location;
                    }
                }

                if (lastKnownLocation != null && isFresh(lastKnownLocation)) {
                    Logging.info(LOG_TAG, "Using the last known location.");
                    finish(lastKnownLocation);
                    return;
                }

                for (String provider : providers) {
                    locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Logging.error(LOG_TAG, "Location request refused.", e);
                finishWithoutLocation();
                return;
            }

            mainHandler.postDelayed(timeout, LOCATION_TIMEOUT_MILLIS);
        }

        private boolean isFresh(Location location) {
            long ageMillis;
            if (location.getElapsedRealtimeNanos() > 0) {
                ageMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()
                        - location.getElapsedRealtimeNanos());
            } else {
                ageMillis = System.currentTimeMillis() - location.getTime();
            }
            return ageMillis >= 0 && ageMillis <= LAST_FIX_MAX_AGE_MILLIS;
        }

        private void onTimeout() {
            Logging.error(LOG_TAG, "No new location in time.");
            finish(lastKnownLocation);
        }

        private void finish(Location location) {
            if (finished) {
                return;
            }
            finished = true;
            stopUpdates();
            listener.gotLocation(location);
        }

        private void finishWithoutLocation() {
            if (finished) {
                return;
            }
            finished = true;
            stopUpdates();
            listener.noLocation();
        }

        private void stopUpdates() {
            mainHandler.removeCallbacks(timeout);
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(this);
                } catch (RuntimeException e) {
                    Logging.error(LOG_TAG, "Removing location updates failed.", e);
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                finish(location);
            }
        }

        // Abstract in LocationListener before API 29, so they must exist for older devices.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Result of {@link #requestCurrentLocation}; called on the main thread.
     */
    public interface OnLocationRetrievedListener {
        /**
         * @param location the position, or null when none arrived in time
         */
        void gotLocation(Location location);

        /** No position can be asked for (no permission, no enabled provider). */
        void noLocation();
    }
}
