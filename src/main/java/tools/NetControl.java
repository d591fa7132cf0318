/*
 * Reports whether an active network is connected, through the application context, so callers need
 * no Context.
 */
package tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fn.FNApplication;

/**
 * Network state of the device, read through the application context.
 */
public class NetControl {
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) FNApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
