// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient works
// with. The mode chooses the device's providers (see LocationClient); the coordinate type is kept,
// but coordinates are handed on as the device gives them, without conversion.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** Satellite and network. */
        Hight_Accuracy,
        /** Network only. */
        Battery_Saving,
        /** Satellite only. */
        Device_Sensors
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
