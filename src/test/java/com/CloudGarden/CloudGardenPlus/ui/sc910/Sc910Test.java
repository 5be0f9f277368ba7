package com.CloudGarden.CloudGardenPlus.ui.sc910;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SeedListActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SeedParameterActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import devices.FakeDevice;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SC910 control panel and its plan screens, from the main screen, with the stand-in cloud and grower. */
@RunWith(RobolectricTestRunner.class)
public class Sc910Test {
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

    @Test
    public void controlPanelShowsTheGrowerAndSwitchesLightAndWater() throws Exception {
        grower.waterLevel = 64;
        Control910 panel = open();
        assertEquals(View.GONE, panel.findViewById(R.id.lv_wait).getVisibility());
        assertEquals(R.drawable.inhome, icon(panel, R.id.iv_house));
        assertEquals(R.drawable.sungray, icon(panel, R.id.iv_light));
        assertEquals("64%", text(panel, R.id.tv_waterLevel));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_none).getVisibility());

        panel.findViewById(R.id.iv_light).performClick();
        runUntil(() -> grower.light && icon(panel, R.id.iv_light) == R.drawable.sun);
        idle();
        panel.findViewById(R.id.iv_water).performClick();
        runUntil(() -> grower.water && panel.findViewById(R.id.iv_waterCircle).getAnimation() != null);
        idle();
        panel.findViewById(R.id.iv_light).performClick();
        runUntil(() -> !grower.light && icon(panel, R.id.iv_light) == R.drawable.sungray);
        assertTrue(grower.water);
    }

    /** A plan whose light crosses midnight, in °F (the default unit): two light records, the water timer, the plan in the cloud. */
    @Test
    public void newPlanFromTheSeedListGoesToTheGrowerAndTheCloud() throws Exception {
        cloud.addSupportedPlant("en", "Tomato");
        Control910 panel = open();
        panel.findViewById(R.id.lv_addlock).performClick();
        SeedListActivity seeds = Stand.next(panel);
        RecyclerView list = (RecyclerView) seeds.findViewById(R.id.re_postList);
        Stand.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        SeedParameterActivity form = Stand.next(seeds);
        assertEquals("Tomato", text(form, R.id.et_seedName));
        assertEquals("73.4°F", text(form, R.id.tv_low));
        pickTime(form, R.id.lin_onTime, 20, 0);
        pickTime(form, R.id.lin_offTime, 6, 30);
        post(form);
        runUntil(() -> form.isFinishing());

        assertEquals("0100b004f000", hex(grower.timers.get("6801")).substring(0, 12));
        assertEquals("020000008601", hex(grower.timers.get("6802")).substring(0, 12));
        assertTrue(grower.timers.containsKey("5801"));
        Robolectric.buildActivity(Control910.class, panel.getIntent()).setup();
        Stand.waitFor(() -> plan(MAC) != null && plan(MAC).Plan.Name.equals("Tomato"));
        assertEquals("23", plan(MAC).Plan.Water.Low);
        assertEquals("25", plan(MAC).Plan.Water.High);
        assertEquals("20:00", plan(MAC).Plan.Light.Opentime);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
