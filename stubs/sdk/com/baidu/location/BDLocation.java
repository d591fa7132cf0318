// Stand-in for the Baidu location SDK's BDLocation: one fix (or failure) handed to
// BDLocationListener by LocationClient, with its type, longitude and latitude.
package com.baidu.location;

public class BDLocation {

    /** A fix from the satellite (GPS) provider. */
    public static final int TypeGpsLocation = 61;
    /** A fix from the network provider. */
    public static final int TypeNetWorkLocation = 161;
    /** No fix could be had: the location service could not be used. */
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
