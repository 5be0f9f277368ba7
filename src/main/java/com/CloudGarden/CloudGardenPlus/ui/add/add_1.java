/*
 * Looks for nearby Bluetooth LE devices of the model chosen on the previous screen and passes the
 * ones not yet registered to device_list. The mode intent extra picks both the icon and the rule
 * for advertised names. Pressing Next starts a scan with a progress dialog and posts a message
 * five seconds later. leScanCallback filters each advertisement by name, decrypts a block from its
 * scan record, and records the device twice: as the BluetoothDevice in lockDevices and as a parsed
 * device in deviceList. The handler then stops the scan and either opens device_list with both
 * lists or shows the no-device dialog.
 */
package com.CloudGarden.CloudGardenPlus.ui.add;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;

import java.util.ArrayList;

public class add_1 extends BaseActivity {
    private Context context;
    /**
     * Static reference to the live screen, so that later add-flow screens can finish it; set in
     * initViews and cleared in onDestroy.
     */
    public static add_1 instance = null;

    private ImageView deviceTypeImage;
    private Button nextButton;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Both lists are replaced with new empty lists in onResume, so they exist before Next can be
     * pressed. leScanCallback adds to both lists together, so entries at the same index describe
     * the same device.
     */
    private ArrayList<BluetoothDevice> lockDevices = null;

    private ArrayList<device> deviceList = null;

    String mode = "";
    private String setupHint = "";

    private Dialog noDeviceDialog;
    Dialog scanningDialog;

    private boolean scanning = false;

    /**
     * Receives the message posted five seconds after Next. It stops the scan before reading the
     * lists, so no further results are added while they are being passed on.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            setScanning(false);
            scanningDialog.cancel();

            if (lockDevices.size() > 0) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LockList", lockDevices);
                resultIntent.putExtra("DeviceList", deviceList);

                UiHelper.openActivity(add_1.this, device_list.class, resultIntent);
            } else {
                noDeviceDialog.show();
            }
        }
    };

    /**
     * Any mode other than the five listed leaves the layout's default image.
     */
    private void updateDeviceIcon(){
        deviceTypeImage = (ImageView) findViewById(R.id.iv_deviceType);
        if (mode.equals("sc6400")) {
            deviceTypeImage.setImageResource(R.mipmap.sc_6400_white);
        } else if (mode.equals("sc910")) {
            deviceTypeImage.setImageResource(R.mipmap.sc_910_white);
        } else if (mode.equals("sc3600")) {
            deviceTypeImage.setImageResource(R.mipmap.sc_3600_white);
        } else if (mode.equals("sc816")) {
            deviceTypeImage.setImageResource(R.mipmap.sc_816d_white);
        } else if (mode.equals("sensor")) {
            deviceTypeImage.setImageResource(R.mipmap.sc_sensor_white);
        }
    }

