package com.CloudGarden.CloudGardenPlus.ui.sc910;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import cloud.CloudServer;
import devices.FakeDevice;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the SC910 screen tests share: a signed-in account with one grower, in the stand-in cloud and as a stand-in device. */
@RunWith(RobolectricTestRunner.class)
public abstract class Sc910Case {
    static final String MAC = "A4C138000001", TRANS_KEY = "000102030405060708090a0b0c0d0e0f";
    final Context context = RuntimeEnvironment.getApplication();
    CloudServer cloud;
    String key;
    FakeDevice grower;

    @Before
    public void setUp() throws Exception {
        DeviceStore.reset();
        cloud = CloudServer.start();
        key = cloud.register("ann@example.com", "secret");
        cloud.addDevice(key, MAC, "SC910-0001", "80", "Kitchen grower", TRANS_KEY);
        context.getSharedPreferences("user", 0).edit().putString("API_KEY", key).commit();
        context.getSharedPreferences("shared", 0).edit().putBoolean("islog", true).commit();
        grower = FakeDevice.sc910(MAC, TRANS_KEY);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The control panel as the main screen opens it, once it has set the grower's clock. */
    Control910 open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        Stand.waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        Control910 panel = Stand.next(main);
        runUntil(() -> !Control910.deviceOffline && grower.clock != 0);
        idle();
        return panel;
    }

    /** Lets the grower and the cloud answer what was asked (two seconds of device time, one of real time). */
    static void idle() throws Exception {
        long[] ms = {0};
        runUntil(() -> (ms[0] += 10) > 2000);
        Stand.settle();
    }

    /** Taps the text button of the screen's title bar (add, save). */
    static void post(Activity screen) {
        ((ViewGroup) screen.findViewById(R.id.lin_myActionBar)).getChildAt(2).performClick();
    }

    /** Picks a time in the time dialog that tapping row opens. */
    static void pickTime(Activity screen, int row, int hour, int minute) {
        screen.findViewById(row).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drags the number dialog that tapping row opens by that many of its rows (up: to later entries), and confirms. */
    static void pick(Activity screen, int row, int rows) {
        screen.findViewById(row).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        View picker = dialog.getCustomView().findViewById(R.id.minute_pv);
        int y = picker.getHeight() / 2, height = picker.getHeight() / 5;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y - rows * height, 0));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static planlist plan(String mac) {
        return new Gson().fromJson(RuntimeEnvironment.getApplication().getSharedPreferences("plan910", 0).getString(mac, ""), planlist.class);
    }

    static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Puts a plan in the cloud as the seed screens do (light 08:00 for 12 h; water 5 min every 3 h from 00:00 to 23:59,
     * kept at 23-25 °C; from today for 30 days), and fetches it as the control panel does.
     */
    planlist addPlan() throws Exception {
        return addPlan(true);
    }

    /** The same plan, with or without its water timer. */
    planlist addPlan(boolean water) throws Exception {
        Calendar day = Calendar.getInstance();
        String start = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        day.add(Calendar.DATE, 30);
        String end = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        String days = dayCode(start) + dayCode(end);
        assertEquals("Success", call("addplant", http -> http.addplant(key, MAC, start, end, "Basil", "1",
                "68100100e001d0020000" + days + "80510100", water ? "58100100000005009f05" + days + "302a0000" : "",
                "82021719" + "0000000000000000000000000000")));
        return fetchPlan();
    }

    /** A yyyy-MM-dd date as the plans' day count since 2000-01-01 (2 bytes, little-endian hex). */
    static String dayCode(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return Aes.tz16(Aes.zhto16(Aes.getGapCount(format.parse("2000-01-01"), format.parse(date)), 2));
    }

    /** The plan the cloud holds now, fetched as the control panel does. */
    planlist fetchPlan() throws Exception {
        assertEquals("Success", call("getplant", http -> http.getplant(key, MAC)));
        return plan(MAC);
    }

    /** Makes a cloud call as the screens do; gives the message of its answer. */
    String call(String type, Consumer<MyMasterHttp> request) throws Exception {
        List<String> replies = new ArrayList<>();
        MyMasterHttp http = new MyMasterHttp(context);
        http.setOnMasterHttpCallBackListener(bundle -> {
            if (bundle.getString("type").equals(type)) {
                replies.add(bundle.getString("message"));
            }
        });
        request.accept(http);
        Stand.waitFor(() -> !replies.isEmpty());
        return replies.get(0);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
