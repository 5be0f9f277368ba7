package com.CloudGarden.CloudGardenPlus.ui.sc910;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.PlantListActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SeedListActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SeedParameterActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.TimeLineActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.seednameupdate;
import com.CloudGarden.CloudGardenPlus.ui.sc910.activity.AddPlantActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.activity.ChangeDeviceName;
import com.CloudGarden.CloudGardenPlus.ui.sc910.activity.PlantSetActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SC910 control panel from the main screen, a new plan from the seed list, quick start, the device's settings. */
public class Sc910Test extends Sc910Case {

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

    /** A plan whose light crosses midnight, in °F (the default unit), watered every 4 h: two light records, the water timer, the plan in the cloud. */
    @Test
    public void newPlanFromTheSeedListGoesToTheGrowerAndTheCloud() throws Exception {
        SeedParameterActivity form = seedForm(open());
        assertEquals("Tomato", text(form, R.id.et_seedName));
        assertEquals("73.4°F", text(form, R.id.tv_low));
        pickTime(form, R.id.lin_onTime, 20, 0);
        pickTime(form, R.id.lin_offTime, 6, 30);
        pick(form, R.id.lin_f, 1);
        assertEquals("4" + form.getString(R.string.Hours), text(form, R.id.tv_f));
        post(form);
        runUntil(() -> form.isFinishing());

        assertEquals("0100b004f000", hex(grower.timers.get("6801")).substring(0, 12));
        assertEquals("020000008601", hex(grower.timers.get("6802")).substring(0, 12));
        assertEquals("40380000", hex(grower.timers.get("5801")).substring(24, 32));
        planlist plan = fetchPlan();
        assertEquals("Tomato", plan.Plan.Name);
        assertEquals("23", plan.Plan.Water.Low);
        assertEquals("25", plan.Plan.Water.High);
        assertEquals("20:00", plan.Plan.Light.Opentime);
    }

    /** The form of a new plan, from the control panel's seed list (one plant: Tomato). */
    private SeedParameterActivity seedForm(Control910 panel) throws Exception {
        cloud.addSupportedPlant("en", "Tomato");
        panel.findViewById(R.id.lv_addlock).performClick();
        SeedListActivity seeds = Stand.next(panel);
        RecyclerView list = (RecyclerView) seeds.findViewById(R.id.re_postList);
        Stand.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        return Stand.next(seeds);
    }

    /** The cloud refuses a plan whose light crosses midnight; sent again ending at 23:00, it has no second light record. */
    @Test
    public void planSentAgainDropsTheSecondLightRecordOfTheFirstTry() throws Exception {
        SeedParameterActivity form = seedForm(open());
        pickTime(form, R.id.lin_onTime, 20, 0);
        pickTime(form, R.id.lin_offTime, 6, 30);
        cloud.expire(key, 0);
        post(form);
        runUntil(() -> "APIKeyExpired".equals(ShadowToast.getTextOfLatestToast()));
        cloud.expire(key, 100);
        pickTime(form, R.id.lin_offTime, 23, 0);
        post(form);
        runUntil(() -> form.isFinishing());

        assertEquals("", fetchPlan().Plan.Light.Order1);
    }

    /** A new plan is kept as the plant's current history entry: the plant's rename screen shows its name. */
    @Test
    public void newPlanIsKeptInThePlantsHistory() throws Exception {
        Control910 panel = open();
        SeedParameterActivity form = seedForm(panel);
        post(form);
        runUntil(() -> form.isFinishing());
        ((ViewGroup) panel.findViewById(R.id.lin_myActionBar)).getChildAt(1).performClick();
        set settings = Stand.next(panel);
        settings.findViewById(R.id.lin_plantName).performClick();
        seednameupdate rename = Stand.next(settings);
        assertEquals("Tomato", text(rename, R.id.et_nickName));
    }

    /** Where a comma marks decimals, a bound picked in °F still reads as a number: 75.2 °F is 24 °C. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void planDegreesPickedWhereACommaMarksDecimals() throws Exception {
        SeedParameterActivity form = seedForm(open());
        pick(form, R.id.lin_low, 1);
        assertEquals("75.2°F", text(form, R.id.tv_low));
        post(form);
        runUntil(() -> form.isFinishing());

        assertEquals("24", fetchPlan().Plan.Water.Low);
    }

    /** Quick start: both timers cleared, then a 30-day plan with light from 19:00 for 11 h; the plant kept in the store. */
    @Test
    public void quickStartSetsTheGrowersTimersAndKeepsThePlant() throws Exception {
        grower.timers.put("6802", new byte[16]);
        quickStart(open());

        assertEquals("01007404940200", hex(grower.timers.get("6801")).substring(0, 14));
        assertTrue(grower.timers.containsKey("5801"));
        assertEquals(false, grower.timers.containsKey("6802"));
        assertEquals(MAC, DeviceStore.getInstance(context).getPlant(MAC).MAC);
        assertEquals(hex(grower.timers.get("6801")), DeviceStore.getInstance(context).getLightTimer(MAC).timer1);
    }

