/*
 * Gives every subclassed screen toast helpers, short and long, and log helpers at info, error and
 * debug level. Each log is tagged with the runtime subclass's simple name, so the log shows which
 * screen wrote it.
 */
package com.CloudGarden.CloudGardenPlus.community.base;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

/** The screens' base: short messages and logging under the screen's name. */
public class BaseActivity extends AppCompatActivity {

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void log(String message) {
        Log.i(getClass().getSimpleName(), message);
    }

    public void printLog(String message) {
        Log.e(getClass().getSimpleName(), message);
    }

    public void logDebug(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