    private void initViews(){
        // setupHint has already been built in onCreate, so the dialog shows the four joined setup
        // lines.
        noDeviceDialog = LoadingDialogs.createMessageDialog(context, getString(R.string.no_device_found), setupHint);
        instance = this;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        scanningDialog = UiHelper.createProgressDialog(this, getString(R.string.scaning));

        //nextButton
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The scanning flag stops a second press from starting another scan and another
                // delayed message while one is running.
                if (!scanning) {
                    lockDevices.clear();
                    setScanning(true);
                    scanningDialog.show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                        }
                    }, 5 * 1000);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc6400_add_new);

        context = this;

        mode = getIntent().getStringExtra("mode");
        setupHint = getString(R.string.setup_lock_Dialog_tv1) + "\r\n" +
                getString(R.string.setup_lock_Dialog_tv2) + "\r\n" +
                getString(R.string.setup_lock_Dialog_tv3) + "\r\n" +
                getString(R.string.setup_lock_Dialog_tv4);

        updateDeviceIcon();

         initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A scan still running ends with the screen, and so do its pending result and the
        // screen's static reference.
        if (scanning)
            setScanning(false);
        handler.removeCallbacksAndMessages(null);
        if (instance == this)
            instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fresh lists on every resume, so returning from device_list starts with empty results.
        lockDevices = new ArrayList<BluetoothDevice>();
        deviceList = new ArrayList<device>();
    }

    private BluetoothAdapter.LeScanCallback leScanCallback =new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            Log.d("ooo", "scanrecord : " + device.getAddress());
            // Advertisements without an address, or with a null or empty name, are dropped.
            if (device.getAddress() == null)
                return;

            Log.d("ooo", "scanrecord : " + device.getName());
            if(device.getAddress()!=null){
                String deviceName = device.getName();
                Log.i("ssid", deviceName+"");
                Log.i("mode",mode);
                if (deviceName == null ) return;
                if (deviceName.equals("")) return;
                boolean nameMatches = false;

                // With each '-' turned into a space, the name must split into exactly two words,
                // and the first word must fit the mode. SC6400-0012 becomes "SC6400 0012", two
                // words, and matches sc6400; a name with two hyphens gives three words and is
                // skipped. sc6400 and sc910 each accept two exact spellings, while sc3600, sensor
                // and sc816 compare the lowercased word.
                if (deviceName.replace("-", " ").split(" ").length == 2)
                    if ((mode.equals("sc6400") && (deviceName.replace("-", " ").split(" ")[0].equals("Controller") ||
                            deviceName.replace("-", " ").split(" ")[0].equals("SC6400"))) ||

                            (mode.equals("sc910") && (deviceName.replace("-", " ").split(" ")[0].equals("CloudGarden") ||
                                    deviceName.replace("-", " ").split(" ")[0].equals("SC910"))) ||

                            (mode.equals("sc3600") && deviceName.replace("-", " ").split(" ")[0].toLowerCase().equals("sc3600")) ||

                            (mode.equals("sensor") && deviceName.replace("-", " ").split(" ")[0].toLowerCase().equals("se1060")) ||

                            (mode.equals("sc816") && deviceName.replace("-", " ").split(" ")[0].toLowerCase().equals("sc816")))
                        nameMatches = true;

                if(nameMatches){

                    try {
                        Log.i("modessid",deviceName.replace("-", " ")+"");
                        Log.i("mode1",mode);
                        String payload;


                        // the encrypted payload follows the MAC address in the scan record
                        payload = Aes.zhto16(scanRecord).split(device.getAddress().replace(":","").toLowerCase())[1];
                        payload = payload.substring(0, 32);
                        String decrypted = Aes.decrypt16(Aes.defaultkey, payload);

                        Log.i("mw", payload);
                        Log.i("dencryptingCode", decrypted);


                        Boolean isReg = false;
                        Log.i("sn", device.getName());
                        // The decrypted text is read as fixed fields. Characters 0-8 and 8-12 go
                        // through Aes.tz16 and are parsed as hex into the timestamp and sequence
                        // number. 12-14 is the device type, and 14-16 and 16-18 are the main and
                        // sub versions, each hex pair stored in decimal; a type pair 50, for
                        // example, is stored as "80". The first three fields are read after
                        // removing spaces, the versions from the text as decrypted.
                        Integer mNTimeStamp = Integer
                                .parseInt(Aes.tz16(decrypted.replace(" ", "").substring(0, 8)), 16);
                        Integer mSecSeqNum = Integer
                                .parseInt(Aes.tz16(decrypted.replace(" ", "").substring(8, 12)), 16);
                        String mDeviceType = Integer
                                .parseInt(decrypted.replace(" ", "").substring(12, 14), 16) + "";
                        String mMainVersion = Integer
                                .parseInt(decrypted.substring(14, 16), 16) + "";
                        String mSubVersion = Integer
                                .parseInt(decrypted.substring(16, 18), 16) + "";
                        Log.i("my", " MainVersion=" + decrypted.substring(14, 16));
                        Log.i("my", " SubVersion=" + decrypted.substring(16, 18));
                        Log.i("my", " TimeStamp=" + mNTimeStamp);
                        Log.i("my", " secseqNum=" + mSecSeqNum);
                        Log.i("isreg", decrypted.substring(18, 20));
                        // A device counts as already known if DeviceStore holds its name, if
                        // lockDevices already has it, or if deviceList has an entry with its
                        // colon-free MAC. Repeated advertisements from one device during a scan
                        // therefore add it only once.
                        if (DeviceStore.getInstance(context).containsDevice(device.getName())) isReg = true;

                        if (lockDevices.contains(device)) isReg = true;
                        boolean alreadyListed = false;
                        for (int i = 0; i < deviceList.size(); i++)
                            if (deviceList.get(i).MAC.equals(device.getAddress().replace(":", "")))
                                alreadyListed = true;

                        if (alreadyListed) isReg = true;

                        if (isReg == false) {
                            lockDevices.add(device);
                            com.CloudGarden.CloudGardenPlus.domain.device d = new com.CloudGarden.CloudGardenPlus.domain.device();
                            d.SN = device.getName();
                            d.MAC = device.getAddress().replace(":", "");
                            d.DeviceType = mDeviceType;
                            d.MainVersion = mMainVersion;
                            d.DeviceType = mDeviceType;
                            d.secseqNum = mSecSeqNum.toString();
                            d.SubVersion = mSubVersion;
                            d.TimeStamp = mNTimeStamp.toString();
                            // Rssi is the signal strength of the advertisement that first added
                            // the device.
                            d.Rssi = rssi+"";

                            deviceList.add(d);
                        }
                    } catch (Exception e) {
                        // Any parse or decrypt failure only logs and drops this advertisement; the
                        // scan goes on.
                        Log.i("error", e.toString());
                    }
                }
            }
        }
    };
    /**
     * Starts or stops the LE scan with the same leScanCallback object, which stopLeScan needs in
     * order to end the scan startLeScan began, and keeps the scanning flag in step.
     */
    public void setScanning(boolean enable) {
        if (enable) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
