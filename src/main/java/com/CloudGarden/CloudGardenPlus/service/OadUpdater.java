package com.CloudGarden.CloudGardenPlus.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Sends a firmware image to a device in update (boot) mode over the OAD service (f000ffc0-...): bytes 4-15 of the
 * image header (version, length, id) go to the identify characteristic ffc1, then the image in 16-byte blocks, each
 * behind its little-endian block number, to the block characteristic ffc2, one block per acknowledged write.
 * Progress goes to the listener: 0-100 (percent), -1 when the transfer fails, 200 when the whole image is sent.
 */
public class OadUpdater {
    static final UUID SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final int BLOCK_SIZE = 16;
    private static OadUpdater current;

    private final BluetoothLeService service;
    private final Handler handler;
    private final BluetoothGatt gatt;
    private BluetoothGattCharacteristic identify;
    private BluetoothGattCharacteristic block;
    private ProgressListener listener;
    private byte[] image;
    private int next = 0;
    private int blocks = 0;
    /** The last percentage told. */
    private int percent = Integer.MIN_VALUE;

    public interface ProgressListener {
        void onProgress(int progress);
    }

    private OadUpdater(BluetoothLeService service, Handler handler, BluetoothGatt gatt, List<BluetoothGattService> services) {
        this.service = service;
        this.handler = handler;
        this.gatt = gatt;
        for (BluetoothGattService gattService : services == null ? Arrays.<BluetoothGattService>asList() : services) {
            if (SERVICE.equals(gattService.getUuid())) {
                identify = gattService.getCharacteristic(IDENTIFY);
                block = gattService.getCharacteristic(BLOCK);
            }
        }
    }

    /** A transfer over gatt; progress is posted to handler, or told at once when handler is null. */
    public static OadUpdater create(BluetoothLeService service, Handler handler, BluetoothGatt gatt,
                                    List<BluetoothGattService> services, Context context) {
        cancel();
        current = new OadUpdater(service, handler, gatt, services);
        service.oadUpdater = current;
        return current;
    }

    /** Stops the running transfer. */
    public static void cancel() {
        if (current != null) {
            current.service.oadUpdater = null;
            current = null;
        }
    }

    public boolean isSupported() {
        return gatt != null && identify != null && block != null;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Sends the image at path; fastMode writes the blocks without response. */
    public void startUpdate(String path, boolean fastMode) {
        try (InputStream in = new FileInputStream(path)) {
            image = new byte[(int) new File(path).length()];
            if (image.length < BLOCK_SIZE || in.read(image) != image.length) {
                throw new IOException("short image " + path);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        blocks = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        block.setWriteType(fastMode ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        progress(0);
        identify.setValue(Arrays.copyOfRange(image, 4, BLOCK_SIZE));
        if (!gatt.writeCharacteristic(identify)) {
            fail();
        }
    }

    /** The device has taken the last write: the next block goes out, or the transfer is done. */
    void onWritten(BluetoothGattCharacteristic characteristic, int status) {
        if (this != current || image == null || !(characteristic == identify || characteristic == block)) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
        } else if (next == blocks) {
            cancel();
            progress(200);
        } else {
            byte[] frame = new byte[2 + BLOCK_SIZE];
            Arrays.fill(frame, (byte) 0xff);
            frame[0] = (byte) next;
            frame[1] = (byte) (next >> 8);
            System.arraycopy(image, next * BLOCK_SIZE, frame, 2, Math.min(BLOCK_SIZE, image.length - next * BLOCK_SIZE));
            next++;
            block.setValue(frame);
            if (!gatt.writeCharacteristic(block)) {
                fail();
                return;
            }
            progress(next * 100 / blocks);
        }
    }

    void onDisconnected() {
        if (this == current) {
            fail();
        }
    }

    private void fail() {
        if (this == current) {
            cancel();
        }
        progress(-1);
    }

    /** Tells the listener of a change; each percentage is told once. */
    private void progress(final int value) {
        if (listener == null || value == percent) {
            return;
        }
        percent = value >= 0 && value <= 100 ? value : percent;
        if (handler == null) {
            listener.onProgress(value);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(value);
                }
            });
        }
    }
}
