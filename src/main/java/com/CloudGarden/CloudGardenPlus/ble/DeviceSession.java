/*
 * Keeps a Bluetooth LE session with one device and reports each event to a listener as short text
 * such as "connect OK" or "OAD END". register() listens for the service's GATT broadcasts and
 * binds BluetoothLeService. connect() may run only after "bindService OK", because bleService is
 * null until then. After the connection is set up, the service's descriptor-write callback calls
 * resumeTimeSync(), which resends the current command every second until stopped is set.
 * gattReceiver picks characteristics on service discovery, decodes notifications into the stored
 * device record, and drives the OAD handshake together with startOad() and startOadUpdate(). The
 * flags connectRequested, stopped and updating are shared by all these paths.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.service.BluetoothLeService;
import com.CloudGarden.CloudGardenPlus.service.OadUpdater;

import java.util.List;

/**
  设备会话
*/
public class DeviceSession {

    private Context context;
    public BluetoothLeService bleService;
    public boolean connected = false;
    /**
     * Set when the device answers with a boot-mode name or accepts the OAD command. While it is
     * set, the next discovery that finds the fff2 characteristic clears it and reports "UPDATE
     * END" instead of enabling notifications.
     */
    public boolean updating = false;
    /**
     * Sequence number from the last "1c" reply: hex characters 16 to 20 are passed through
     * Aes.tz16 and parsed base 16. The OAD command is sent with this value plus one.
     */
    private Integer sequenceNumber = 0;
    /**
     * Device time from the last "1c" reply, taken the same way from hex characters 8 to 16 and
     * saved as device.TimeStamp.
     */
    public Integer timeStamp = 0;
    /**
     * Set to "OAD" by startOad() and back to "gettime" by resumeTimeSync(). The receiver checks
     * for "OAD" on a "1c" reply and on a drop.
     */
    public String command = "gettime";
    String mainVersion = "0";
    String subVersion = "0";
    public String protocolVersion = "01";
    String pendingData = "";
    public String status = "";
    public String tempData = "";
    public int timeout = 60;
    /**
     * Read from hex characters 32 to 34 of the decoded reply, which lie in the part left
     * unencrypted. For example, "a5" gives 165.
     */
    int checksum = 0;
    public boolean serviceBound = false;
    public String lastMessage = "";
    public boolean connectRequested = false;
    /**
     * Set by startOad, disconnect, unregister and by a reconnect after a drop, and cleared only by
     * resumeTimeSync. writeTask checks it before each send.
     */
    boolean stopped = false;
    public boolean notifyEnabled = false;
    public boolean flag = false;

    public DeviceSession(Context context) {
        this.context = context;
    }

    public interface MessageListener {
        void onMessage(String message);
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * May be null; messageHandler then drops each event text.
     */
    public MessageListener listener;

