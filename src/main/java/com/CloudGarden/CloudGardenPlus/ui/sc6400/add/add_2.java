/*
 * Reads the device list and index from the Intent, shows that device's fields, and sends the user
 * to ChangeDeviceNameActivity and ChangeDeviceImageActivity, whose results come back through the
 * "device" and "lsimage" preferences read in onResume. On "Add", any chosen picture path is copied
 * into the "image" preferences and addDevice is sent. The callback then chains DeviceAdd to
 * getDeviceAll, and an OK from getDeviceAll opens add_update and closes the add flow. onDestroy
 * clears both temporary entries.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc6400.add;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.Login;
import com.CloudGarden.CloudGardenPlus.ui.add.add_update;
import com.CloudGarden.CloudGardenPlus.ui.add.device_list;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.view.CircleImageView;
import com.CloudGarden.CloudGardenPlus.widget.ConfirmCallbacks;
import com.CloudGarden.CloudGardenPlus.widget.TitleView;

import java.util.ArrayList;

/**
 * Second step of adding a device. It shows the device picked by index from the "DeviceList" extra,
 * lets the user set a zone name and picture, and on "Add" registers it with that zone name and
 * waits for the DeviceAdd and getDeviceAll responses.
 */
public class add_2 extends Activity {

    TextView snText;
    TextView zoneNameText;
    TextView apiKeyText;
    TextView macText;
    TextView deviceTypeText;
    TextView downloadText;
    TextView rssiText;
    TextView versionText;
    CircleImageView zonePhoto;
    device selectedDevice;
    DeviceApiClient apiClient;
    Dialog loadingDialog;
    LinearLayout zoneNameLayout;
    LinearLayout zonePictureLayout;
    private TitleView titleView;
    /**
     * Index into deviceList from the "select" extra, 0 when absent; it must lie within the list or
     * get() throws.
     */
    int selectedIndex = 0;
    private ArrayList<device> deviceList = null;
    /**
     * Path of the cropped picture for this serial, refreshed in onResume; empty means no picture
     * was chosen.
     */
    String imagePath="";

