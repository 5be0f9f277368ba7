/*
 * Lets the user set up a planting plan for one device: name, start and end dates, light on and off
 * times, a watering window with frequency and runtime, and a heat range. When the user taps the
 * action-bar post button, validDate checks the inputs and builds hex records in
 * Control910.plantConnection, along with a plan JSON and a history JSON. Outside vacation mode the
 * screen reconnects and the ControlListener callbacks chain the device writes: light timer, water
 * timer, then the heat range except for types 84 and 85. The last step stores the plan and calls
 * http.addplant. In vacation mode addplant is called at once, and the addplant reply stores the
 * history and closes the screen.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import TimePicker.PickerView;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.DateTimeUtils;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.util.TemperatureConverter;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.DeviceActivity.DeviceSetActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planHistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.ControlListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SeedParameterActivity extends BaseActivity implements View.OnClickListener {

    private TemperatureConverter temperatureConverter = new TemperatureConverter();
    /**
     * Supplies getGapCount, zhto16 and tz16, which build every hex field of the light, water and
     * heat records below.
     */
    private Aes encoder = new Aes();
    private MyAcitonBar actionBar;
    private Dialog loadingDialog;
    private List<Map<String, String>> userInfos = new ArrayList<Map<String, String>>();
    private ImageView cloudGardenImage;
    private EditText cloudGardenName;
    private String plantMac = "";
    private LinearLayout startDateLinear;
    private LinearLayout endDateLinear;
    private TextView beginDate;
    private TextView expDate;
    private LinearLayout onTimeLinear;
    private LinearLayout offTimeLinear;
    private TextView onTextTv;
    private TextView offTextTv;
    private LinearLayout fLinear;
    private LinearLayout rLinear;
    private LinearLayout warterOnTimeLinear;
    private LinearLayout warterOffTimeLinear;
    private TextView warterOnTextTv;
    private TextView warterOffTextTv;
    private TextView fTextTv;
    private TextView rTextTv;
    private LinearLayout lowLinear;
    private LinearLayout highLinear;
    private TextView lowTextTv;
    private TextView highTextTv;
    private LinearLayout tempLin;

    private TimePickerDialog timePickerDialog;
    private TimePickerDialog warterTimePickerDialog;
    private DatePickerDialog datePickerDialog;

    private PickerView numberPicerView;
    private PickerView tempPicerView;

    /**
     * Tells the shared light time picker which field to fill: 0 means the on time, anything else
     * the off time. clickWarterTime and clickDate work the same way for the water picker and the
     * date picker.
     */
    private int clickTime = 0;
    private int clickWarterTime = 0;
    private int clickDate = 0;
    /**
     * Scratch value for validDate's light spans, read back as "HH:MM" text; setValue seeds it from
     * the cache, but validDate overwrites it before reading it.
     */
    private String light_time = "";
    /**
     * Filled from the start and end date text at the end of validDate; the shown code only logs
     * the first one.
     */
    String formattedDate1 = "";
    String formattedDate2 = "";
    /**
     * Plant identifier read from the cache in setValue; it goes into the plan and into every
     * addplant call.
     */
    private String plant_id = "";
    /**
     * Set from the tap of the post button until the final write step or the timeout; onConnected
     * reruns validDate only while this is true.
     */
    boolean isSending = false;
    /**
     * Reset on every send so a split light span writes its second record exactly once before the
     * water timer; see onLightTimerSet.
     */
    private boolean firstLightSent = false;
    private MyMasterHttp http;
    /**
     * Both preference handles are assigned inside validDate, so the callbacks that use them work
     * only after validDate has run.
     */
    SharedPreferences sp_910;
    SharedPreferences sp_history;
    /**
     * Built by validDate and written to storage later. planJson is saved after the last device
     * write, and historyJson after the server accepts addplant.
     */
    String planJson;
    String historyJson;
    /*
     * 连接超时
     */

    Handler handler = new Handler() {
        // Runs when the ten-second send timeout expires: it clears the sending flag, closes the
        // loading dialog and reports a connection failure.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isSending = false;
            loadingDialog.cancel();
            showMessage(getString(R.string.connection_failed));
        }
    };
    /**
     * Posted with a ten-second delay when a send starts; the connected, status-updated and
     * control-failed callbacks remove it, so it fires only if none of those arrive first.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };
    /**
     * Replaced inside validDate by the stored plan for this MAC, or by a fresh one; the callbacks
     * read Plan.Light.Order1 from it to choose between one and two light records.
     */
    planlist plan = new planlist();
    /**
     * Cleared and reloaded in each validDate call, then given one new entry.
     */
    private List<planHistory> history_list = new ArrayList<planHistory>();
    /*
     * 控制回调
     */

    private ControlListener listner = new ControlListener() {
        // First step of the write chain after reconnecting. With no pending second light record it
        // sends the single record; otherwise it calls requestLightTimerSet1, which the note in
        // onLightTimerSet says sends the split span's second record first.
        @Override
        public void onStatusUpdated() {
            handler.removeCallbacks(runnable);
            if (Control910.plantConnection.pendingLightTimerData.equals("")) {
                Control910.plantConnection.requestLightTimerSet();
            } else {
                Control910.plantConnection.requestLightTimerSet1();
            }
        }

        @Override
        public void onDisconnected() {
            // Shows the shared waiting layout and marks the device offline; both are static fields
            // in Control910, so other screens see the same state.
            Control910.waitLayout.setVisibility(View.VISIBLE);
            Control910.deviceOffline = true;
        }

        @Override
        public void onConnected() {
            Control910.waitLayout.setVisibility(View.GONE);
            handler.removeCallbacks(runnable);
            Control910.deviceOffline = false;

            // validDate also runs here, so the hex records are rebuilt from the current fields
            // after each reconnect during a send. Its return value is ignored here.
            if (isSending) {
                validDate();
            }

        }

        @Override
        public void onLightTimerSetFailed() {
            // Write failures only close the loading dialog and show "Err"; isSending is left as it
            // was.
            loadingDialog.dismiss();
            showMessage("Err");
        }

        @Override
        public void onWaterTimerSetFailed() {
            loadingDialog.dismiss();
            showMessage("Err");
        }

        @Override
        public void onLightControlFailed() {

        }

        @Override
        public void onHeatOnFailed() {

        }

        @Override
        public void onLightTimerRead(String rsp) {

        }

        @Override
        public void onHeatOffFailed() {

        }

        @Override
        public void onWaterOn() {

        }

        @Override
        public void onWaterOff() {

        }

        @Override
        public void onLightOn() {

        }

        @Override
        public void onLightOff() {

        }

        @Override
        public void onHeatRangeRead() {

        }

        @Override
        public void onHeatRangeSet() {
            // Final step for heat-capable types: the plan JSON is stored under the MAC from the
            // intent, and then the server upload runs with the heat record passed as the last
            // argument.
            sp_910.edit().putString(getIntent().getStringExtra("plantMac"), planJson).commit();
            // An empty Order1 means a single light span. Otherwise the two records are joined as
            // "6810<first>&<Order1>", and Order1 already carries its own "6810" prefix.
            if (plan.Plan.Light.Order1.equals("")) {
                http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}", Control910.plantConnection.lightTimerData), "5810" + Control910.plantConnection.waterTimerData, Control910.plantConnection.reserved);
            } else {
                http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}&{1}", Control910.plantConnection.lightTimerData, plan.Plan.Light.Order1), "5810" + Control910.plantConnection.waterTimerData, Control910.plantConnection.reserved);
            }
            isSending = false;
        }

        @Override
        public void onHeatRangeSetFailed() {

        }

        @Override
        public void onHeatRangeReadFailed() {

        }

        @Override
        public void onTimeSynced() {

        }

        @Override
        public void onLightTimerSet() {
            // A span split at midnight sent its second record first; the first follows, then the water timer.
            if (!plan.Plan.Light.Order1.equals("") && !firstLightSent) {
                firstLightSent = true;
                Control910.plantConnection.requestLightTimerSet();
            } else {
                Control910.plantConnection.requestWaterTimerSet();
            }
        }

        @Override
        public void onLightTimerCleared() {

        }

        @Override
        public void onLightTimerReadFailed() {

        }

        @Override
        public void onWaterTimerCleared() {

        }

        @Override
        public void onWaterTimerReadFailed() {

        }

        @Override
        public void onWaterTimerSet() {
            // Types 84 and 85 have no heat range, so the chain ends here: the plan is stored and
            // addplant is sent with an empty last argument. Other types go on to the heat range
            // write.
            if (Control910.type.equals("84") || Control910.type.equals("85")) {

                sp_910.edit().putString(getIntent().getStringExtra("plantMac"), planJson).commit();
                isSending = false;
                if (plan.Plan.Light.Order1.equals("")) {
                    http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}", Control910.plantConnection.lightTimerData), MessageFormat.format("5810{0}", Control910.plantConnection.waterTimerData), "");
                } else {
                    http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}&{1}", Control910.plantConnection.lightTimerData, plan.Plan.Light.Order1), MessageFormat.format("5810{0}", Control910.plantConnection.waterTimerData), "");
                }
            } else {
                Control910.plantConnection.requestHeatRangeStart();
            }
        }

        @Override
        public void onHeatOn() {

        }

        @Override
        public void onHeatOff() {

        }

        @Override
        public void onRecordReceived(String msg) {

        }

        @Override
        public void onControlFailed() {
            // Cancels the timeout, so only this error is shown and not the connection failure as
            // well.
            handler.removeCallbacks(runnable);
            loadingDialog.dismiss();
            showMessage("Err");
        }

        @Override
        public void onTimeSyncFailed() {

        }

        @Override
        public void onDeviceBoot() {
            // The device reports a boot; after the user confirms, the device's MainVersion and
            // SubVersion are set to "0" in DeviceStore, and the device settings screen opens for
            // that MAC while this screen closes.
            new MaterialDialog.Builder(SeedParameterActivity.this).title("Error").content(R.string.err_msg_OAD_owner).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                    device dev = DeviceStore.getInstance(SeedParameterActivity.this).getDevice(getIntent().getStringExtra("plantMac"));
                    dev.SubVersion = "0";
                    dev.MainVersion = "0";
                    DeviceStore.getInstance(SeedParameterActivity.this).updateDevice(dev);
                    Intent i = new Intent(SeedParameterActivity.this, DeviceSetActivity.class);
                    i.putExtra("mac", dev.MAC);
                    startActivity(i);
                    finish();
                }
            }).show();
        }

        @Override
        public void onWaterTimerRead(String rsp) {

        }

        @Override
        public void onRecordReadFailed() {
        }

        @Override
        public void onLightTimerClearFailed() {

        }


        @Override
        public void onWaterTimerClearFailed() {

        }
    };

    /**
     * Checks the form and builds all outgoing data: light, water and heat hex records in
     * Control910.plantConnection, the updated plan and its JSON, and the history JSON. It returns
     * false and shows a message on bad dates, a light time comparison of 2, or a water window that
     * does not end after it starts. It is called from the post button and again from onConnected
     * during a send.
     */
    private boolean validDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date current = null;
        Date defaultDate = null;
        Date startDate = null;
        Date endDate;
        try {
            Date date = Calendar.getInstance().getTime();
            // Formatting and then parsing today's date drops the time of day, so comparisons
            // against the start date use whole dates.
            current = simpleDateFormat.parse(simpleDateFormat.format(date));
            // Fixed reference date; every date field in the records is the gap count from here to
            // the start or end date.
            defaultDate = simpleDateFormat.parse("2000-01-01");
            log("=====种植时间2====" + beginDate.getText().toString());
            // The TextView text is cast to String; the date picker writes "yyyy-MM-dd", which
            // matches this parser.
            startDate = simpleDateFormat.parse((String) beginDate.getText());
            endDate = simpleDateFormat.parse((String) expDate.getText());
        } catch (ParseException e) {
            e.printStackTrace();
            endDate = null;
        }

        // Needs a positive gap count from start to end and a non-negative one from start to today,
        // so the end must come after the start and, by this count, the start may not be later than
        // today.
        if (!(encoder.getGapCount(startDate, endDate) > 0 && encoder.getGapCount(startDate, current) >= 0)) {
            showMessage(getString(R.string.Please_enter_the_correct_date));
            return false;


        }
        log(onTextTv.getText().toString());
        log(offTextTv.getText().toString());
        // The code acts on three results: 0 builds two light records split at 24:00, 1 builds one
        // record, and 2 rejects the times.
        int result = DateTimeUtils.compareTimes(onTextTv.getText().toString(), offTextTv.getText().toString());


        // The first record runs from the on time until 24:00. The second starts at 00:00 and runs
        // for the span up to the off time, and it is kept in pendingLightTimerData.
        if (result == 0) {
            light_time = DateTimeUtils.timeDifference(onTextTv.getText().toString(), "24:00");
            // Times become minutes since midnight before encoding; for example, "20:30" gives
            // 20*60+30 = 1230, which is then encoded with width 2.
            String light_time1 = encoder.tz16(encoder.zhto16(Integer.valueOf(onTextTv.getText().toString().split(":")[0]) * 60 + Integer.valueOf(onTextTv.getText().toString().split(":")[1]), 2));
            String light_time2 = encoder.tz16(encoder.zhto16(Integer.valueOf(light_time.toString().split(":")[0]) * 60 + Integer.valueOf(light_time.toString().split(":")[1]), 2));
            // Record layout: "0100", on minute, span in minutes, "0000", start-date gap, end-date
            // gap, and 86400 encoded with width 4.
            Control910.plantConnection.lightTimerData = "0100" + light_time1 + light_time2 + "0000" + encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, startDate), 2)) +
                    encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, endDate), 2)) + encoder.tz16(encoder.zhto16(86400, 4));

            // Second span: the span from "00:00" to the off time, which becomes the length of the
            // record that starts at minute 0.
            light_time = DateTimeUtils.timeDifference("00:00", offTextTv.getText().toString());

            light_time1 = encoder.tz16(encoder.zhto16(Integer.valueOf(light_time.toString().split(":")[0]) * 60 + Integer.valueOf(light_time.toString().split(":")[1]), 2));
            // "0200" followed by "0000" sets minute 0 as the start of the second record; the rest
            // matches the first record.
            Control910.plantConnection.pendingLightTimerData = "02000000" + light_time1 + "0000" + encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, startDate), 2)) +
                    encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, endDate), 2)) + encoder.tz16(encoder.zhto16(86400, 4));

        }
        if (result == 1) {
            // Emptied so onStatusUpdated sends only the single record, even if an earlier send
            // left a split span behind.
            Control910.plantConnection.pendingLightTimerData = "";
            light_time = DateTimeUtils.timeDifference(onTextTv.getText().toString(), offTextTv.getText().toString());
            String light_time1 = encoder.tz16(encoder.zhto16(Integer.valueOf(onTextTv.getText().toString().split(":")[0]) * 60 + Integer.valueOf(onTextTv.getText().toString().split(":")[1]), 2));
            String light_time2 = encoder.tz16(encoder.zhto16(Integer.valueOf(light_time.toString().split(":")[0]) * 60 + Integer.valueOf(light_time.toString().split(":")[1]), 2));
            Control910.plantConnection.lightTimerData = "0100" + light_time1 + light_time2 + "0000" + encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, startDate), 2)) +
                    encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, endDate), 2)) + encoder.tz16(encoder.zhto16(86400, 4));

        }
        // Rejected times return before any water or heat data is built.
        if (result == 2) {
            loadingDialog.cancel();
            showMessage(getString(R.string.light_timer_error));
            return false;
        }

        // The displayed values carry a localized unit suffix, which is stripped before parsing;
        // for example, "6" hours becomes 6*3600 = 21600 seconds, which is encoded with width 4.
        int interval = Integer.valueOf(rTextTv.getText().toString().replace(getString(R.string.Minutes), ""));
        long duration = Long.valueOf(fTextTv.getText().toString().replace(getString(R.string.Hours), "")) * 3600;
        String waterOnHex = encoder.tz16(encoder.zhto16(Integer.valueOf(warterOnTextTv.getText().toString().split(":")[0]) * 60 + Integer.valueOf(warterOnTextTv.getText().toString().split(":")[1]), 2));
        String waterOffHex = encoder.tz16(encoder.zhto16(Integer.valueOf(warterOffTextTv.getText().toString().split(":")[0]) * 60 + Integer.valueOf(warterOffTextTv.getText().toString().split(":")[1]), 2));


        // The water on time must be strictly earlier than the off time within one day; "08:00" to
        // "08:00" gives 480 >= 480 and is rejected, and the window cannot cross midnight.
        if ((Integer.valueOf(warterOnTextTv.getText().toString().split(":")[0]) * 60) + Integer.valueOf(warterOnTextTv.getText().toString().split(":")[1]) >= (Integer.valueOf(warterOffTextTv.getText().toString().split(":")[0]) * 60) + Integer.valueOf(warterOffTextTv.getText().toString().split(":")[1])) {
            loadingDialog.cancel();
            showMessage(getString(R.string.water_timer_error));
            return false;
        }

        // Water record layout: "0100", on minute, runtime minutes, off minute, start gap, end gap,
        // and the frequency in seconds.
        Control910.plantConnection.waterTimerData =
                "0100" + waterOnHex + encoder.tz16(encoder.zhto16(interval, 2)) + waterOffHex +
                        encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, startDate), 2)) + encoder.tz16(encoder.zhto16(encoder.getGapCount(defaultDate, endDate), 2)) +
                        encoder.tz16(encoder.zhto16(duration, 4));

        // The unit suffix is removed; a °C value is a whole number, a °F one is converted whole.
        int low = (int) Float.parseFloat(lowTextTv.getText().toString().replace("℃", "").replace("°F", ""));
        int high = (int) Float.parseFloat(highTextTv.getText().toString().replace("℃", "").replace("°F", ""));
        String lowHex = "";
        String highHex = "";

        // With the Celsius preference off, the fields show °F, so both limits are converted to
        // Celsius and the fraction is dropped (a result of 19.9 becomes 19) before encoding.
        if (!getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("temperature", false)) {
            low = (int) temperatureConverter.toCelsius(Float.parseFloat(lowTextTv.getText().toString().replace("°F", "")));
            high = (int) temperatureConverter.toCelsius(Float.parseFloat(highTextTv.getText().toString().replace("°F", "")));


        }

        // Each limit is encoded with width 1, and unlike the timer fields it is not passed through
        // tz16.
        lowHex = encoder.zhto16(low, 1);
        highHex = encoder.zhto16(high, 1);

        Control910.plantConnection.heatRangeValue = lowHex + highHex;

        // Heat record: "8202", the two limit bytes and zero padding. It is sent to the server as
        // the last addplant argument for heat-capable types.
        Control910.plantConnection.reserved = "8202" + Control910.plantConnection.heatRangeValue + "0000000000000000000000000000";

        // The stored plan for this MAC is the base, so plan fields not set below keep their saved
        // values.
        sp_910 = getSharedPreferences("plan910", Context.MODE_PRIVATE);
        String storedPlan = sp_910.getString(getIntent().getStringExtra("plantMac"), "");
        plan = new planlist();
        Gson gson = new Gson();
        if (!storedPlan.equals("")) {
            plan = gson.fromJson(storedPlan, new TypeToken<planlist>() {
            }.getType());
        }


        // Creation time in whole seconds since the epoch, used as the plan ID, so every call makes
        // a new ID.
        plan.ID = System.currentTimeMillis() / 1000 + "";
        plan.Mac = getIntent().getStringExtra("plantMac");
        plan.Plan.PlantID = plant_id;
        plan.Plan.Starttime = beginDate.getText().toString().replace("/", "-");
        plan.Plan.Endtime = expDate.getText().toString().replace("/", "-");
        plan.Plan.Name = cloudGardenName.getText().toString();

        // Nutrition always gets a 04:00 notification and a cycle of "10", with the start date as
        // the add time.
        plan.Plan.Nutrition.Addtime = beginDate.getText().toString();
        plan.Plan.Nutrition.NotificationTime = "04:00";
        plan.Plan.Nutrition.Cycle = "10";


        // Frequency and runtime are stored as bare numbers, without the unit suffix.
        plan.Plan.Water.Frequency = fTextTv.getText().toString().replace(getString(R.string.Hours), "");
        plan.Plan.Water.Runtime = rTextTv.getText().toString().replace(getString(R.string.Minutes), "");


        // Limits are stored as whole Celsius values whatever unit is on screen.
        plan.Plan.Water.Low = low + "";
        plan.Plan.Water.High = high + "";
        plan.Plan.Water.Order = "5810" + Control910.plantConnection.waterTimerData;


        plan.Plan.Light.Opentime = onTextTv.getText().toString();
        plan.Plan.Light.Closetime = offTextTv.getText().toString();

        plan.Plan.Light.Order = "6810" + Control910.plantConnection.lightTimerData;

        // Order1 is only set here for a split light span, and emptied otherwise so a stored plan's
        // second record is dropped. It already includes the "6810" prefix.
        plan.Plan.Light.Order1 = "";
        if (result == 0) {
            plan.Plan.Light.Order1 = "6810" + Control910.plantConnection.pendingLightTimerData;
        }


        // Only serialized here; it is stored after the device writes finish, or never in vacation
        // mode.
        planJson = gson.toJson(plan);
        // Clearing first keeps the list from growing when validDate runs twice in one send and no
        // history is stored yet; a stored history replaces the list anyway.
        history_list.clear();

        sp_history = getSharedPreferences("plantHistory", Context.MODE_PRIVATE);
        String history_json = sp_history.getString(getIntent().getStringExtra("plantMac"), "");
        if (!history_json.equals("")) {
            history_list = gson.fromJson(history_json, new TypeToken<List<planHistory>>() {
            }.getType());

        }

        // The new plan is added as the current entry with an empty end time; earlier entries are
        // not changed.
        planHistory history = new planHistory();
        history.now = true;
        history.plan = plan;
        history.Endtime = "";
        history_list.add(history);


        historyJson = gson.toJson(history_list);
        try {
            // A parse failure here is only printed, and the method still returns true.
            formattedDate1 = DateTimeUtils.formatDate(beginDate.getText().toString());
            formattedDate2 = DateTimeUtils.formatDate(expDate.getText().toString());


            log("=====种植时间3====" + formattedDate1);
            log("=====种植时间4====" + DateTimeUtils.encodeDate(formattedDate1));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return true;
    }

    /**
     * Number picker for the water fields. isHours true offers 1 to 168 hours; false offers 1 to 120
     * minutes. The current value is preselected, or the first entry if it is not in the list.
     */
    private void showPVDialog( final boolean isHours) {
        // Stays 0, selecting the first entry, when the current value is not among the options.
        int index = 0;
        List<String> list = new ArrayList<>();
        //插入表盘
        if (isHours) {
            for (int i = 1; i <= 168; i++) {
                if (i < 10) {
                    list.add("" + i);
                } else {
                    list.add("" + i);
                }
                // The field text, with its unit suffix removed, is matched against each option;
                // for example, "12" selects index 11.
                if ((i + "").equals(fTextTv.getText().toString().replace(getString(R.string.Hours), ""))) {
                    index = list.size() - 1;

                }
            }
        } else {

            for (int i = 1; i <= 120; i++) {
                if (i < 10) {
                    list.add("" + i);
                } else {
                    list.add(i + "");
                }
                if ((i + "").equals(rTextTv.getText().toString().replace(getString(R.string.Minutes), ""))) {
                    index = list.size() - 1;

                }
            }
        }


        // The confirm button has no action; each scroll selection is written to the field at once
        // through the select listener.
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
        mBuilder.title(getString(R.string.duration));
        mBuilder.customView(R.layout.number_dialog, true);
        mBuilder.positiveText(R.string.confirms);
        //点击确定按钮的事件监听
        mBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

            }
        });

        MaterialDialog materialDialog = mBuilder.build();
        numberPicerView = (PickerView) materialDialog.getCustomView().findViewById(R.id.minute_pv);

        numberPicerView.setData(list);

        //选择监听
        numberPicerView.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {

                // The selected number is written back with the matching unit suffix, which
                // validDate strips again before parsing.
                if (isHours) {
                    fTextTv.setText(text + getString(R.string.Hours));
                } else
                    rTextTv.setText(text + getString(R.string.Minutes));

            }
        });

        //刚进入滑到当前值的位置
        numberPicerView.setSelected(index);
        materialDialog.show();
    }


    /**
     * Picker for the low or high heat limit, in the unit set by the "temperature" preference (true
     * means Celsius). It works like showPVDialog: the options are built, the current value is
     * preselected, and each selection is written to the field at once.
     */
    private void showTempature(final boolean isLow) {

        int index = 0;
        List<String> list = new ArrayList<>();
        final SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        if (isLow) {
            // Fahrenheit options start at 33.8 and step by 1.8, which matches 1 °C to 50 °C in
            // steps of one degree; each option is formatted with one decimal and a US decimal
            // point.
            if (!sp.getBoolean("temperature", false)) {
                list.clear();
                DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
                for (float j = 33.8f; j <= 122.0f; j = j + 1.8f) {
                    list.add(df.format(j));
                    // Matching uses the float's own text, for example "33.8", against the field
                    // with "°F" removed.
                    if ((j + "").equals(lowTextTv.getText().toString().replace("°F", ""))) {
                        index = list.size() - 1;
                    }
                }

            } else {
                list.clear();
                // Celsius options are the whole numbers 1 to 50.
                for (int i = 1; i <= 50; i++) {
                    if (i < 10) {
                        list.add("" + i);
                    } else {
                        list.add(i + "");
                    }
                    if ((i + "").equals(lowTextTv.getText().toString().replace("℃", ""))) {
                        index = list.size() - 1;
                    }
                }
            }
        } else {
            if (!sp.getBoolean("temperature", false)) {
                list.clear();
                DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
                // The same Fahrenheit grid as for the low limit, written as a while loop.
                float j = 33.8f;
                while (j <= 122.0f) {

                    list.add(df.format(j));
                    if ((j + "").equals(highTextTv.getText().toString().replace("°F", ""))) {
                        index = list.size() - 1;
                    }
                    j = j + 1.8f;
                }

            } else {

                list.clear();
                for (int i = 1; i <= 50; i++) {
                    if (i < 10) {
                        list.add("" + i);
                    } else {
                        list.add(i + "");
                    }
                    if ((i + "").equals(highTextTv.getText().toString().replace("℃", ""))) {
                        index = list.size() - 1;
                    }
                }
            }
        }


        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(this);
        mBuilder.title(getString(R.string.duration));
        mBuilder.customView(R.layout.number_dialog, true);
        mBuilder.positiveText(R.string.confirms);
        //点击确定按钮的事件监听
        mBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

            }
        });

        MaterialDialog materialDialog = mBuilder.build();
        tempPicerView = (PickerView) materialDialog.getCustomView().findViewById(R.id.minute_pv);

        tempPicerView.setData(list);

        //选择监听
        tempPicerView.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {

                // The preference is read again at selection time to choose the suffix that
                // validDate strips.
                if (isLow) {

                    if (!sp.getBoolean("temperature", false)) {

                        lowTextTv.setText(text + "°F");

                    } else {
                        lowTextTv.setText(text + "℃");
                    }

                } else {

                    if (!sp.getBoolean("temperature", false)) {

                        highTextTv.setText(text + "°F");

                    } else {
                        highTextTv.setText(text + "℃");
                    }


                }
            }
        });

        //刚进入滑到当前值的位置
        tempPicerView.setSelected(index);
        materialDialog.show();
    }

    /**
     * Sets up the server callback and fills the form from the "sc910CacheData" cache. It must run
     * after initView, because it writes into the views found there and replaces the default dates
     * set there.
     */
    private void setValue() {

        http = new MyMasterHttp(this);

        // Server replies come back through this one callback, keyed by the bundle's "type" value.
        http.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                String message = bundle.getString("message");
                // Only the addplant reply is handled. On "Success" the history entry is stored and
                // the screen closes; any other message is shown as is.
                if (bundle.getString("type").equals("addplant")) {

                    loadingDialog.cancel();
                    if (message.equals("Success")) {
                        // The history, with the new entry, is stored only after the server accepts
                        // the plan.
                        sp_history.edit().putString(getIntent().getStringExtra("plantMac"), historyJson).commit();
                        showMessage("OK");
                        finish();
                    } else {
                        showMessage(message);
                    }
                }

            }
        });
        userInfos.clear();
        userInfos = AccountStore.load(this);
        // Throws if the intent has no extras; the "plantMac" extra is also read again directly in
        // many places below.
        plantMac = getIntent().getExtras().getString("plantMac");
        // Cached keys fill the fields; a missing date or time key leaves that field empty.
        SharedPreferences sp = getSharedPreferences("sc910CacheData", Context.MODE_PRIVATE);
        cloudGardenName.setText(sp.getString("seedName", ""));
        beginDate.setText(sp.getString("startDate", ""));
        log("=====种植时间====" + beginDate.getText().toString());
        expDate.setText(sp.getString("endDate", ""));
        onTextTv.setText(sp.getString("lightStartTime", ""));
        offTextTv.setText(sp.getString("lightEndTime", ""));
        light_time = sp.getString("lightIntervalTime", "");
        // The number and its unit suffix are joined here, and validDate later strips the suffix
        // again.
        fTextTv.setText(sp.getString("waterTimes", "") + getString(R.string.Hours));
        rTextTv.setText(sp.getString("waterMinutes", "") + getString(R.string.Minutes));
        // Cached limits are taken as Celsius and converted for display when the Celsius preference
        // is off. In that branch, "Low" and "High" must hold numbers, since Float.parseFloat
        // throws on an empty string.
        if (!getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("temperature", false)) {

            lowTextTv.setText(temperatureConverter.toFahrenheit(Float.parseFloat(sp.getString("Low", ""))) + "°F");
            highTextTv.setText(temperatureConverter.toFahrenheit(Float.parseFloat(sp.getString("High", ""))) + "°F");

        } else {

            lowTextTv.setText(sp.getString("Low", "") + "℃");
            highTextTv.setText(sp.getString("High", "") + "℃");

        }


        plant_id = sp.getString("id", "");


    }

    /**
     * Binds the views, wires each row to onClick, builds the loading dialog, the pickers and the
     * post button, and registers the device listener.
     */
    private void initView() {
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Seed_Parameter));
        actionBar.setPostVisibility(true);
        actionBar.setPost(getString(R.string.add));
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name that is empty after trimming blocks the send and shows a prompt.
                if (!cloudGardenName.getText().toString().trim().equals("")) {
                    // Shown before validation, and every path that ends the send closes it: the
                    // failure branch below, the timeout, the error callbacks, or the server reply.
                    loadingDialog.show();
                    if (validDate()) {

                        // Outside vacation mode the device is programmed first and the upload
                        // follows at the end of the callback chain.
                        if (!Control910.vacationMode) {
                            isSending = true;
                            firstLightSent = false;
                            // The link is open already: connect() would listen twice and handle every reply twice.
                            Control910.plantConnection.reconnect();
                            // Ten seconds without a connect, status or control-failure callback
                            // triggers the connection-failure message.
                            handler.postDelayed(runnable, 10 * 1000);
                        } else {


                            // In vacation mode nothing is written to the device; the records just
                            // built are uploaded directly. Types 84 and 85 send an empty heat
                            // record, and other types send the one validDate built.
                            if (Control910.type.equals("84") || Control910.type.equals("85")) {
                                if (plan.Plan.Light.Order1.equals("")) {
                                    http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}", Control910.plantConnection.lightTimerData), MessageFormat.format("5810{0}", Control910.plantConnection.waterTimerData), "");
                                } else {
                                    http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}&{1}", Control910.plantConnection.lightTimerData, plan.Plan.Light.Order1), MessageFormat.format("5810{0}", Control910.plantConnection.waterTimerData), "");
                                }
                            } else {
                                if (plan.Plan.Light.Order1.equals("")) {
                                    http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}", Control910.plantConnection.lightTimerData), MessageFormat.format("5810{0}", Control910.plantConnection.waterTimerData), Control910.plantConnection.reserved);
                                } else {
                                    http.addplant(Aes.APIKEY, getIntent().getStringExtra("plantMac"), beginDate.getText().toString(), expDate.getText().toString(), cloudGardenName.getText().toString(), plant_id, MessageFormat.format("6810{0}&{1}", Control910.plantConnection.lightTimerData, plan.Plan.Light.Order1), MessageFormat.format("5810{0}", Control910.plantConnection.waterTimerData), Control910.plantConnection.reserved);
                                }
                            }
                        }


                    } else {
                        // Closes the dialog on a validation failure, which also covers the date
                        // check that does not close it itself.
                        loadingDialog.cancel();
                    }
                } else {

                    showMessage(getString(R.string.Please_input_the_plant_name));

                }


            }
        });

        cloudGardenImage = (ImageView) findViewById(R.id.iv_seedImage);
        cloudGardenName = (EditText) findViewById(R.id.et_seedName);
        startDateLinear = (LinearLayout) findViewById(R.id.lin_startDate);
        startDateLinear.setOnClickListener(this);
        endDateLinear = (LinearLayout) findViewById(R.id.lin_endDate);
        endDateLinear.setOnClickListener(this);
        fLinear = (LinearLayout) findViewById(R.id.lin_f);
        fLinear.setOnClickListener(this);
        rLinear = (LinearLayout) findViewById(R.id.lin_r);
        rLinear.setOnClickListener(this);
        lowLinear = (LinearLayout) findViewById(R.id.lin_low);
        lowLinear.setOnClickListener(this);
        highLinear = (LinearLayout) findViewById(R.id.lin_high);
        highLinear.setOnClickListener(this);
        beginDate = (TextView) findViewById(R.id.tv_startDate);
        expDate = (TextView) findViewById(R.id.tv_endDate);
        onTimeLinear = (LinearLayout) findViewById(R.id.lin_onTime);
        onTimeLinear.setOnClickListener(this);
        offTimeLinear = (LinearLayout) findViewById(R.id.lin_offTime);
        offTimeLinear.setOnClickListener(this);
        onTextTv = (TextView) findViewById(R.id.tv_onTime);
        offTextTv = (TextView) findViewById(R.id.tv_offTime);
        warterOnTimeLinear = (LinearLayout) findViewById(R.id.lin_warter_onTime);
        warterOnTimeLinear.setOnClickListener(this);
        warterOffTimeLinear = (LinearLayout) findViewById(R.id.lin_warter_offTime);
        warterOffTimeLinear.setOnClickListener(this);
        warterOnTextTv = (TextView) findViewById(R.id.tv_warter_onTime);
        warterOffTextTv = (TextView) findViewById(R.id.tv_warter_offTime);
        fTextTv = (TextView) findViewById(R.id.tv_f);
        rTextTv = (TextView) findViewById(R.id.tv_r);
        lowTextTv = (TextView) findViewById(R.id.tv_low);
        highTextTv = (TextView) findViewById(R.id.tv_high);

        tempLin = (LinearLayout) findViewById(R.id.lin_temp);

        // Types 84 and 85 have no heat control, so the temperature row is hidden and the write
        // chain skips the heat step.
        if (Control910.type.equals("84") || Control910.type.equals("85")) {
            tempLin.setVisibility(View.GONE);
        }


        loadingDialog = LoadingDialogs.create(this, getString(R.string.request_service));
        Calendar date = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates start as today in "yyyy-MM-dd"; setValue then replaces them with the cached
        // values.
        String time = simpleDateFormat.format(date.getTime());
        beginDate.setText(time);
        expDate.setText(time);
        // One time picker serves both light fields; clickTime, set in onClick, decides which one
        // gets the value.
        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                String hour = hourOfDay + "";
                String minu = minute + "";
                // Hours and minutes are padded to two digits, so the field holds "HH:MM"; for
                // example, 7 and 5 become "07:05", the form validDate splits on ":".
                if (hour.length() == 1) {
                    hour = "0" + hour;
                }

                if (minu.length() == 1) {
                    minu = "0" + minu;
                }

                if (clickTime == 0) {
                    onTextTv.setText(hour + ":" + minu);
                } else
                    offTextTv.setText(hour + ":" + minu);

            }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);

        // Same formatting as the light picker, but it fills the water window fields chosen by
        // clickWarterTime.
        warterTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                String hour = hourOfDay + "";
                String minu = minute + "";
                if (hour.length() == 1) {
                    hour = "0" + hour;
                }

                if (minu.length() == 1) {
                    minu = "0" + minu;
                }

                if (clickWarterTime == 0) {
                    warterOnTextTv.setText(hour + ":" + minu);
                } else
                    warterOffTextTv.setText(hour + ":" + minu);

            }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The picker's month starts at 0, so 1 is added before padding; for example, index
                // 2 becomes "03".
                String month = (monthOfYear + 1) + "";
                String day = dayOfMonth + "";
                if (month.length() == 1) {
                    month = "0" + month;
                }

                if (day.length() == 1) {
                    day = "0" + day;
                }
                if (clickDate == 0) {
                    beginDate.setText(year + "-" + month + "-" + day);

                } else {
                    expDate.setText(year + "-" + month + "-" + day);
                }

            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        // Device callbacks go to this screen's listener from this point on.
        Control910.plantConnection.setListener(listner);
    }

    @Override
    public void onClick(View v) {
        // Each row sets the matching selector flag before opening its shared picker, so the
        // picker's callback writes into the right field.
        switch (v.getId()) {
            case R.id.lin_startDate:
                clickDate = 0;
                datePickerDialog.show();
                break;
            case R.id.lin_endDate:
                clickDate = 1;
                datePickerDialog.show();
                break;
            case R.id.lin_onTime:
                clickTime = 0;
                timePickerDialog.show();
                break;
            case R.id.lin_offTime:
                clickTime = 1;
                timePickerDialog.show();
                break;
            case R.id.lin_f:
                showPVDialog(true);
                break;
            case R.id.lin_r:
                showPVDialog(false);
                break;
            case R.id.lin_warter_onTime:
                clickWarterTime = 0;
                warterTimePickerDialog.show();
                break;
            case R.id.lin_warter_offTime:
                clickWarterTime = 1;
                warterTimePickerDialog.show();
                break;
            case R.id.lin_low:
                showTempature(true);
                break;

            case R.id.lin_high:
                showTempature(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seed_parameter_activity);
        // initView must come first: setValue writes into the views it finds, and its cached dates
        // replace the defaults set there.
        initView();
        setValue();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The listener is set again when the screen returns to the foreground, so device callbacks
        // reach this screen.
        Control910.plantConnection.setListener(listner);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
