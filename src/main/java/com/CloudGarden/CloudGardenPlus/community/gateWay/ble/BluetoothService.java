/*
 * Opens a GATT connection to a gateway and posts the connect callback to the main thread once
 * service discovery succeeds. A write turns hex text into bytes and queues them in chunks. Each
 * acknowledged chunk reports success and sends the next. A refused chunk empties the queue and
 * reports failure. Enabling notifications writes the standard client configuration descriptor; its
 * outcome and later notifications reach NotifyCallback on the main thread. Both callbacks must be
 * set before writing or enabling notifications.
 */
package com.CloudGarden.CloudGardenPlus.community.gateWay.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.clj.fastble.exception.BleException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The Bluetooth link to a Wi-Fi gateway. Data is written in packets of at most 20 bytes, each after the gateway
 * has taken the one before; notifications come back through NotifyCallback. Callbacks run on the main thread.
 */
public class BluetoothService {
    /**
     * The Bluetooth standard's Client Characteristic Configuration descriptor (0x2902), which
     * turns notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes fits the payload of a default-size ATT packet.
     */
    private static final int PACKET_SIZE = 20;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by write and writeNext. A new write clears whatever an earlier one left.
     */
    private final LinkedList<byte[]> packets = new LinkedList<>();
    private BluetoothGatt gatt;
    private Runnable onConnected;
    private WriteCallback writeCallback;
    private NotifyCallback notifyCallback;

    public interface WriteCallback {
        void onWriteSuccess(BluetoothGattCharacteristic characteristic);

        void onWriteFailure(BleException exception);
    }

    public interface NotifyCallback {
        /** The gateway has sent the characteristic's value. */
        void onNotifySuccess(BluetoothGattCharacteristic characteristic);

        void onNotifyFailure(BleException exception);

        /** Whether notifications could be switched on. */
        void onNotifySet(boolean isActive);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected state is acted on; a disconnect here produces no callback.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery fails, onConnected never runs.
            if (status == BluetoothGatt.GATT_SUCCESS && onConnected != null) {
                mainHandler.post(onConnected);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // notifyCallback must already be set, or this throws on the main thread.
                    notifyCallback.onNotifySet(status == BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCallback.onNotifySuccess(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Called once per chunk, not once per write: a 45-byte write gives three
                        // calls.
                        writeCallback.onWriteSuccess(characteristic);
                        // After the last chunk the queue is empty, so writeNext returns with no
                        // further signal.
                        writeNext(characteristic);
                    } else {
                        // fail empties the queue, so the remaining chunks are never sent.
                        fail("write refused, status " + status);
                    }
                }
            });
        }
    };

    public BluetoothService(Context context) {
        // The application context keeps the service from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Connects to the gateway at address ("AA:BB:CC:DD:EE:FF"); onConnected runs once its services are known. */
    public void connect(String address, Runnable onConnected) {
        this.onConnected = onConnected;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // gatt is set at once, but find only works once onConnected has run.
        gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void close() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // Nulling gatt makes find return null, so later writes and notify requests report
            // failure.
            gatt = null;
        }
    }

    public void setWriteCallback(WriteCallback callback) {
        writeCallback = callback;
    }

    public void setNotifyCallback(NotifyCallback callback) {
        notifyCallback = callback;
    }

    public void enableNotify(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null
                : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A missing characteristic or descriptor, or a refused enable, reports failure at once on
        // the caller's thread, not through the main-thread post.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            notifyCallback.onNotifyFailure(new BleException("no notification on " + characteristicUuid));
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result arrives later through onDescriptorWrite as onNotifySet.
        gatt.writeDescriptor(descriptor);
    }

    /** Writes the bytes given as hex text, split into packets. */
    public void write(String serviceUuid, String characteristicUuid, String hexData) {
        BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            writeCallback.onWriteFailure(new BleException("no characteristic " + characteristicUuid));
            return;
        }
        byte[] data = Aes.zh16(hexData);
        packets.clear();
        // For 45 bytes, i takes 0, 20 and 40, giving chunks [0,20), [20,40) and [40,45).
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(i + PACKET_SIZE, data.length)));
        }
        writeNext(characteristic);
    }

    private void writeNext(BluetoothGattCharacteristic characteristic) {
        if (packets.isEmpty()) {
            return;
        }
        characteristic.setValue(packets.removeFirst());
        // A write the stack refuses at once fails here, on the calling thread.
        if (!gatt.writeCharacteristic(characteristic)) {
            fail("write refused");
        }
    }

    private void fail(String why) {
        packets.clear();
        writeCallback.onWriteFailure(new BleException(why));
    }

    private BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
        // Returns null when not connected or the service is missing; malformed UUID text throws
        // IllegalArgumentException.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }
}
