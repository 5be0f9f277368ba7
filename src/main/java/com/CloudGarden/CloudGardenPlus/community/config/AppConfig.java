package com.CloudGarden.CloudGardenPlus.community.config;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/** How the screens show images fetched from the cloud: kept in memory and on disk. */
public class AppConfig {

    public static DisplayImageOptions getImageOptions() {
        return cached().build();
    }

    /** The same, with corners rounded by the given radius in pixels. */
    public static DisplayImageOptions roundedDisplayOptions(int cornerRadius) {
        return cached().displayer(new RoundedBitmapDisplayer(cornerRadius)).build();
    }

    private static DisplayImageOptions.Builder cached() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }
}
