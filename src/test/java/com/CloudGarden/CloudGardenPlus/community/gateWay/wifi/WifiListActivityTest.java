/*
 * Drives gateway set-up end to end under Robolectric, against a local CloudServer and a FakeDevice
 * gateway. setUp signs a user in by storing the cloud's API key in the "user" preferences and
 * clears DeviceStore. It also makes the shadow WifiManager report the phone as on "garden-net" at
 * 192.168.1.20. sendPassword walks from MainActivity to WifiListActivity, enters a password and
 * taps connect. Each test then waits on what that tap produces: a started activity, a toast or log
 * lines.
 */
package com.CloudGarden.CloudGardenPlus.community.gateWay.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.clj.fastble.utils.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import cloud.CloudServer;
import devices.FakeDevice;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Gateway set-up from the main screen: find the gateway nearby, send it the phone's Wi-Fi, register it in the cloud. */
@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {
    /**
     * The Robolectric application; its preferences and system services are the ones the activities
     * under test read.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private FakeDevice gateway;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        String key = cloud.register("ann@example.com", "secret");
        app.getSharedPreferences("user", 0).edit().putString("API_KEY", key).commit();
        DeviceStore.reset();
        // Built with the SSID and password the tests treat as correct; sending any other password
        // is expected to leave joined null.
        gateway = FakeDevice.gateway("a4c1380000fe", "garden-net", "tomaté42");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("garden-net");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        // The SSID the phone reports equals the one the gateway was built with.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** From the main screen's menu to the Wi-Fi screen, linked to the gateway found nearby; the password is sent. */
    private WifiListActivity sendPassword(String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.menu(main, R.string.gateway_setup);
        // Advertising starts after the menu tap; runUntil then waits until the main screen has
        // started the next activity, which the next line takes as the Wi-Fi screen.
        gateway.advertise();
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        WifiListActivity screen = Stand.next(main);
        ((EditText) screen.findViewById(R.id.et_wifi)).setText(password);
        screen.findViewById(R.id.connect).performClick();
        return screen;
    }

    @Test
    public void gatewayJoinsTheNetworkAndIsListed() throws Exception {
        WifiListActivity screen = sendPassword("tomaté42");
        // The return to the main screen marks the end of set-up, so the gateway's network and the
        // toast are checked only after it.
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("garden-net", gateway.joined);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        MainActivity main = Stand.next(screen);
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        Stand.waitFor(() -> list.getCount() == 1);
        // The label ends in the MAC's last four digits, 00fe from a4c1380000fe, followed by the
        // type in brackets.
        assertEquals("Gateway-00fe (Gateway)", list.getItemAtPosition(0));
    }

    /** The password's first bytes end the first 20-byte packet written; no log line holds them. */
    @Test
    public void passwordStaysOutOfTheLog() throws Exception {
        WifiListActivity screen = sendPassword("tomaté42");
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // "toma" is four ASCII bytes, so the hex searched for is eight digits; every message
        // logged during the run is checked.
        String hex = String.valueOf(HexUtil.encodeHex("toma".getBytes(StandardCharsets.UTF_8)));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(hex));
        }
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        WifiListActivity screen = sendPassword("tomato");
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Password error", ShadowToast.getTextOfLatestToast());
        assertNull(gateway.joined);
        // Settling after the toast gives any late navigation time to happen, so the null below
        // shows that no screen was started at all.
        Stand.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
