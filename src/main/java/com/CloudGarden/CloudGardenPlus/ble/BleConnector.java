/*
 * Keeps one BLE link to a single garden device and turns its encrypted notification frames into
 * stored device state and short text events for a listener. bind() registers the broadcast
 * receiver and binds BluetoothLeService, then connect(device) opens the GATT link. Service
 * discovery picks characteristics by UUID, and the descriptor-write callback starts a roughly
 * two-second status poll through pollHandler and pollTask. Each status frame leads to a get-time
 * command, sensor frames may lead to a record request, and record frames lead back to a status
 * request. Events reach the caller as strings through MessageListener on the messageHandler
 * thread.
 */
package com.CloudGarden.CloudGardenPlus.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.JSON6400;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.service.BluetoothLeService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * BLE连接与GATT命令适配层。
 */
public class BleConnector {
    private final Context appContext;
    public BluetoothLeService bleService;
    public MessageListener messageListener;
    BluetoothGattCharacteristic dataCharacteristic;
    BluetoothGattCharacteristic deviceNameCharacteristic;
    BluetoothGattCharacteristic responseCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Taken from the last status frame; outgoing get-time and record commands carry it plus 1 and
     * plus 2.
     */
    private Integer sequenceNumber = 0;
    public Integer timeStamp = 0;
    public device device = null;
    public JSON6400 deviceData = null;
    public String currentCommand = "gettime";
    String versionTag = "0";
    String secondaryVersionTag = "0";
    public String defaultStatusCode = "01";
    String pendingData = "";
    public String pendingPayload = "";
    public String pendingDeviceAddress = "";
    public int maxRetries = 60;
    /**
     * Set by each status frame and checked after a sensor frame to decide whether to request
     * records.
     */
    public int recordAmount = 0;
    public boolean serviceBound = false;
    /**
     * Holds the whole decrypted record frame after "RECORD OK", and is empty after "RECORD error".
     */
    public String lastRecord = "";
    /**
     * Set by connect() and cleared by disconnect() and unbind(); while it is true, a GATT
     * disconnect broadcast starts a reconnect.
     */
    public boolean connectRequested = false;
    public boolean connected = false;
    /**
     * While true, pollTask does nothing and the poll loop ends; restart() clears it.
     */
    boolean disconnecting = false;
    String pendingMessage = "";

