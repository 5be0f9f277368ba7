/*
 * Exercises a sensor's settings screen against a local CloudServer holding one SC6400 device and,
 * for firmware, a FakeDevice sensor reached over shadowed Bluetooth. setUp signs in through
 * preferences, waits for MainActivity to list the device, clicks its row and builds
 * DeviceSetActivity from the intent that click started. It then waits until the rules count reads
 * 0, which shows the screen's row has loaded. Helpers read the settings row and the main list,
 * returning "" while there is nothing to read, so wait conditions do not throw. The firmware
 * helpers chain in order: publish the image, ask for it and download, then open the update screen
 * and tap start.
 */
package com.CloudGarden.CloudGardenPlus.ui.DeviceActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.UpdateFirmware;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.rule.RuleActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import cloud.CloudServer;
import devices.FakeDevice;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sensor's settings screen, opened from its row in the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetTest {
    /**
     * MAC is kept uppercase and the sensors are built with its lowercase form; KEY goes to both
     * the cloud entry and the sensor, so the two agree.
     */
    private static final String MAC = "A4C138000001", KEY = "2b7e151628aed2a6abf7158809cf4f3c";
    private CloudServer cloud;
    private String key;
    private ActivityController<MainActivity> main;
    /**
     * Kept as a controller so tests can pause and resume the settings screen, which is how they
     * make its row show new values.
     */
    private ActivityController<DeviceSetActivity> screen;
    private DeviceSetActivity settings;

    @Before
    public void setUp() throws Exception {
        DeviceStore.reset();
        cloud = CloudServer.start();
        key = cloud.register("ann@example.com", "secret");
        // Type "64" is the key the cloud's firmware entries use, and the one offered reads back.
        cloud.addDevice(key, MAC, "SC6400-0001", "64", "Lawn", KEY);
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("API_KEY", key).commit();
        // Both preferences are set before MainActivity is built, so its setup finds a signed-in
        // user and loads the device list.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared", 0).edit().putBoolean("islog", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) main.get().findViewById(R.id.lv_devices);
        // getChildCount counts laid-out rows, which performItemClick needs; getCount could reach 1
        // before the row view exists.
        Stand.waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Building from the intent the click started carries the chosen device into the settings
        // screen.
        screen = Robolectric.buildActivity(DeviceSetActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        settings = screen.get();
        Stand.waitFor(() -> text(R.id.tv_rules).equals("0"));
    }

    @After
    public void tearDown() {
        main.destroy();
        cloud.stop();
    }

    private View row() {
        // The screen shows a single row at index 0, which is null until the RecyclerView has laid
        // it out.
        return ((RecyclerView) settings.findViewById(R.id.re_postList)).getChildAt(0);
    }

    private String text(int id) {
        return row() == null ? "" : ((TextView) row().findViewById(id)).getText().toString();
    }

    private String listed() {
        ListView list = (ListView) main.get().findViewById(R.id.lv_devices);
        // Item 0 is a label like "Lawn (SC6400)": the name, then the type in brackets.
        return list.getCount() == 0 ? "" : (String) list.getItemAtPosition(0);
    }

    private static MaterialDialog dialog() {
        // Cast without a check, so it fails if the latest dialog is not a MaterialDialog; the
        // dialog returned may already be dismissed, which is why callers check isShowing.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renamesPicturesAndDeletesTheDevice() throws Exception {
        assertEquals("SC6400", text(R.id.tv_deviceType));
        assertEquals("Lawn", text(R.id.tv_deviceName));
        row().findViewById(R.id.lin_deviceName).performClick();
        ((EditText) dialog().getCustomView().findViewById(R.id.et_deviceName)).setText(" Back lawn ");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The spaces around " Back lawn " are dropped before the name reaches the main list and
        // the row.
        Stand.waitFor(() -> listed().equals("Back lawn (SC6400)"));
        assertEquals("Back lawn", text(R.id.tv_deviceName));

        row().findViewById(R.id.iv_addImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Hands the file back as if a picker had returned it for the pending request.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Stand.waitFor(() -> DeviceStore.getInstance(settings).getDevice(MAC).Photo.startsWith("http://"));
        BufferedImage sent = ImageIO.read(new java.net.URL(DeviceStore.getInstance(settings).getDevice(MAC).Photo));
        // The 600 × 600 picture comes back from the uploaded URL as 300 × 200, so the screen
        // resizes it before sending.
        assertEquals(300, sent.getWidth());
        assertEquals(200, sent.getHeight());

        row().findViewById(R.id.btn_delete).performClick();
        // Deleting closes the settings screen first; the main list and DeviceStore are checked
        // only after that.
        Stand.waitFor(settings::isFinishing);
        Stand.waitFor(() -> listed().isEmpty());
        assertNull(DeviceStore.getInstance(settings).getDevice(MAC));
    }

    @Test
    public void addsChangesAndDeletesARule() throws Exception {
        row().findViewById(R.id.lv_rules).performClick();
        RuleActivity rules = Stand.next(settings);
        ListView list = (ListView) rules.findViewById(R.id.list_rules);
        ((EditText) rules.findViewById(R.id.et_ruleName)).setText("Dry soil");
        ((EditText) rules.findViewById(R.id.et_ruleCmd)).setText("WaterOn");
        ((EditText) rules.findViewById(R.id.et_ruleType)).setText("1");
        rules.findViewById(R.id.btn_ruleSave).performClick();
        Stand.waitFor(() -> list.getCount() == 1);
        // Rows read "name: command type"; an inactive rule gets " (off)" appended, as the next
        // check shows.
        assertEquals("Dry soil: WaterOn 1", list.getItemAtPosition(0));

        // Selecting the row before saving is meant to change this rule rather than add a second
        // one; the list still holds one row afterwards.
        shadowOf(list).performItemClick(0);
        rules.findViewById(R.id.cb_ruleActive).performClick();
        rules.findViewById(R.id.btn_ruleSave).performClick();
        Stand.waitFor(() -> "Dry soil: WaterOn 1 (off)".equals(list.getItemAtPosition(0)));
        // Pausing and resuming makes the settings row reload, so its rule count moves from 0 to 1.
        screen.pause().resume();
        Stand.waitFor(() -> text(R.id.tv_rules).equals("1"));

        // Calls the listener directly with a null view, so the delete depends only on the
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Stand.waitFor(() -> list.getCount() == 0);
    }

    /** A grower's row opens its control panel; a long press on it opens its settings. */
    @Test
    public void longPressOnAGrowersRowOpensItsSettings() throws Exception {
        cloud.addDevice(key, "A4C138000002", "SC910-0002", "80", "Kitchen grower", KEY);
        // Resuming the main screen makes it reload the list with the new grower.
        main.pause().resume();
        ListView list = (ListView) main.get().findViewById(R.id.lv_devices);
        Stand.waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        // x is the row's horizontal centre; y is its vertical centre in the list's coordinates,
        // since getTop is measured from the list.
        int x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper past twice the long-press timeout lets the long press fire
        // before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DeviceSetActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("A4C138000002", opened.getStringExtra("mac"));
        // No second intent, so lifting the finger after the long press did not also open the
        // control panel.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Puts the stand-in firmware image (version 2.7) for the sensor on the cloud. */
    private byte[] firmware() throws Exception {
        byte[] image = FakeDevice.firmwareImage();
        // The entry is keyed by type "64" with main version "2" and sub version "7", which give
        // the file name fw64_2_7.bin.
        cloud.putFirmware("64", "2", "7", image);
        return image;
    }

    /** Asks for the latest firmware and agrees to download it. */
    private void download() throws Exception {
        row().findViewById(R.id.rl_fimware).performClick();
        // Waiting for the positive button to be visible, not only for the dialog to show, keeps
        // the tap from landing before the offer is ready.
        Stand.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Downloads the firmware, opens the update screen and taps its start. */
    private ActivityController<UpdateFirmware> startUpdate() throws Exception {
        firmware();
        download();
        Stand.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        ActivityController<UpdateFirmware> update = Robolectric.buildActivity(UpdateFirmware.class, shadowOf(settings).getNextStartedActivity()).setup();
        // Runs the tasks posted during setup before start is tapped.
        ShadowLooper.idleMainLooper();
        update.get().findViewById(R.id.tv_continue).performClick();
        return update;
    }

    @Test
    public void updatesTheFirmwareOverBluetooth() throws Exception {
        // Built before the update starts, so the sensor is in reach when the screen connects.
        FakeDevice sensor = FakeDevice.sensor(MAC.toLowerCase(), KEY);
        byte[] image = FakeDevice.firmwareImage();
        UpdateFirmware update = startUpdate().get();
        assertEquals("fw64_2_7.bin", ((TextView) update.findViewById(R.id.FileName)).getText().toString());
        runUntil(() -> dialog().getActionButton(DialogAction.POSITIVE).getText().toString().equals(update.getString(R.string.ok)));
        // Only the image's length is compared, because the sensor may have received more bytes
        // than the image holds.
        assertArrayEquals(image, Arrays.copyOf(sensor.image.toByteArray(), image.length));
        // The sensor has left boot mode and reports version 2.7.
        assertFalse(sensor.boot);
        assertEquals(2, sensor.main);
        assertEquals(7, sensor.sub);
        device stored = DeviceStore.getInstance(update).getDevice(MAC);
        assertEquals("2.7", stored.MainVersion + "." + stored.SubVersion);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(update::isFinishing);
        // After the dialog is closed and the update screen finishes, resuming the settings screen
        // shows the new version.
        screen.pause().resume();
        Stand.waitFor(() -> text(R.id.tv_fimware).equals("2.7"));
    }

    /** Leaving the screen while its start waits the 5 s before connecting: no connection follows. */
    @Test
    public void leavingTheUpdateEndsItsPendingConnect() throws Exception {
        FakeDevice sensor = FakeDevice.sensor(MAC.toLowerCase(), KEY);
        // The controller goes through pause, stop and destroy right after start is tapped, inside
        // the 5 s wait.
        startUpdate().pause().stop().destroy();
        long end = SystemClock.uptimeMillis() + 20000;
        // Runs 20 s of uptime, well past the 5 s wait, before counting connections.
        runUntil(() -> SystemClock.uptimeMillis() > end);
        assertEquals(0, shadowOf(sensor.bluetoothDevice).getBluetoothGatts().size());
    }

    /** The sensor is out of reach once it restarts with the new firmware: the screen gives up and stops trying. */
    @Test
    public void updateGivesUpOnASensorOutOfReach() throws Exception {
        FakeDevice sensor = FakeDevice.sensor(MAC.toLowerCase(), KEY);
        UpdateFirmware update = startUpdate().get();
        // sensor.main reaching 2 marks the image as applied; only then is the sensor put out of
        // reach.
        runUntil(() -> sensor.main == 2);
        sensor.away = true;
        runUntil(() -> update.getString(R.string.connection_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Counts the connections made so far; the next 30 s after the failure toast must add none.
        int tries = shadowOf(sensor.bluetoothDevice).getBluetoothGatts().size();
        long end = SystemClock.uptimeMillis() + 30000;
        runUntil(() -> SystemClock.uptimeMillis() > end);
        assertEquals(tries, shadowOf(sensor.bluetoothDevice).getBluetoothGatts().size());
        assertTrue(update.findViewById(R.id.tv_continue).isEnabled());
    }

    /** The cloud's firmware entry for the sensor, as FirmwareVersion/LastVirsion answers it. */
    @SuppressWarnings("unchecked")
    private JSONObject offered() throws Exception {
        firmware();
        // Reads the private "firmware" map through reflection; Map.get returns the object the
        // cloud answers from, so edits to it change later answers.
        Field field = CloudServer.class.getDeclaredField("firmware");
        field.setAccessible(true);
        return ((Map<String, JSONObject>) field.get(cloud)).get("64");
    }

    @Test
    public void answerWithoutADescriptionEndsTheWait() throws Exception {
        // Without "Describe", the answer closes the waiting dialog with "Download Error" instead
        // of offering the download.
        offered().remove("Describe");
        row().findViewById(R.id.rl_fimware).performClick();
        Stand.waitFor(() -> "Download Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void refusesADownloadWithTheWrongChecksum() throws Exception {
        // The offer keeps its image but carries another checksum, so the downloaded file fails the
        // check.
        offered().put("MD5", "00000000000000000000000000000000");
        download();
        Stand.waitFor(() -> "Download Error".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(settings).peekNextStartedActivity());
        // The file stays on disk under bin/ even though the check failed.
        assertTrue(new File(settings.getFilesDir(), "bin/fw64_2_7.bin").exists());
    }
}
