/*
 * Drives the soil sensor screens under Robolectric. The main screen lists the account's one
 * sensor, and tapping it opens sensor_show, which connects over Bluetooth to a FakeDevice, shows
 * four readings in tiles and uploads stored records to the cloud. setUp gives each test a new
 * CloudServer, an account holding the sensor, the key and signed-in flag in the preferences, and
 * an empty DeviceStore. Tests step the app with runUntil or Stand.waitFor, then check the tiles,
 * the screen's deviceConnection fields, the chart data of sensor_mychart and the intents the
 * screens start.
 */
package com.CloudGarden.CloudGardenPlus.ui.Sensor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.ui.DeviceActivity.DeviceSetActivity;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import devices.FakeDevice;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The soil sensor screens from the main screen, on the stand-in cloud and a stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * MAC is given in lower case both to the FakeDevice and to the cloud, and KEY is the device
     * key both sides are set up with.
     */
    private static final String MAC = "a4c138000002", KEY = "000102030405060708090a0b0c0d0e0f";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String key;
    /**
     * Tests change the sensor's fields (records, temperature, boot, restart) before or while the
     * screen is open.
     */
    private FakeDevice sensor;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        key = cloud.register("ann@example.com", "secret");
        cloud.addDevice(key, MAC, "SE1060-0002", "48", "Bed", KEY);
        app.getSharedPreferences("user", 0).edit().putString("API_KEY", key).commit();
        app.getSharedPreferences("shared", 0).edit().putBoolean("islog", true).commit();
        // reset is a static call, so it clears whatever an earlier test left in the store.
        DeviceStore.reset();
        sensor = FakeDevice.sensor(MAC, KEY);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Taps the sensor in the main screen's list. */
    private sensor_show open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        // The main list loads from the cloud asynchronously, and its single row is the sensor
        // registered in setUp.
        Stand.waitFor(() -> list.getCount() == 1);
        // Position 0 is tapped without a row view.
        list.performItemClick(null, 0, 0);
        return Stand.next(main);
    }

    private static String text(sensor_show show, int id) {
        return ((TextView) show.findViewById(id)).getText().toString();
    }

    /** A stored record of the sensor: moisture, light, temperature in tenths, EC at its reading's places. */
    private static byte[] record(int moisture, int lux, int temperature, int ec) {
        // The record is 16 little-endian bytes: byte 1 holds moisture, bytes 2-3 light, bytes 4-5
        // temperature and bytes 6-7 EC, and the rest are zero. For example, record(35, 900, 198,
        // 650) gives 35, then 0x84 0x03 (900), 0xC6 0x00 (198) and 0x8A 0x02 (650).
        return new byte[]{0, (byte) moisture, (byte) lux, (byte) (lux >> 8), (byte) temperature, (byte) (temperature >> 8),
                (byte) ec, (byte) (ec >> 8), 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private static String values(Sensor_Chart chart) {
        List<Float> values = new ArrayList<>();
        // These are the Y values of the chart's first line, in the order the chart holds them.
        for (PointValue point : ((LineChartView) chart.getView()).getLineChartData().getLines().get(0).getValues()) {
            values.add(point.getY());
        }
        return values.toString();
    }

    @Test
    public void readingIsShownUploadedAndCharted() throws Exception {
        // A record whose earlier upload failed waits in the preferences and goes up with the new one.
        app.getSharedPreferences("RECORD", 0).edit().putString(MAC, "\"1a01010c0028b004eb0020030000000000000000\"").commit();
        // The sensor holds one new record: 35% moisture, 900 lux, 198 tenths (19.8 degrees) and EC
        // 650.
        sensor.records.add(record(35, 900, 198, 650));
        sensor_show show = open();
        // runUntil steps the app and the sensor until the temperature tile shows a reading;
        // without the config flag it is in Fahrenheit.
        runUntil(() -> text(show, R.id.tv_wd).contains("°F"));
        assertEquals("70.7°F\r\nTemperature", text(show, R.id.tv_wd));
        assertEquals("40%\r\nSoil moisture", text(show, R.id.tv_sd));
        assertEquals("1200lus\r\nLight intensity", text(show, R.id.tv_gm));
        assertEquals("800μS/cm\r\nEC", text(show, R.id.tv_ec));
        // rl_load is hidden once a reading is shown.
        assertEquals(View.GONE, show.findViewById(R.id.rl_load).getVisibility());
        // The record is read and uploaded before the next status; the cloud answers before the next poll.
        runUntil(() -> sensor.records.isEmpty() && show.deviceConnection.recordAmount == 0);
        // The waiting record leaves RECORD only after the cloud has taken it.
        Stand.waitFor(() -> app.getSharedPreferences("RECORD", 0).getString(MAC, "").isEmpty());

        // The title bar's text button opens the charts of the cloud's records: the earlier one, then the new one.
        ((ViewGroup) show.findViewById(R.id.lin_myActionBar)).getChildAt(2).performClick();
        sensor_mychart charts = Stand.next(show);
        // histories is set when the cloud's records arrive, and the chart fields are filled from
        // them.
        runUntil(() -> charts.histories != null);
        // Each chart lists the record from the preferences first and the new one second; 19.8
        // comes from the 198 tenths.
        assertEquals("[23.5, 19.8]", values(charts.wdChart));
        // Moisture, light and EC end with 35, 900 and 650, the values passed to record.
        assertEquals("[40.0, 35.0]", values(charts.sdChart));
        assertEquals("[1200.0, 900.0]", values(charts.gmChart));
        assertEquals("[800.0, 650.0]", values(charts.ecChart));
    }

    @Test
    public void subZeroTemperatureIsShown() throws Exception {
        // With "temperature" set in the config preferences, the tile shows Celsius instead of
        // Fahrenheit.
        app.getSharedPreferences("config", 0).edit().putBoolean("temperature", true).commit();
        // The value is in tenths of a degree, so -52 must be shown as -5.2 with its sign kept.
        sensor.temperature = -52;
        sensor_show show = open();
        runUntil(() -> text(show, R.id.tv_wd).contains("℃"));
        assertEquals("-5.2℃\r\nTemperature", text(show, R.id.tv_wd));
    }

    @Test
    public void droppedLinkShowsLoadingUntilReconnected() throws Exception {
        sensor_show show = open();
        View loading = show.findViewById(R.id.rl_load);
        // Waiting first for a shown reading and a hidden spinner ensures that the VISIBLE state
        // checked next comes from the restart.
        runUntil(() -> text(show, R.id.tv_wd).contains("°F") && loading.getVisibility() == View.GONE);
        // restart drops the link; the screen shows rl_load until it reconnects by itself.
        sensor.restart();
        runUntil(() -> loading.getVisibility() == View.VISIBLE);
        runUntil(() -> loading.getVisibility() == View.GONE);
        // connected is true again, so the reconnect has finished and not just the spinner.
        assertEquals(true, show.deviceConnection.connected);
    }

    @Test
    public void sensorInUpdateModeLeadsToItsSettings() throws Exception {
        // With boot set, the sensor reports update mode and the screen offers a dialog instead of
        // readings.
        sensor.boot = true;
        sensor_show show = open();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the dialog starts DeviceSetActivity for this MAC and closes sensor_show.
        Intent settings = shadowOf(show).getNextStartedActivity();
        assertEquals(DeviceSetActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(MAC, settings.getStringExtra("mac"));
        assertEquals(true, show.isFinishing());
    }

    /** The key runs out while a grower is added: the cloud adds it but refuses the device list that follows, so
     * add_reg empties the device store and leads to sign-in. Back on the main screen, whose list still shows the
     * sensor, the user opens it. */
    @Test
    public void sensorMissingFromTheStoreOpensWithoutConnecting() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        // The list already holds the sensor's row before the add begins, so the row can still be
        // tapped afterwards.
        Stand.waitFor(() -> list.getCount() == 1);
        FakeDevice grower = FakeDevice.sc910("a4c138000001", KEY);
        cloud.expire(key, 1);
        Stand.menu(main, R.string.add_device);
        // Chooser row 0 leads to the Bluetooth search, where btn_next starts the scan while the
        // grower advertises.
        Activity chooser = Stand.next(main);
        ((ListView) chooser.findViewById(R.id.lv_modes)).performItemClick(null, 0, 0);
        Activity search = Stand.next(chooser);
        search.findViewById(R.id.btn_next).performClick();
        grower.advertise();
        // The search starts its result screen only after scanning, so peek is polled; peek leaves
        // the intent for Stand.next.
        runUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Activity found = Stand.next(search);
        ((ListView) found.findViewById(R.id.lv_found)).performItemClick(null, 0, 0);
        Activity reg = Stand.next(found);
        reg.findViewById(R.id.reg).performClick();
        // Registration finishes the screen, and by then the device store has been emptied.
        Stand.waitFor(reg::isFinishing);

        // The main list is not reloaded, so it still shows the sensor that the store no longer
        // has.
        list.performItemClick(null, 0, 0);
        sensor_show show = Stand.next(main);
        // One second of uptime is run so that any connection attempt has time to start.
        long end = SystemClock.uptimeMillis() + 1000;
        runUntil(() -> SystemClock.uptimeMillis() > end);
        // connectRequested stays false, so the screen never asked to connect to a device missing
        // from the store.
        assertEquals(false, show.deviceConnection.connectRequested);
    }

    @Test
    public void tileOpensItsReadingsPage() throws Exception {
        sensor_show show = open();
        // rl_ec is the EC tile.
        show.findViewById(R.id.rl_ec).performClick();
        sensor_web web = Stand.next(show);
        ShadowWebView page = shadowOf((android.webkit.WebView) web.findViewById(R.id.web1));
        // The page URL carries the MAC and the reading as query parameters, and "&sensor=ec&"
        // selects the EC page.
        assertEquals(true, page.getLastLoadedUrl().contains("&mac=" + MAC + "&sensor=ec&"));
    }
}
