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
}
