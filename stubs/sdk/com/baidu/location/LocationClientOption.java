/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK, which no
 * registry here serves.
 */
package com.baidu.location;

/**
 * How a LocationClient locates: the mode picks the Android provider (GPS for high accuracy, the
 * network otherwise), the scan span is the interval between updates in milliseconds, and address
 * fields are looked up only when asked for. The coordinate type is kept but not applied.
 */
public class LocationClientOption {

    /**
     * Hight_Accuracy locates through GPS, Battery_Saving through the network provider.
     */
    public enum LocationMode {
        Hight_Accuracy,
        /**
         * The SDK's LocationMode also has Device_Sensors, which this stub lacks.
         */
        Battery_Saving
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType;
    int scanSpan;
    boolean isNeedAddress;

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
