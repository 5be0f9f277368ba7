/*
 * Keeps the running Application in a static field set in onCreate, so other code can reach it
 * without a Context. It starts the image loader with default settings and looks stored devices up
 * by MAC.
 */
package com.CloudGarden.CloudGardenPlus.community.config;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.device;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    /** The stored device with that MAC, or null. */
    public device getDevice(String mac) {
        return DeviceStore.getInstance(this).getDevice(mac);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
