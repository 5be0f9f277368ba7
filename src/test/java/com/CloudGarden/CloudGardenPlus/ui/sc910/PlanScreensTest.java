package com.CloudGarden.CloudGardenPlus.ui.sc910;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetDate;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetFertilizerActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetLightActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetWaterActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static devices.FakeDevice.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Editing a running plan from the control panel: light, water, dates, fertiliser; vacation mode; no plan stored. */
public class PlanScreensTest extends Sc910Case {

    /** Light times: one record on the grower, then the plan in the cloud; past midnight two records. */
    @Test
    public void lightTimesGoToTheGrowerThenTheCloud() throws Exception {
        addPlan();
        Control910 panel = open();
        assertEquals("08:00", text(panel, R.id.tv_lightOn));
        panel.findViewById(R.id.lin_setLight).performClick();
        SetLightActivity light = Stand.next(panel);
        assertEquals("20:00", text(light, R.id.tv_offTime));
        pickTime(light, R.id.lin_onTime, 6, 0);
        pickTime(light, R.id.lin_offTime, 18, 30);
        post(light);
        runUntil(() -> light.isFinishing());

        assertEquals("01006801ee02", hex(grower.timers.get("6801")).substring(0, 12));
        assertEquals("06:00", fetchPlan().Plan.Light.Opentime);

        // past midnight: up to 24:00, then a second record from 00:00
        panel.findViewById(R.id.lin_setLight).performClick();
        SetLightActivity night = Stand.next(panel);
        pickTime(night, R.id.lin_onTime, 22, 0);
        pickTime(night, R.id.lin_offTime, 4, 30);
        post(night);
        runUntil(() -> night.isFinishing());
        assertEquals("010028057800", hex(grower.timers.get("6801")).substring(0, 12));
        assertEquals("020000000e01", hex(grower.timers.get("6802")).substring(0, 12));
        Stand.settle();
        assertEquals("22:00-04:30", fetchPlan().Plan.Light.Opentime + "-" + plan(MAC).Plan.Light.Closetime);
    }

    /** The water timer, then the heating range: 23-25 °C shown in °F and given back as 23-25 °C; shown in °C too. */
    @Test
    public void waterPlanKeepsTheChosenDegrees() throws Exception {
        addPlan();
        Control910 panel = open();
        panel.findViewById(R.id.lin_setWater).performClick();
        SetWaterActivity water = Stand.next(panel);
        assertEquals("73.4°F", text(water, R.id.tv_low));
        assertEquals("3", text(water, R.id.tv_waterFrequency));
        pickTime(water, R.id.lin_warter_onTime, 6, 0);
        post(water);
        runUntil(() -> water.isFinishing());

        assertEquals("01006801", hex(grower.timers.get("5801")).substring(0, 8));
        planlist plan = fetchPlan();
        assertEquals("23", plan.Plan.Water.Low);
        assertEquals("25", plan.Plan.Water.High);
        context.getSharedPreferences("config", 0).edit().putBoolean("temperature", true).commit();
        SetWaterActivity celsius = Robolectric.buildActivity(SetWaterActivity.class, water.getIntent()).setup().get();
        assertEquals("25℃", text(celsius, R.id.tv_high));
    }

    /** Where a comma marks decimals, a heating bound picked in °F still reads as a number: 75.2 °F is 24 °C. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void waterDegreesPickedWhereACommaMarksDecimals() throws Exception {
        addPlan();
        Control910 panel = open();
        panel.findViewById(R.id.lin_setWater).performClick();
        SetWaterActivity water = Stand.next(panel);
        pick(water, R.id.ll_low, 1);
        assertEquals("75.2°F", text(water, R.id.tv_low));
        post(water);
        runUntil(() -> water.isFinishing());

        assertEquals("24", fetchPlan().Plan.Water.Low);
    }

    /** A later end date rewrites the end day of the light and water timers on the grower and in the cloud, and stays shown. */
    @Test
    public void endDateMovesOnTheGrowerAndInTheCloud() throws Exception {
        addPlan();
        Control910 panel = open();
        panel.findViewById(R.id.lin_setTime).performClick();
        SetDate dates = Stand.next(panel);
        assertEquals("1/31", text(dates, R.id.tv_total));
        dates.findViewById(R.id.lin_offTime).performClick();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 60);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String endDate = new SimpleDateFormat("yyyy-MM-dd").format(end.getTime());
        assertEquals(endDate, text(dates, R.id.tv_end));
        post(dates);
        runUntil(() -> dates.isFinishing());