    /**
     * The four readings are decimal strings written by a sensor frame just before "sensor OK" is
     * posted.
     */
    public String soilMoisture;
    public String light;
    public String temperature;
    public String ec;
    /**
     * Hooks the bound service up once binding completes; bleService stays null until then, so
     * connect() needs this to have run first.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            serviceBound = true;
            Message msg = new Message();
            msg.obj = "bindService OK";
            messageHandler.sendMessage(msg);
            // A failed initialize is only logged; auto-connect and the callback are still set up.
            if (!bleService.initialize()) {
                Log.e("my", "Unable to initialize Bluetooth");
            }
            bleService.setAutoConnect(true);
            bleService.setConnectCallback(new BluetoothLeService.ConnectCallback() {
                @Override
                public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
                    // Runs when a descriptor write completes, which starts polling before
                    // connected is set and "connect OK" is posted.
                    restart();
                    connected = true;
                    Message msg = new Message();
                    msg.obj = "connect OK";
                    messageHandler.sendMessage(msg);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("my", "onServiceDisconnected");
            bleService = null;
        }
    };
    /**
     * Handles every GATT broadcast in two stages: it first tries to parse EXTRA_DATA as a device
     * frame, then it dispatches on the action.
     */
    private final BroadcastReceiver gattEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            Log.e("my", "EXTRA_DATA=" + data);
            Log.e("tag11111", action);
            // Broadcasts without EXTRA_DATA make the replace call throw; the catch below logs that
            // and the action checks still run.
            try {
                //去掉空格后的数据码
                String text = data.replace(" ", "");
                Log.e("cmd", "");
                // Converts the hex payload to characters and compares them with the boot-mode
                // names; a match zeroes both versions and returns from inside the try, so the
                // action dispatch below is skipped for that broadcast.
                String deviceName = Aes.zhtoAC(Aes.zh16(text.replace(" ", "")));
                //设备处于升级(Boot)模式
                if (deviceName.equals("SC6400-Boot") || deviceName.equals("SC3600-Boot") || deviceName.equals("SC910-Boot") || deviceName.equals("SC816-Boot") || deviceName.equals("SC816P-Boot") || deviceName.equals("SE1060-Boot") || deviceName.equals("Controller Boot") || deviceName.equals("CloudGarden Boot")) {
                    device.MainVersion = "0";
                    device.SubVersion = "0";
                    DeviceStore.getInstance(context).updateDevice(device);
                    Message msg = new Message();

                    msg.obj = "OAD connect OK";
                    messageHandler.sendMessage(msg);
                    return;
                }


                //用当前密钥解密前32位，后接未解密的32-40位
                String dencryptingCode = "";
                // The payload must have at least 40 hex chars, or substring throws and the catch
                // logs it.
                dencryptingCode = Aes.decrypt16(device.TransKey, text.replace(" ", "").substring(0, 32)) + text.replace(" ", "").substring(32, 40);
                Log.e("dencryptingCode", dencryptingCode);


                // Only data whose uuid extra equals the notify characteristic is parsed;
                // notifyCharacteristic is null until services are discovered, and then this line
                // throws into the catch.
                if (("" + notifyCharacteristic.getUuid()).equals(intent.getStringExtra("uuid"))) {
                    //解析设备状态
                    if (dencryptingCode.substring(0, 2).equals("1c")) {
                        // Status-frame layout by char offset: 8-16 timestamp and 16-20 sequence
                        // number, both passed through Aes.tz16 before hex parsing; then one byte
                        // each for type (20-22), main and sub version (22-24, 24-26), status
                        // (28-30), battery (30-32), record amount (32-34) and work type (34-36).
                        // Example: a type byte "0a" is stored as "10".
                        timeStamp = Integer.parseInt(Aes.tz16(dencryptingCode.replace(" ", "").substring(8, 16)), 16);
                        sequenceNumber = Integer.parseInt(Aes.tz16(dencryptingCode.replace(" ", "").substring(16, 20)), 16);
                        //解密后的SN
                        Log.e("dencryptingCodeSN", dencryptingCode.replace(" ", "").substring(16, 20));
                        String deviceType = dencryptingCode.replace(" ", "").substring(20, 22);
                        deviceType = Integer.parseInt(deviceType, 16) + "";
                        String mainVersion = dencryptingCode.substring(22, 24);
                        mainVersion = Integer.parseInt(mainVersion, 16) + "";
                        String subVersion = dencryptingCode.substring(24, 26);
                        subVersion = Integer.parseInt(subVersion, 16) + "";
                        //工作状态
                        String status = dencryptingCode.replace(" ", "").substring(28, 30);
                        status = Integer.parseInt(status, 16) + "";
                        //电量
                        Integer battery = Integer.parseInt(Aes.tz16(dencryptingCode.replace(" ", "").substring(30, 32)), 16);
                        //工作模式
                        String workType = dencryptingCode.replace(" ", "").substring(34, 36);
                        //需要读取的记录数
                        recordAmount = Integer.parseInt(dencryptingCode.replace(" ", "").substring(32, 34), 16);
                        //设备当前记录数
                        Integer currentRecordAmount = Integer.parseInt(Aes.tz16(dencryptingCode.replace(" ", "").substring(36, 40)), 16);
                        Gson gson = new Gson();
                        // deviceData is rebuilt from device.JsonData on every status frame,
                        // updated, then written back; a device listed by the cloud has none yet.
                        deviceData = gson.fromJson(device.JsonData, new TypeToken<JSON6400>() {
                        }.getType());
                        // JsonData may be empty or absent, so a fresh object is used when Gson
                        // returns null.
                        if (deviceData == null) deviceData = new JSON6400();
                        //更新设备信息
                        device.DeviceType = deviceType;
                        deviceData.battery = battery.toString();
                        device.MainVersion = mainVersion;
                        device.DeviceType = deviceType;
                        deviceData.worktype = workType;
                        device.secseqNum = sequenceNumber.toString();
                        deviceData.status = status;
                        device.SubVersion = subVersion;
                        device.TimeStamp = timeStamp.toString();
                        device.JsonData = gson.toJson(deviceData);
                        DeviceStore.getInstance(context).updateDevice(device);

                        // Example: a status frame with sequence 7 makes the get-time command carry
                        // 8.
                        if (currentCommand.equals("gettime")) {
                            // Receivers registered without a handler run on the main thread, so
                            // this pause also holds up the handler messages queued there.
                            SystemClock.sleep(200);
                            bleService.sendGetTime(commandCharacteristic, device.TransKey, sequenceNumber + 1);
                        }
                    } else if (dencryptingCode.substring(0, 2).equals("20")) {

                        // Only the sub-type 010108 in chars 2-8 is decoded; other frames starting
                        // with 20 are ignored.
                        if (dencryptingCode.substring(2, 8).equals("010108")) {
                            // Soil moisture is one byte, so "2d" becomes "45"; light and ec are
                            // two-byte values passed through Aes.tz16.
                            soilMoisture = Integer.valueOf(dencryptingCode.substring(10, 12), 16) + "";
                            light = Integer.valueOf(Aes.tz16(dencryptingCode.substring(12, 16)), 16) + "";
                            // A signed short in tenths of a degree: "00fa" gives "25.0", "ffce" gives "-5.0".
                            temperature = ((short) Integer.parseInt(Aes.tz16(dencryptingCode.substring(16, 20)), 16) / 10.0) + "";
                            ec = Integer.valueOf(Aes.tz16(dencryptingCode.substring(20, 24)), 16) + "";

                            Message msg = new Message();
                            msg.obj = "sensor OK";
                            messageHandler.sendMessage(msg);
                            // Resets the command so the next status frame sends get-time again.
                            currentCommand = "gettime";
                            //判断采集个数
                            Log.i("RecordAmount", "" + recordAmount);

                            if (recordAmount > 0) {
                                SystemClock.sleep(200);
                                // Uses the sequence number plus 2: after status sequence 7 and
                                // get-time 8, the record request carries 9.
                                bleService.writeCommand(commandCharacteristic, device.TransKey, "1A", Aes.tz16(Aes.zhto16(sequenceNumber + 2, 2)));
                            }

                        }
                    } else if (dencryptingCode.substring(0, 2).equals("1a")) {
                        // Chars 6-8 equal to "01" mean an error; lastRecord is set before the
                        // message is queued, so the listener can read it when the message arrives.
                        if (!dencryptingCode.substring(6, 8).equals("01")) {
                            Message msg = new Message();

                            msg.obj = "RECORD OK";
                            lastRecord = dencryptingCode;

                            messageHandler.sendMessage(msg);
                        } else {
                            Message msg = new Message();

                            msg.obj = "RECORD error";
                            lastRecord = "";
                            messageHandler.sendMessage(msg);
                        }
                        SystemClock.sleep(200);
                        // Each record frame asks for a new status frame, which sets recordAmount
                        // again and so drives the next round of reads.
                        bleService.requestStatus(commandCharacteristic, device.TransKey);
                    }


                }
            } catch (Exception e) {

                Log.e("Exception", e.toString());
            }


            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("my", "==================BluetoothLeService.ACTION_GATT_CONNECTED=======================");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A reconnect is started only while a connection is still wanted; disconnecting
                // stops the poll until restart() runs after the descriptors are written again.
                if (connectRequested) {
                    bleService.connect(Aes.mac(device.MAC));
                    disconnecting = true;
                    pollHandler.removeCallbacks(pollTask);
                }
                Message msg = new Message();

