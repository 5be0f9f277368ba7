package com.CloudGarden.CloudGardenPlus.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.CloudGarden.CloudGardenPlus.domain.device;
import com.google.gson.Gson;

/** The devices of the signed-in account, kept by MAC in the preferences "devices". */
public class DeviceStore {
    private static DeviceStore instance;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private DeviceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("devices", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStore(context);
        }
        return instance;
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    /** Forgets the store, so the next getInstance reads the preferences anew. */
    public static synchronized void reset() {
        instance = null;
    }

    public void addDevice(device d) {
        prefs.edit().putString(d.MAC, gson.toJson(d)).commit();
    }

    /** Stores d again under its MAC; returns 0 when no device has that MAC. */
    public int updateDevice(device d) {
        if (!prefs.contains(d.MAC)) {
            return 0;
        }
        addDevice(d);
        return 1;
    }

    /** The device with that MAC, or null. */
    public device getDevice(String mac) {
        String json = prefs.getString(mac, null);
        return json == null ? null : gson.fromJson(json, device.class);
    }

    /** Whether a device with that serial number (its Bluetooth name) is stored. */
    public boolean containsDevice(String sn) {
        for (Object json : prefs.getAll().values()) {
            if (sn.equals(gson.fromJson((String) json, device.class).SN)) {
                return true;
            }
        }
        return false;
    }
}
