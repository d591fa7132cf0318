/*
 * Owns one LocationClient, which is given the default option when the service is built. Callers
 * register listeners, then start and stop it. start and stop check isStarted, so repeated calls do
 * nothing extra. setLocationOption stops a running client before applying the new option and does
 * not restart it, so start must be called again afterwards.
 */
package app.in;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Thin wrapper over one Baidu LocationClient: set its option, register a listener, start and stop.
 */
public class LocationService {
    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context);
        client.setLocOption(getDefaultLocationClientOption());
    }

    /**
     * A fresh option with high accuracy and Baidu coordinates (bd09ll).
     */
    public LocationClientOption getDefaultLocationClientOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        return option;
    }

    public void setLocationOption(LocationClientOption option) {
        if (client.isStarted()) {
            client.stop();
        }
        client.setLocOption(option);
    }

    public void registerListener(BDLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void start() {
        if (!client.isStarted()) {
            client.start();
        }
    }

    public void stop() {
        if (client.isStarted()) {
            client.stop();
        }
    }
}
