/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu location SDK, which no registry here
 * serves. It carries one fix that android.location.LocationManager gave, in that provider's
 * coordinates (no conversion to the coordinate type the option names).
 */
package com.baidu.location;

import android.location.Location;

/**
 * One location result handed to a BDLocationListener: the fix, its accuracy as radius in metres,
 * its time in milliseconds since the epoch, and city, district and street ("" when no address was
 * asked for or none was found).
 */
public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final double altitude;
    private final float speed;
    private final long time;
    private final String city;
    private final String district;
    private final String street;

    BDLocation(Location fix, String city, String district, String street) {
        this.latitude = fix.getLatitude();
        this.longitude = fix.getLongitude();
        this.radius = fix.getAccuracy();
        this.altitude = fix.getAltitude();
        this.speed = fix.getSpeed();
        this.time = fix.getTime();
        this.city = city;
        this.district = district;
        this.street = street;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Here the time is epoch milliseconds as a long, whereas the Baidu SDK's getTime returns the
     * time as a formatted string.
     */
    public long getTime() {
        return time;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }
}
