/*
 * Builds one flat list from the gardens reply: a header row per garden, an indented row per bound
 * device, then an "add a device" row. addRow fills three parallel lists (adapter text, rowScenes,
 * rowIntents) together, so one position indexes all three. Tapping a row that has an intent first
 * stores that row's garden in the static currentScene, then starts the intent. Header rows and
 * non-SC910 device rows have no intent and ignore taps.
 */
package com.CloudGarden.CloudGardenPlus.ui.SceneActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's gardens with their devices, fetched again each time the screen shows. The garden in
 * hand is currentScene: its "add a device" row sets it and opens DeviceActivity, which binds the
 * picked device to it; a garden's SC910 opens its control screen with the garden; the title bar's
 * text opens CreateSceneActivity.
 */
public class EditSceneActivity extends BaseActivity {
    /**
     * This field is static, so it outlives this screen and keeps the last garden tapped until
     * another row with an intent replaces it.
     */
    public static SceneBean.DataBean currentScene = null;

    private ArrayAdapter<String> adapter;
    /** What a tap on each row does, in the adapter's order; null for a row that does nothing. */
    private final List<Intent> rowIntents = new ArrayList<>();
    private final List<SceneBean.DataBean> rowScenes = new ArrayList<>();
    private MyMasterHttp masterHttp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_scene_activity);
        MyAcitonBar titleBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        titleBar.setTitle(getString(R.string.gardens));
        titleBar.setPost(getString(R.string.create_garden));
        titleBar.setPostVisibility(true);
        titleBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.openActivity(EditSceneActivity.this, CreateSceneActivity.class);
            }
        });
        ListView list = (ListView) findViewById(R.id.lv_gardens);
        list.setEmptyView(findViewById(R.id.tv_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (rowIntents.get(position) != null) {
                    // currentScene is set before startActivity so the opened screen can read the
                    // garden as soon as it is created.
                    currentScene = rowScenes.get(position);
                    startActivity(rowIntents.get(position));
                }
            }
        });
        masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                if (!bundle.getString("message").equals("Success")) {
                    // A failed reply is shown as a message and the list stays as it was.
                    UiHelper.showMessage(EditSceneActivity.this, bundle.getString("message"));
                    return;
                }
                // This reply's payload is read from the lowercase "data" key. Gson maps the JSON's
                // "Data" key to SceneBean's field of the same name.
                showGardens(new Gson().fromJson(bundle.getString("data"), SceneBean.class).getData());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume makes a garden just created, or a device just added, appear on
        // return.
        masterHttp.getGardens(Aes.APIKEY);
    }

    private void showGardens(List<SceneBean.DataBean> gardens) {
        adapter.clear();
        rowIntents.clear();
        rowScenes.clear();
        for (SceneBean.DataBean garden : gardens) {
            // TextUtils.isEmpty covers both a null and an empty location. For example, "Front" at
            // "North" shows "Front (North)", while "Front" with no location shows "Front".
            addRow(garden.getGardenName() + (TextUtils.isEmpty(garden.getLocation()) ? "" : " (" + garden.getLocation() + ")"), garden, null);
            for (SceneBean.DataBean.DevicesBean device : garden.getDevices()) {
                Intent control = null;
                // Only SC910 devices (type "80") get a control intent; other device rows do
                // nothing on tap.
                if (device.getDeviceType().equals("80")) {
                    control = new Intent(this, Control910.class)
                            .putExtra("mac", device.getMac()).putExtra("name", device.getZoneName())
                            .putExtra("type", device.getDeviceType()).putExtra("DataBean", garden);
                }
                addRow("    " + device.getZoneName() + "  " + device.getMac(), garden, control);
            }
            // Each garden ends with its own add row, whose tap sets currentScene to that garden.
            addRow("    " + getString(R.string.add_device_to_garden), garden, new Intent(this, DeviceActivity.class));
        }
    }

    private void addRow(String text, SceneBean.DataBean garden, Intent intent) {
        // All three lists grow by one together, which keeps positions aligned.
        adapter.add(text);
        rowScenes.add(garden);
        rowIntents.add(intent);
    }
}
