/*
 * Drives one Bluetooth LE grow controller through a bound BluetoothLeService: it binds the
 * service, listens for GATT broadcasts, finds the needed characteristics, then polls the device
 * and turns encrypted notifications into listener callbacks and public status fields. Each control
 * request takes two steps: a request method stores an action name in pendingCommand and sends a
 * status query, and when the status reply arrives the receiver reads the device's sequence number
 * and runs the matching send method, which stamps sequenceNum + 1 into its frame. Outgoing frames
 * are 32 hex characters encrypted with the device's TransKey followed by 8 characters sent in the
 * clear, and replies are split the same way. Handlers run a 4-second status poll, a 5-second
 * service-discovery timeout and 300 ms reconnect delays, and the reconnects check the closed flag
 * that release() sets. Call connect() before any request, and release() when done so the receiver,
 * timers and service binding are dropped.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.control;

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
import android.util.Log;

import com.CloudGarden.CloudGardenPlus.community.config.MyApplication;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.service.BluetoothLeService;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DeviceController {
    /**
     * Holds the address after cipher.mac() conversion; this form, not the raw constructor
     * argument, is what every bleService.connect call receives.
     */
    private String macAddress = "";
    /**
     * Milliseconds allowed between a GATT connected broadcast and service discovery before the
     * timeout forces a disconnect and retry.
     */
    private int connectTimeout = 5000;
    /**
     * Sequence number read from chars 16-19 of the last status reply; every sequenced command
     * frame carries sequenceNum + 1, so the value is only current right after a status query.
     */
    private Integer sequenceNum = 0;
    /**
     * Device time stamp parsed from the last status reply and saved into the device record.
     */
    private Integer timeStamp = 0;
    /**
     * Action name to run when the next status reply arrives; set by each request method and
     * matched by exact string in the receiver, so a new action needs the same name in both places.
     */
    private String pendingCommand = "";
    private Integer retryCount = 0;
    /**
     * Encoded seconds since the start of 2000, built by buildTimeData() and embedded later by
     * sendTime().
     */
    private String timeData = "";
    /**
     * Set once a time sync has been started from the poll, and cleared again when the device
     * rejects the sync so the next poll retries it.
     */
    private boolean timeInitialized = false;
    /**
     * Two-character timer slot inserted right after the read-timer opcodes.
     */
    private String timerId = "01";
    
    /**
     * Caller-supplied payloads: set these before calling the matching request method, because the
     * send runs later from the status-reply handler and reads the field at that moment.
     */
    public String waterTimerData = "";
    public String lightTimerData = "";
    /**
     * Used only by the setLightTimer1 action, and emptied right after it is sent.
     */
    public String pendingLightTimerData = "";
    public String reserved = "";
    /**
     * Inserted between the 8202 opcode and the zero padding of sendHeatRangeStart, so its width
     * decides the command length.
     */
    public String heatRangeValue = "";
    /**
     * Remembers which way the last water control went, "1" on or "0" off, so a "00" reply can be
     * mapped to onWaterOn or onWaterOff.
     */
    private String waterState = "";
    
    // 返回数据的结构体
    public String lightStatus = "";
    /**
     * Decoded from two-bit groups of the status byte in each "1c" reply and kept as decimal
     * strings for callers to read after onStatusUpdated.
     */
    public String waterStatus = "";
    public String timerMode = "";
    public String heatStatus = "";
    public String sensorValue = "";
    public String errorCode = "";
    public String voltage = "";
    public String temperature = "";
    public String signalLevel = "";
    public String batteryFlag = "";
    
    // 设备信息
    private device deviceInfo;
    /**
     * Used to register the broadcast receiver, bind and unbind the service, and open the
     * DeviceStore.
     */
    private Context context;
    /**
     * Supplies the encryption and hex conversion helpers used for every frame built and parsed
     * here.
     */
    private Aes cipher = new Aes();
    
    // 运行时变量
    private ControlListener listener = null;
    /**
     * Set by release(); the delayed reconnect runnables check it when they run, so a disconnect
     * that arrives after release does not reconnect.
     */
    private boolean closed = false;
    
    // 轮询定时器
    private Handler notifyHandler = new Handler();
    /**
     * Sends a status query under the writeNotify action and reschedules itself every 4000 ms; any
     * parsed notification removes it, and only some reply branches post it again.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            requestNotify();
            notifyHandler.postDelayed(this, 4000); // 4秒后再次执行
        }
    };
    private Handler statusHandler = new Handler();
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            sendStatusQuery();
        }
    };
    /**
     * Runs the delayed reconnect attempts posted after a disconnect broadcast or a timeout.
     */
    private Handler reconnectHandler = new Handler();
    
    // BLE相关
    public BluetoothLeService bleService;
    
    // BLE特征
    BluetoothGattCharacteristic deviceNameCharacteristic;
    /**
     * Filled by findCharacteristics() after service discovery; they are never reset, so a later
     * discovery that finds no match leaves the earlier values in place.
     */
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic commandCharacteristic;
    
    // 构造函数
    public DeviceController(Context context, String macAddress) {
        // initDevice runs before any connection, so deviceInfo and the converted address are ready
        // before connect() is called.
        this.context = context;
        initDevice(macAddress);
    }
    
    // 初始化设备
    public void initDevice(String macAddress) {
        // The lookup below uses the raw argument, while the stored address is the converted one.
        this.macAddress = cipher.mac(macAddress);
        
        // 初始化设备信息
        try {
            // If the lookup throws, the exception is logged and deviceInfo keeps its previous
            // value, null on first construction; every later frame then fails on
            // deviceInfo.TransKey inside its try block.
            this.deviceInfo = MyApplication.getInstance().getDevice(macAddress);
        } catch (Exception e) {
            logDebug(e.toString());
        }
    }
    
    // 设置监听器
    public void setListener(ControlListener listener) {
        // May be null; every callback site checks for null, and release() clears it so late
        // replies reach no one.
        this.listener = listener;
    }
    
    // 连接设备
    public void connect() {
        try {
            // The receiver is registered before the bind, so it is already listening when
            // onServiceConnected starts the GATT connection. Any exception in this block is
            // swallowed, leaving the controller unconnected with no callback.
            this.context.registerReceiver(this.gattReceiver, createIntentFilter());
            Intent gattServiceIntent = new Intent(this.context, BluetoothLeService.class);
            this.context.bindService(gattServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            Log.e("isbind", "true");
        } catch (Exception e) {
        }
    }
    
    // 断开连接
    public void disconnect() {
        // Unregistering throws if the receiver is not registered, which skips
        // bleService.disconnect() in this block; a null bleService throws here too, after the
        // unregister has already run.
        try {
            this.context.unregisterReceiver(this.gattReceiver);
            bleService.disconnect();
        } catch (Exception e) {
        }
        
        try {
            if (bleService != null) {
                // This block has its own try, so the callback is cleared and the service unbound
                // even when the first block failed.
                bleService.setConnectionCallback(null);
            }
            this.context.unbindService(this.serviceConnection);
            Log.e("isbind", "false");
        } catch (Exception e) {
        }
    }
    
    // 重连
    public void reconnect() {
        // Without a bound service the full connect path is used; otherwise the existing GATT link
        // is dropped and reopened to the same converted address.
        if (bleService == null) {
            connect();
        } else {
            bleService.disconnect();
            bleService.connect(macAddress);
        }
    }
    
    // 释放资源
    public void release() {
        // closed is set first so reconnect runnables already queued on reconnectHandler do nothing
        // when they fire.
        closed = true;
        listener = null;
        notifyHandler.removeCallbacks(notifyRunnable);
        statusHandler.removeCallbacks(statusRunnable);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        disconnect();
    }
    
    // BLE服务连接
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // bleService stays null until this callback, so any send method called earlier fails
            // inside its try block and is only printed.
            bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            bleService.initialize();
            bleService.setAutoConnect(true);
            bleService.connect(macAddress);
            // A descriptor write reported by the service starts the 4-second status poll 100 ms
            // later; this is the only place the poll is first started.
            bleService.setConnectCallback(new BluetoothLeService.ConnectCallback() {
                @Override
                public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
                    notifyHandler.postDelayed(notifyRunnable, 100);
                }
            });
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("my","onServiceDisconnected");
            // After this, reconnect() falls back to a full connect() instead of reusing the
            // service.
            bleService = null;
        }
    };
    
    // BLE广播接收器
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver handles both data and connection-state broadcasts, and the data parse
            // below runs first for every action.
            final String action = intent.getAction();
            
            // If the extra is absent, data is null, res.replace throws, the catch logs it and
            // control falls through to the action checks below; the poll is then not removed.
            final String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            Log.e("my", "EXTRA_DATA=" + data);
            Log.e("tag11111", action);
            
            try {
                // 处理接收到的数据
                String res = data;
                // Spaces are stripped once here; the repeated replace calls below leave the string
                // unchanged.
                res = res.replace(" ", "");
                
                // 收到数据后停止定时轮询
                notifyHandler.removeCallbacks(notifyRunnable);
                
                // 转换为文本
                String text = cipher.zhtoAC(cipher.zh16(res.replace(" ","")));
                
                // 检查是否为启动信息
                if (text.equals("SC6400-Boot") || text.equals("SC3600-Boot") || text.equals("SC910-Boot") ||
                    text.equals("SC816-Boot") || text.equals("SC816P-Boot") || text.equals("SE1060-Boot") ||
                    text.equals("Controller Boot") || text.equals("CloudGarden Boot")) {
                    // Boot banners are checked on the raw payload before decryption, and the early
                    // return skips both the status parsing and the connection-state checks.
                    if (listener != null) {
                        listener.onDeviceBoot();
                    }
                    return;
                }
                
                // 解密通信
                res = cipher.decrypt16(deviceInfo.TransKey, res.replace(" ","").substring(0, 32)) + 
                        res.replace(" ","").substring(32, 32 + 8);
                
                // 记录日志
                logDebug(pendingCommand);
                // The first two decrypted characters are the reply code that picks the branch
                // below; res is 40 characters, the 32 decrypted plus the 8 sent in the clear.
                logDebug("命令：" + res.substring(0, 2));
                logDebug("通知：" + res);
                
                // Status replies are left out here because chars 8-9 of a "1c" reply belong to the
                // time stamp.
                if (!res.substring(0, 2).equals("1c")) {
                    logDebug("结果：" + res.substring(8, 10));
                }
                
                // 根据命令类型处理
                if (res.substring(0, 2).equals("1c")) {
                    // 状态查询
                    statusHandler.removeCallbacks(statusRunnable);
                    // Chars 8-15 hold the time stamp and 16-19 the sequence number; both pass
                    // through cipher.tz16 before the hex parse. Reply codes are matched with
                    // case-sensitive equals, so they must arrive in lowercase.
                    timeStamp = Integer.parseInt(cipher.tz16(res.replace(" ","")
                                    .substring(8, 8 + 8)), 16);
                    sequenceNum = Integer.parseInt(cipher.tz16(res.replace(" ","")
                                    .substring(16, 16 + 4)), 16);
                    
                    String deviceType = "" + Integer.parseInt(res.replace(" ","").substring(20, 20 + 2), 16);
                    // Device type and the two version numbers are single hex bytes at chars 20-25
                    // stored as decimal strings, so "0a" becomes "10".
                    String mainVersion = "" + Integer.parseInt(res.substring(22, 22 + 2), 16);
                    String subVersion = "" + Integer.parseInt(res.substring(24, 24 + 2), 16);
                    String flagsHex = res.replace(" ","").substring(26, 26 + 2);
                    String statusHex = res.replace(" ","").substring(28, 28 + 2);
                    String sensorHex = res.replace(" ","").substring(32 + 2, 32 + 6);
                    String signalHex = res.replace(" ","").substring(32 + 6, 32 + 8);
                    String sensorBits = cipher.zh10to2(Integer.parseInt(sensorHex.substring(0, 2), 16), 1);
                    int RecordAmount = Integer.parseInt(res.replace(" ","").substring(32, 32 + 2), 16);
                    Log.e("RecordAmount", RecordAmount + "");
                    
                    // 保存设备信息
                    deviceInfo.DeviceType = deviceType;
                    deviceInfo.MainVersion = mainVersion;
                    deviceInfo.secseqNum = sequenceNum.toString();
                    deviceInfo.SubVersion = subVersion;
                    deviceInfo.TimeStamp = timeStamp.toString();
                    // The shared device record is rewritten and persisted on every status reply,
                    // including each 4-second poll.
                    DeviceStore.getInstance(context).updateDevice(deviceInfo);
                    
                    // 解析状态数据
                    lightStatus = cipher.zh10to2(Integer.parseInt(statusHex, 16), 1).substring(4, 4 + 2) + "";
                    // The status byte's bit string is split into four two-bit fields: chars 0-1
                    // heat, 2-3 timer mode, 4-5 light, 6-7 water. For the bit string 00010110,
                    // heat is 0, timer mode 1, light 1 and water 2.
                    lightStatus = Integer.valueOf(lightStatus, 2) + "";
                    
                    waterStatus = cipher.zh10to2(Integer.parseInt(statusHex, 16), 1).substring(6, 6 + 2) + "";
                    waterStatus = Integer.valueOf(waterStatus, 2) + "";
                    
                    timerMode = cipher.zh10to2(Integer.parseInt(statusHex, 16), 1).substring(2, 2 + 2) + "";
                    timerMode = Integer.valueOf(timerMode, 2) + "";
                    
                    heatStatus = cipher.zh10to2(Integer.parseInt(statusHex, 16), 1).substring(0, 0 + 2) + "";
                    heatStatus = Integer.valueOf(heatStatus, 2) + "";
                    
                    // sensorValue comes from chars 30-31; the rest comes from the clear tail:
                    // 32-33 record count, 34-35 sensorBits, 36-37 temperature, 38-39 signal. For
                    // sensorBits 11001001 and temperature byte fa, voltage is 50 / 10.0 = "5.0",
                    // errorCode "1" and temperature 250 / 10.0 = "25.0".
                    sensorValue = parseSensorValue(res);
                    errorCode = (Integer.parseInt(sensorBits.substring(6, 6 + 2), 2) + "");
                    voltage = (Integer.parseInt(sensorBits.substring(0, 0 + 6), 2) / 10.0 + "");
                    temperature = (Integer.parseInt(sensorHex.substring(2, 4), 16) / 10.0 + "");
                    
                    byte[] bytes = cipher.zh16(signalHex);
                    // A Java byte is signed, so a first byte of 0xff gives a signal level of -1
                    // rather than 255.
                    int signalValue = bytes[0];
                    signalLevel = signalValue + "";
                    
                    // 根据状态和命令决定下一步操作
                    String lockBit = cipher.zh10to2(Integer.parseInt(flagsHex, 16), 1).substring(3, 4);
                    // When bit 3 of the flags byte is 1, every status reply reports
                    // onControlFailed and the pending action is not sent.
                    if (lockBit.equals("1")) {
                        if (listener != null) {
                            listener.onControlFailed();
                        }
                    } else {
                        // writeNotify is the poll action; onStatusUpdated, the first time sync and
                        // the record fetch happen only in this branch.
                        if (pendingCommand.equals("writeNotify")) {
                            if (listener != null) {
                                listener.onStatusUpdated();
                                // The time sync starts only when a listener is set; it replaces
                                // pendingCommand with initTime, so the next status reply runs
                                // sendTime instead of the poll path.
                                if (!timeInitialized) {
                                    syncTime();
                                    timeInitialized = true;
                                }
                            }
                            // A non-zero record count starts a record read; each "1a" reply sends
                            // another status query, so under writeNotify one record is fetched per
                            // round until the count reaches zero.
                            if (RecordAmount > 0) {
                                sendRecordQuery();
                            }
                        } else if (pendingCommand.equals("initTime")) {
                            sendTime();
                        } else if (pendingCommand.equals("controlWater")) {
                            // On or off is chosen from the water field of this same status reply,
                            // not from a caller argument, and the choice is kept in waterState for
                            // the "00" reply.
                            if (waterStatus.equals("1")) {
                                waterState = "1";
                                sendWaterOn();
                            } else {
                                waterState = "0";
                                sendWaterOff();
                            }
                        } else if (pendingCommand.equals("setWaterTimer")) {
                            // waterTimerData is read now, so whatever the caller set before this
                            // reply arrived is what gets sent.
                            sendWaterTimer(waterTimerData);
                        } else if (pendingCommand.equals("readWaterTimer")) {
                            sendReadWaterTimer();
                        } else if (pendingCommand.equals("clearWaterTimer")) {
                            sendClearWaterTimer();
                        } else if (pendingCommand.equals("controlLight")) {
                            if (lightStatus.equals("1")) {
                                sendLightOn();
                            } else {
                                sendLightOff();
                            }
                        } else if (pendingCommand.equals("setLightTimer")) {
                            sendLightTimer(lightTimerData);
                        } else if (pendingCommand.equals("setLightTimer1")) {
                            // Because the field is emptied here, a second setLightTimer1 without
                            // new data passes an empty payload, which is too short and throws
                            // inside sendLightTimer.
                            sendLightTimer(pendingLightTimerData);
                            pendingLightTimerData = "";
                        } else if (pendingCommand.equals("readLightTimer")) {
                            sendReadLightTimer();
                        } else if (pendingCommand.equals("clearLightTimer")) {
                            sendClearLightTimer();
                        } else if (pendingCommand.equals("controlHeat")) {
                            if ("1".equals(heatStatus)) {
                                sendHeatOn();
                            } else {
                                sendHeatOff();
                            }
                        } else if (pendingCommand.equals("setHeatRangeStart")) {
                            sendHeatRangeStart(heatRangeValue);
                        } else if (pendingCommand.equals("setHeatRangeStop")) {
                            sendHeatRangeStop(heatRangeValue);
                        } else if (pendingCommand.equals("readHeatRange")) {
                            sendReadHeatRange();
                        }
                    }
                } else if (res.substring(0, 2).equals("00")) {
                    // Reply "00" posts the poll again after 300 ms; besides "31", the other reply
                    // branches leave polling stopped after the removal above.
                    notifyHandler.postDelayed(notifyRunnable, 300);
                    // The result defaults to chars 28-29 read as a decimal string; when chars 6-7
                    // are "01" it becomes the raw two-character text at chars 8-9 instead.
                    String result = "" + Integer.parseInt(res.replace(" ","").substring(28, 28 + 2), 16);
                    if (res.substring(6, 6 + 2).equals("01")) {
                        result = res.substring(8, 8 + 2);
                    }
                    
                    // Both success and failure are routed by waterState; while waterState is still
                    // empty, neither callback fires.
                    if ("0".equals(result) || "1".equals(result)) {
                        if ("0".equals(waterState) && listener != null) {
                            listener.onWaterOff();
                        }
                        if ("1".equals(waterState) && listener != null) {
                            listener.onWaterOn();
                        }
                    } else {
                        if ("0".equals(waterState) && listener != null) {
                            listener.onControlFailed();
                        }
                        if ("1".equals(waterState) && listener != null) {
                            listener.onControlFailed();
                        }
                    }
                } else if (res.substring(0, 2).equals("1a")) {
                    // Chars 6-7 equal to 01 mark a failed record read; otherwise the whole
                    // 40-character reply goes to the listener.
                    if (res.substring(6, 6 + 2).equals("01")) {
                        if (listener != null) {
                            listener.onRecordReadFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onRecordReceived(res);
                        }
                    }
                    // pendingCommand is left unchanged, so the reply to this query runs whatever
                    // action was last requested.
                    sendStatusQuery();
                } else if (res.substring(0, 2).equals("31")) {
                    // Chars 6-9 equal to 0101 is the failure marker used by this branch and most
                    // of those that follow.
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onTimeSyncFailed();
                        }
                        // Clearing the flag lets the next writeNotify poll start another time
                        // sync.
                        timeInitialized = false;
                    } else {
                        if (listener != null) {
                            listener.onTimeSynced();
                        }
                    }
                    notifyHandler.postDelayed(notifyRunnable, 300);
                } else if (res.substring(0, 2).equals("80")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onHeatOnFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onHeatOn();
                        }
                    }
                } else if (res.substring(0, 2).equals("81")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onHeatOffFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onHeatOff();
                        }
                    }
                } else if (res.substring(0, 2).equals("82")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onHeatRangeSetFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onHeatRangeSet();
                        }
                    }
                } else if (res.substring(0, 2).equals("83")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onHeatRangeReadFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onHeatRangeRead();
                        }
                    }
                } else if (res.substring(0, 2).equals("50")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onControlFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onWaterOn();
                        }
                    }
                } else if (res.substring(0, 2).equals("51")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onControlFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onWaterOff();
                        }
                    }
                } else if (res.substring(0, 2).equals("58")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onWaterTimerSetFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onWaterTimerSet();
                        }
                    }
                } else if (res.substring(0, 2).equals("59")) {
                    // A timer read counts as successful only when chars 2-7 are exactly 010110;
                    // the timer is the 32 characters from 8 to 39, which include the 8 clear
                    // characters.
                    if (res.substring(2, 2 + 6).equals("010110")) {
                        String timer = res.substring(8, 8 + 32);
                        if (listener != null) {
                            listener.onWaterTimerRead(timer);
                        }
                    } else {
                        if (listener != null) {
                            listener.onWaterTimerReadFailed();
                        }
                    }
                } else if (res.substring(0, 2).equals("5a")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onWaterTimerClearFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onWaterTimerCleared();
                        }
                    }
                } else if (res.substring(0, 2).equals("60")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onLightControlFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onLightOn();
                        }
                    }
                } else if (res.substring(0, 2).equals("61")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onLightControlFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onLightOff();
                        }
                    }
                } else if (res.substring(0, 2).equals("68")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onLightTimerSetFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onLightTimerSet();
                        }
                    }
                } else if (res.substring(0, 2).equals("69")) {
                    // Same layout and success test as the water timer read above.
                    if (res.substring(2, 2 + 6).equals("010110")) {
                        String timer = res.substring(8, 8 + 32);
                        if (listener != null) {
                            listener.onLightTimerRead(timer);
                        }
                    } else {
                        if (listener != null) {
                            listener.onLightTimerReadFailed();
                        }
                    }
                } else if (res.substring(0, 2).equals("6a")) {
                    if (res.substring(6, 6 + 4).equals("0101")) {
                        if (listener != null) {
                            listener.onLightTimerClearFailed();
                        }
                    } else {
                        if (listener != null) {
                            listener.onLightTimerCleared();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            
            // Connection-state handling runs after the data parse, whether or not that parse
            // threw.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("my", "==================BluetoothLeService.ACTION_GATT_CONNECTED=======================");
                // 启动超时检测
                timeoutHandler.postDelayed(timeoutRunnable, connectTimeout);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A drop reports onDisconnected and retries after 300 ms; closed is checked when
                // the retry runs, not when it is posted.
                if (listener != null) {
                    listener.onDisconnected();
                }
                reconnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) {
                            bleService.connect(macAddress);
                        }
                    }
                }, 300);
                Log.e("my", "==================BluetoothLeService.ACTION_GATT_DISCONNECTED=======================");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e("my", "==================BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED=======================");
                // 取消超时
                timeoutHandler.removeCallbacks(timeoutRunnable);
                // 查找服务特征
                findCharacteristics(bleService.getSupportedGattServices());
                
                // 2a00 is the standard GATT Device Name characteristic; finding it counts as a
                // successful connection, while its absence retries the connect without a
                // disconnect first.
                if (deviceNameCharacteristic != null) {
                    bleService.readCharacteristic(deviceNameCharacteristic);
                    // 连接成功
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else {
                    bleService.connect(macAddress);
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e("my", "BluetoothLeService.EXTRA_DATA=" + intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };
    
    // 超时处理
    Handler timeoutHandler = new Handler() {
        // Runs on the handler's thread when timeoutRunnable sends message 0; it drops the link,
        // reports a disconnect and schedules the same 300 ms retry as a disconnect broadcast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            bleService.disconnect();
            if (listener != null) {
                listener.onDisconnected();
            }
            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!closed) {
                        bleService.connect(macAddress);
                    }
                }
            }, 300);
        }
    };
    /**
     * Posted connectTimeout ms after each connected broadcast and removed when services are
     * discovered or on release(), so it fires only when discovery is late.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeoutHandler.sendEmptyMessage(0);
        }
    };
    
    // 构建时间数据
    public void buildTimeData() {
        // Both Calendars use the default time zone, so the count is seconds since 2000-01-01
        // 00:00:00 local time; Calendar months are zero-based, so 0 is January.
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(2000, 0, 1, 0, 0, 0);
        Log.e("time", epoch.getTimeInMillis() + "");
        Calendar now = Calendar.getInstance();
        Log.e("time", now.getTimeInMillis() + "");
        // Example: at 2000-01-02 00:00:00 local time the difference is 86,400,000 ms, which gives
        // 86,400 seconds below.
        long elapsedMillis = now.getTimeInMillis() - epoch.getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
        String date1 = sdf.format(new Date(elapsedMillis));
        long elapsedSeconds = elapsedMillis / 1000;
        
        // Width 4 goes to zhto16 and the result through tz16, the same pair used with width 2 for
        // each frame's sequence prefix.
        timeData = cipher.tz16(cipher.zhto16(elapsedSeconds, 4));
    }
    
    // 创建BLE广播过滤器
    private static IntentFilter createIntentFilter() {
        // Lists exactly the actions the receiver tests for; an action left out here never reaches
        // onReceive.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }
    
    // 查找服务特征
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        // A null list leaves all characteristic fields as they were.
        if (gattServices == null) {
            return;
        }
        Iterator<BluetoothGattService> iterator = gattServices.iterator();
        while (iterator.hasNext()) {
            List<BluetoothGattCharacteristic> characteristics = iterator.next().getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                // Matches use the full lowercase UUID string; if several characteristics share a
                // UUID, the last one scanned wins.
                if (gattCharacteristic.getUuid().toString().equals("00002a00-0000-1000-8000-00805f9b34fb")) {
                    deviceNameCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                    notifyCharacteristic = gattCharacteristic;
                    // Notifications are enabled as soon as this characteristic is found, before
                    // the remaining characteristics are scanned.
                    bleService.setCharacteristicNotification(notifyCharacteristic, true);
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                    writeCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                    readCharacteristic = gattCharacteristic;
                }
                // Every command is written to this characteristic; until it is found the field is
                // null and is passed to writeCharacteristic as is.
                if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                    commandCharacteristic = gattCharacteristic;
                }
            }
        }
    }
    
    // 定时通知方法
    public void requestNotify() {
        // Called every 4 s by notifyRunnable; it overwrites pendingCommand, so an action whose
        // status reply has not yet arrived is replaced by the poll.
        pendingCommand = "writeNotify";
        sendStatusQuery();
    }
    
    // 初始化时间
    public void syncTime() {
        // buildTimeData runs now, so the time sent is taken at the request, not when the status
        // reply arrives.
        pendingCommand = "initTime";
        buildTimeData();
        sendStatusQuery();
    }
    
    // 控制灯光
    public void requestLightControl() {
        // The request methods below all follow this pattern; the real command is sent from the
        // "1c" branch of the receiver once the status reply arrives.
        pendingCommand = "controlLight";
        sendStatusQuery();
    }
    
    // 控制水泵
    public void requestWaterControl() {
        pendingCommand = "controlWater";
        sendStatusQuery();
    }
    
    // 设置水泵定时器
    public void requestWaterTimerSet() {
        pendingCommand = "setWaterTimer";
        sendStatusQuery();
    }
    
    // 清除水泵定时器
    public void requestWaterTimerClear() {
        pendingCommand = "clearWaterTimer";
        sendStatusQuery();
    }
    
    // 设置灯光定时器
    public void requestLightTimerSet() {
        pendingCommand = "setLightTimer";
        sendStatusQuery();
    }
    
    // 用待发送数据设置灯光定时器
    public void requestLightTimerSet1() {
        pendingCommand = "setLightTimer1";
        sendStatusQuery();
    }
    
    // 清除灯光定时器
    public void requestLightTimerClear() {
        pendingCommand = "clearLightTimer";
        sendStatusQuery();
    }
    
    // 读取灯光设置
    public void requestLightTimerRead() {
        pendingCommand = "readLightTimer";
        sendStatusQuery();
    }
    
    // 读取水泵设置
    public void requestWaterTimerRead() {
        pendingCommand = "readWaterTimer";
        sendStatusQuery();
    }
    
    // 设置加热范围
    public void requestHeatRangeStart() {
        pendingCommand = "setHeatRangeStart";
        sendStatusQuery();
    }
    
    // 停止加热范围
    public void requestHeatRangeStop() {
        pendingCommand = "setHeatRangeStop";
        sendStatusQuery();
    }
    
    // 发送状态查询
    public void sendStatusQuery() {
        try {
            // Status queries carry no sequence prefix; these 32 characters are encrypted with
            // TransKey and 8 zero characters are appended in the clear.
            String command = "00001C00000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey, command) + "00000000";
            // Any failure here, such as a null deviceInfo or service, is only printed; no listener
            // callback reports it, so the pending action never runs.
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送记录查询
    public void sendRecordQuery() {
        try {
            String command = "1A00000000000000000000000000";
            // The prefix is sequenceNum + 1 from the last status reply, 4 characters, which with
            // the 28-character command gives the 32 characters encrypted.
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送初始化时间命令
    public void sendTime() {
        try {
            // timeData sits between the 3108 opcode and the zero padding, so the encrypted block
            // is 32 characters only when timeData is 8 characters long.
            String command = "3108" + timeData + "0000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送打开灯光命令
    public void sendLightOn() {
        // Same frame layout as sendRecordQuery; across these fixed send methods only the
        // 28-character command differs.
        try {
            String command = "6004111100000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送关闭灯光命令
    public void sendLightOff() {
        try {
            String command = "6100000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送打开水泵命令
    public void sendWaterOn() {
        try {
            String command = "5004111100000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送关闭水泵命令
    public void sendWaterOff() {
        try {
            String command = "5100000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送加热开启命令
    public void sendHeatOn() {
        try {
            String command = "8004111100000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送加热关闭命令
    public void sendHeatOff() {
        try {
            String command = "8100000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送设置加热范围开始命令
    private void sendHeatRangeStart(String value) {
        try {
            // value fills the gap before the zero padding; at 4 characters the block reaches 32
            // like the other commands.
            String command = "8202" + value + "00000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送设置加热范围停止命令
    private void sendHeatRangeStop(String value) {
        try {
            String command = "8100000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送读取加热范围命令
    private void sendReadHeatRange() {
        try {
            String command = "8300000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送电灯定时器命令
    public void sendLightTimer(String data) {
        // Characters 0-31 of command are encrypted and 32-39 sent as is, so data must bring command
        // to at least 40 characters. With a 4-character sequence plus 6810, that leaves 32 for data.
        // Anything past 40 is dropped; shorter input throws and is swallowed.
        String command = cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + "6810" + data;
        try {
            String frame = cipher.encrypt16(deviceInfo.TransKey, command.substring(0, 32)) +
                    command.substring(32, 32 + 8);
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送水泵定时器命令
    public void sendWaterTimer(String data) {
        // Same layout and length rule as sendLightTimer: data must bring the command to at least
        // 40 characters, and anything past 40 is dropped.
        String command = cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + "5810" + data;
        try {
            String frame = cipher.encrypt16(deviceInfo.TransKey, command.substring(0, 32)) +
                    command.substring(32, 32 + 8);
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送读取灯光定时器命令
    public void sendReadLightTimer() {
        try {
            // With the two-character timerId the command is 28 characters, matching the fixed
            // commands.
            String command = "6901" + timerId + "0000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送清除灯光定时器命令
    public void sendClearLightTimer() {
        try {
            String command = "6A00000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送读取水泵定时器命令
    public void sendReadWaterTimer() {
        try {
            String command = "5901" + timerId + "0000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 发送清除水泵定时器命令
    public void sendClearWaterTimer() {
        try {
            String command = "5A00000000000000000000000000";
            String frame = cipher.encrypt16(deviceInfo.TransKey,
                    cipher.tz16(cipher.zhto16(sequenceNum + 1, 2)) + command) + "00000000";
            bleService.writeCharacteristic(commandCharacteristic, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 解析传感器值
    private String parseSensorValue(String res) {
        // Chars 30-31 are the last byte of the decrypted block, just before the clear tail.
        int sensorByte = Integer.valueOf(res.replace(" ","")
                .substring(30, 30 + 2), 16);
        String bits = cipher.zh10to2(sensorByte, 1);
        // The first bit is replaced with 0, dropping the top bit: bit string 10000011 becomes
        // 00000011, which gives "3".
        String lowBits = "0" + bits.substring(1, 1 + 7);
        return Integer.valueOf(lowBits, 2).toString();
        
    }
    
    // 调试日志
    public static void logDebug(String msg) {
        // Every debug message goes out at error level under one shared tag.
        Log.e("调试日志", msg);
    }
}
