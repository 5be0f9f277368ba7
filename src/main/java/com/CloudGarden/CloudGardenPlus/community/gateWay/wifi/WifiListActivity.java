/*
 * Sends the phone's current Wi-Fi details to a gateway over BLE, then registers that gateway with
 * the server. onCreate runs initViews first, which wires the BLE callbacks and enables
 * notifications, and then refreshWifiInfo, which needs the wifiManager that initViews sets. A tap
 * with a non-empty password writes the payload built in sendWifiConfig. The gateway's reply
 * arrives through notifyCallback, which calls addGateway on code "00". The HTTP callback then
 * opens MainActivity on a successful "GatewayAdd". The loading dialog stays up from the tap until
 * a write failure, a non-"00" reply or the HTTP callback.
 */
package com.CloudGarden.CloudGardenPlus.community.gateWay.wifi;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.common.ActivitySetup;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.BluetoothService;
import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.GateWayKit;
import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.codec.HexCodec;
import com.CloudGarden.CloudGardenPlus.community.gateWay.wifi.state.WifiStateHelper;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiListActivity extends BaseActivity {
    private ConnectivityManager connectivityManager;
    private EditText passwordEdit;
    private TextView ssidView;
    private Button connectButton;
    private MyAcitonBar actionBar;
    private WifiStateHelper wifiState;
    private WifiManager wifiManager;
    private List<ScanResult> scanResults = new ArrayList<>();
    private List<Map<String, String>> resultMaps = new ArrayList<>();
    private BluetoothService bluetoothService;
    /**
     * A failed write closes the loading dialog opened by the button tap. A successful write only
     * logs, and the dialog then waits for the notification.
     */
    private BluetoothService.WriteCallback writeCallback = new BluetoothService.WriteCallback() {
        @Override
        public void onWriteSuccess(BluetoothGattCharacteristic characteristic) {
            Log.e("ble_sample=============", "成功写入结果：" + characteristic.getValue().length + " bytes");
        }

        @Override
        public void onWriteFailure(BleException exception) {
            Log.e("ble_sample=============", "失败写入结果：" + exception.toString());
            loadingDialog.dismiss();
        }
    };
    /**
     * Reads the gateway's reply as a hex string. Characters 0-2 are logged as a length and 2-4 are
     * the result code. Characters 4-16 are logged through Aes as an IP and 16-24 as a MAC part.
     * The reply must be at least 12 bytes (24 hex characters), or substring throws.
     */
    private BluetoothService.NotifyCallback notifyCallback = new BluetoothService.NotifyCallback() {
        @Override
        public void onNotifySuccess(BluetoothGattCharacteristic gattCharacteristic) {
            String bleMessage = String.valueOf(HexUtil.encodeHex(gattCharacteristic.getValue()));
            Log.e("ble_sample=============", "成功通知：" + String.valueOf(HexUtil.encodeHex(gattCharacteristic.getValue())));
            Log.e("ble_sample=============", "长度：" + bleMessage.substring(0, 2));

            String resultCode = bleMessage.substring(2, 4);
            Log.e("ble_sample=============", "结果：" + resultCode);
            Log.e("ble_sample=============", "IP：" + Aes.zhtoAC(Aes.zh16(bleMessage.substring(4, 16))));
            Log.e("ble_sample=============", "mac：" + bleMessage.substring(16, 24));
            // On code "00", the gateway name and the colon-free MAC are read from the "GateWay"
            // preferences, with empty defaults, and sent to the server. The dialog stays open
            // until the HTTP callback closes it. Any other code is shown as a password error.
            if (resultCode.equals("00")) {
                SharedPreferences users = getSharedPreferences("GateWay", Context.MODE_PRIVATE);
                String name = users.getString("GateWayName", "");
                String mac = Aes.tz16(users.getString("Mac", "").replace(":", ""));
                masterHttp.addGateway(Aes.APIKEY, name, mac);
                printLog("收到通知,成功，正在提交服务器");
            } else {
                showToast(getString(R.string.password) + getString(R.string.error));
                loadingDialog.dismiss();
            }

        }

        @Override
        public void onNotifyFailure(BleException exception) {
            Log.e("ble_sample=============", "失败通知：" + exception.toString());
        }

        @Override
        public void onNotifySet(boolean isActive) {
            if (isActive) {
                Log.e("", "设置通知成功");
            } else {
                Log.e("", "设置通知失败");
            }
        }
    };

    /**
     * Set from the trimmed text field just before sendWifiConfig reads it.
     */
    private String password = "";
    private MyMasterHttp masterHttp;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_list_activity);
        ActivitySetup.apply(this);
        initViews();
        refreshWifiInfo();

    }

    /**
     * Snapshot taken once in refreshWifiInfo and used by sendWifiConfig, so a network change after
     * the screen opens is not picked up.
     */
    WifiInfo connectionInfo;

    /**
     * Builds the payload. SSID "ab" with password "12345678" gives ipHex + "02" + "08" + "6162" +
     * "3132333435363738". Each length field counts UTF-8 bytes (hex length / 2), and padHex makes
     * it two digits; a length of 256 or more gives three digits.
     */
    private void sendWifiConfig(WifiInfo connectionInfo) {
        String ipHex = HexCodec.ipToHex(HexCodec.intToIp(connectionInfo.getIpAddress()));
        // getSSID wraps the name in double quotes, which are removed before encoding.
        String wifiCodeHex = HexCodec.commaCodesToHex(HexCodec.stringToCodes(connectionInfo.getSSID().replace("\"", "")));
        String wifiCodeLen = HexCodec.padHex(HexCodec.intStringToHex(String.valueOf(wifiCodeHex.length() / 2)));
        String passwordCodeHex = HexCodec.commaDecimalToHex(HexCodec.stringToCodes(password));
        String passwordCodeLen = HexCodec.padHex(HexCodec.intStringToHex(String.valueOf(passwordCodeHex.length() / 2)));

        // Order layout: IP, SSID length, password length, SSID, password (all hex)
        String bleOrder = ipHex+wifiCodeLen+passwordCodeLen+wifiCodeHex+passwordCodeHex;
        // The log leaves out the password hex and prints only the other four parts.
        printLog("Oder=========" + ipHex + wifiCodeLen + passwordCodeLen + wifiCodeHex);
        // Writes to characteristic ffe2 of service ffe0. The reply comes back on ffe3, which
        // initViews enables.
        bluetoothService.write("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe2-0000-1000-8000-00805f9b34fb", bleOrder);
    }


    /**
     * resultMaps is cleared and then replaced by the list that AccountStore.load returns.
     */
    private void refreshWifiInfo() {
        connectionInfo = wifiManager.getConnectionInfo();
        ssidView.setText("SSID:" + connectionInfo.getSSID());
        resultMaps.clear();
        resultMaps = AccountStore.load(this);
    }

    private void initViews() {
        passwordEdit = (EditText) findViewById(R.id.et_wifi);
        ssidView = (TextView) findViewById(R.id.SSID);
        connectButton = (Button) findViewById(R.id.connect);
        // Rejects empty or whitespace-only passwords before the dialog opens; the trimmed text is
        // what gets sent.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                    showToast(getString(R.string.password_cannot_be_empty));
                } else {
                    loadingDialog.show();
                    password = passwordEdit.getText().toString().trim();
                    sendWifiConfig(connectionInfo);
                }
            }
        });
        loadingDialog = LoadingDialogs.create(this, getString(R.string.setting));
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.wifi_list));
        masterHttp = new MyMasterHttp(this);
        // Every response closes the dialog. Only a "Success" message of type "GatewayAdd" opens
        // MainActivity; a failure shows the message text as a toast.
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                loadingDialog.dismiss();
                if (bundle.getString("message").equals("Success")) {
                    if (bundle.getString("type").equals("GatewayAdd")) {
                        Log.e("============天气地址===", "" + bundle.getString("data"));
                        showToast(getString(R.string.success));
                        startActivity(new Intent(WifiListActivity.this, MainActivity.class));
                    }
                } else {
                    Log.e("================", "" + bundle.getString("message"));
                    Toast.makeText(WifiListActivity.this, bundle.getString("message"), Toast.LENGTH_SHORT).show();
                }

            }
        });
        wifiState = new WifiStateHelper(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiState.getWifiState();
        // GateWayKit.bluetoothService must be set before this screen opens. If it is null, the
        // field stays null and the next call throws NullPointerException.
        if (GateWayKit.bluetoothService != null) bluetoothService = GateWayKit.bluetoothService;
        bluetoothService.setWriteCallback(writeCallback);
        bluetoothService.setNotifyCallback(notifyCallback);
        // Turns on notifications for characteristic ffe3 of service ffe0, which notifyCallback
        // receives.
        bluetoothService.enableNotify("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe3-0000-1000-8000-00805f9b34fb");
    }
}
