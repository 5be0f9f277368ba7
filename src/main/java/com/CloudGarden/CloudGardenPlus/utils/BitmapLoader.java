package com.CloudGarden.CloudGardenPlus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Loads a picture file no larger than the screen needs. Making one with a context tells it the
 * screen's size; until then pictures load whole.
 */
public class BitmapLoader {
    private static int screenWidth;
    private static int screenHeight;

    public BitmapLoader(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /** The picture at path, halved in size while it stays larger than the screen; null if unreadable. */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (screenWidth > 0 && screenHeight > 0
                && options.outWidth / (sample * 2) >= screenWidth && options.outHeight / (sample * 2) >= screenHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
