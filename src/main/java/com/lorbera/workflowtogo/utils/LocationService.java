/*
 * Gives a one-off position as a "latitude, longitude" string, or null when no enabled GPS or
 * network provider has a last known reading. getLocation registers a listener with each enabled
 * provider and reads each provider's last known reading. When both readings exist, it picks one
 * with getBetterLocation, which weighs age first and accuracy second. Each registration asks for
 * a single update and ends when it arrives, or when the next getLocation call removes it.
 */
package com.lorbera.workflowtogo.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import eu.newish.workflowtogo.R;

public class LocationService {
    private Context context = null;
    private LocationManager mLocationManager;

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public LocationService(Context context) {
        this.context = context;
        mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public String getLocation() {
        Location gpsLocation;
        Location networkLocation;
        String coordinates  = null;

        // Clear existing updates to make sure we get a refreshed gps and network location
        mLocationManager.removeUpdates(listener);

        // Retrieve
        gpsLocation = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER, R.string.workflow_details_not_support_gps);
        // Both readings come from each provider's last known position rather than from the updates
        // just requested, so the result can be old.
        networkLocation = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER, R.string.workflow_details_not_support_network);

        // If we have both gps and network readings, find the best of them and return it
        // else return us only the one that we have
        if (gpsLocation != null && networkLocation != null) {
            Location betterLocation = getBetterLocation(gpsLocation, networkLocation);
            coordinates = betterLocation.getLatitude() + ", " + betterLocation.getLongitude();
        } else if (gpsLocation != null) {
            coordinates = gpsLocation.getLatitude() + ", " + gpsLocation.getLongitude();
        } else if (networkLocation != null) {
            coordinates = networkLocation.getLatitude() + ", " + networkLocation.getLongitude();
        }

        return coordinates;
    }

    private Location requestUpdatesFromProvider(final String provider, final int errorResId) {
        Location location = null;

        if (mLocationManager.isProviderEnabled(provider)) {
            // One update is asked for, to refresh the provider's reading, and goes to a listener
            // that ignores it. A disabled provider is skipped and gives null.
            mLocationManager.requestSingleUpdate(provider, listener, null);
            location = mLocationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * A reading more than two minutes newer wins outright, and one more than two minutes older
     * loses. Within that window, the more accurate reading wins, and a newer one wins if it is not
     * less accurate. A newer but less accurate one wins only from the same provider and by at most
     * 200 metres. Example: GPS 30 s newer at accuracy 50 against network at 20 gives a delta of
     * 30, so the network reading is kept.
     */
    protected Location getBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return newLocation;
        }

        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return newLocation;
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // The cast truncates the difference, so accuracies that differ by under one metre count as
        // equal, and a newer reading then wins.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

        boolean isBetterReading;
        if (isMoreAccurate) {
            isBetterReading = true;
        } else if (isNewer && !isLessAccurate) {
            isBetterReading = true;
        } else isBetterReading = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;

        if (isBetterReading) {
            return newLocation;
        }
        return currentBestLocation;
    }

    /**
     * Two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
