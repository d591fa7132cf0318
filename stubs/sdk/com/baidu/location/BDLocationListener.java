// Stand-in for the Baidu location SDK's BDLocationListener: receives each BDLocation that a
// started LocationClient delivers.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