    private void initTitleBar() {
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setBackButton(R.drawable.title_back);
        titleView.setBackClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setTitleName("Step2");
        titleView.setMenuText("Add");
        titleView.setMenuClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is stored with a leading comma because
                // ChangeDeviceImageActivity.loadSavedImage splits on commas and reads element 1.
                if(!imagePath.equals("")){
                    BitmapFactory.decodeFile(imagePath);
                    getSharedPreferences("image",MODE_PRIVATE).edit().putString(selectedDevice.SN,","+imagePath).commit();
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                        }
                    }.start();
                }
                // The dialog stays up through a successful DeviceAdd and is cancelled only on a
                // DeviceAdd failure or any getDeviceAll response.
                loadingDialog.show();
                apiClient.addDevice(Aes.APIKEY, selectedDevice.SN, selectedDevice.MAC, selectedDevice.DeviceType,
                        zoneNameText.getText().toString(), "", "", selectedDevice.MainVersion, selectedDevice.SubVersion);
            }
        });
    }

    public void showDeviceInfo() {
        snText.setText(selectedDevice.SN);
        // Shows the first 12 characters followed by "..."; the key must be at least 12 characters
        // long or substring throws.
        apiKeyText.setText(Aes.APIKEY.substring(0, 12) + "...");
        macText.setText(selectedDevice.MAC);
        deviceTypeText.setText(selectedDevice.DeviceType);
        rssiText.setText(selectedDevice.Rssi);
        // Joins the two version parts with a dot, e.g. main 2 and sub 5 display as "2.5".
        versionText.setText(selectedDevice.MainVersion + "." + selectedDevice.SubVersion);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.sc6400_add_2);
        // Starts with no pending name, so onResume keeps the layout's zone name until
        // ChangeDeviceNameActivity saves one.
        getSharedPreferences("device", MODE_PRIVATE).edit().putString("name", "").commit();
        loadingDialog = UiHelper.createLoadingDialog(add_2.this, "");
        snText = (TextView) findViewById(R.id.SN);
        zoneNameText = (TextView) findViewById(R.id.ZoneName);
        apiKeyText = (TextView) findViewById(R.id.APIKEY);
        macText = (TextView) findViewById(R.id.MAC);
        deviceTypeText = (TextView) findViewById(R.id.DeviceType);
        downloadText = (TextView) findViewById(R.id.dl);
        rssiText = (TextView) findViewById(R.id.RSSI);
        versionText = (TextView) findViewById(R.id.Version);
        zonePhoto = (CircleImageView) findViewById(R.id.zonephoto);

        apiClient = new DeviceApiClient(this);

        // The "DeviceList" extra must be present; a missing extra leaves deviceList null and the
        // next get() fails.
        deviceList = (ArrayList<device>) getIntent().getSerializableExtra("DeviceList");
        selectedIndex = getIntent().getIntExtra("select", 0);
        selectedDevice = deviceList.get(selectedIndex);
        apiClient.setCallback(new DeviceApiClient.ApiCallback() {
            @Override
            public void onResult(Bundle bundle) {
                // Both "message" and "type" must be present, since equals is called on them
                // directly.
                String msg = bundle.getString("message");
                String type = bundle.getString("type");
                if(type.equals("DeviceAdd")){
                    if(msg.equals("OK")){
                        try {
                            // the returned TransKey is encrypted with this hex key
                            String transkey_str = "<TRANS_KEY_HEX>";
                            // Spaces are removed so a key written in spaced groups becomes one
                            // continuous hex string.
                            String strKey = transkey_str.replace(" ", "");
                            String encryptedOpsTransKey = bundle.getString("TransKey");
                            // A decrypt failure is swallowed and TransKey keeps its previous
                            // value; getDeviceAll is requested either way.
                            selectedDevice.TransKey = Aes.decrypt16(strKey, encryptedOpsTransKey);
                        }catch (Exception ignored){

                        }
                        apiClient.getDeviceAll(Aes.APIKEY);
                        return;
                    }else{
                        loadingDialog.cancel();
                        UiHelper.showMessageDialog(add_2.this, "", "", getString(R.string.setup_lock_add_lock_name_Dialog_Error1), "", "", emptyCallback, getString(R.string.ok));
                        return;
                    }
                }
                if(type.equals("getDeviceAll")) {
                    loadingDialog.cancel();
                    if (msg.equals("OK")) {
                        // The response can arrive after the activity is gone, so navigation
                        // happens only while it is still alive.
                        if (!isDestroyed()) {
                            closeAddFlow();
                            UiHelper.showToast(add_2.this, "OK");
                            Intent intent = new Intent();
                            intent.putExtra("mac", selectedDevice.MAC);
                            UiHelper.openActivity(add_2.this, add_update.class, intent);
                        }
                        return;
                    }
                    // An invalid or expired API key logs the user out: it clears the login flag,
                    // the device store, the GPS preferences and the account message flag, then
                    // opens Login. The toast below is still shown for every non-OK message, these
                    // included.
                    if(msg.equals("APIKeyError")||msg.equals("APIKeyExpired")){
                        SharedPreferences.Editor editor = getSharedPreferences("shared", MODE_PRIVATE).edit();
                        editor.putBoolean("islog", false);
                        editor.commit();
                        DeviceStore.getInstance(add_2.this).clear();
                        getSharedPreferences("GPS", MODE_PRIVATE).edit().clear().commit();
                        getSharedPreferences("account", MODE_PRIVATE).edit().putBoolean("message", false).commit();
                        Intent intent = new Intent(add_2.this, Login.class);
                        startActivity(intent);
                        add_2.this.finish();
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }


            }
        });

        zoneNameLayout = (LinearLayout) findViewById(R.id.ZoneName_LV);
        zoneNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Passes the current zone name so the name screen opens prefilled.
                intent.putExtra("lockName", zoneNameText.getText().toString());
                UiHelper.openActivityWithIntent(add_2.this, ChangeDeviceNameActivity.class, intent);
            }
        });

        zonePictureLayout = (LinearLayout) findViewById(R.id.ZonePicture_LV);
        zonePictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The serial comes from snText, which showDeviceInfo has filled with
                // selectedDevice.SN before any click can happen.
                intent.putExtra("sn",snText.getText().toString());
                UiHelper.openActivityWithIntent(add_2.this, ChangeDeviceImageActivity.class, intent);
            }
        });

        // Must follow the view lookups and the selectedDevice assignment above, since it writes
        // into those views.
        showDeviceInfo();
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears this serial's crop path and the pending name so the next add starts without
        // leftovers.
        getSharedPreferences("lsimage", MODE_PRIVATE).edit().putString(selectedDevice.SN,"").commit();
        getSharedPreferences("device",MODE_PRIVATE).edit().putString("name","").commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // An empty name keeps the current text, so returning without saving does not blank the
        // field.
        String name = getSharedPreferences("device", MODE_PRIVATE).getString("name", "");
        if (!name.equals("")) {
            zoneNameText.setText(name);
        }
        imagePath = getSharedPreferences("lsimage", MODE_PRIVATE).getString(selectedDevice.SN, "");
        if (!imagePath.equals("")) {
            zonePhoto.setImageBitmap(BitmapFactory.decodeFile(imagePath));

        }

    }

    /**
     * Finishes the device list screen through its static instance; any exception, such as when no
     * instance is set, is ignored before this screen finishes too.
     */
    public void closeAddFlow() {
        try {
            device_list.instance.finish();
        } catch (Exception e) {
        }
        finish();

    }

    /**
     * Confirm action for the error dialog that does nothing further.
     */
    private ConfirmCallbacks.ActionListener emptyCallback = new ConfirmCallbacks.ActionListener() {
        @Override
        public void onConfirm() {

        }
    };
}
