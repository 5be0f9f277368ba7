/*
 * Drives DeviceController against a FakeDevice SC910 grower over Robolectric's Bluetooth shadows,
 * and logs every ControlListener callback as a string in events. Before each test, the store is
 * reset and a fresh grower is stored. connect builds the controller, reconnects, installs a
 * logging proxy and runs the main looper until the awaited event appears. ready also waits for a
 * status update after the clock sync. The tests then make requests and wait for the matching
 * event, or set the grower's flags before connecting.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.control;

import android.app.Application;

import com.CloudGarden.CloudGardenPlus.db.DeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import devices.FakeDevice;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SC910 link: DeviceController on the shared BluetoothLeService, against a stand-in grower. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    private static final String MAC = "a4c138000001";
    /**
     * Each entry is the callback's name, plus a space and its first argument when it has one, e.g.
     * "onLightTimerRead 0100e8...".
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeDevice grower;

    @Before
    public void setUp() {
        // Clears the state left by earlier tests before the grower is stored again.
        DeviceStore.reset();
        grower = FakeDevice.sc910(MAC, "000102030405060708090a0b0c0d0e0f");
        grower.store(app);
    }

    /** Connects as Control910 does, and waits for event. */
    private DeviceController connect(String event) {
        DeviceController controller = new DeviceController(app, MAC);
        controller.reconnect();
        // A dynamic proxy implements every ControlListener method with one handler that logs the
        // call and returns null.
        controller.setListener((ControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ControlListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        await(event);
        return controller;
    }

    private void await(String event) {
        runUntil(() -> events.contains(event));
    }

    /** The first status reply sets the device clock; after the next one the controller is idle. */
    private DeviceController ready() {
        DeviceController controller = connect("onTimeSynced");
        // Only a status update logged after onTimeSynced counts, not one that came before the
        // sync.
        runUntil(() -> events.lastIndexOf("onStatusUpdated") > events.indexOf("onTimeSynced"));
        Calendar base = Calendar.getInstance();
        base.clear();
        base.set(2000, 0, 1);
        // Device clock is seconds since 2000-01-01 in the default zone; up to 5 s of drift is
        // allowed.
        assertEquals((System.currentTimeMillis() - base.getTimeInMillis()) / 1000, grower.clock, 5);
        return controller;
    }

    @Test
    public void lightTurnsOnAndOff() {
        DeviceController controller = ready();
        controller.requestLightControl();
        await("onLightOn");
        assertTrue(grower.light);
        controller.requestLightControl();
        await("onLightOff");
        assertFalse(grower.light);
    }

    @Test
    public void lightTimerIsSetAndReadBack() {
        DeviceController controller = ready();
        // Written, then expected back unchanged in the read event; no water timer is stored, so
        // that read fails.
        String timer = "0100e8033c0000001a1a3c1a80510100";
        controller.lightTimerData = timer;
        controller.requestLightTimerSet();
        await("onLightTimerSet");
        controller.requestLightTimerRead();
        await("onLightTimerRead " + timer);
        controller.requestWaterTimerRead();
        await("onWaterTimerReadFailed");
    }

    @Test
    public void lockedDeviceRefusesCommands() {
        grower.locked = true;
        // A locked grower's status makes the connection itself fail; clearing events makes the
        // next await need a fresh failure.
        DeviceController controller = connect("onControlFailed");
        events.clear();
        controller.requestLightControl();
        await("onControlFailed");
        assertFalse(grower.light);
        assertFalse(events.contains("onLightOn"));
    }

    @Test
    public void deviceInUpdateModeIsReported() {
        // In boot mode the grower offers only its update service, so no status ever arrives.
        grower.boot = true;
        connect("onDeviceBoot");
        assertFalse(events.contains("onStatusUpdated"));
    }

    @Test
    public void silentDeviceIsDroppedAndTriedAgain() {
        // With no services offered, the link is dropped; a second BluetoothGatt shows the
        // controller tried again.
        grower.answers = false;
        connect("onDisconnected");
        assertFalse(events.contains("onConnected"));
        runUntil(() -> shadowOf(grower.bluetoothDevice).getBluetoothGatts().size() > 1);
    }
}
