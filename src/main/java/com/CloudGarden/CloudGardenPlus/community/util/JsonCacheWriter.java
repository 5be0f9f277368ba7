package com.CloudGarden.CloudGardenPlus.community.util;

import com.CloudGarden.CloudGardenPlus.community.config.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Caches a server answer as name.json in the app's cache folder, when it is no larger than maxKb. */
public class JsonCacheWriter {
    public static boolean write(String content, int maxKb, String name) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxKb * 1024) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(MyApplication.getInstance().getCacheDir(), name + ".json"))) {
            out.write(bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
