/*
 * Sets up and sends a custom grow plan for a newly chosen plant. onCreate resets the shared
 * "sc910CacheData" preferences to a default window, shows it, and registers for PlantSetUpdateBean
 * so the text is refreshed when that window is edited elsewhere. start() turns the stored dates
 * into day counts since 01/01/2000 and the stored times into minutes, builds both timer strings on
 * Control910.plantConnection, and sends them one after the other: light first, then water once the
 * light reply arrives. The plant and both timers are written to DeviceStore only after the water
 * timer is confirmed; then update events are posted and the screen closes.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.ControlEvents;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.DateTimeUtils;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.sc910lighttimer;
import com.CloudGarden.CloudGardenPlus.domain.sc910plant;
import com.CloudGarden.CloudGardenPlus.domain.sc910watertimer;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.ControlUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixPlantActivityUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.PlantSetUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.DeviceController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.SimpleDateFormat;

/**
 * Custom start of the plant seedName on the device plantMac (from AddPlantActivity): the days and
 * the daily light hours (start time to end time) are picked in DateSetActivity, as fast start's 30
 * days from 19:00 to 06:00 at first. Start sends the light timer and an hourly 5-minute water timer
 * from the start time, then keeps the plant and both timers in the device store.
 */
public class PlantSetActivity extends BaseActivity {
    /**
     * Holds the plan window as text under startDate, endDate, startTime and endTime; start() reads
     * only these keys, never the screen.
     */
    private SharedPreferences cache;
    private TextView timeText;
    /**
     * Created in start(); it stays up between the light and water steps and is dismissed on final
     * success or on any failure reply.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plant_set_activity);
        cache = getSharedPreferences("sc910CacheData", MODE_PRIVATE);
        // Overwrites any window left by an earlier visit, so each visit starts at today to 30 days
        // on, 19:00 to 06:00; start() parses the dates as MM/dd/yyyy, so stored dates in another
        // form end in the date toast.
        cache.edit().putString("startDate", DateTimeUtils.getToday()).putString("endDate", DateTimeUtils.getDateAfterDays(30))
                .putString("startTime", "19:00").putString("endTime", "06:00").commit();
        MyAcitonBar actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getIntent().getStringExtra("seedName"));
        actionBar.setPost(getString(R.string.start));
        actionBar.setPostVisibility(true);
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        timeText = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.lin_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlantSetActivity.this, DateSetActivity.class));
            }
        });
        // The subscriber must be registered before the direct call below so that later edits also
        // repaint the text.
        EventBus.getDefault().register(this);
        // The handler never reads its event, so passing null just paints the defaults written
        // above.
        onEventMainThread(null);
    }

    /** DateSetActivity has stored new days or hours. */
    @Subscribe
    public void onEventMainThread(PlantSetUpdateBean event) {
        // Two lines, the date range over the hour range; a missing key shows as empty.
        timeText.setText(cache.getString("startDate", "") + " - " + cache.getString("endDate", "") + "\n"
                + cache.getString("startTime", "") + " - " + cache.getString("endTime", ""));
    }

    private void start() {
        final String startDate = cache.getString("startDate", ""), endDate = cache.getString("endDate", "");
        String startTime = cache.getString("startTime", "");
        String days;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            // Each date becomes its day count from 01/01/2000 via Aes.getGapCount, start then end,
            // each at width 2; a date that fails to parse shows the toast and sends nothing.
            days = hex(Aes.getGapCount(format.parse("01/01/2000"), format.parse(startDate)), 2)
                    + hex(Aes.getGapCount(format.parse("01/01/2000"), format.parse(endDate)), 2);
        } catch (Exception e) {
            showToast(getString(R.string.Please_enter_the_correct_date));
            return;
        }
        // Shared start minute for both timers: "19:00" gives 19*60+0 = 1140.
        String on = hex(minutes(startTime), 2);
        final DeviceController device = Control910.plantConnection;
        // The light duration is the minutes of timeDifference(start, end), so that result must
        // have HH:mm shape for minutes() to read it; 86400 is one day in seconds, giving the daily
        // light run.
        device.lightTimerData = "0100" + on + hex(minutes(DateTimeUtils.timeDifference(startTime, cache.getString("endTime", ""))), 2)
                + "0000" + days + hex(86400, 4);
        // Same start and days as the light timer, but a fixed 5-minute run repeating every 3600
        // seconds (one hour).
        device.waterTimerData = "0100" + on + hex(5, 2) + "0000" + days + hex(3600, 4);
        progressDialog = com.myprogressbar.ProgressDialogs.show(this, getString(R.string.request_service), true, null);
        // Replaces any earlier listener on the shared controller; only the two OK strings advance
        // the chain, and any other reply closes the dialog, shows the raw reply and stores
        // nothing.
        device.setListener(new ControlEvents.Listener() {
            @Override
            public void onResult(String result) {
                if (result.equals("SET_LIGHT_TIMER_OK")) {
                    // The water request goes out only after the device accepts the light timer, so
                    // the two commands never overlap.
                    device.requestWaterTimerSet();
                } else if (result.equals("SET_WATER_TIMER_OK")) {
                    sc910plant plant = new sc910plant();
                    plant.MAC = getIntent().getStringExtra("plantMac");
                    plant.plantname = getIntent().getStringExtra("seedName");
                    plant.starttime = startDate;
                    plant.endtime = endDate;
                    // seedpotkit also takes the start date.
                    plant.seedpotkit = startDate;
                    plant.isharvest = "true";
                    // This mode string is copied into both timer records below.
                    plant.workmode = "01";
                    DeviceStore store = DeviceStore.getInstance(PlantSetActivity.this);
                    // The plant and timers are saved only after both timers have been accepted by
                    // the device.
                    store.updatePlant(plant);
                    sc910lighttimer lightTimer = new sc910lighttimer();
                    lightTimer.MAC = plant.MAC;
                    lightTimer.mode = plant.workmode;
                    lightTimer.timer1 = device.lightTimerData;
                    store.insertLightTimer(lightTimer);
                    sc910watertimer waterTimer = new sc910watertimer();
                    waterTimer.MAC = plant.MAC;
                    waterTimer.mode = plant.workmode;
                    waterTimer.timer1 = device.waterTimerData;
                    store.insertWaterTimer(waterTimer);
                    // Tells subscribers of these two events that the plan and timers have changed.
                    EventBus.getDefault().post(new ControlUpdateBean());
                    EventBus.getDefault().post(new FixPlantActivityUpdateBean());
                    progressDialog.dismiss();
                    finish();
                } else {
                    progressDialog.dismiss();
                    showToast(result);
                }
            }
        });
        // Sends the first step of the chain; everything after it happens in the listener.
        device.requestLightTimerSet();
    }

    /**
     * Reads fixed positions, so input must be "HH:mm": "07:45" gives 7*60+45 = 465; other shapes
     * throw from substring or parseInt, and start() does not catch that.
     */
    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    /**
     * Passes the value and width to Aes.zhto16, then passes that result to Aes.tz16; every number
     * in both timer strings goes through here.
     */
    private static String hex(long value, int bytes) {
        return Aes.tz16(Aes.zhto16(value, bytes));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so the destroyed screen gets no more events.
        EventBus.getDefault().unregister(this);
    }
}
