package com.CloudGarden.CloudGardenPlus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.EditSceneActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.textActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The account's devices from the cloud; each opens its own screen. */
public class MainActivity extends BaseActivity {
    private final List<JSONObject> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((MyAcitonBar) findViewById(R.id.lin_myActionBar)).setTitle(getString(R.string.my_devices));
        ListView list = (ListView) findViewById(R.id.lv_devices);
        list.setEmptyView(findViewById(R.id.tv_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject d = devices.get(position);
                if (d.optString("DeviceType").equals("80")) {
                    startActivity(new Intent(MainActivity.this, Control910.class).putExtra("mac", d.optString("DeviceMAC"))
                            .putExtra("name", d.optString("ZoneName")).putExtra("type", "80"));
                }
            }
        });
        MyMasterHttp masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                if (!bundle.getString("message").equals("Success")) {
                    showToast(bundle.getString("message"));
                    return;
                }
                try {
                    showDevices(new JSONArray(bundle.getString("Data")));
                } catch (Exception e) {
                    showToast(e.toString());
                }
            }
        });
        masterHttp.getDeviceAll(Aes.APIKEY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.gardens, 0, R.string.gardens);
        menu.add(0, R.string.test, 0, R.string.test);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.gardens) {
            startActivity(new Intent(this, EditSceneActivity.class));
            return true;
        }
        if (item.getItemId() == R.string.test) {
            startActivity(new Intent(this, textActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDevices(JSONArray array) throws Exception {
        devices.clear();
        adapter.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject d = array.getJSONObject(i);
            devices.add(d);
            String type = d.getString("DeviceType");
            adapter.add(type.equals("254") ? d.getString("GatewayName") + " (" + getString(R.string.gateway) + ")"
                    : d.getString("ZoneName") + " (" + typeName(type) + ")");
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
                return type;
        }
    }
}
