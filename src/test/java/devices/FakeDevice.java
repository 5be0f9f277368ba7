package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth devices, which cannot be had here: an SC910 grower, an SC6400 sensor, a Wi-Fi gateway,
 * and a grower or sensor in update (boot) mode. It sits with the tests as it works through Robolectric's Bluetooth
 * shadows: it takes each BluetoothGatt the app opens to its address, offers its services and answers each write
 * with a reply computed from what was written, frames decrypted and encrypted with its TransKey. Answers come 20 ms later on the
 * main looper, one request at a time (as on a phone, a request made while another is pending is lost).
 */
public class FakeDevice {
    static final UUID COMMAND = uuid("fff1"), NOTIFY = uuid("fff2"), WIFI = uuid("ffe2"), WIFI_NOTIFY = uuid("ffe3"),
            OAD = oad("0"), IDENTIFY = oad("1"), BLOCK = oad("2");

    /** An SC910 grower (type 80) at mac ("a4c138000001"), keyed with transKey (32 hex digits). */
    public static FakeDevice sc910(String mac, String transKey) {
        return new FakeDevice(mac, "SC910-" + mac.substring(8), 80, transKey, "SC910-Boot");
    }

    /** An SC6400 sensor (type 64). */
    public static FakeDevice sensor(String mac, String transKey) {
        return new FakeDevice(mac, "SC6400-" + mac.substring(8), 64, transKey, "SC6400-Boot");
    }

    /** A gateway (type 254) that joins the Wi-Fi network ssid when it is sent the right password. */
    public static FakeDevice gateway(String mac, String ssid, String password) {
        FakeDevice gateway = new FakeDevice(mac, "Gateway-" + mac.substring(8), 254, null, null);
        gateway.ssid = ssid;
        gateway.password = password;
        return gateway;
    }

