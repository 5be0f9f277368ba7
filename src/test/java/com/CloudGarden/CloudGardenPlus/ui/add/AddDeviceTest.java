/*
 * Drives the ways of adding a device under Robolectric, from the main screen's "Add device"
 * chooser onward. One path is a Bluetooth search through add_1 and the found list to add_reg or
 * add_2, followed by add_update setting the device's clock; others are the SC6400 naming and
 * picture screens and a QR code scan. setUp gives each test a new CloudServer and account, writes
 * its key to the preferences and to Aes.APIKEY, and empties DeviceStore. makeDevice tells the
 * cloud about a device that belongs to no account, while addDevice ties one to an account. Some
 * tests build a later screen straight from the extras picked returns instead of walking the whole
 * flow.
 */
package com.CloudGarden.CloudGardenPlus.ui.add;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.Login;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.add.ChangeDeviceImageActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.add.ChangeDeviceNameActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.add.add_2;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;

import cloud.CloudServer;
import devices.FakeDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding devices from the main screen: a Bluetooth scan, an SC6400's name and picture, a QR code; and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * This device key is used for every FakeDevice and cloud device here.
     */
    static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private CloudServer cloud;
    private String apiKey;
    private Application app;
    /**
     * Only chooser sets this, so listed and the QR test work only after chooser has run in the
     * same test.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        app = RuntimeEnvironment.getApplication();
        apiKey = cloud.register("ann@example.com", "secret");
        app.getSharedPreferences("user", 0).edit().putString("API_KEY", apiKey).commit();
        app.getSharedPreferences("shared", 0).edit().putBoolean("islog", true).commit();
        // The static Aes.APIKEY is set as well as the preference, replacing any key an earlier
        // test left there.
        Aes.APIKEY = apiKey;
        DeviceStore.reset();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The main screen's "Add device": the chooser of what to add. */
    private Activity chooser() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // settle lets the main screen finish its startup before the menu is used.
        Stand.settle();
        Stand.menu(main.get(), R.string.add_device);
        return Stand.next(main.get());
    }

    /** The main screen's "Add device", then the row of that chooser. */
    private Activity choose(int row) throws Exception {
        // Rows used in these tests: 0 for the SC910 search, 1 for the search that ends in add_2,
        // and 6 for QR scanning.
        return click(chooser(), R.id.lv_modes, row);
    }

    private static Activity click(Activity screen, int listId, int row) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        // The row index is passed as both position and id.
        list.performItemClick(null, row, row);
        return Stand.next(screen);
    }

    /** add_1's search, with the device advertising; the screen it opens after five seconds, if any. */
    private static Activity search(Activity add1, FakeDevice found) throws Exception {
        add1.findViewById(R.id.btn_next).performClick();
        found.advertise();
        // The scanning dialog closes when the scan ends, and only then is it known whether a
        // result screen was started.
        FakeDevice.runUntil(() -> !((add_1) add1).scanningDialog.isShowing());
        // peek leaves the intent queued for Stand.next, and null means the search started nothing.
        return shadowOf(add1).peekNextStartedActivity() == null ? null : Stand.next(add1);
    }

    private static void clickMenu(Activity screen, int titleId) {
        ViewGroup title = (ViewGroup) screen.findViewById(titleId);
        // The loop scans from the last child down and clicks the first visible one, which is the
        // title bar's right-most visible action.
        for (int i = title.getChildCount() - 1; i >= 0; i--) {
            if (title.getChildAt(i).getVisibility() == View.VISIBLE) {
                title.getChildAt(i).performClick();
                return;
            }
        }
    }

    /** The device's clock was set now: seconds since 2000-01-01 local time. */
    private static void assertClockSet(FakeDevice d) {
        Calendar base = Calendar.getInstance();
        // clear zeroes every field, including the time of day, so the base is midnight local time;
        // month 0 is January.
        base.clear();
        base.set(2000, 0, 1);
        // The expected value is whole seconds from the base to now, with a delta of 5 for time
        // spent in the flow; one day after the base would give 86400.
        assertEquals((System.currentTimeMillis() - base.getTimeInMillis()) / 1000, d.clock, 5);
    }

    /** One device as add_1's search reports it, in the extras device_list passes on. */
    private static Intent picked(String sn, String mac, String type) {
        device d = new device();
        d.SN = sn;
        d.MAC = mac;
        d.DeviceType = type;
        // Every field a found device carries is filled, so screens that read them find values.
        d.MainVersion = "1";
        d.SubVersion = "0";
        d.Rssi = "-60";
        ArrayList<device> list = new ArrayList<>();
        list.add(d);
        // select is the index into DeviceList, and 0 is its only entry.
        return new Intent().putExtra("DeviceList", list).putExtra("select", 0);
    }

    /** A 900x600 green picture in that file. */
    private static void writePicture(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG the quality argument is ignored, since the format is lossless.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** An SC6400's picture screen, from the picture row of its naming screen; DCIM lies in the phone's storage. */
    private ActivityController<ChangeDeviceImageActivity> pictureScreen() {
        Path storage = new File("target/phone-storage").getAbsoluteFile().toPath();
        // Both the storage root and the public directories point at one folder, so DCIM resolves
        // to target/phone-storage/DCIM.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // add_2 is built from picked extras for an SC6400 of type "64", skipping the search.
        add_2 add2 = Robolectric.buildActivity(add_2.class, picked("SC6400-0002", "A4C138000002", "64")).setup().get();
        add2.findViewById(R.id.ZonePicture_LV).performClick();
        // The picture screen is built from the intent the picture row started, so it gets whatever
        // extras add_2 passes.
        return Robolectric.buildActivity(ChangeDeviceImageActivity.class, shadowOf(add2).getNextStartedActivity()).setup();
    }

    /** The picture screen's menu, "take photo", the camera granted: the camera's intent. */
    private Intent takePhoto(ChangeDeviceImageActivity image) {
        // With the camera already granted, the tap starts the camera at once instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        clickMenu(image, R.id.change_image_title);
        // The picture menu opens as a popup window, so it is reached through the application's
        // latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        return shadowOf(image).getNextStartedActivity();
    }

    private String listed() {
        // A pause and resume makes the main screen reload its list and show the device just added.
        main.pause().resume();
        ListView list = (ListView) main.get().findViewById(R.id.lv_devices);
        // The account starts empty in every test, so exactly one row means the device was added.
        FakeDevice.runUntil(() -> list.getCount() == 1);
        return (String) list.getItemAtPosition(0);
    }

    @Test
    public void scannedSc910IsRegisteredClockSetAndListed() throws Exception {
        FakeDevice grower = FakeDevice.sc910("a4c138000001", KEY);
        // makeDevice gives the cloud the grower, so registration can succeed.
        cloud.makeDevice("A4C138000001", "SC910-0001", "80", KEY);
        Activity add1 = choose(0);
        Activity found = search(add1, grower);
        // The found list's row 0 opens add_reg, which shows the found device's SN.
        add_reg reg = (add_reg) click(found, R.id.lv_found, 0);
        assertEquals("SC910-0001", ((TextView) reg.findViewById(R.id.textView19)).getText().toString());
        reg.findViewById(R.id.reg).performClick();
        FakeDevice.runUntil(reg::isFinishing);
        // Registration closes the whole chain: the search, the found list and the chooser, the
        // last reached through its static instance.
        assertTrue(add1.isFinishing() && found.isFinishing() && add_device.instance.isFinishing());

        // add_update opens after registration, connects to the grower and finishes once it has set
        // the clock.
        add_update update = Stand.next(reg);
        FakeDevice.runUntil(update::isFinishing);
        assertClockSet(grower);
        // The row shows the name, then the type in parentheses; a grower added this way is named
        // by its SN.
        assertEquals("SC910-0001 (SC910)", listed());
    }

    @Test
    public void sc6400IsNamedPicturedAndAdded() throws Exception {
        FakeDevice sensor = FakeDevice.sensor("a4c138000002", KEY);
        cloud.makeDevice("A4C138000002", "SC6400-0002", "64", KEY);
        // Chooser row 1 searches for the sensor, and picking it starts add_2, which is built from
        // that intent so the test can pause and resume it.
        Activity found = search(choose(1), sensor);
        ((ListView) found.findViewById(R.id.lv_found)).performItemClick(null, 0, 0);
        ActivityController<add_2> step2 = Robolectric.buildActivity(add_2.class, shadowOf(found).getNextStartedActivity()).setup();
        add_2 add2 = step2.get();

        add2.findViewById(R.id.ZoneName_LV).performClick();
        ChangeDeviceNameActivity name = Stand.next(add2);
        ((EditText) name.findViewById(R.id.lock_name)).setText(" Tomato bed ");
        // The title bar's action confirms the name and closes the screen at once.
        clickMenu(name, R.id.title);
        assertTrue(name.isFinishing());
        // Pausing and resuming add_2 makes it take up the name just set.
        step2.pause().resume();

        File picture = new File(app.getFilesDir(), "garden.png");
        writePicture(picture);
        ImageView zonePhoto = (ImageView) add2.findViewById(R.id.zonephoto);
        // The drawable is kept so the test can check later that the chosen picture replaced it.
        Drawable placeholder = zonePhoto.getDrawable();
        add2.findViewById(R.id.ZonePicture_LV).performClick();
        ChangeDeviceImageActivity image = Stand.next(add2);
        clickMenu(image, R.id.change_image_title);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's result is the file written above.
        shadowOf(image).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // settle lets the screen load the picture and open the crop popup.
        Stand.settle();
        PopupWindow crop = shadowOf(app).getLatestPopupWindow();
        // Choosing the crop and confirming the dialog saves the cropped picture and closes the
        // picture screen.
        crop.getContentView().findViewById(R.id.pic_cut_choose).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(image.isFinishing());
        step2.pause().resume();
        assertNotSame(placeholder, zonePhoto.getDrawable());
        // The saved file's path is kept in lsimage under the device's SN.
        String path = app.getSharedPreferences("lsimage", 0).getString("SC6400-0002", "");
        assertTrue(new File(path).exists());

        // add_2's right-most action adds the device with the cloud.
        clickMenu(add2, R.id.title);
        FakeDevice.runUntil(add2::isFinishing);
        // After the add, the path is stored in the image preferences under the SN, preceded by a
        // comma.
        assertEquals("," + path, app.getSharedPreferences("image", 0).getString("SC6400-0002", ""));
        add_update update = Stand.next(add2);
        FakeDevice.runUntil(update::isFinishing);
        assertClockSet(sensor);
        // " Tomato bed " is listed trimmed, followed by its type.
        assertEquals("Tomato bed (SC6400)", listed());
    }

    @Test
    public void eachPhotoGetsAFileNameOfItsOwn() throws Exception {
        ChangeDeviceImageActivity image = pictureScreen().get();
        // EXTRA_OUTPUT names the file the camera is to write.
        Uri first = takePhoto(image).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Thread.sleep(5); // a shot takes more than a few milliseconds
        Uri second = takePhoto(image).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Two shots must not share a file, or the second would overwrite the first.
        assertNotEquals(first, second);
        // The name must hold no colon or space; the name itself is the failure message.
        assertFalse(first.getLastPathSegment(), first.getLastPathSegment().matches(".*[: ].*"));
    }

    /** The camera is asked for first, and the camera app gets a URI it may write to (Android refuses a file URI). */
    @Test
    public void photoWaitsForTheCameraAndGrantsItsFile() throws Exception {
        ChangeDeviceImageActivity image = pictureScreen().get();
        clickMenu(image, R.id.change_image_title);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        // Without the camera permission, the tap asks for it instead of starting a capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(image).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(image).getLastRequestedPermission();
        // Granting through the permission callback is what starts the camera.
        image.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(image).getNextStartedActivity();
        // The output must be a content URI, with write permission granted to the camera app
        // through the intent's flags.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    /** Android recreates the picture screen while the camera is in front. */
    @Test
    public void photoReachesTheCropperAfterTheScreenWasRecreated() throws Exception {
        ActivityController<ChangeDeviceImageActivity> screen = pictureScreen();
        Intent camera = takePhoto(screen.get());
        // recreate destroys and rebuilds the activity from its saved state, as happens while the
        // camera's app is in front.
        screen.recreate();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // The picture is written where the camera would put it: in DCIM, under the last segment of
        // the EXTRA_OUTPUT URI.
        writePicture(new File(dcim, ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
        // The camera returns no data intent, so the rebuilt screen has to find the photo from the
        // URI it chose before it was recreated.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        View cropper = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.id_clipImageLayout);
        // The cropper's first child shows the photo.
        assertNotNull(((ImageView) ((ViewGroup) cropper).getChildAt(0)).getDrawable());
    }

    @Test
    public void deniedCameraClosesTheScanScreen() throws Exception {
        // Chooser row 6 opens ScanActivity, which asks for the camera as it starts.
        ScanActivity scan = (ScanActivity) choose(6);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("no permission", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void leavingTheSearchEndsTheScan() throws Exception {
        FakeDevice.sc910("a4c138000001", KEY);
        Activity modes = chooser();
        ((ListView) modes.findViewById(R.id.lv_modes)).performItemClick(null, 0, 0);
        ActivityController<add_1> search = Robolectric.buildActivity(add_1.class, shadowOf(modes).getNextStartedActivity()).setup();
        search.get().findViewById(R.id.btn_next).performClick();
        // The screen is left in the middle of the scan, and afterwards no LE scan callback may
        // remain registered.
        search.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The dialog count is taken now, six seconds of uptime are run (more than the five-second
        // scan), and no new dialog may appear.
        int shown = ShadowDialog.getShownDialogs().size();
        long end = SystemClock.uptimeMillis() + 6000;
        FakeDevice.runUntil(() -> SystemClock.uptimeMillis() > end);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // add_1.instance is cleared when the screen is destroyed.
        assertNull(add_1.instance);
    }

    @Test
    public void deviceIsAddedFromQrCode() throws Exception {
        // The camera is granted first, so the scan screen starts its capture fragment without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cloud.makeDevice("A4C138000003", "SC910-0003", "80", KEY);
        ScanActivity scan = (ScanActivity) choose(6);
        CaptureFragment capture = (CaptureFragment) scan.getSupportFragmentManager().findFragmentById(R.id.fl_my_container);
        // The code's text holds a prefix, the MAC and the type, separated by #.
        BitMatrix code = new QRCodeWriter().encode("rainrobot#A4C138000003#SC910", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The matrix is copied pixel by pixel, with set bits black and the rest white, so the
        // decoder gets an ordinary image.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // analyze hands the frame to the decoder as if the camera had captured it.
        capture.analyze(frame);
        Stand.waitFor(scan::isFinishing);
        assertTrue(add_device.instance.isFinishing());
        // The code carries no name, so the row shows an empty name followed by the type.
        assertEquals(" (SC910)", listed());
        ((ListView) main.get().findViewById(R.id.lv_devices)).performItemClick(null, 0, 0);
        // Tapping the SC910 row opens Control910 with the MAC read from the code.
        Intent panel = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Control910.class.getName(), panel.getComponent().getClassName());
        assertEquals("A4C138000003", panel.getStringExtra("mac"));
    }

    @Test
    public void expiredKeyLeadsToSignIn() throws Exception {
        // The key is set to expire before add_reg registers.
        cloud.expire(apiKey, 1);
        add_reg reg = Robolectric.buildActivity(add_reg.class, picked("SC910-0004", "A4C138000004", "80")).setup().get();
        reg.findViewById(R.id.reg).performClick();
        Stand.waitFor(reg::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so this check fails unless islog has actually been stored as
        // false.
        assertFalse(app.getSharedPreferences("shared", 0).getBoolean("islog", true));
        assertEquals("APIKeyExpired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceAlreadyAddedIsNotAddedAgain() throws Exception {
        // to this account: the search does not offer it
        FakeDevice grower = FakeDevice.sc910("a4c138000001", KEY);
        // This grower is already on this account, so the search leaves it out.
        cloud.addDevice(apiKey, "A4C138000001", "SC910-0001", "80", "Kitchen grower", KEY);
        Activity add1 = choose(0);
        // null means the search started no screen, and the no_device_found dialog shows instead.
        assertNull(search(add1, grower));
        MaterialDialog none = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing());
        assertEquals(add1.getString(R.string.no_device_found), none.getTitleView().getText().toString());

        // to another account: the cloud refuses it
        cloud.addDevice(cloud.register("bob@example.com", "secret"), "A4C138000002", "SC6400-0002", "64", "Bob's", KEY);
        // This device belongs to another account; confirming shows the Error1 dialog and add_2
        // stays open.
        add_2 add2 = Robolectric.buildActivity(add_2.class, picked("SC6400-0002", "A4C138000002", "64")).setup().get();
        clickMenu(add2, R.id.title);
        String error = add2.getString(R.string.setup_lock_add_lock_name_Dialog_Error1);
        // The check is polled because the refusal comes from the cloud's answer.
        Stand.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && error.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertFalse(add2.isFinishing());
    }
}
