package com.CloudGarden.CloudGardenPlus.community.gateWay.ble;

import android.content.Context;

/** Holds the link to the gateway being set up; WifiListActivity sends the Wi-Fi settings through it. */
public class GateWayKit {
    public static BluetoothService bluetoothService;

    /** Connects to the gateway at address ("AA:BB:CC:DD:EE:FF"); once it is ready, bluetoothService holds it and onReady runs. */
    public static void connect(Context context, String address, final Runnable onReady) {
        if (bluetoothService != null) {
            bluetoothService.close();
            bluetoothService = null;
        }
        final BluetoothService service = new BluetoothService(context);
        service.connect(address, new Runnable() {
            @Override
            public void run() {
                bluetoothService = service;
                if (onReady != null) {
                    onReady.run();
                }
            }
        });
    }
}
