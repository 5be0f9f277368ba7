package com.CloudGarden.CloudGardenPlus.ui.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.add.addsensor;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;

/**
 * "Add device": the kind of device to look for (each opens add_1 with its mode), a new sensor
 * (addsensor), or a device's QR code (ScanActivity). The add screens close it once a device is added.
 */
public class add_device extends BaseActivity {
    public static add_device instance = null;

    private static final String[] MODES = {"sc910", "sc6400", "sensor", "sc3600", "sc816"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device);
        instance = this;

        ListView list = (ListView) findViewById(R.id.lv_modes);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.add_device_choices)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < MODES.length) {
                    Intent intent = new Intent();
                    intent.putExtra("mode", MODES[position]);
                    UiHelper.openActivity(add_device.this, add_1.class, intent);
                } else {
                    UiHelper.openActivity(add_device.this, position == MODES.length ? addsensor.class : ScanActivity.class);
                }
            }
        });
    }
}
