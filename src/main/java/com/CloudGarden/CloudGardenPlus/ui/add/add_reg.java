/*
 * Registers one device, picked from the list passed in the intent, with the device server and then
 * refreshes the account's device list. The button sends addDevice. A successful DeviceAdd reply
 * decrypts the returned TransKey into the selected device and requests getDeviceAll, and the
 * progress dialog stays up across both calls. A successful getDeviceAll closes the whole add flow
 * and, unless the device type is 48, opens add_update for the new MAC. An API key error instead
 * clears the stored login data and returns to Login.
 */
package com.CloudGarden.CloudGardenPlus.ui.add;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.Login;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.widget.ConfirmCallbacks;

import java.util.ArrayList;

public class add_reg extends BaseActivity {

    private ArrayList<device> devices = null;
    Dialog progressDialog;
    device selectedDevice;

    DeviceApiClient deviceApi;

    int selectedIndex = 0;

    private ConfirmCallbacks.ActionListener emptyListener = new ConfirmCallbacks.ActionListener() {
        @Override
        public void onConfirm() {}
    };

    /**
     * Each static instance is null once its screen is gone; the empty catches swallow that
     * NullPointerException so the remaining screens and this one still close.
     */
    public void finishRelatedActivities() {
        try {
            add_1.instance.finish();
        } catch (Exception e) {}

        try {
            add_device.instance.finish();
        } catch (Exception e) {}

        try {
            device_list.instance.finish();
        } catch (Exception e) {}

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc910_add_device);

        progressDialog = UiHelper.createProgressDialog(this, "");
        Button button = (Button) findViewById(R.id.reg);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressDialog.show();
                // A device type of 84 is sent as 80, and the change stays in selectedDevice for
                // the later check against 48.
                if (selectedDevice.DeviceType.equals("84")) selectedDevice.DeviceType = "80";
                // The SN is sent twice, in the second and fifth argument slots, with two empty
                // slots before the two versions.
                deviceApi.addDevice(Aes.APIKEY,
                    selectedDevice.SN,
                    selectedDevice.MAC,
                    selectedDevice.DeviceType,
                    selectedDevice.SN,
                    "", "",
                    selectedDevice.MainVersion,
                    selectedDevice.SubVersion);
            }
        });

        String scanResult = getIntent().getStringExtra("ScanResult");
        // DeviceList and the select index are read only when there is no ScanResult extra; select
        // defaults to 0.
        if (scanResult == null || "".equals(scanResult)) {
            devices = (ArrayList<device>) getIntent().getSerializableExtra("DeviceList");
            selectedIndex = getIntent().getIntExtra("select", 0);
            selectedDevice = devices.get(selectedIndex);

            TextView sn = (TextView) findViewById(R.id.textView19);
            sn.setText(selectedDevice.SN);
        }

        deviceApi = new DeviceApiClient(this);
        deviceApi.setCallback(new DeviceApiClient.ApiCallback() {

            @Override
            public void onResult(Bundle result) {

                String msg = result.getString("message");
                String type = result.getString("type");

                if(type.equals("DeviceAdd")) {

                    if(msg.equals("OK")){
                        try{
                            String key = "<TRANS_KEY_HEX>";
                            // If the decryption throws, TransKey is left as it was and
                            // registration still goes on to getDeviceAll.
                            selectedDevice.TransKey = Aes.decrypt16(key.replace(" ",""),result.getString("TransKey"));
                        }catch(Exception e){ }

                        deviceApi.getDeviceAll(Aes.APIKEY);
                    }else{
                        progressDialog.cancel();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }

                if(type.equals("getDeviceAll")){
                    progressDialog.cancel();
                    if(msg.equals("OK")){
                        // A reply that arrives after the screen is destroyed does nothing more
                        // than close the dialog.
                        if(add_reg.this.isDestroyed())
                            return;

                        finishRelatedActivities();
                        UiHelper.showToast(add_reg.this, "OK");

                        // Type 48 ends the flow here; any other type goes on to add_update with
                        // the device's colon-free MAC.
                        if(!selectedDevice.DeviceType.equals("48")){
                            Intent intent=new Intent();
                            intent.putExtra("mac", selectedDevice.MAC);
                            UiHelper.openActivity(add_reg.this, add_update.class, intent);
                        }
                    }else{

                        if (msg.equals("APIKeyError") || msg.equals("APIKeyExpired")) {

                            // Clears the login flag, the locally stored devices, the GPS
                            // preferences and the account message flag before opening Login; the
                            // toast below still shows the error in every failure case.
                            getSharedPreferences("shared", MODE_PRIVATE)
                                    .edit().putBoolean("islog", false).commit();

                            DeviceStore.getInstance(add_reg.this).clear();

                            getSharedPreferences("GPS", MODE_PRIVATE).edit().clear().commit();
                            getSharedPreferences("account", MODE_PRIVATE)
                                    .edit().putBoolean("message", false).commit();

                            startActivity(new Intent(add_reg.this, Login.class));

                            finish();
                        }

                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
