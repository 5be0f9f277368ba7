/*
 * Gets the system WifiManager from the given context and returns the Wi-Fi adapter's state code
 * when asked; the constructor also stores a one-time connection snapshot.
 */
package com.CloudGarden.CloudGardenPlus.community.gateWay.wifi.state;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiStateHelper {
    private WifiManager wifiManager;
    private WifiInfo connectionInfo;

    public WifiStateHelper(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }
}
