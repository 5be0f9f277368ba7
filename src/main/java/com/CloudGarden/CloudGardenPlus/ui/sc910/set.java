/*
 * Each of the three rows opens its own screen. Every screen gets the same two extras: plantMac,
 * passed on unchanged, and the device's ZoneName, read from DeviceStore at click time.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.PlantListActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.seednameupdate;
import com.CloudGarden.CloudGardenPlus.ui.sc910.activity.ChangeDeviceName;

/** The SC910's settings, opened from Control910's title bar with plantMac: plant name, device name, plant list. */
public class set extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc910_set);
        ((MyAcitonBar) findViewById(R.id.lin_myActionBar)).setTitle(getString(R.string.Settings));
        findViewById(R.id.lin_plantName).setOnClickListener(this);
        findViewById(R.id.lin_deviceName).setOnClickListener(this);
        findViewById(R.id.lin_plantList).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String mac = getIntent().getStringExtra("plantMac");
        // Any view id other than plant name or device name falls through to PlantListActivity;
        // only the three rows registered above reach this method.
        Intent intent = new Intent(this, v.getId() == R.id.lin_plantName ? seednameupdate.class
                : v.getId() == R.id.lin_deviceName ? ChangeDeviceName.class : PlantListActivity.class);
        intent.putExtra("plantMac", mac);
        // The name is looked up on each click, so a rename made since the last click is passed on;
        // an unknown mac passes "" instead.
        device d = DeviceStore.getInstance(this).getDevice(mac);
        intent.putExtra("DeviceName", d == null ? "" : d.ZoneName);
        startActivity(intent);
    }
}
