/*
 * Shows the sc6400_new_sensor layout and has no behaviour of its own.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc6400.add;

import android.app.Activity;
import android.os.Bundle;

import com.CloudGarden.CloudGardenPlus.R;

public class addsensor extends Activity {
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.sc6400_new_sensor);
    }
}
