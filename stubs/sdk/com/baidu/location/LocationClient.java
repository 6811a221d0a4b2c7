/*
 * Stand-in for com.baidu.location.LocationClient of the Baidu location SDK, which no registry here
 * serves. Its fixes come from android.location.LocationManager, its addresses from
 * android.location.Geocoder.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device and hands every fix to the registered listeners as a BDLocation, on the main
 * thread. start gives the provider's last known fix and then its updates at the scan span;
 * requestLocation gives the last known fix again. Without the location permission no fix comes,
 * as the SDK reports a failure instead of throwing.
 */
public class LocationClient {

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        try {
            // A scan span of 0 asks Android for updates as often as the provider gives them,
            // whereas in the Baidu SDK a span under 1000 ms means a single fix.
            locationManager.requestLocationUpdates(provider(), option.scanSpan, 0, updates,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            return;
        }
        requestLocation();
    }

    /**
     * Stops the updates; a last known fix not yet handed on is dropped.
     */
    public void stop() {
        locationManager.removeUpdates(updates);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hands the last known fix to the listeners shortly after; nothing when there is none.
     */
    public void requestLocation() {
        // This returns nothing and only repeats the cached last fix, whereas the SDK's
        // requestLocation returns an int status and asks for a new fix.
        final Location last;
        try {
            last = locationManager.getLastKnownLocation(provider());
        } catch (SecurityException e) {
            return;
        }
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(last);
                }
            });
        }
    }

    private String provider() {
        if (option.locationMode == LocationClientOption.LocationMode.Hight_Accuracy) {
            return LocationManager.GPS_PROVIDER;
        }
        return LocationManager.NETWORK_PROVIDER;
    }

    private void deliver(Location fix) {
        String city = "";
        String district = "";
        String street = "";
        if (option.isNeedAddress) {
            // The Geocoder answers synchronously; an unavailable service or no match leaves the
            // fields empty.
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(),
                        fix.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    city = textOf(address.getLocality());
                    district = textOf(address.getSubLocality());
                    street = textOf(address.getThoroughfare());
                }
            } catch (IOException e) {
                // no address
            }
        }
        BDLocation location = new BDLocation(fix, city, district, street);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private static String textOf(String text) {
        return text == null ? "" : text;
    }
}
