package com.CloudGarden.CloudGardenPlus.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.domain.sc910lighttimer;
import com.CloudGarden.CloudGardenPlus.domain.sc910plant;
import com.CloudGarden.CloudGardenPlus.domain.sc910watertimer;
import com.google.gson.Gson;

/**
 * The devices of the signed-in account, kept by MAC in the preferences "devices"; an SC910's plant
 * and timers, kept by MAC in the preferences "sc910".
 */
public class DeviceStore {
    private static DeviceStore instance;
    private final SharedPreferences prefs;
    private final SharedPreferences plants;
    private final Gson gson = new Gson();

    private DeviceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("devices", Context.MODE_PRIVATE);
        plants = context.getApplicationContext().getSharedPreferences("sc910", Context.MODE_PRIVATE);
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

    /** The plant of the SC910 with that MAC, or null. */
    public sc910plant getPlant(String mac) {
        return gson.fromJson(plants.getString("plant" + mac, null), sc910plant.class);
    }

    public sc910lighttimer getLightTimer(String mac) {
        return gson.fromJson(plants.getString("light" + mac, null), sc910lighttimer.class);
    }

    public sc910watertimer getWaterTimer(String mac) {
        return gson.fromJson(plants.getString("water" + mac, null), sc910watertimer.class);
    }

    /** Stores the plant under its MAC, which is also its ID when it has none. */
    public void insertPlant(sc910plant plant) {
        plant.ID = plant.ID == null ? plant.MAC : plant.ID;
        plants.edit().putString("plant" + plant.MAC, gson.toJson(plant)).commit();
    }

    public void updatePlant(sc910plant plant) {
        insertPlant(plant);
    }

    public void insertLightTimer(sc910lighttimer timer) {
        timer.ID = timer.ID == null ? timer.MAC : timer.ID;
        plants.edit().putString("light" + timer.MAC, gson.toJson(timer)).commit();
    }

    public void insertWaterTimer(sc910watertimer timer) {
        timer.ID = timer.ID == null ? timer.MAC : timer.ID;
        plants.edit().putString("water" + timer.MAC, gson.toJson(timer)).commit();
    }
}
