package com.CloudGarden.CloudGardenPlus.community.gateWay.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.CloudGarden.CloudGardenPlus.domain.Aes;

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

    /**
     * Looks for a gateway nearby: a device whose advertisement gives type 254. The first one found is
     * kept in prefs "GateWay" ("GateWayName", "Mac"), where WifiListActivity reads it, and is connected to.
     */
    public static void connectNearby(final Context context, final Runnable onReady) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startLeScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String[] parts = Aes.zhto16(scanRecord).split(device.getAddress().replace(":", "").toLowerCase());
                if (parts.length < 2 || parts[1].length() < 32
                        || !Aes.decrypt16(Aes.defaultkey, parts[1].substring(0, 32)).substring(12, 14).equals("fe")) {
                    return;
                }
                adapter.stopLeScan(this);
                context.getSharedPreferences("GateWay", Context.MODE_PRIVATE).edit()
                        .putString("GateWayName", device.getName()).putString("Mac", device.getAddress()).apply();
                connect(context, device.getAddress(), onReady);
            }
        });
    }
}
