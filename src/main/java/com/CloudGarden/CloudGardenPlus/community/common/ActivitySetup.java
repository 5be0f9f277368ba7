package com.CloudGarden.CloudGardenPlus.community.common;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.CloudGarden.CloudGardenPlus.R;

/** Sets up a screen's window once its layout is in: the status bar takes the colour of the title bar below it. */
public class ActivitySetup {
    public static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }
}