        assertEquals(dayCode(endDate), hex(grower.timers.get("6801")).substring(20, 24));
        assertEquals(dayCode(endDate), hex(grower.timers.get("5801")).substring(20, 24));
        assertEquals(dayCode(endDate), fetchPlan().Plan.Light.Order.substring(24, 28));
        panel.findViewById(R.id.lin_setTime).performClick();
        assertEquals(endDate, text(Stand.next(panel), R.id.tv_end));
    }

    /** A plan with no water timer has no end day to rewrite there: Save says so and sends nothing (on vacation: to the cloud). */
    @Test
    public void datesOfAPlanWithNoWaterTimerAreNotSent() throws Exception {
        addPlan(false);
        Control910 panel = openOnVacation();
        panel.findViewById(R.id.lin_setTime).performClick();
        SetDate dates = Stand.next(panel);
        post(dates);
        Stand.settle();

        assertEquals("Data err", ShadowToast.getTextOfLatestToast());
        assertFalse(dates.isFinishing());
    }

    /** A feeding recorded, then a shorter feeding cycle. */
    @Test
    public void fertiliserIsRecordedAndItsCycleChanged() throws Exception {
        addPlan();
        Control910 panel = open();
        panel.findViewById(R.id.lin_Nutrient).performClick();
        SetFertilizerActivity fertiliser = Stand.next(panel);
        assertEquals("10 day", text(fertiliser, R.id.tv_addDay));
        fertiliser.findViewById(R.id.lin_addFertilizer).performClick();
        Stand.waitFor(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", plan(MAC).Plan.TotalNutrients);
        fertiliser.findViewById(R.id.lin_addDay).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.sb_Frequency)).setProgress(7);
        ShadowToast.reset();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Stand.waitFor(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7", fetchPlan().Plan.Nutrition.Cycle);
        assertEquals("7 day", text(fertiliser, R.id.tv_addDay));
    }

    /** In vacation mode (a garden's setting) nothing goes to the grower: the light plan goes to the cloud alone. */
    @Test
    public void vacationModeSendsThePlanToTheCloudOnly() throws Exception {
        addPlan();
        Control910 panel = openOnVacation();
        assertEquals("Balcony", text(panel, R.id.Granden_name));
        panel.findViewById(R.id.lin_setLight).performClick();
        SetLightActivity light = Stand.next(panel);
        pickTime(light, R.id.lin_onTime, 7, 0);
        post(light);
        Stand.waitFor(() -> light.isFinishing());

        assertEquals("07:00", fetchPlan().Plan.Light.Opentime);
        assertTrue(grower.timers.isEmpty());
        assertEquals(0, grower.clock);
    }

    /** The control panel of a garden in vacation mode (one with a gateway), once it has made its grower's controller (left unconnected). */
    private Control910 openOnVacation() throws Exception {
        cloud.addDevice(key, "A4C1380000FE", "GW-00FE", "254", "Gateway", "");
        SceneBean.DataBean garden = new Gson().fromJson("{\"GardenName\":\"Balcony\",\"IsVacationMode\":true}", SceneBean.DataBean.class);
        Control910 panel = Robolectric.buildActivity(Control910.class, new Intent().putExtra("mac", MAC).putExtra("name", "Kitchen grower")
                .putExtra("type", "80").putExtra("DataBean", garden)).setup().get();
        Stand.waitFor(() -> !Control910.deviceOffline);
        idle();
        return panel;
    }

    /** With no plan stored the light and water screens open with empty times. */
    @Test
    public void lightAndWaterOpenWithNoPlanStored() throws Exception {
        Control910 panel = open();
        Intent intent = new Intent().putExtra("plantMac", MAC);
        assertEquals("", text(Robolectric.buildActivity(SetLightActivity.class, intent).setup().get(), R.id.tv_onTime));
        assertEquals("", text(Robolectric.buildActivity(SetWaterActivity.class, intent).setup().get(), R.id.tv_warter_onTime));
        assertTrue(panel.findViewById(R.id.ll_none).isShown());
    }
}
