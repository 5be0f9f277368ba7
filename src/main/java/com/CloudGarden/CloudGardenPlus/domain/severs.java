package com.CloudGarden.CloudGardenPlus.domain;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/** Saves pictures the user chose for a device on the phone. */
public class severs {
    /** Writes bitmap as name.png in the app's files and returns its path, or "" when that fails. */
    public static String saveMyBitmap(Bitmap bitmap, String name, Context context) {
        File file = new File(context.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }
}