    /**
     * Set by connect(). The loop, startOad, resumeTimeSync and the decode path read its TransKey,
     * and reconnects use its MAC, so these need connect() to have run first.
     */
    public device device = null;
    /**
     * Together with writeTask this forms a one-second loop: each handled message reschedules
     * writeTask, and each writeTask run sends and queues a new message. removeCallbacks(writeTask)
     * removes only a pending run, not a message already queued.
     */
    Handler resendHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            resendHandler.postDelayed(writeTask, 1000);
        }
    };

    /**
     * Because stopped is checked before sending, a run that is already queued when the loop stops
     * sends nothing and ends the chain.
     */
    Runnable writeTask = new Runnable() {
        public void run() {
            if (!stopped) {
                bleService.sendCommand(commandCharacteristic, device.TransKey);
                resendHandler.sendEmptyMessage(0);
            }
        }
    };
    /**
     * Last progress value from OadUpdater; startOad and startOadUpdate reset it to 0.
     */
    private int oadProgress = 0;

    /**
     * Walks every characteristic of every service and keeps the last match for each of the five
     * UUIDs. A null list leaves all fields unchanged. When updating is set, finding fff2 clears
     * the flag, reports "UPDATE END" and returns at once, so gattServices is not stored and the
     * remaining characteristics are not examined.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().toString().equals("00002a00-0000-1000-8000-00805f9b34fb")) {
                    deviceNameCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                    if (updating) {
                        updating = false;
                        Message m = new Message();
                        m.obj = "UPDATE END";
                        messageHandler.sendMessage(m);
                        return;
                    }
                    // The receiver decodes only notifications whose uuid extra equals this
                    // characteristic's UUID.
                    notifyCharacteristic = gattCharacteristic;
                    notifyEnabled = true;
                    bleService.setCharacteristicNotification(notifyCharacteristic, true);
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                    readCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                    indicateCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                    commandCharacteristic = gattCharacteristic;
                }
            }
        }
        // startOadUpdate passes this stored list to OadUpdater.create.
        this.gattServices = gattServices;
    }

    public List<BluetoothGattService> gattServices;

    BluetoothGattCharacteristic deviceNameCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic commandCharacteristic;
    BluetoothGattCharacteristic indicateCharacteristic;

    /**
     * Every broadcast first passes through the decode block and then through the action dispatch.
     * Broadcasts without a data extra make data null, so the decode block throws and the exception
     * is logged, but dispatch still runs.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String data = intent
                    .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            Log.e("my", "EXTRA_DATA=" + data);

            Log.e("tag11111", action);
            try {

                data = data.replace(" ", "");
                Log.e("cmd", "");
                // The payload, passed through Aes.zh16 and Aes.zhtoAC, is compared as text with
                // the boot-mode names below. Any other result falls through to decryption.
                String deviceName = Aes.zhtoAC(Aes.zh16(data.replace(" ", "")));

                Log.i("tou", deviceName);
                // The device reports itself in boot mode and is ready for OAD
                if (deviceName.equals("SC6400-Boot") || deviceName.equals("SC3600-Boot") || deviceName.equals("SC910-Boot") || deviceName.equals("SC816-Boot") || deviceName.equals("SC816P-Boot") || deviceName.equals("SE1060-Boot") || deviceName.equals("Controller Boot") || deviceName.equals("CloudGarden Boot")) {

                    // The versions are reset to "0" and saved before "OAD connect OK" is reported.
                    // Returning here skips the action dispatch for this broadcast.
                    updating = true;

                    device.MainVersion = "0";
                    device.SubVersion = "0";
                    retryCount = 0;
                    com.CloudGarden.CloudGardenPlus.db.DeviceStore.getInstance(context).updateDevice(device);
                    Message m = new Message();
                    m.obj = "OAD connect OK";
                    messageHandler.sendMessage(m);
                    return;
                }

                // Only the first 32 hex characters are decrypted with the device's TransKey.
                // Characters 32 to 40 are appended unchanged, giving a 40-character code. A
                // shorter payload throws StringIndexOutOfBoundsException, which the catch below
                // logs.
                String dencryptingCode = Aes.decrypt16(device.TransKey,
                        data.replace(" ", "").substring(0, 32))
                        + data.replace(" ", "").substring(32, 40);
                Log.e("dencryptingCode", dencryptingCode);
                // If notifyCharacteristic is still null, this comparison throws and the catch
                // below logs it.
                if (("" + notifyCharacteristic.getUuid()).equals(intent
                        .getStringExtra("uuid"))) {

                    // In a "1c" status reply, hex characters 20 to 22 give the device type and 22
                    // to 24 and 24 to 26 give the main and sub version, each parsed base 16. For
                    // example, "0a" at 22 to 24 yields MainVersion "10".
                    if (dencryptingCode.substring(0, 2).equals("1c")) {
                        timeStamp = Integer
                                .parseInt(
                                        Aes.tz16(dencryptingCode.replace(" ", "")
                                                .substring(8, 16)), 16);
                        sequenceNumber = Integer
                                .parseInt(
                                        Aes.tz16(dencryptingCode.replace(" ", "")
                                                .substring(16, 20)), 16);
                        Log.e("dencryptingCodeSN", dencryptingCode.replace(" ", "")
                                .substring(16, 20));
                        String DeviceType = Integer
                                .parseInt(
                                        dencryptingCode.replace(" ", "").substring(
                                                20, 22), 16)
                                + "";
                        String MainVersion = Integer.parseInt(
                                dencryptingCode.substring(22, 24), 16) + "";
                        String SubVersion = Integer.parseInt(
                                dencryptingCode.substring(24, 26), 16) + "";


                        checksum = Integer
                                .parseInt(
                                        dencryptingCode.replace(" ", "").substring(
                                                32, 34), 16);
                        device.DeviceType = DeviceType;
                        device.MainVersion = MainVersion;

                        device.DeviceType = DeviceType;

                        device.secseqNum = sequenceNumber.toString();

                        device.SubVersion = SubVersion;
                        device.TimeStamp = timeStamp.toString();

                        // The record is saved before the OAD branch, so the decoded values persist
                        // even if the OAD send throws.
                        com.CloudGarden.CloudGardenPlus.db.DeviceStore.getInstance(context).updateDevice(device);
                        retryCount = 0;
                        // After startOad(), this reply answers the single "OAD" send. The loop is
                        // cancelled, the broadcast thread sleeps 200 ms, and the OAD command
                        // follows with the next sequence number: 41 after a reply carrying 40.
                        if (command.equals("OAD")) {

                            resendHandler.removeCallbacks(writeTask);
                            SystemClock.sleep(200);
                            bleService.sendOadCommand(commandCharacteristic,
                                    device.TransKey, sequenceNumber + 1);
                        }
                    } else if (dencryptingCode.substring(0, 2).equals("40")) {
                        if (dencryptingCode.substring(8, 10).equals("00")) {

                            updating = true;
                            Message m = new Message();
                            m.obj = "OAD OK";
                            messageHandler.sendMessage(m);

                        } else {
                            Message m = new Message();
                            m.obj = "OAD error";
                            messageHandler.sendMessage(m);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("my",
                        "==================BluetoothLeService.ACTION_GATT_CONNECTED=======================");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {

                // connectRequested is true only after connect() and is cleared by startOad,
                // disconnect and unregister. So an unexpected drop reconnects automatically, while
                // an intended one does not.
                if (connectRequested) {
                    // Reconnect is requested before the loop is stopped. retryCount counts these
                    // attempts and is reset by connect, disconnect, a discovery, a "1c" reply or a
                    // boot-mode name.
                    bleService.connect(Aes.mac(device.MAC));
                    stopped = true;
                    resendHandler.removeCallbacks(writeTask);
                    retryCount++;
                    Message m = new Message();
                    m.obj = "connect OFF";
                    messageHandler.sendMessage(m);
                } else if (command.equals("OAD") && oadProgress == -1) {
                    Message m = new Message();
                    m.obj = "OAD NOEND";
                    messageHandler.sendMessage(m);
                }
                // connected is cleared on every drop, whichever branch ran.
                connected = false;
                Log.e("my",
                        "==================BluetoothLeService.ACTION_GATT_DISCONNECTED=======================");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {

                Log.e("my",
                        "==================BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED=======================");

                discoverCharacteristics(bleService.getSupportedGattServices());

                retryCount = 0;
                // If the 2a00 characteristic was not found, connect is requested again instead of
                // reading it.
                if (deviceNameCharacteristic != null) {
                    bleService.readCharacteristic(deviceNameCharacteristic);
                } else {
                    bleService.connect(Aes.mac(device.MAC));
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e("my", "BluetoothLeService.EXTRA_DATA="
                        + intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * Lists the same four action strings that the receiver compares against.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Replaced by each startOadUpdate call. unregister calls the static OadUpdater.cancel()
     * instead of using this field.
     */
    private OadUpdater oadUpdater;

    /**
     * Stops the time-sync loop and sends one command under the name "OAD". The device's "1c" reply
     * then triggers sendOadCommand in the receiver. connectRequested is cleared so the expected drop
     * into boot mode does not reconnect.
     */
    public void startOad() {
        oadProgress = 0;
        connectRequested = false;
        stopped = true;
        resendHandler.removeCallbacks(writeTask);
        command = "OAD";
        bleService.sendCommand(commandCharacteristic, device.TransKey);
    }

    /**
     * Requires the service to be bound first (register, then onServiceConnected). Otherwise
     * bleService is null. Setting connectRequested enables automatic reconnect on drop.
     */
    public void connect(device device) {
        retryCount = 0;
        connectRequested = true;
        this.device = device;
        bleService.connect(Aes.mac(device.MAC));
    }

    /**
     * Builds an OadUpdater from bleService's gatt and the services kept by
     * discoverCharacteristics, then starts it with a file under the app's files directory in
     * "bin". Progress 200 is reported as "OAD END". Other values are stored and sent as "OAD
     * jd:<n>", for example "OAD jd:35". Without support, "OAD no support" is sent and nothing
     * starts.
     */
    public void startOadUpdate(String path) {
        oadProgress = 0;
        final OadUpdater.ProgressListener progressListener = new OadUpdater.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                System.out.println("======progress=======" + progress);
                if (progress == 200) {
                    Message m = new Message();
                    m.obj = "OAD END";
                    messageHandler.sendMessage(m);
                } else {
                    oadProgress = progress;
                    Message m = new Message();
                    m.obj = "OAD jd:" + oadProgress;
                    messageHandler.sendMessage(m);
                }
            }
        };

        oadUpdater = OadUpdater.create(bleService, null,
                bleService.bluetoothGatt, gattServices,
                context);

        if (oadUpdater.isSupported()) {
            System.out.println("======支持OAD更新=======");
            oadUpdater
                    .setProgressListener(progressListener);
            // For example, path "a.bin" resolves to "<files dir>/bin/a.bin".
            oadUpdater.startUpdate(
                    context.getFilesDir().getAbsolutePath() + "/bin/" + path, false);

        } else {
            Message m = new Message();
            m.obj = "OAD no support";
            messageHandler.sendMessage(m);
        }
    }


    /**
     * Restarts the loop. Removing any pending run first keeps a single chain of writeTask. One
     * command goes out at once, and the queued message schedules the next send one second later.
     */
    public void resumeTimeSync() {
        command = "gettime";
        stopped = false;
        resendHandler.removeCallbacks(writeTask);
        bleService.sendCommand(commandCharacteristic, device.TransKey);
        resendHandler.sendEmptyMessage(0);
    }

    /**
     * connectRequested is cleared before the link drops, so the DISCONNECTED broadcast does not
     * trigger a reconnect.
     */
    public void disconnect() {
        // Flags are cleared and the loop stopped before bleService.disconnect(). "connect OFF" is
        // reported only when that call does not throw, and any exception is swallowed.
        connectRequested = false;
        connected = false;
        stopped = true;
        resendHandler.removeCallbacks(writeTask);
        retryCount = 0;
        try {
            bleService.disconnect();
            Message msg = new Message();
            msg.obj = "connect OFF";
            messageHandler.sendMessage(msg);
        } catch (Exception e) {

        }
    }

    public int retryCount = 0;

    /**
     * Exceptions from either step are swallowed, so a failure shows only as a missing "bindService
     * OK" message.
     */
    public void register() {
        try {
            this.context.registerReceiver(this.gattReceiver,
                    createIntentFilter());
            Intent bleServiceIntent = new Intent(context, BluetoothLeService.class);
            context.bindService(bleServiceIntent, this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
            Log.e("isbind", "true");
        } catch (Exception e) {
        }
    }

    /**
     * Two separate try blocks are used. A failure in the first, for example a null bleService or
     * an unregistered receiver, still lets the callback be cleared and the service unbound.
     */
    public void unregister() {
        try {

            serviceBound = false;
            connectRequested = false;
            connected = false;
            stopped = true;
            OadUpdater.cancel();
            context.unregisterReceiver(gattReceiver);
            resendHandler.removeCallbacks(writeTask);
            bleService.disconnect();
        } catch (Exception e) {
        }
        try {
            if (bleService != null) bleService.setConnectionCallback(null);
            context.unbindService(this.serviceConnection);
            Log.e("isbind", "false");
        } catch (Exception e) {
        }

    }

    /**
     * Runs after bindService completes and takes the service from its local binder.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            serviceBound = true;
            // "bindService OK" is sent before initialize(), so it is reported even when
            // initialization fails, which only a log line shows.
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
                    // Each call restarts the one-second loop and then reports "connect OK".
                    resumeTimeSync();

                    connected = true;
                    Message m = new Message();
                    m.obj = "connect OK";
                    messageHandler.sendMessage(m);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("my", "onServiceDisconnected");
            // Methods that use bleService need a new binding after this.
            bleService = null;
        }
    };

    /**
     * Delivers every event text to listener on the thread that created this session. Every sender
     * here sets msg.obj to a String.
     */
    Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (listener != null) {
                listener.onMessage(msg.obj.toString());
                Log.e("isback", "true");
            }

        }
    };

}
