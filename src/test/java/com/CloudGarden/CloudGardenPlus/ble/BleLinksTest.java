/*
 * Each test builds a FakeDevice, stores it with store(app) to get the app's device record, and
 * then drives one app class against it. The app classes report progress as strings that land in
 * messages, and await blocks through runUntil until a given string arrives. setUp clears
 * DeviceStore so a device stored by one test cannot affect the next. The gateway test instead
 * talks to GateWayKit's shared BluetoothService directly and records its notifications.
 */
package com.CloudGarden.CloudGardenPlus.ble;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.BluetoothService;
import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.GateWayKit;
import com.CloudGarden.CloudGardenPlus.community.gateWay.ble.codec.HexCodec;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import devices.FakeDevice;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sensor, firmware-update, clock and gateway links, each through its own class, against the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class BleLinksTest {
    /**
     * MAC is the lowercase address each fake device is built with. KEY is the hex key passed to
     * the fake sensor and grower.
     */
    private static final String MAC = "a4c138000002", KEY = "2b7e151628aed2a6abf7158809cf4f3c";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every status string and notification prefix. await only checks membership, so order
     * is only tested where indexOf positions are compared.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() {
        // DeviceStore is reached through getInstance, so its contents outlive a test unless reset
        // here.
        DeviceStore.reset();
    }

    private void await(String message) {
        runUntil(() -> messages.contains(message));
    }

    @Test
    public void sensorReadingAndRecordArrive() {
        FakeDevice sensor = FakeDevice.sensor(MAC, KEY);
        // The raw value 235 is expected back as "23.5" below, one decimal place.
        sensor.temperature = 235;
        // The connector's lastRecord is expected to be "1a01010c" followed by exactly these record
        // bytes.
        sensor.records.add(FakeDevice.bytes("a0b1c2d3" + "2a00b004eb00200300000000"));
        device stored = sensor.store(app);
        BleConnector connector = new BleConnector(app);
        connector.setMessageListener(messages::add);
        connector.bind();
        // bind() is asynchronous, and connect needs the service, so this waits for serviceBound
        // first.
        runUntil(() -> connector.serviceBound);
        connector.connect(stored);
        await("sensor OK");
        assertEquals("40", connector.soilMoisture);
        assertEquals("1200", connector.light);
        assertEquals("23.5", connector.temperature);
        assertEquals("800", connector.ec);
        await("RECORD OK");
        assertEquals("1a01010ca0b1c2d32a00b004eb00200300000000", connector.lastRecord);
        // The battery level is never set in this test; the stored JSON must hold what the fake
        // sensor reports by default.
        assertTrue(DeviceStore.getInstance(app).getDevice(MAC).JsonData.contains("\"battery\":\"90\""));
    }

    @Test
    public void firmwareImageIsSentInUpdateMode() throws Exception {
        FakeDevice grower = FakeDevice.sc910(MAC, KEY);
        device stored = grower.store(app);
        byte[] image = FakeDevice.firmwareImage();
        File bin = new File(app.getFilesDir(), "bin");
        bin.mkdirs();
        // The image goes to files/bin under the file name that startOadUpdate is given later.
        try (FileOutputStream out = new FileOutputStream(new File(bin, "SC910.bin"))) {
            out.write(image);
        }
        DeviceSession session = new DeviceSession(app);
        session.setListener(messages::add);
        session.register();
        runUntil(() -> session.serviceBound);
        session.connect(stored);
        await("connect OK");
        session.startOad();
        await("OAD OK");
        // Entering update mode drops the link, so the test waits for the disconnect and connects
        // again. The app reports that second connection as "OAD connect OK".
        runUntil(() -> !session.connected);
        session.connect(stored);
        await("OAD connect OK");
        session.startOadUpdate("SC910.bin");
        await("UPDATE END");
        assertTrue(messages.indexOf("OAD jd:100") < messages.indexOf("OAD END"));
        // The fake grower may hold more bytes than were sent, so only the first image.length bytes
        // are compared.
        assertArrayEquals(image, Arrays.copyOf(grower.image.toByteArray(), image.length));
        assertEquals(2, grower.main);
        assertEquals(7, grower.sub);
    }

    @Test
    public void deviceOfAnotherOwnerRefusesUpdateMode() {
        FakeDevice grower = FakeDevice.sc910(MAC, KEY);
        // A locked grower refuses update mode. The test checks that it never entered boot and that
        // no "OAD OK" was reported.
        grower.locked = true;
        DeviceSession session = new DeviceSession(app);
        session.setListener(messages::add);
        session.register();
        runUntil(() -> session.serviceBound);
        session.connect(grower.store(app));
        await("connect OK");
        session.startOad();
        await("OAD error");
        assertTrue(!grower.boot && !messages.contains("OAD OK"));
    }

    @Test
    public void clockIsSynced() {
        FakeDevice sensor = FakeDevice.sensor(MAC, KEY);
        TimeSyncSession session = new TimeSyncSession(app);
        session.setListener(messages::add);
        session.bind();
        runUntil(() -> session.serviceBound);
        session.connect(sensor.store(app));
        await("synctime OK");
        Calendar base = Calendar.getInstance();
        base.clear();
        base.set(2000, 0, 1);
        // clear() zeroes the time fields, so base is midnight on the first day of 2000 in the
        // default zone, and the fake clock must hold the seconds since then within 5. The longs
        // widen to doubles for this assertEquals overload.
        assertEquals((System.currentTimeMillis() - base.getTimeInMillis()) / 1000, sensor.clock, 5);
    }

    @Test
    public void gatewayJoinsWifiOnlyWithItsPassword() {
        FakeDevice gateway = FakeDevice.gateway("a4c1380000fe", "garden-net", "tomato42");
        // The callback only runs once the link is up, after which GateWayKit.bluetoothService is
        // the connection to use.
        GateWayKit.connect(app, gateway.address(), () -> messages.add("ready"));
        await("ready");
        BluetoothService link = GateWayKit.bluetoothService;
        link.setWriteCallback(new BluetoothService.WriteCallback() {
            public void onWriteSuccess(BluetoothGattCharacteristic characteristic) {
            }

            public void onWriteFailure(BleException exception) {
                messages.add(exception.toString());
            }
        });
        link.setNotifyCallback(new BluetoothService.NotifyCallback() {
            public void onNotifySuccess(BluetoothGattCharacteristic characteristic) {
                // Only the first four hex digits of each notification are kept, and the writes
                // below wait for "0c01" or "0c00".
                messages.add(String.valueOf(HexUtil.encodeHex(characteristic.getValue())).substring(0, 4));
            }

            public void onNotifyFailure(BleException exception) {
                messages.add(exception.toString());
            }

            public void onNotifySet(boolean isActive) {
                messages.add("notify " + isActive);
            }
        });
        // Notifications are enabled and confirmed before any write, so the replies to the writes
        // are seen.
        link.enableNotify("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe3-0000-1000-8000-00805f9b34fb");
        await("notify true");
        // "tomato" is only a prefix of the gateway's password, so this frame must be refused and
        // the gateway must not join.
        link.write("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe2-0000-1000-8000-00805f9b34fb", wifiFrame("garden-net", "tomato"));
        await("0c01");
        link.write("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe2-0000-1000-8000-00805f9b34fb", wifiFrame("garden-net", "tomato42"));
        await("0c00");
        assertEquals("garden-net", gateway.joined);
    }

    /** IP, SSID length, password length, SSID, password: as WifiListActivity builds it. */
    private static String wifiFrame(String ssid, String password) {
        // SSID and password go through different HexCodec converters, matching the way the frame
        // is built in the app.
        String ssidHex = HexCodec.commaCodesToHex(HexCodec.stringToCodes(ssid));
        String passwordHex = HexCodec.commaDecimalToHex(HexCodec.stringToCodes(password));
        // Each length field is the hex string's length halved, the byte count; a 20-digit SSID hex
        // gives 10. The IP comes first and both lengths precede the SSID and password bytes.
        return HexCodec.ipToHex("192.168.1.20") + HexCodec.padHex(HexCodec.intStringToHex(String.valueOf(ssidHex.length() / 2)))
                + HexCodec.padHex(HexCodec.intStringToHex(String.valueOf(passwordHex.length() / 2))) + ssidHex + passwordHex;
    }
}