    /** Quick start ends with the water timer: once its screen has closed, nothing more goes to the grower. */
    @Test
    public void quickStartSendsItsTimersOnce() throws Exception {
        quickStart(open());
        grower.timers.clear();
        idle();
        assertTrue(grower.timers.isEmpty());
    }

    /** Quick start from the panel, confirmed; returns when its screen has closed. */
    private static void quickStart(Control910 panel) throws Exception {
        panel.findViewById(R.id.iv_addPlant).performClick();
        quickStart((AddPlantActivity) Stand.next(panel));
    }

    /** Quick start on the start screen, confirmed; returns when the screen has closed. */
    private static void quickStart(AddPlantActivity start) throws Exception {
        start.findViewById(R.id.iv_fastStart).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> start.isFinishing());
    }

    /** Custom start: the days and light hours kept for it (at first 30 days, 19:00 to 06:00) go to the grower; a quick start may follow. */
    @Test
    public void customStartSetsTheChosenHours() throws Exception {
        Control910 panel = open();
        panel.findViewById(R.id.iv_addPlant).performClick();
        AddPlantActivity start = Stand.next(panel);
        start.findViewById(R.id.iv_customStart).performClick();
        PlantSetActivity custom = Stand.next(start);
        context.getSharedPreferences("sc910CacheData", 0).edit().putString("startTime", "07:30").commit();
        post(custom);
        runUntil(() -> custom.isFinishing());

        assertEquals("0100c2014605", hex(grower.timers.get("6801")).substring(0, 12));
        assertEquals("0100c2010500", hex(grower.timers.get("5801")).substring(0, 12));
        assertEquals(start.getIntent().getStringExtra("plantMac"), DeviceStore.getInstance(context).getPlant(MAC).MAC);
        assertEquals(hex(grower.timers.get("5801")), DeviceStore.getInstance(context).getWaterTimer(MAC).timer1);

        // a quick start afterwards, on the start screen the custom start went back to, replaces the kept plant and timers
        quickStart(start);
        assertEquals("00", DeviceStore.getInstance(context).getPlant(MAC).workmode);
        assertEquals(hex(grower.timers.get("6801")), DeviceStore.getInstance(context).getLightTimer(MAC).timer1);
    }

    /**
     * The settings from the panel's title bar: plant name, device name, and the plant list that the cloud keeps for
     * the grower, with the growing plant's time line, harvested and deleted.
     */
    @Test
    public void settingsOpenTheNamesAndThePlantList() throws Exception {
        List<Bundle> replies = new ArrayList<>();
        DeviceApiClient client = new DeviceApiClient(context);
        client.setCallback(replies::add);
        client.updateDevice(key, MAC, "", "", "{\"plant\":{\"mac\":\"" + MAC + "\",\"plantid\":\"7\",\"plantname\":\"Tomato\","
                + "\"starttime\":\"2024-01-01\",\"photos\":[{\"ps\":\"First leaves\",\"recordtime\":\"2024-01-09\"}]}}", "", "");
        Stand.waitFor(() -> !replies.isEmpty());
        Control910 panel = open();
        ((ViewGroup) panel.findViewById(R.id.lin_myActionBar)).getChildAt(1).performClick();
        set settings = Stand.next(panel);
        settings.findViewById(R.id.lin_deviceName).performClick();
        assertEquals("Kitchen grower", shadowOf(settings).getNextStartedActivity().getStringExtra("DeviceName"));
        settings.findViewById(R.id.lin_plantName).performClick();
        assertEquals(MAC, shadowOf(settings).getNextStartedActivity().getStringExtra("plantMac"));
        settings.findViewById(R.id.lin_plantList).performClick();
        PlantListActivity list = Stand.next(settings);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.re_postList);
        assertEquals("GROWTH", text(rows.getChildAt(0), R.id.tv_seedState));
        rows.getChildAt(0).findViewById(R.id.lin_GO).performClick();
        TimeLineActivity line = Stand.next(list);
        RecyclerView photos = (RecyclerView) line.findViewById(R.id.re_postList);
        Stand.waitFor(() -> photos.getChildCount() == 1);
        assertEquals("First leaves", text(photos.getChildAt(0), R.id.message));
        rows.getChildAt(0).findViewById(R.id.btn_harvest).performClick();
        Stand.waitFor(() -> rows.getChildCount() == 1 && text(rows.getChildAt(0), R.id.tv_seedState).equals("HARVEST"));
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        Stand.waitFor(() -> rows.getChildCount() == 0);
        assertEquals("[]", new JSONObject(DeviceStore.getInstance(context).getDevice(MAC).JsonData).getJSONArray("plants").toString());
    }

    /** The device's name screen from the panel's settings, left with Back, hears no more replies. */
    @Test
    public void deviceNameScreenLeftStopsListening() throws Exception {
        Control910 panel = open();
        ((ViewGroup) panel.findViewById(R.id.lin_myActionBar)).getChildAt(1).performClick();
        set settings = Stand.next(panel);
        settings.findViewById(R.id.lin_deviceName).performClick();
        ActivityController<ChangeDeviceName> name = Robolectric.buildActivity(ChangeDeviceName.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        name.get().onBackPressed();
        name.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(name.get()));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
