/*
 * Keeps a Bluetooth LE session for reading and setting one device's clock and reports results to a
 * listener as text such as "synctime OK". bind() registers the receiver and binds
 * BluetoothLeService. connect() then opens the link and parses the device's JsonData into
 * jsonData. When the notification descriptor is written, the link is marked ready and synctime is
 * sent at once. The command methods set command and send once, and all except sendGetTime post
 * writeTask for a single resend a second later. The receiver's "1c" reply supplies the sequence
 * number for the time frame, and the "31" reply ends the command. pollHandler runs a thread that
 * sends gettime every five seconds while command is "gettime".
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
import android.os.Build;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.JSON6400;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.service.BluetoothLeService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
  时间同步会话
*/
public class TimeSyncSession {
    /**
     * Called on the thread that created this session, through messageHandler.
     */
    public interface ResultListener {
        void onResult(String message);
    }

    /**
     * Because command is set before sending, a "31" reply is reported as "kz OK" or "kz error".
     * writeTask sends once more after one second whether or not a reply has arrived.
     */
    public void sendKeepAlive() {
        this.command = "kz";
        bleService.sendCommand(writeCharacteristic, device.TransKey);
        messageHandler.postDelayed(writeTask, 1000);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public ResultListener listener;

    public BluetoothLeService bleService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;

    private String payload = "";
    /**
     * Taken from hex characters 16 to 20 of the last "1c" reply. The time frame carries this value
     * plus one.
     */
    private Integer sequenceNumber = 0;
    private Integer timeStampSeconds = 0;
    boolean busy = false;
    public boolean active = false;
    public device device = null;
    public JSON6400 jsonData = null;

    boolean waiting = false;
    boolean closed = false;

    /**
     * Set to 0 by connect and 6 by disconnect.
     */
    private int state = 0;

    private String transmissionKeyName = "TransmissionKey";

    /**
     * Volatile because the poll thread reads it. A "31" reply resets it to "gettime", which lets
     * the poll thread send again.
     */
    public volatile String command = "gettime";

    String mainVersion = "0";
    String subVersion = "0";
    String defaultPayload = "303030303030";
    public String protocolVersion = "01";
    /**
     * Text produced by computeTimestamp and placed in the "31" time frame.
     */
    String timestamp = "";
    public String lastResponse = "";
    public String response = "";
    public int retryLimit = 1;
    public boolean serviceBound = false;
    public String errorText = "";
    /**
     * Closes any previous gatt first and ignores failures. stopPolling makes a running poll thread
     * stop after its current sleep. Gson parses device.JsonData, and a malformed string throws out
     * of connect before the link is requested.
     */
    public void connect(device device) {
        try {
            bleService.close();
        } catch (Exception e) {

        }
        connecting = true;
        stopPolling = true;
        state = 0;
        this.device = device;
        jsonData = new Gson().fromJson(this.device.JsonData,
                new TypeToken<JSON6400>() {
                }.getType());

        bleService.connect(Aes.mac(device.MAC));
    }

    /**
     * Same pattern as the other commands, reported as "again OK" or "again error" on a "31" reply.
     */
    public void retryCommand() {
        this.command = "again";
        bleService.sendCommand(writeCharacteristic, device.TransKey);
        messageHandler.postDelayed(writeTask, 1000);
    }

    private Context context;

    public TimeSyncSession(Context context) {
        this.context = context;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // An empty ConnectionCallback is installed here; unbind sets it back to null.
            bleService.setConnectionCallback(new BluetoothLeService.ConnectionCallback() {

            });
            serviceBound = true;
            Message m = new Message();
            m.obj = "bindService OK";
            messageHandler.sendMessage(m);
            if (!bleService.initialize()) {
                Log.e("my", "Unable to initialize Bluetooth");
            }
            bleService.setAutoConnect(true);

            bleService.setConnectCallback(new BluetoothLeService.ConnectCallback() {

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
                    // gattReady lets the poll thread and reconnectTask treat the link as usable.
                    // The pending reconnect is removed, and synctime goes out at once, so every
                    // new link sets the device clock.
                    gattReady = true;
                    reconnectHandler.removeCallbacks(reconnectTask);
                    sendSyncTime();
                    // Set once synctime is sent, not when the device confirms it.
                    timeSynced = true;
                    Message m = new Message();
                    m.obj = "connect OK";
                    messageHandler.sendMessage(m);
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
     * The timestamp is computed before sending because the receiver builds the time frame from it
     * when the "1c" reply arrives.
     */
    public void sendSetTime() {
        this.command = "settime_new";
        computeTimestamp();
        bleService.sendCommand(writeCharacteristic, device.TransKey);
        messageHandler.postDelayed(writeTask, 1000);
    }

    public void sendGetTimeNew() {
        this.command = "gettime_new";
        bleService.sendCommand(writeCharacteristic, device.TransKey);
        messageHandler.postDelayed(writeTask, 1000);
    }

    /**
     * Does not touch timestamp, so the receiver sends no time frame for it.
     */
    public void sendClearTime() {
        this.command = "cleartime";
        bleService.sendCommand(writeCharacteristic, device.TransKey);
        messageHandler.postDelayed(writeTask, 1000);
    }

    /**
     * Same as sendSetTime under another command name; both make the receiver send the time frame.
     */
    public void sendSyncTime() {
        this.command = "synctime";
        computeTimestamp();
        bleService.sendCommand(writeCharacteristic, device.TransKey);
        messageHandler.postDelayed(writeTask, 1000);
    }

    int counter = 0;

    /**
     * Starts one background thread, but only when none is running and active is true. It sends
     * gettime every 5 s until stopPolling is set; a later poll message lets a running thread go on.
     * It skips sending while another command is set or before gattReady.
     */
    public Handler pollHandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Every poll message resets command to "gettime", dropping any command in progress.
            command = "gettime";
            if (active) {
                stopPolling = false;
            }
            if (!polling && active) {
                // Set before the thread starts, so a second message cannot start another; the
                // thread clears it on exit.
                polling = true;
                new Thread() {
                    @Override
                    public void run() {
                        while (!stopPolling) {
                            try {

                                if (command.equals("gettime") && gattReady) {
                                    bleService.sendCommand(writeCharacteristic,
                                            device.TransKey);

                                }

                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                break;
                            } catch (Exception e) {
                                Log.e("Exception", e.toString());
                            }
                        }
                        polling = false;
                    }
                }.start();

            }

        }
    };
    public boolean connecting = false;
    /**
     * Clears connecting and disconnects, ignoring failures. messageHandler removes it whenever a
     * result is delivered.
     */
    Runnable disconnectTask = new Runnable() {
        public void run() {
            connecting = false;
            try {
                disconnect();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Sends once with no resend.
     */
    public void sendGetTime() {
        this.command = "gettime";
        bleService.sendCommand(writeCharacteristic, device.TransKey);
    }

    /**
     * The flags are cleared before the call, so they hold even if disconnect throws. "connect OFF"
     * is reported only when it does not.
     */
    public void disconnect() {
        connecting = false;
        timeSynced = false;
        gattReady = false;
        try {
            state = 6;
            bleService.disconnect();
            Message msg = new Message();
            msg.obj = "connect OFF";
            messageHandler.sendMessage(msg);
        } catch (Exception e) {

        }
    }

    /**
     * Volatile because the poll thread reads it.
     */
    volatile boolean gattReady = false;
    Handler reconnectHandler = new Handler();
    /**
     * Connects only while the link is not ready and the service is bound; the descriptor-write
     * callback removes it.
     */
    Runnable reconnectTask = new Runnable() {
        public void run() {
            try {
                if (!gattReady && serviceBound) {
                    bleService.connect(Aes.mac(device.MAC));
                }
            } catch (Exception ex) {

            }

        }
    };

    /**
     * Finds the command (fff1) and notify (fff2) characteristics once the services are known, and acts on the
     * device's replies: a status reply (1c) gives the sequence number, and while the clock is to be set (synctime,
     * settime_new) the time frame 31 follows with that sequence plus one and the computed timestamp. The 31 reply
     * goes to the listener as "<command> OK" or "<command> error".
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    for (BluetoothGattService gattService : bleService.getSupportedGattServices()) {
                        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                            if (characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                                writeCharacteristic = characteristic;
                            }
                            if (characteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                                notifyCharacteristic = characteristic;
                            }
                        }
                    }
                    // Runs after the walk. If fff2 was not found, notifyCharacteristic is null and
                    // any failure is caught below.
                    bleService.setCharacteristicNotification(notifyCharacteristic, true);
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    gattReady = false;
                    timeSynced = false;
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)
                        && ("" + notifyCharacteristic.getUuid()).equals(intent.getStringExtra("uuid"))) {
                    lastData = intent.getStringExtra(BluetoothLeService.EXTRA_DATA).replace(" ", "");
                    // Only the first 32 hex characters are decrypted, and the rest of the payload
                    // is not read.
                    String reply = Aes.decrypt16(device.TransKey, lastData.substring(0, 32));
                    if (reply.startsWith("1c")) {
                        timeStampSeconds = Integer.parseInt(Aes.tz16(reply.substring(8, 16)), 16);
                        sequenceNumber = Integer.parseInt(Aes.tz16(reply.substring(16, 20)), 16);
                        if (command.equals("synctime") || command.equals("settime_new")) {
                            // The frame is Aes.tz16 of Aes.zhto16(sequence + 1, 2), then "3108",
                            // the timestamp text and sixteen zeros. With sequence 40, the value 41
                            // is used. The frame is encrypted, and "00000000" is appended
                            // unencrypted.
                            String frame = Aes.tz16(Aes.zhto16(sequenceNumber + 1, 2)) + "3108" + timestamp + "0000000000000000";
                            bleService.writeCharacteristic(writeCharacteristic, Aes.encrypt16(device.TransKey, frame) + "00000000");
                        }
                    } else if (reply.startsWith("31")) {
                        Message m = new Message();
                        // Hex characters 6 to 10 equal to "0101" mean error, and anything else
                        // reports OK, giving for example "synctime OK". command returns to
                        // "gettime" before the message is queued.
                        m.obj = command + (reply.substring(6, 10).equals("0101") ? " error" : " OK");
                        command = "gettime";
                        messageHandler.sendMessage(m);
                    }
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
    };

    public void bind() {
        try {
            IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
            filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
            filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
            // From Android 13 the receiver is registered as not exported, so only broadcasts from
            // this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(gattReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(gattReceiver, filter);
            }
            Intent bleServiceIntent = new Intent(context, BluetoothLeService.class);
            context.bindService(bleServiceIntent, serviceConnection,
                    context.BIND_AUTO_CREATE);
            Log.i("isbind", "true");
        } catch (Exception e) {
        }
    }

    /**
     * As in bind, two try blocks keep an early failure from skipping the callback reset and
     * unbindService.
     */
    public void unbind() {
        try {
            serviceBound = false;
            waiting = false;
            connecting = false;
            timeSynced = false;
            stopPolling = true;
            context.unregisterReceiver(gattReceiver);
            bleService.disconnect();
        } catch (Exception e) {
        }
        try {
            if (bleService != null) bleService.setConnectionCallback(null);
            context.unbindService(this.serviceConnection);
            Log.i("isbind", "false");
        } catch (Exception e) {
        }
    }

    /**
     * Computes seconds elapsed since 2000-01-01 00:00:00 in the default time zone. Calendar months
     * are zero-based, and clear() zeroes the milliseconds. For example,
     * 2000-01-02 00:00:00 gives 86,400,000 ms, which is 86400 s.
     */
    public void computeTimestamp() {
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        Log.i("time", epoch.getTimeInMillis() + "");
        Calendar now = Calendar.getInstance();
        Log.i("time", now.getTimeInMillis() + "");

        long diff = now.getTimeInMillis() - epoch.getTimeInMillis();
        // 换算成日期到秒
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");// 设置日期格式

        String str = sdf.format(new Date(diff));

        // Integer division drops the milliseconds, so 86,400,999 ms still gives 86400 s before
        // Aes.zhto16 and Aes.tz16 turn it into text.
        timestamp = Aes.tz16(Aes.zhto16(diff / 1000, 4));

    }

    public boolean timeSynced = false;
    /**
     * Besides forwarding the text, every delivered result cancels a pending disconnectTask.
     */
    Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (listener != null) {
                listener.onResult(msg.obj.toString());
                Log.i("isback", "true");
            }
            try {
                messageHandler.removeCallbacks(disconnectTask);
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Last raw notification with spaces removed.
     */
    String lastData = "";
    volatile boolean polling = false;
    /**
     * Read by the poll thread. connect and unbind set it, and a poll message with active true
     * clears it.
     */
    volatile boolean stopPolling = false;
    /**
     * Sends one more time only; it does not reschedule itself.
     */
    Runnable writeTask = new Runnable() {
        public void run() {
            bleService.sendCommand(writeCharacteristic, device.TransKey);
        }
    };

    int retries = 0;


}
