// Stand-in for Play services' FusedLocationProviderApi (com.google.android.gms.location, not
// available here). It answers from the device's android.location.LocationManager (gps and
// network providers), so a Robolectric run sets the location through ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> deviceListeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return last;
    }

    /**
     * Every fix the providers report is passed on (no interval throttling). A fix already known
     * is passed on first, as the device would do shortly after the request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        deviceListeners.put(listener, deviceListener);
        for (String provider : PROVIDERS) {
            try {
                locationManager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        final Location last = getLastLocation(client);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(last);
                }
            });
        }
    }

    /** The listener gets no more fixes. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener deviceListener = deviceListeners.remove(listener);
        if (deviceListener != null) {
            locationManager(client).removeUpdates(deviceListener);
        }
    }

    private LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
