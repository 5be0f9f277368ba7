/*
 * Shows the SN of each device in the "DeviceList" extra, in list order. A tap passes the whole
 * list and the tapped index to the next screen, which is chosen by that device's DeviceType.
 */
package com.CloudGarden.CloudGardenPlus.ui.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.add.add_2;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;

import java.util.ArrayList;

/**
 * The devices add_1's scan found ("DeviceList"; "LockList" holds the same devices as Bluetooth
 * devices). Picking one registers it: an SC6400 (type 64) through add_2, any other through add_reg.
 */
public class device_list extends BaseActivity {
    /**
     * This static field is set in onCreate and never cleared here; it lets other screens reach
     * this one while it is open.
     */
    public static device_list instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        instance = this;

        // The extra must be an ArrayList of device; the cast is unchecked.
        final ArrayList<device> devices = (ArrayList<device>) getIntent().getSerializableExtra("DeviceList");
        ArrayList<String> names = new ArrayList<>();
        for (device d : devices) {
            // Rows show only the serial number, so the row's position, not its text, identifies
            // the device.
            names.add(d.SN);
        }
        ListView list = (ListView) findViewById(R.id.lv_found);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("DeviceList", devices);
                // "select" is an index into the same list passed with it. For example, tapping the
                // third row sends select 2, so the next screen's device is DeviceList.get(2).
                intent.putExtra("select", position);
                UiHelper.openActivity(device_list.this,
                        devices.get(position).DeviceType.equals("64") ? add_2.class : add_reg.class, intent);
            }
        });
    }
}