                msg.obj = "connect OFF";
                messageHandler.sendMessage(msg);
                connected = false;
                Log.e("my", "==================BluetoothLeService.ACTION_GATT_DISCONNECTED=======================");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e("my", "==================BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED=======================");
                discoverCharacteristics(bleService.getSupportedGattServices());
                // If no name characteristic was found, the link is reopened to try discovery
                // again.
                if (deviceNameCharacteristic != null) {
                    bleService.readCharacteristic(deviceNameCharacteristic);
                } else {
                    bleService.connect(Aes.mac(device.MAC));
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e("my", "BluetoothLeService.EXTRA_DATA=" + intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };
    private boolean autoReconnect = false;
    /**
     * This handler and pollTask form the polling loop. Each message posts the task after 2000
     * ms, and the task requests status and sends the next message. The loop stops once
     * disconnecting is true.
     */
    Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message posts only one delayed run, so a single loop keeps about 2000 ms
            // between status requests.
            pollHandler.postDelayed(pollTask, 2000);
        }
    };
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // 未断开时请求状态并继续下一轮轮询
            if (!disconnecting) {
                // Status replies arrive as notify frames in gattEventReceiver and update the
                // device there.
                bleService.requestStatus(commandCharacteristic, device.TransKey);
                pollHandler.sendEmptyMessage(0);
            }

        }
    };
    /**
     * Moves events from the binder and receiver callbacks onto the looper of the constructing
     * thread; with no listener the events are dropped.
     */
    Handler messageHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (messageListener != null) {
                messageListener.onMessage(msg.obj.toString());
                Log.e("isback", "true");
            }


        }
    };

    public BleConnector(Context context) {
        appContext = context;
    }

    /**
     * Matches characteristics by full UUID string across all services; if a UUID shows up twice,
     * the last match is kept. 2a00 is the standard GAP Device Name characteristic.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices != null) {
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {

                    if (characteristic.getUuid().toString().equals("00002a00-0000-1000-8000-00805f9b34fb")) {
                        deviceNameCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                        notifyCharacteristic = characteristic;
                        // Notifications are turned on only for this characteristic, and it is the
                        // only source the receiver parses.
                        bleService.setCharacteristicNotification(notifyCharacteristic, true);

                    }
                    if (characteristic.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                        responseCharacteristic = characteristic;

                    }
                    if (characteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                        dataCharacteristic = characteristic;

                    }
                    if (characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                        commandCharacteristic = characteristic;

                    }
                }
            }
        }
    }

    /**
     * These action strings must match the ones BluetoothLeService broadcasts, or the receiver
     * never fires.
     */
    private static IntentFilter buildGattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Clears disconnecting and removes any queued pollTask first, so only one poll loop runs; then
     * it sends one status request at once and starts the 2000 ms cycle.
     */
    public void restart() {
        currentCommand = "gettime";
        disconnecting = false;
        pollHandler.removeCallbacks(pollTask);
        bleService.requestStatus(commandCharacteristic, device.TransKey);
        pollHandler.sendEmptyMessage(0);
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /**
     * Needs bind() to have finished, since bleService is null before onServiceConnected;
     * deviceData parsed here may be null and is rebuilt from JsonData on each status frame.
     */
    public void connect(com.CloudGarden.CloudGardenPlus.domain.device device) {
        // Set before connecting, so a drop on this link gets reconnected by the receiver.
        connectRequested = true;
        this.device = device;
        Log.i("key", "TransKey loaded");
        deviceData = new Gson().fromJson(this.device.JsonData, new TypeToken<JSON6400>() {
        }.getType());
        bleService.connect(Aes.mac(device.MAC));
    }

    public void disconnect() {
        // The flags are cleared before the link is closed, so the disconnect broadcast that
        // follows neither reconnects nor restarts polling.
        connectRequested = false;
        connected = false;
        disconnecting = true;
        pollHandler.removeCallbacks(pollTask);
        try {
            bleService.disconnect();
            Message msg = new Message();
            msg.obj = "connect OFF";
            // The receiver also posts "connect OFF" on the disconnect broadcast, so the listener
            // may see it twice.
            messageHandler.sendMessage(msg);
        } catch (Exception ex) {

        }

    }

    /**
     * Android 13 and later accept RECEIVER_NOT_EXPORTED, which stops other apps from sending this
     * receiver broadcasts; older versions use the two-argument call.
     */
    public void bind() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(gattEventReceiver, buildGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(gattEventReceiver, buildGattIntentFilter());
            }
            Intent gattServiceIntent = new Intent(appContext, BluetoothLeService.class);
            appContext.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.e("isbind", "true");
        } catch (Exception ex) {


        }
    }

    /**
     * Two separate try blocks are used so that unbindService still runs when an earlier step
     * throws, for example when bleService is null.
     */
    public void unbind() {
        try {

            serviceBound = false;
            connectRequested = false;
            connected = false;
            // Setting disconnecting stops any pollTask run that is already queued from sending
            // another request.
            disconnecting = true;
            appContext.unregisterReceiver(gattEventReceiver);
            pollHandler.removeCallbacks(pollTask);
            bleService.disconnect();


        } catch (Exception ex) {

        }
        try {
            if (bleService != null) bleService.setConnectionCallback(null);
            appContext.unbindService(serviceConnection);
            Log.e("isbind", "false");
        } catch (Exception ex) {

        }

    }

    /**
     * Receives plain event strings such as "bindService OK", "connect OK", "connect OFF", "OAD
     * connect OK", "sensor OK", "RECORD OK" and "RECORD error".
     */
    public interface MessageListener {
        void onMessage(String message);
    }

}
