/*
 * Lists the account's devices, fetched by MyMasterHttp.getDeviceAll with Aes.APIKEY. The list is
 * fetched again on every resume and on each "UPDATE_DEVICE_LIST" event. The reply's "Data" array
 * is kept in devices and its labels in the adapter, index for index, so a row's position finds its
 * JSON object. A tap opens a screen chosen by DeviceType, and a long tap opens settings. The title
 * bar's text opens a popup built from the same options menu.
 */
package com.CloudGarden.CloudGardenPlus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.GateWayKit;
import com.CloudGarden.CloudGardenPlus.community.gateWay.wifi.WifiListActivity;
import com.CloudGarden.CloudGardenPlus.community.bean.MyEventBean.EventCenter;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.DeviceActivity.DeviceSetActivity;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.EditSceneActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.textActivity;
import com.CloudGarden.CloudGardenPlus.ui.add.add_device;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.ui.Sensor.sensor_show;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The account's devices from the cloud; each opens its own screen. */
public class MainActivity extends BaseActivity {
    /**
     * This list is parallel to the adapter's items because showDevices fills both in one loop, so
     * row i is devices.get(i).
     */
    private final List<JSONObject> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private MyMasterHttp masterHttp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyAcitonBar actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.my_devices));
        actionBar.setPost(getString(R.string.menu));
        actionBar.setPostVisibility(true);
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is filled and handled by the activity's own options-menu methods, so
                // both menus share item ids and actions.
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                onCreateOptionsMenu(popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
                popup.show();
            }
        });
        ListView list = (ListView) findViewById(R.id.lv_devices);
        list.setEmptyView(findViewById(R.id.tv_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject device = devices.get(position);
                // optString gives "" for a missing DeviceType, and "" falls through to the
                // settings screen.
                String type = device.optString("DeviceType");
                if (type.equals("48")) {
                    startActivity(new Intent(MainActivity.this, sensor_show.class).putExtra("mac", device.optString("DeviceMAC")));
                } else if (type.equals("80")) {
                    startActivity(new Intent(MainActivity.this, Control910.class).putExtra("mac", device.optString("DeviceMAC"))
                            .putExtra("name", device.optString("ZoneName")).putExtra("type", "80"));
                } else {
                    openSettings(device);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openSettings(devices.get(position));
                return true;
            }
        });
        masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                // Any message other than "Success" is shown as a toast and leaves the current list
                // untouched.
                if (!bundle.getString("message").equals("Success")) {
                    showToast(bundle.getString("message"));
                    return;
                }
                try {
                    // A bad reply is caught here. Because showDevices clears the lists first, an
                    // error partway through leaves only the rows added before it.
                    showDevices(new JSONArray(bundle.getString("Data")));
                } catch (Exception e) {
                    showToast(e.toString());
                }
            }
        });
        EventBus.getDefault().register(this);
    }

    /** Lists the devices again each time the screen shows, so one just added appears. */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this is the first fetch as well as each refresh after
        // returning from another screen.
        masterHttp.getDeviceAll(Aes.APIKEY);
    }

    /** A screen renamed or deleted a device: list them anew. */
    @Subscribe
    public void onEvent(EventCenter<String> event) {
        if (event.getCode().equals("UPDATE_DEVICE_LIST")) {
            masterHttp.getDeviceAll(Aes.APIKEY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id is its own string resource id, which is what onOptionsItemSelected
        // compares against.
        menu.add(0, R.string.gardens, 0, R.string.gardens);
        menu.add(0, R.string.gateway_setup, 0, R.string.gateway_setup);
        menu.add(0, R.string.test, 0, R.string.test);
        menu.add(0, R.string.add_device, 0, R.string.add_device);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.gardens) {
            startActivity(new Intent(this, EditSceneActivity.class));
            return true;
        }
        if (item.getItemId() == R.string.gateway_setup) {
            // The Wi-Fi list is not opened directly; its start is handed to
            // GateWayKit.connectNearby as a Runnable.
            GateWayKit.connectNearby(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, WifiListActivity.class));
                }
            });
            return true;
        }
        if (item.getItemId() == R.string.test) {
            startActivity(new Intent(this, textActivity.class));
            return true;
        }
        if (item.getItemId() == R.string.add_device) {
            UiHelper.openActivity(this, add_device.class);
            return true;
        }
        // Any id not matched above goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    /** The device settings (name, picture, rules, firmware, delete) of any device, gateways included. */
    private void openSettings(JSONObject device) {
        // A gateway (type "254") carries its MAC under "Mac", and any other device carries it
        // under "DeviceMAC". For example, a gateway object with Mac "AA11" opens settings with mac
        // "AA11".
        String mac = device.optString(device.optString("DeviceType").equals("254") ? "Mac" : "DeviceMAC");
        startActivity(new Intent(this, DeviceSetActivity.class).putExtra("mac", mac));
    }

    private void showDevices(JSONArray array) throws Exception {
        devices.clear();
        adapter.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject device = array.getJSONObject(i);
            devices.add(device);
            // Unlike the optString calls in the click handlers, getString throws on a missing
            // field, which ends the loop.
            String type = device.getString("DeviceType");
            // For example, a gateway named "Home" shows as "Home (<gateway text>)", and a type
            // "48" zone "Bed 1" shows as "Bed 1 (<soil_sensor text>)".
            adapter.add(type.equals("254") ? device.getString("GatewayName") + " (" + getString(R.string.gateway) + ")"
                    : device.getString("ZoneName") + " (" + typeName(type) + ")");
        }
    }

    private String typeName(String type) {
        switch (type) {
            case "80":
                return getString(R.string.sc910);
            case "48":
                return getString(R.string.soil_sensor);
            case "64":
                return getString(R.string.sc6400);
            default:
                // An unknown type shows its raw code, so zone "Bed 2" of type "99" reads "Bed 2
                // (99)".
                return type;
        }
    }
}
