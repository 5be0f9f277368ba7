package com.CloudGarden.CloudGardenPlus.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.CloudGarden.CloudGardenPlus.domain.Aes;

import java.util.List;
import java.util.UUID;

/**
 * The app's one link to a Bluetooth LE device, bound by DeviceController (SC910), BleConnector (sensors),
 * DeviceSession (firmware update) and TimeSyncSession (clock). It connects by MAC, tells its users of the link
 * and of every value read or notified through four broadcasts, and writes the command frames. A frame is
 * AES(TransKey, LE2 sequence | code | length | parameters) followed by four plain bytes; the sequence is the
 * one of the device's last status reply plus one.
 */
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /** The value read or notified, as lower-case hex. */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /** The UUID of the characteristic the value came from. */
    public static final String EXTRA_UUID = "uuid";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;
    private boolean autoConnect = false;
    private ConnectionCallback connectCallback;
    /** The image transfer running on this link, told of its writes and of a lost link. */
    OadUpdater oadUpdater;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /** What a user hears of the link; setConnectionCallback(null) silences it. */
    public interface ConnectionCallback {
        default void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }
    }

    /** Told when a notification has been switched on: from then on the device answers commands. */
    public interface ConnectCallback extends ConnectionCallback {
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (oadUpdater != null) {
                    oadUpdater.onDisconnected();
                }
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (oadUpdater != null) {
                oadUpdater.onWritten(characteristic, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (connectCallback != null) {
                connectCallback.onDescriptorWrite(gatt, descriptor);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        return bluetoothAdapter != null;
    }

    /** Whether the phone has Bluetooth. */
    public boolean isAvailable() {
        return bluetoothAdapter != null;
    }

    /** Whether Bluetooth is switched on. */
    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setConnectCallback(ConnectCallback callback) {
        connectCallback = callback;
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        connectCallback = callback;
    }

    /** Connects to the device with that address ("AA:BB:CC:DD:EE:FF"), dropping any earlier link. */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        close();
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, autoConnect, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null && characteristic != null) {
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /** Switches notifications on or off, writing the device's descriptor; its answer reaches the ConnectCallback. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Writes the bytes given as hex text. */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String hex) {
        if (bluetoothGatt != null && characteristic != null) {
            characteristic.setValue(Aes.zh16(hex));
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /** The status query (1C), sent with sequence 0000. Its reply carries the device's state and sequence. */
    public void requestStatus(BluetoothGattCharacteristic characteristic, String transKey) {
        writeFrame(characteristic, transKey, "00001C00");
    }

    /** Sends the status query; the session acts on its reply according to the command it has set. */
    public void sendCommand(BluetoothGattCharacteristic characteristic, String transKey) {
        requestStatus(characteristic, transKey);
    }

    /** Asks a sensor for its readings (20). */
    public void sendGetTime(BluetoothGattCharacteristic characteristic, String transKey, int seq) {
        writeCommand(characteristic, transKey, "20", Aes.tz16(Aes.zhto16(seq, 2)));
    }

    /** Asks the device to restart into its update (boot) mode (40). */
    public void sendOadCommand(BluetoothGattCharacteristic characteristic, String transKey, int seq) {
        writeCommand(characteristic, transKey, "40", Aes.tz16(Aes.zhto16(seq, 2)));
    }

    /** Sends a command without parameters; seqHexLE is the sequence as little-endian hex. */
    public void writeCommand(BluetoothGattCharacteristic characteristic, String transKey, String code, String seqHexLE) {
        writeFrame(characteristic, transKey, seqHexLE + code + "00");
    }

    private void writeFrame(BluetoothGattCharacteristic characteristic, String transKey, String head) {
        StringBuilder plain = new StringBuilder(head);
        while (plain.length() < 32) {
            plain.append('0');
        }
        writeCharacteristic(characteristic, Aes.encrypt16(transKey, plain.toString()) + "00000000");
    }

    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        if (characteristic.getValue() != null) {
            intent.putExtra(EXTRA_DATA, Aes.zhto16(characteristic.getValue()));
        }
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