    /** Runs the main looper, moving the clock on 10 ms at a time, until done holds; fails after a minute of device
     * time and ten seconds of real time (replies of the stand-in cloud come in real time). */
    /** A 1000-byte firmware image whose header (bytes 4-7) says version 2.7 and its length in words. */
    public static byte[] firmwareImage() {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        image[4] = 2;
        image[5] = 7;
        image[6] = (byte) 250;
        image[7] = 0;
        return image;
    }

    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (int ms = 0; !done.getAsBoolean(); ms += 10) {
            if (ms > 60000 && System.currentTimeMillis() > end) {
                throw new AssertionError("not done after a minute");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    public final String mac, name, bootName, transKey;
    public final int type;
    public final BluetoothDevice bluetoothDevice;
    /** answers false: connects but offers no services; away: out of reach, each connection fails (status 133). */
    public boolean answers = true, away = false;
    /** boot: in update mode; locked: bound to another owner, says so in its status and refuses commands. */
    public boolean boot = false, locked = false;
    public boolean light = false, water = false, heat = false;
    public int main = 1, sub = 0, seq = 0;
    /** The device clock in seconds since 2000-01-01, as last set. */
    public long clock = 0;
    public int waterLevel = 80, waterTemp = 21, temperature = 215, moisture = 40, lux = 1200, ec = 800, battery = 90;
    /** Timer records by code and index ("6801"), 16 bytes each. */
    public final Map<String, byte[]> timers = new HashMap<>();
    /** History records not yet read, 16 bytes each. */
    public final LinkedList<byte[]> records = new LinkedList<>();
    /** The firmware image received in update mode. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public String ssid, password, joined;
    private final ByteArrayOutputStream wifi = new ByteArrayOutputStream();
    private byte[] imageHeader;
    private Link link;

    FakeDevice(String mac, String name, int type, String transKey, String bootName) {
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.transKey = transKey;
        this.bootName = bootName;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address());
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::attach);
    }

    /** "A4:C1:38:00:00:01" */
    public String address() {
        return mac.toUpperCase().replaceAll("(..)(?!$)", "$1:");
    }

    /** Puts the device in the app's store, as the cloud lists it once added. */
    public device store(Context context) {
        device d = new device();
        d.MAC = mac;
        d.SN = name;
        d.TransKey = transKey;
        d.DeviceType = "" + type;
        d.MainVersion = "" + main;
        d.SubVersion = "" + sub;
        d.ZoneName = "";
        d.NetStatus = "1";
        d.JsonData = "{}";
        DeviceStore.getInstance(context).addDevice(d);
        return d;
    }

    /** Shows the advertisement to the LE scans running (BluetoothAdapter.startLeScan): the MAC, then 16 bytes
     * encrypted with Aes.defaultkey holding LE4 clock, LE2 sequence, type and versions; then the name. */
    public void advertise() {
        byte[] plain = new byte[16];
        le(plain, 0, clock, 4);
        le(plain, 4, seq, 2);
        plain[6] = (byte) type;
        plain[7] = (byte) main;
        plain[8] = (byte) sub;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6, 25, -1, -1, -1}, 0, 7);
        record.write(bytes(mac), 0, 6);
        record.write(aes(Cipher.ENCRYPT_MODE, Aes.defaultkey, plain), 0, 16);
        record.write(name.length() + 1);
        record.write(9);
        record.write(name.getBytes(US_ASCII), 0, name.length());
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(bluetoothDevice, -60, Arrays.copyOf(record.toByteArray(), 62));
        }
    }

    /** Drops the link, as the device does when it restarts. */
    public void restart() {
        ShadowBluetoothGatt gatt = shadowOf(link.gatt);
        later(() -> gatt.notifyDisconnection(address()));
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        if (away) {
            link.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        for (BluetoothGattService service : answers ? services() : new ArrayList<BluetoothGattService>()) {
            shadow.addDiscoverableService(service);
            service.getCharacteristics().forEach(shadow::allowCharacteristicNotification);
        }
        later(() -> shadow.notifyConnection(address()));
    }

    private List<BluetoothGattService> services() {
        int write = PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(uuid("1800"), uuid("2a00"), PROPERTY_READ));
        services.get(0).getCharacteristics().get(0).setValue((boot ? bootName : name).getBytes(US_ASCII));
        if (boot) {
            services.add(service(OAD, IDENTIFY, write | PROPERTY_NOTIFY, BLOCK, write | PROPERTY_NOTIFY));
        } else if (type == 254) {
            services.add(service(uuid("ffe0"), WIFI, write, WIFI_NOTIFY, PROPERTY_NOTIFY));
        } else {
            services.add(service(uuid("fff0"), COMMAND, write, NOTIFY, PROPERTY_NOTIFY, uuid("fff3"), PROPERTY_READ,
                    uuid("fff4"), PROPERTY_READ));
        }
        return services;
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(COMMAND)) {
            command(value);
        } else if (uuid.equals(WIFI)) {
            wifi(value);
        } else if (uuid.equals(IDENTIFY)) {
            imageHeader = value;
            image.reset();
        } else if (uuid.equals(BLOCK) && imageHeader != null && le(value, 0, 2) == image.size() / 16) {
            image.write(value, 2, 16);
            if (image.size() >= le(imageHeader, 2, 2) * 4) {
                boot = false;
                main = imageHeader[0];
                sub = imageHeader[1];
                restart();
            }
        }
    }

    /** Takes AES(TransKey, P[0..15]) + T[0..3] and answers AES(TransKey, R[0..15]) + T. */
    private void command(byte[] frame) {
        byte[] p = aes(Cipher.DECRYPT_MODE, transKey, Arrays.copyOf(frame, 16));
        byte[] t = Arrays.copyOfRange(frame, 16, 20);
        int code = p[2] & 0xff;
        byte[] r = {p[2], 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tail = new byte[4];
        if (code != 0x1c) {
            seq = (int) le(p, 0, 2);
            code = locked ? -1 : code;
        }
        String kind = String.format("%02x", code & ~3);
        switch (code) {
            case 0x1c:
                le(r, 4, clock, 4);
                le(r, 8, seq, 2);
                r[10] = (byte) type;
                r[11] = (byte) main;
                r[12] = (byte) sub;
                r[13] = (byte) (locked ? 0x10 : 0);
                if (type == 80) {
                    r[14] = (byte) ((heat ? 0 : 1) << 6 | (light ? 0 : 1) << 2 | (water ? 0 : 1));
                    r[15] = (byte) waterLevel;
                    tail = new byte[]{(byte) records.size(), (byte) (33 << 2), (byte) temperature, (byte) waterTemp};
                } else {
                    r[14] = 1;
                    r[15] = (byte) battery;
                    tail = new byte[]{(byte) records.size(), 2, (byte) records.size(), 0};
                }
                break;
            case 0x31:
                clock = le(p, 4, 4);
                break;
            case 0x60: case 0x61:
                light = code == 0x60;
                break;
            case 0x50: case 0x51:
                water = code == 0x50;
                break;
            case 0x80: case 0x81:
                heat = code == 0x80;
                break;
            case 0x82:
                break;
            case 0x58: case 0x68:
                byte[] timer = Arrays.copyOfRange(p, 4, 20);
                System.arraycopy(t, 0, timer, 12, 4);
                timers.put(String.format("%s%02x", kind, timer[0]), timer);
                break;
            case 0x59: case 0x69:
                byte[] stored = timers.get(String.format("%s%02x", kind, p[4]));
                copy(stored, r, tail, 0x10);
                break;
            case 0x5a: case 0x6a:
                timers.keySet().removeIf(key -> key.startsWith(kind));
                break;
            case 0x1a:
                copy(records.pollFirst(), r, tail, 0x0c);
                break;
            case 0x20:
                r[3] = 8;
                r[5] = (byte) moisture;
                le(r, 6, lux, 2);
                le(r, 8, temperature, 2);
                le(r, 10, ec, 2);
                break;
            case 0x40:
                r[3] = 1;
                break;
            default:
                r[3] = r[4] = 1;
        }
        byte[] reply = Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, transKey, r), 20);
        System.arraycopy(tail, 0, reply, 16, 4);
        link.notify(NOTIFY, reply);
        if (code == 0x40) {
            boot = true;
            restart();
        }
    }

    /** Puts 16 stored bytes in R[4..15] and T, or an error when there are none. */
    private static void copy(byte[] stored, byte[] r, byte[] tail, int length) {
        if (stored == null) {
            r[3] = r[4] = 1;
        } else {
            r[3] = (byte) length;
            System.arraycopy(stored, 0, r, 4, 12);
            System.arraycopy(stored, 12, tail, 0, 4);
        }
    }

    /** Gathers IP[4] | ssid length | password length | ssid | password (UTF-8); answers length | result | IP | mac. */
    private void wifi(byte[] packet) {
        wifi.write(packet, 0, packet.length);
        byte[] b = wifi.toByteArray();
        if (b.length < 6 || b.length < 6 + (b[4] & 0xff) + (b[5] & 0xff)) {
            return;
        }
        wifi.reset();
        boolean ok = new String(b, 6, b[4] & 0xff, UTF_8).equals(ssid)
                && new String(b, 6 + (b[4] & 0xff), b[5] & 0xff, UTF_8).equals(password);
        joined = ok ? ssid : null;
        byte[] reply = {12, (byte) (ok ? 0 : 1), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(String.format("%6d", (b[3] & 0xff) + 1).getBytes(US_ASCII), 0, reply, 2, 6);
        System.arraycopy(bytes(mac), 2, reply, 8, 4);
        link.notify(WIFI_NOTIFY, reply);
    }

    /** One connection: takes the app's requests and brings back the device's answers. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = new HashSet<>();
        boolean busy = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void deliver(Runnable answer) {
            later(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    answer.run();
                }
            });
        }

        /** Starts a request, answered later; false when another is pending. */
        boolean take(Runnable answer) {
            if (busy) {
                return false;
            }
            busy = true;
            deliver(() -> {
                busy = false;
                answer.run();
            });
            return true;
        }

        void notify(UUID uuid, byte[] value) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null && notifying.contains(uuid)) {
                    deliver(() -> {
                        characteristic.setValue(value);
                        app.onCharacteristicChanged(gatt, characteristic, value);
                    });
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            busy &= state == BluetoothProfile.STATE_CONNECTED;
            deliver(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (take(() -> app.onDescriptorWrite(g, descriptor, status))
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            take(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (take(() -> app.onCharacteristicWrite(g, c, status))) {
                onWrite(c.getUuid(), c.getValue().clone());
            }
        }
    }

    /** A service with the characteristics given as uuid, properties pairs; those that notify get a 2902 descriptor. */
    private static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i],
                    properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 20);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID oad(String last) {
        return UUID.fromString("f000ffc" + last + "-0451-4000-b000-000000000000");
    }

    private static void le(byte[] to, int at, long value, int n) {
        for (int i = 0; i < n; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static long le(byte[] from, int at, int n) {
        long value = 0;
        for (int i = n - 1; i >= 0; i--) {
            value = value << 8 | (from[at + i] & 0xff);
        }
        return value;
    }

    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] aes(int mode, String keyHex, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(bytes(keyHex), "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
