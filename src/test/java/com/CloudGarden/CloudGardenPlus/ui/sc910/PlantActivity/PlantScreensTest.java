/*
 * Robolectric tests of an SC910's plant screens, run against a local CloudServer started fresh for
 * each test. setUp registers one account with one grower and writes the account key and a
 * signed-in flag to shared preferences before any screen is built. Tests first put plans in the
 * cloud through MyMasterHttp (call, plant), then build a screen activity and wait for its loading
 * indicator to go before reading its RecyclerView rows. The server holds all data between those
 * steps, so tearDown must stop it.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.activity.ChangeDeviceName;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** An SC910's plant screens: its plant history, the photo records of a plant, renaming the plant and the device. */
@RunWith(RobolectricTestRunner.class)
public class PlantScreensTest {
    /**
     * The grower registered in setUp; renameScreen with any other MAC names a device the account
     * does not own.
     */
    static final String MAC = "A4C138000001";
    /** Light 08:00 for 12 hours a day from 2024-01-01 on, as the seed screens write it. */
    static final String LIGHT = "6810" + "0100" + "e001" + "d002" + "0000" + "3e22" + "ffff" + "80510100";
    /**
     * The Robolectric application: preferences written through it are the ones the screens built
     * later in the same test read back.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String key;
    private MyMasterHttp http;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so accounts, devices and plans of one test never carry over to
        // the next.
        cloud = CloudServer.start();
        key = cloud.register("ann@example.com", "secret");
        cloud.addDevice(key, MAC, "SC910-0001", "80", "Kitchen grower", "000102030405060708090a0b0c0d0e0f");
        // Both preferences are written before any test builds a screen or makes a cloud call.
        context.getSharedPreferences("user", 0).edit().putString("API_KEY", key).commit();
        context.getSharedPreferences("shared", 0).edit().putBoolean("islog", true).commit();
        // One shared MyMasterHttp; call sets its listener again on each use, so only one call
        // should be awaited at a time.
        http = new MyMasterHttp(context);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Sends a cloud call and gives the message of its answer. */
    private String call(String type, Runnable request) throws Exception {
        // Only answers whose type matches are kept, so an earlier call's answer arriving late
        // cannot end the wait.
        List<String> replies = new ArrayList<>();
        // The listener is set before the request runs, so an answer that comes back quickly is not
        // missed.
        http.setOnMasterHttpCallBackListener(bundle -> {
            if (bundle.getString("type").equals(type)) {
                replies.add(bundle.getString("message"));
            }
        });
        request.run();
        // Blocks until the first matching answer; any further matching answers are ignored.
        Stand.waitFor(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /** Adds a plan that starts today, as the seed screens do, and fetches it as the control panel does. */
    private void plant(String name) throws Exception {
        // Today in local time, so the plan starts on the day the test runs; the end date of
        // 2099-01-01 keeps it growing.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("Success", call("addplant", () -> http.addplant(key, MAC, today, "2099-01-01", name, "1", LIGHT, "", "")));
        // Both calls must answer Success, so a cloud failure stops the test here rather than on a
        // screen.
        assertEquals("Success", call("getplant", () -> http.getplant(key, MAC)));
    }

    private planthistory history() throws Exception {
        planthistory screen = Robolectric.buildActivity(planthistory.class, new Intent().putExtra("plantMac", MAC)).setup().get();
        // The spinner going away marks the end of loading; settle then lets the list bind its
        // rows.
        Stand.waitFor(() -> screen.findViewById(R.id.lv_pb_loading).getVisibility() == View.GONE);
        Stand.settle();
        return screen;
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.re_postList);
    }

    /** The text of view id in row i of the screen's list. */
    private static String row(Activity screen, int i, int id) {
        // getChildAt counts laid-out children, not adapter positions; this holds here only because
        // every row fits on screen.
        return text(rows(screen).getChildAt(i).findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void historyListsTheGrowingPlantOnceAndTheHarvestedOnes() throws Exception {
        planthistory none = history();
        // With no plants the list shows a single placeholder row, and that row's view is itself a
        // TextView.
        assertEquals(1, rows(none).getChildCount());
        assertEquals("No plants yet", text(rows(none).getChildAt(0)));

        plant("Basil");
        // Basil is harvested before Thyme is added, so the history holds one growing and one
        // harvested plant, with the newer one in row 0.
        assertEquals("Success", call("harvestplant", () -> http.harvestplant(key, MAC)));
        plant("Thyme");
        planthistory screen = history();
        assertEquals(2, rows(screen).getChildCount());
        assertEquals("Thyme", row(screen, 0, R.id.tv_name));
        assertEquals("Growing", row(screen, 0, R.id.button7));
        assertEquals("Basil", row(screen, 1, R.id.tv_name));
        assertEquals("Harvested", row(screen, 1, R.id.button7));
    }

    /** The photo records of the growing plant, opened from its history row once loaded. */
    private photolist photos() throws Exception {
        plant("Basil");
        planthistory history = history();
        // Row 0 is the growing plant; tapping it starts photolist, which Stand.next returns.
        rows(history).getChildAt(0).findViewById(R.id.lin_plant).performClick();
        photolist photos = Stand.next(history);
        Stand.waitFor(() -> photos.findViewById(R.id.lv_pb_loading).getVisibility() == View.GONE);
        return photos;
    }

    @Test
    public void photoRecordIsAddedShownAndDeleted() throws Exception {
        photolist photos = photos();
        RecyclerView rows = rows(photos);
        assertEquals("No photo records yet", text(rows.getChildAt(0)));

        ((ViewGroup) photos.findViewById(R.id.lin_myActionBar)).getChildAt(2).performClick();
        // The add button starts an activity for a result; the test answers it with a file Uri to a
        // 900×900 PNG it wrote itself.
        ShadowActivity.IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
        File picture = File.createTempFile("leaves", ".png");
        ImageIO.write(new BufferedImage(900, 900, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The caption dialog appears once the picture is chosen; its custom view is the EditText
        // itself.
        MaterialDialog mood = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) mood.getCustomView()).setText("First leaves");
        mood.getActionButton(DialogAction.POSITIVE).performClick();
        // Row 0 has a message view only once it is a record rather than the placeholder.
        Stand.waitFor(() -> rows.getChildAt(0).findViewById(R.id.message) != null);
        assertEquals("First leaves", row(photos, 0, R.id.message));
        // "1 day" because the plant started today.
        assertEquals("1 day", row(photos, 0, R.id.date));

        rows.getChildAt(0).findViewById(R.id.iv_ruleType).performClick();
        photo_show shown = Stand.next(photos);
        // photo_show loads the picture asynchronously, so the test waits for the drawable to be
        // set.
        Stand.waitFor(() -> ((ImageView) shown.findViewById(R.id.iv_photo)).getDrawable() != null);

        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        // After the delete, row 0 loses its message view, and the only child left is the
        // placeholder.
        Stand.waitFor(() -> rows.getChildAt(0).findViewById(R.id.message) == null);
        assertEquals(1, rows.getChildCount());
    }

    /** A pull to refresh that the cloud refuses says why, and the pull ends. */
    @Test
    public void refusedRefreshOfThePhotosEndsThePull() throws Exception {
        photolist photos = photos();
        // From here the cloud refuses the key, answering APIKeyExpired, as the toast below shows.
        cloud.expire(key, 0);
        ViewGroup spring = (ViewGroup) photos.findViewById(R.id.springview);
        // A press at y 10 released at y 300 is a downward pull that starts a refresh; child 0 is
        // the header shown while it runs.
        spring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        spring.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 300, 0));
        assertEquals(View.VISIBLE, spring.getChildAt(0).getVisibility());
        Stand.waitFor(() -> "APIKeyExpired".equals(ShadowToast.getTextOfLatestToast()));

        // The refused answer still ends the pull and hides the header again.
        assertEquals(View.GONE, spring.getChildAt(0).getVisibility());
    }

    @Test
    public void renamesThePlant() throws Exception {
        plant("Basil");
        // the control panel fetches the histories on every resume
        assertEquals("Success", call("getplanthistories", () -> http.getplanthistories(key, MAC)));
        // The name field is filled from the plan stored by the calls above, so it reads Basil.
        seednameupdate screen = Robolectric.buildActivity(seednameupdate.class, new Intent().putExtra("plantMac", MAC)).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.et_nickName);
        assertEquals("Basil", name.getText().toString());
        View confirm = ((ViewGroup) screen.findViewById(R.id.lin_myActionBar)).getChildAt(1);

        // A name of spaces only is refused with a toast, and the screen stays open.
        name.setText("  ");
        confirm.performClick();
        assertEquals("Please enter the plant name", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        name.setText("Thyme");
        confirm.performClick();
        // The screen closes only once the rename has been sent and answered.
        Stand.waitFor(screen::isFinishing);
        // Fetching the plan again rewrites the plan910 preferences with the cloud's copy, which
        // must now carry the new name.
        assertEquals("Success", call("getplant", () -> http.getplant(key, MAC)));
        String plan = context.getSharedPreferences("plan910", 0).getString(MAC, "");
        assertEquals("Thyme", new Gson().fromJson(plan, planlist.class).Plan.Name);
    }

    private ChangeDeviceName renameScreen(String mac) {
        // DeviceName fills the field; plantMac picks the device to rename.
        Intent intent = new Intent().putExtra("DeviceName", "Kitchen grower").putExtra("plantMac", mac);
        return Robolectric.buildActivity(ChangeDeviceName.class, intent).setup().get();
    }

    /**
     * Types the name, then taps the third child of the title bar, the save button.
     */
    private static void post(ChangeDeviceName screen, String name) {
        ((EditText) screen.findViewById(R.id.et_deviceName)).setText(name);
        ((ViewGroup) screen.findViewById(R.id.lin_myActionBar)).getChildAt(2).performClick();
    }

    @Test
    public void renamesTheDeviceAndSaysWhenItCannot() throws Exception {
        ChangeDeviceName screen = renameScreen(MAC);
        assertEquals("Kitchen grower", ((EditText) screen.findViewById(R.id.et_deviceName)).getText().toString());
        // The trailing space does not appear in the main list below, where the entry reads "Window
        // grower (SC910)".
        post(screen, "Window grower ");
        Stand.waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // A new main screen loads its list from the cloud, so this shows the name the cloud now
        // holds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView devices = (ListView) main.findViewById(R.id.lv_devices);
        Stand.waitFor(() -> devices.getCount() == 1);
        assertEquals("Window grower (SC910)", devices.getItemAtPosition(0));

        screen.finish();
        // This MAC is not registered to the account, so the cloud answers Failed.
        post(renameScreen("A4C1380000FF"), "Shed grower");
        Stand.waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
