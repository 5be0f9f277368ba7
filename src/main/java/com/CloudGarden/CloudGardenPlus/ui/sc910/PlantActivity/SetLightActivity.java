/*
 * Provides a screen for setting a plant device's daily light on and off times, switching the
 * light, and browsing the light's event history. onCreate builds the views, restores the plan
 * saved in the "plan910" preferences under the intent's "plantMac", and requests history through
 * MyMasterHttp. Save runs buildOrder, which encodes the chosen times into one or two orders on the
 * static Control910.plantConnection. The device's answer comes back through controlListener, which
 * may send the second order and then saves and uploads the plan. The server's reply to updateplant
 * closes the screen. A delayed timeoutTask closes the loading dialog if no answer comes within
 * 5000 ms. In vacation mode the device step is skipped and the plan goes straight to updateplant.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.DateTimeUtils;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.histories;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.ControlListener;
import com.CloudGarden.CloudGardenPlus.view.RoundProgressBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for the on-time row, the off-time row and the light frame. Reads and writes the
 * static state on Control910, such as the connection, the offline and vacation flags, and the
 * waiting overlay.
 */
public class SetLightActivity extends BaseActivity implements View.OnClickListener
{
    private MyMasterHttp masterHttp;
    private MyAcitonBar actionBar;
    private Dialog loadingDialog;
    private RoundProgressBar brightnessBar;
    private LinearLayout onTimeLayout, offTimeLayout;
    private FrameLayout lightFrame;
    private TextView onTimeText, offTimeText;
    private TextView ledStateText;
    private TimePickerDialog timePicker;
    /**
     * Tells the shared time picker which text to write: 0 is the on time and any other value is
     * the off time. onClick sets it just before the picker is shown.
     */
    private int pickerTarget = 0;
    /**
     * Filled by loadPlan from the stored order in MM/dd/yyyy form and parsed again by buildOrder.
     * While they are still empty, the parse in buildOrder throws. The exception is caught and
     * printed, and the day values there stay null.
     */
    private String startDate = "";
    private String endDate = "";
    private String onTime = "";
    private String offTime = "";
    /**
     * Span of the stored light order as HH:mm, used by loadPlan to rebuild offTime.
     */
    private String duration = "";
    private RecyclerView historyList;
    private ProgressBar loadingBar;
    private SpringView springView;
    private HistoryAdapter historyAdapter;
    /**
     * JSON of the edited plan, set by buildOrder. The local variables of the same name in loadPlan
     * and buildOrder hide this field inside those methods.
     */
    String planJson;
    /**
     * Opened by buildOrder on the "plan910" file, the same store loadPlan reads.
     */
    SharedPreferences prefs;

    /**
     * Registered with Control910.plantConnection in onResume. Only the connection, status, light
     * on/off and light-timer-set callbacks do anything; every other callback is empty.
     */
    private ControlListener controlListener = new ControlListener() {
        @Override
        public void onConnected() {
            // Hides the shared waiting overlay and clears the flag that the Save button checks
            // before it builds or sends anything.
            Control910.waitLayout.setVisibility(View.GONE);
            Control910.deviceOffline=false;
        }

        @Override
        public void onDisconnected()
        {
            // With deviceOffline true, Save only shows a connection failure message.
            Control910.waitLayout.setVisibility(View.VISIBLE);
            Control910.deviceOffline=true;
        }

        @Override
        public void onStatusUpdated() {
            // lightStatus "0" means on throughout this class, and any other value is shown as off.
            if (Control910.plantConnection.lightStatus.equals("0"))
            {
                // Only the circle colour changes here. The ring's progress is set by onLightOn,
                // onLightOff and loadPlan.
                ledStateText.setText("ON");
                brightnessBar.setCricleColor(Color.YELLOW);
            } else
                {
                    ledStateText.setText("OFF");
                    brightnessBar.setCricleColor(Color.GRAY);
                }
        }

        @Override
        public void onLightOn() {
            ledStateText.setText("ON");
            // Records the new state in the same form ("0" on, "1" off) that loadPlan and
            // onStatusUpdated read.
            Control910.plantConnection.lightStatus="0";
            // A full ring for on, against the maximum of 100 set in initViews.
            brightnessBar.setProgress(100);
        }

        @Override
        public void onLightOff() {
            ledStateText.setText("OFF");
            // "1" is written for off, and loadPlan and onStatusUpdated treat any value other than
            // "0" as off.
            Control910.plantConnection.lightStatus="1";
            brightnessBar.setProgress(0);
        }

        @Override
        public void onLightTimerSet() {
            // Needs buildOrder to have set prefs, planJson and plan first. While pendingLightTimerData
            // holds text, that order is sent and nothing is saved yet. Once it is empty, the plan
            // is stored locally and uploaded, with a second order joined to the first by &.
            timeoutHandler.removeCallbacks(timeoutTask);

            if(Control910.plantConnection.pendingLightTimerData.equals("")){
                // commit writes synchronously, so the plan is stored before the upload starts. The
                // key is the same intent MAC that loadPlan reads.
                prefs.edit().putString(getIntent().getStringExtra("plantMac"), planJson).commit();
                if(plan.Plan.Light.Order1.equals("")){
                    // Only the plan ID and the light order are passed; every other argument is an
                    // empty string. The reply arrives in the initViews callback with type
                    // "updateplant".
                    masterHttp.updateplant(Aes.APIKEY,plan.ID,"",plan.Plan.Light.Order,"","","","");
                }else{
                    masterHttp.updateplant(Aes.APIKEY,plan.ID,"",plan.Plan.Light.Order+"&"+plan.Plan.Light.Order1,"","","","");
                }
            }else{
                // The timeout for the first order was removed above, so a new 5000 ms timeout is
                // posted to cover this second request.
                Control910.plantConnection.requestLightTimerSet1();
                timeoutHandler.postDelayed(timeoutTask, 5000);
            }

        }

        @Override
        public void onLightTimerSetFailed() {
            // Removing the timeout first stops timeoutHandler from showing a second failure
            // message after this one.
            timeoutHandler.removeCallbacks(timeoutTask);
            showMessage("Err");
            loadingDialog.dismiss();
        }


        @Override
        public void onRecordReceived(String record) {

        }

        @Override
        public void onLightTimerRead(String timer) {

        }
        @Override
        public void onWaterTimerRead(String timer) {

        }

        @Override
        public void onLightControlFailed() {

        }

        @Override
        public void onWaterOn() {

        }

        @Override
        public void onWaterOff() {

        }

        @Override
        public void onHeatOffFailed() {

        }
        @Override
        public void onHeatOn() {

        }

        @Override
        public void onHeatOff() {

        }

        @Override
        public void onHeatRangeSet() {

        }

        @Override
        public void onHeatRangeSetFailed() {

        }

        @Override
        public void onHeatRangeRead() {

        }

        @Override
        public void onHeatRangeReadFailed() {

        }

        @Override
        public void onTimeSynced() {

        }

        @Override
        public void onLightTimerReadFailed() {

        }

        @Override
        public void onLightTimerCleared() {

        }




        @Override
        public void onWaterTimerSet() {

        }

        @Override
        public void onWaterTimerSetFailed() {

        }

        @Override
        public void onRecordReadFailed() {

        }

        @Override
        public void onHeatOnFailed() {

        }

        @Override
        public void onLightTimerClearFailed() {

        }

        @Override
        public void onTimeSyncFailed() {

        }

        @Override
        public void onDeviceBoot() {

        }

        @Override
        public void onWaterTimerCleared() {

        }

        @Override
        public void onControlFailed() {

        }

        @Override
        public void onWaterTimerReadFailed() {

        }

        @Override
        public void onWaterTimerClearFailed() {

        }
    };

    /**
     * Set by buildOrder from startDate and endDate through DateTimeUtils.encodeDate.
     */
    String startDateCode = "";
    String endDateCode = "";
    /**
     * Scratch HH:mm span reused by buildOrder for each order it builds. It is split on ':' and
     * turned into minutes.
     */
    String tempTime = "";
    /**
     * Replaced by the stored plan in loadPlan and buildOrder when the preferences hold one for
     * this MAC. Otherwise this default instance is read and edited.
     */
    planlist plan = new planlist();
    /**
     * Backing list for HistoryAdapter. Each successful history reply clears and refills it, so the
     * list shows only the latest reply and earlier pages are not kept alongside it.
     */
    List<histories> histories = new ArrayList<>();
    /**
     * Record count sent with each history request. A refresh resets it to 50 and each load-more
     * adds 50, so two load-mores in a row ask for 150.
     */
    int pageSize = 50;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = AppConfig.getImageOptions();

    /**
     * Displays url in the holder's image view. When loading completes, the bitmap is set again on
     * the view that holder.getView finds by resId. The other image-loading callbacks and the
     * progress callback do nothing.
     */
    private void loadImage(String url, final int resId, DisplayImageOptions options, final ItemViewHolder holder) {
        imageLoader.displayImage(url, holder.getImageView(resId), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                ((ImageView) holder.getView(resId)).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
            }
        });
    }

    /**
     * Created during construction with no looper argument, so it uses the thread that built the
     * activity. That is why it can touch the dialog and show a message. Any message it receives
     * means the device did not answer in time.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.cancel();
            showMessage(getString(R.string.connection_failed));
        }
    };

    /**
     * Posted with a 5000 ms delay after each timer request. It only forwards to timeoutHandler,
     * and removeCallbacks(timeoutTask) in the listener cancels it while it is still pending.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            timeoutHandler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_light_activity);
        // Must run first, because it creates masterHttp and finds the texts that loadPlan fills
        // and requestHistories relies on.
        initViews();
        loadPlan();
        requestHistories();
    }

    private void loadPlan() {
        // The same file and key that buildOrder and onLightTimerSet use, so a plan saved there is
        // read back here on the next visit.
        SharedPreferences sharedPreferences = getSharedPreferences("plan910", MODE_PRIVATE);
        String planJson = sharedPreferences.getString(getIntent().getStringExtra("plantMac"), "");
        Gson gson = new Gson();
        if (!planJson.equals(""))
            plan = gson.fromJson(planJson, new TypeToken<planlist>() {}.getType());
        // Without a stored light order there are no times to show.
        if (!plan.Plan.Light.Order.equals("")) {
            // Drops the same 4-character prefix that buildOrder adds, so the indexes below match
            // lightTimerData. Positions 4-8 hold the on time, 8-12 the span, 16-20 the start day
            // and 20-24 the end day.
            String lightOrder = plan.Plan.Light.Order.substring(4);
            // Reverses the Aes.tz16 step used when encoding, reads the result as base-16, and
            // turns that gap from 01/01/2000 back into a date string, mirroring Aes.getGapCount in
            // buildOrder.
            startDate = Aes.getDateStr("01/01/2000", Integer.parseInt(Aes.tz16(lightOrder.substring(16, 20)), 16));
            endDate = Aes.getDateStr("01/01/2000", Integer.parseInt(Aes.tz16(lightOrder.substring(20, 24)), 16));
            onTime = DateTimeUtils.hexToTime(lightOrder.substring(4, 8));
            duration = DateTimeUtils.hexToTime(lightOrder.substring(8, 12));
            // For a single span, the off time is rebuilt from the on time plus the stored span.
            offTime = DateTimeUtils.addTime(onTime, duration);
            // An all-day plan's second order starts at 00:00, so that order's span alone gives the
            // off time. Its span is read from the same 8-12 slot after the prefix is dropped.
            if (!plan.Plan.Light.Order1.equals("")) {
                duration = DateTimeUtils.hexToTime(plan.Plan.Light.Order1.substring(4).substring(8, 12));
                offTime = DateTimeUtils.addTime("00:00", duration);
            }
        }
        onTimeText.setText(onTime);
        offTimeText.setText(offTime);
        // The light state shown comes from the live connection, not from the stored plan.
        if (Control910.plantConnection.lightStatus.equals("0")) {
            ledStateText.setText("ON");
            brightnessBar.setProgress(100);
        } else {
            ledStateText.setText("OFF");
            brightnessBar.setProgress(0);
        }
    }
    /**
     * Builds a language tag from the default Locale. zh gets -CN or -TW and pt gets -BR or -PT for
     * the matching country. Any other pair returns only the language code, so zh with country HK
     * returns "zh".
     */
    private String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String langCode = locale.getLanguage();
        String countryCode = locale.getCountry().toLowerCase();
        if ("zh".equals(langCode)) {
            if ("cn".equals(countryCode)) {
                langCode = "zh-CN";
            } else if ("tw".equals(countryCode)) {
                langCode = "zh-TW";
            }
        } else if ("pt".equals(langCode)) {
            if ("br".equals(countryCode)) {
                langCode = "pt-BR";
            } else if ("pt".equals(countryCode)) {
                langCode = "pt-PT";
            }
        }
        return langCode;
    }
    /**
     * Sets up the history list, pull-to-refresh, the HTTP callback, the Save button and the time
     * picker.
     */
    private void initViews() {
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        // Stays visible until the first history reply of any outcome hides it.
        loadingBar.setVisibility(View.VISIBLE);
        historyList = (RecyclerView) findViewById(R.id.re_postList);
        historyAdapter = new HistoryAdapter();
        LinearLayoutManager postListLayoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(postListLayoutManager);
        historyList.setAdapter(historyAdapter);

        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                pageSize = 50;
                // The server is asked for "cn" only for zh-CN and zh-TW; every other locale gets
                // "en".
                if (isChineseLocale())
                    masterHttp.getplantdevicehistories(Aes.APIKEY, "Light", pageSize + "", getIntent().getStringExtra("plantMac"),"cn");
                else
                    masterHttp.getplantdevicehistories(Aes.APIKEY, "Light", pageSize + "", getIntent().getStringExtra("plantMac"),"en");
            }

            @Override
            public void onLoadmore()
            {
                // The request asks for the larger total again, and the callback replaces the list
                // with the reply.
                pageSize = pageSize + 50;
                if (isChineseLocale())
                    masterHttp.getplantdevicehistories(Aes.APIKEY, "Light", pageSize + "", getIntent()
                            .getStringExtra("plantMac"), "cn");
                else
                    masterHttp.getplantdevicehistories(Aes.APIKEY, "Light", pageSize + "", getIntent()
                            .getStringExtra("plantMac"), "en");

            }
        });
        //Give the list the SpringView.Header and Footer.

        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));

        // Created here, before requestHistories in onCreate uses it.
        masterHttp = new MyMasterHttp(this);
        // One callback serves every request and branches on the "type" string. Types other than
        // the two below are ignored.
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                String message = data.getString("message");
                String type = data.getString("type");

                if (type.equals("updateplant")) {
                    // Both the device path and the vacation path end here, so the dialog closes
                    // whatever the message is.
                    loadingDialog.cancel();
                    if (message.equals("Success")) {
                        showMessage("OK");
                        // The screen closes only after a successful upload. On any other message
                        // it stays open, so Save can be tried again.
                        finish();
                    } else {
                        showMessage(message);
                    }
                }
                if (type.equals("getplantdevicehistories")) {
                    loadingBar.setVisibility(View.GONE);
                    if (message.equals("Success")) {
                        Gson gson = new Gson();
                        String jsondata = data.getString("data");
                        // Cleared first, so the adapter shows exactly the records in this reply.
                        histories.clear();
                        List<histories> list = gson.fromJson(jsondata,
                                new TypeToken<List<histories>>() {
                                }.getType());
                        histories.addAll(list);
                        historyAdapter.notifyDataSetChanged();
                        // Ends the header or footer animation. It is called only on success, not
                        // on a failed reply.
                        springView.onFinishFreshAndLoad();

                    } else {
                        showMessage(message);
                    }
                }
            }
        });

        loadingDialog = LoadingDialogs.create(this, getString(R.string.request_service));

        brightnessBar = (RoundProgressBar) findViewById(R.id.roundProgressBar2);

        // Starts grey and empty. loadPlan then sets the progress from the light state, and
        // onStatusUpdated recolours the circle.
        brightnessBar.setCricleColor(Color.GRAY);
        brightnessBar.setCricleProgressColor(Color.YELLOW);
        brightnessBar.setMax(100);
        brightnessBar.setProgress(0);

        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Lighting_settings));
        actionBar.setPost(getString(R.string.Save));
        actionBar.setPostVisibility(true);
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While offline, nothing is built, sent or shown as loading.
                if(!Control910.deviceOffline) {
                    loadingDialog.show();
                    if (buildOrder()) //if True, Set the relevant attribute
                    {
                        // In vacation mode the device is not contacted. The plan goes straight to
                        // the server, without the preferences write done in onLightTimerSet.
                        if(!Control910.vacationMode){
                            // The answer to this order arrives as onLightTimerSet or
                            // onLightTimerSetFailed on controlListener.
                            Control910.plantConnection.requestLightTimerSet();
                            // If neither onLightTimerSet nor onLightTimerSetFailed removes this
                            // within 5000 ms, timeoutTask closes the dialog and reports a
                            // connection failure.
                            timeoutHandler.postDelayed(timeoutTask, 5000);
                        }else{
                            // Joins the two orders with & as onLightTimerSet does; a single span
                            // sends Order alone.
                            if (plan.Plan.Light.Order1.equals("")) {
                                masterHttp.updateplant(Aes.APIKEY, plan.ID, "", plan.Plan.Light.Order, "", "", "", "");
                            } else {

                                masterHttp.updateplant(Aes.APIKEY, plan.ID, "", plan.Plan.Light.Order + "&" + plan.Plan.Light.Order1, "", "", "", "");
                            }
                        }
                    } else
                        loadingDialog.cancel();
                }else{
                    // Shown without opening the loading dialog.
                    showMessage(getString(R.string.connection_failed));
                }

            }
        });

        onTimeText = (TextView) findViewById(R.id.tv_onTime);
        offTimeText = (TextView) findViewById(R.id.tv_offTime);

        onTimeLayout = (LinearLayout) findViewById(R.id.lin_onTime);
        onTimeLayout.setOnClickListener(this);

        offTimeLayout = (LinearLayout) findViewById(R.id.lin_offTime);
        offTimeLayout.setOnClickListener(this);

        lightFrame = (FrameLayout) findViewById(R.id.fl_light);
        lightFrame.setOnClickListener(this);

        ledStateText = (TextView) findViewById(R.id.tv_ledState);

        // The picker first opens at the time the screen was built, in 24-hour mode (the final
        // true).
        Calendar calendar = Calendar.getInstance();

        timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads each part to two digits, so 7 and 5 become 07:05. This is the HH:mm form
                // that buildOrder splits on ':'.
                String hour = hourOfDay + "";
                String minu = minute + "";
                if (hour.length() == 1) {
                    hour = "0" + hour;
                }
                if (minu.length() == 1) {
                    minu = "0" + minu;
                }
                // Only the text changes here. Nothing is sent until Save.
                if (pickerTarget == 0) {
                    onTimeText.setText(hour + ":" + minu);
                } else {
                    offTimeText.setText(hour + ":" + minu);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
    }

    /**
     * Turns the on/off texts into one or two device orders on Control910.plantConnection and into
     * the plan JSON that onLightTimerSet saves. When compareTimes gives 2, it writes no order or
     * plan field and returns false.
     */
    private boolean buildOrder() {
        boolean result = true;
        // Matches the strings that loadPlan creates and the fixed base date below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy"); //start ~ end date
        Date baseDate = null;
        Date endDay = null;
        Date startDay = null;
        try {
            // All three parses share one try. If startDate fails, endDate is not parsed, and both
            // day values stay null.
            baseDate = simpleDateFormat.parse("01/01/2000");
            startDay = simpleDateFormat.parse(startDate);
            endDay = simpleDateFormat.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The result picks the case. 0 splits the plan into two orders across midnight, 1 is a
        // single span, and 2 is rejected. Other values build no order but still reach the plan
        // update.
        int timerType = DateTimeUtils.compareTimes(onTimeText.getText().toString(), offTimeText.getText().toString());
        if (timerType == 0) //全天
        {
            // In case 0, an on time of 22:00 gives timeDifference to 24:00, which is a first span
            // of 02:00.
            tempTime = DateTimeUtils.timeDifference(onTimeText.getText().toString(), "24:00");
            String onTimeHex = Aes.tz16(Aes.zhto16((Integer.valueOf(onTimeText.getText().
                    toString().split(":")[0]) * 60 + Integer.valueOf(onTimeText.getText().toString().split(":")[1])),2));
            // Span in minutes, 2*60+0 = 120 in that example. The on time goes before it as 22*60 =
            // 1320, and both are appended in the positions loadPlan reads back.
            String spanHex = Aes.tz16(Aes.zhto16((Integer.valueOf(tempTime.toString().split(":")[0]) * 60 + Integer.valueOf(tempTime.toString().split(":")[1])),2));

            /**  First order 关灯时间是那一刻 **/
            Control910.plantConnection.lightTimerData = "01" +   "00"   + onTimeHex + spanHex + "0000" +
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(baseDate, startDay), 2)) +
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(baseDate, endDay), 2)) +
                    Aes.tz16(Aes.zhto16(86400, 4));

            /**  Second order: from 00:00 to the off time **/
            tempTime = DateTimeUtils.timeDifference("00:00", offTimeText.getText().toString());
            // Minutes from 00:00 to the off time, so an off time of 06:00 gives 360. It fills the
            // span slot, with 0000 in the on-time slot.
            String secondSpanHex = Aes.tz16(Aes.zhto16((Integer.valueOf(tempTime.toString().split(":")[0]) * 60 + Integer.valueOf(tempTime.toString().split(":")[1])),2));

            // This order is sent only after the device acknowledges the first one, from
            // onLightTimerSet.
            Control910.plantConnection.pendingLightTimerData = "02" + "00" + "0000" + secondSpanHex + "0000" +
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(baseDate, startDay), 2)) +
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(baseDate, endDay), 2)) +
                    Aes.tz16(Aes.zhto16(86400, 4));
        }

        if (timerType == 1)  //一般时段
        {
            // Cleared so that onLightTimerSet saves after this single order, rather than sending
            // a second order left over from an earlier save.
            Control910.plantConnection.pendingLightTimerData = "";
            tempTime = DateTimeUtils.timeDifference(onTimeText.getText().toString(), offTimeText.getText().toString());
            String onTimeHex = Aes.tz16(Aes.zhto16((Integer.valueOf(onTimeText.getText().toString().split(":")[0]) * 60 + Integer.valueOf(onTimeText.getText().toString().split(":")[1])),2));
            // The length of the on span in minutes, e.g. 08:00 to
            // 18:00 gives 600.
            String spanHex = Aes.tz16(Aes.zhto16((Integer.valueOf(tempTime.toString().split(":")[0]) * 60 + Integer.valueOf(tempTime.toString().split(":")[1])),2));
            // Same layout as the first order of case 0, with the span running from the on time to
            // the off time, so loadPlan can rebuild the off time from the two.
            Control910.plantConnection.lightTimerData = "01" +  "00" + onTimeHex + spanHex + "0000" +
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(baseDate, startDay), 2)) +
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(baseDate, endDay), 2)) +
                    Aes.tz16(Aes.zhto16(86400, 4));
        }

        // No order is sent. The click handler cancels the dialog when it gets false.
        if (timerType == 2) {
            result = false;
            showMessage(getString(R.string.light_timer_error));
        } else   //if true, set all the necessary attribute to the value.
        {
            // Reloads the stored plan so its other fields keep their saved values. If nothing is
            // stored, the current plan object is edited instead.
            prefs = getSharedPreferences("plan910", MODE_PRIVATE);
            String planJson = prefs.getString(getIntent().getStringExtra("plantMac"), "");
            Gson gson = new Gson();
            if (!planJson.equals(""))
                plan = gson.fromJson(planJson, new TypeToken<planlist>() {
                }.getType());
            // Mac, times and orders are rewritten on every save. Order1 is emptied before case 0
            // refills it, so a single span never carries an old second order.
            plan.Mac = getIntent().getStringExtra("plantMac");
            plan.Plan.Light.Opentime = onTimeText.getText().toString();
            plan.Plan.Light.Closetime = offTimeText.getText().toString();
            // Stored with the same 4-character prefix that loadPlan strips.
            plan.Plan.Light.Order = ("6810" + Control910.plantConnection.lightTimerData);
            plan.Plan.Light.Order1 = "";
            if (timerType == 0)
                plan.Plan.Light.Order1 = ("6810" + Control910.plantConnection.pendingLightTimerData);
            // Kept in the field for onLightTimerSet, which writes it to prefs only after the
            // device accepts the order.
            this.planJson = gson.toJson(plan);
            try {
                // A ParseException from either date is printed and does not change the result.
                startDateCode = DateTimeUtils.encodeDate(startDate);
                endDateCode = DateTimeUtils.encodeDate(endDate);
                printLog("=====种植时间3====" + startDateCode);
                printLog("=====种植时间4====" + DateTimeUtils.decodeDate(startDateCode));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Asks for the first pageSize records of "Light" history for this device. The reply is handled
     * by the callback set in initViews.
     */
    private void requestHistories()
    {
        if (isChineseLocale())
            masterHttp.getplantdevicehistories(Aes.APIKEY, "Light", pageSize + "", getIntent()
                    .getStringExtra("plantMac"), "cn");
        else
            masterHttp.getplantdevicehistories(Aes.APIKEY, "Light", pageSize + "", getIntent()
                    .getStringExtra("plantMac"), "en");
    }


    /**
     * True only for the tags zh-CN and zh-TW from getLanguageCode. Plain "zh" and any other region
     * count as false.
     */
    public boolean isChineseLocale()
    {
        boolean result = false;
        String lang = getLanguageCode();
        if (lang != null && (lang.trim().equals("zh-CN") || lang
                .trim().equals("zh-TW"))) {
            result = true;
        }
        return result;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_onTime:
                // The same picker serves both rows, so pickerTarget must be set before each show.
                pickerTarget = 0; //0 for Ontime, 1 for offtime
                timePicker.show();
                break;
            case R.id.lin_offTime:
                pickerTarget = 1;
                timePicker.show();
                break;
            // The screen changes only when controlListener later receives onLightOn or onLightOff.
            case R.id.fl_light:
                Control910.plantConnection.requestLightControl();
                break;
        }
    }

    /**
     * Each row shows a date header only when its local date differs from the row above, and a
     * divider only when the row below has the same date.
     */
    class HistoryAdapter extends RecyclerView.Adapter {
        public ItemViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            return ItemViewHolder.create(SetLightActivity.this, viewGroup, R.layout.history_fragment_item);
        }

        public void bindHolder(ItemViewHolder holder, int position) {
            histories entry = histories.get(position);
            histories previous = null;
            histories next = null;
            if (position + 1 < histories.size()) {
                next = histories.get(position + 1);
            }
            if (position - 1 >= 0) {
                previous = histories.get(position - 1);
            }
            if (previous == null) {
                // The record's TimeStampInt plus Aes.getutc2000() gives the value that utc2Local
                // formats and that getTimesmorning is compared with.
                long tsptime = Long.valueOf(entry.TimeStampInt) + Aes.getutc2000();
                String timestamp = Aes.utc2Local(tsptime, "MM/dd/yyyy HH:mm");
                // The first row shows "Today" instead of a date when its time is at or after
                // Aes.getTimesmorning().
                if (Aes.getTimesmorning() <= tsptime) {
                    holder.setText(R.id.tv_date, "Today");
                    holder.setText(R.id.tv_time, timestamp.split(" ")[1]);
                } else {
                    holder.setText(R.id.tv_date, timestamp.split(" ")[0]);
                    holder.setText(R.id.tv_time, timestamp.split(" ")[1]);
                }
                holder.setVisible(R.id.lin_showDate, true);
            } else
                {
                long tsptime = Long.valueOf(entry.TimeStampInt) + Aes.getutc2000();// utc time
                long tsptime_forward = Long.valueOf(previous.TimeStampInt) + Aes.getutc2000();// utc time
                // Compares local calendar dates, not raw times, so two records a few minutes apart
                // on either side of midnight still get separate headers.
                if ((Aes.utc2Local(tsptime, "MM/dd/yyyy")).equals(Aes.utc2Local(tsptime_forward, "MM/dd/yyyy"))) {
                    String timestamp = Aes.utc2Local(tsptime, "MM/dd/yyyy HH:mm");
                    holder.setVisible(R.id.lin_showDate, false);
                    holder.setText(R.id.tv_time, (timestamp).split(" ")[1]);
                } else {
                    String timestamp = Aes.utc2Local(tsptime, "MM/dd/yyyy HH:mm");
                    holder.setVisible(R.id.lin_showDate, true);
                    holder.setText(R.id.tv_date, timestamp.split(" ")[0]);

                    holder.setText(R.id.tv_time, (timestamp).split(" ")[1]);
                }
            }
            // The last row never shows a divider.
            if (next == null) {
                holder.setVisible(R.id.v_line, false);
            } else {
                long tsptime = Long.valueOf(entry.TimeStampInt) + Aes.getutc2000();// utc time
                long tsptime_next = Long.valueOf(next.TimeStampInt) + Aes.getutc2000();// utc time
                if (!(Aes.utc2Local(tsptime, "MM/dd/yyyy")).equals(Aes.utc2Local(tsptime_next, "MM/dd/yyyy"))) {
                    holder.setVisible(R.id.v_line, false);
                } else {
                    holder.setVisible(R.id.v_line, true);
                }
            }
            holder.setText(R.id.tv_lockName, entry.Message);
            // The Icon URL is loaded into the row's state image.
            loadImage(entry.Icon, R.id.iv_lockState, displayOptions, holder);
        }

        @Override
        public int getItemCount() {
            return histories.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns the ItemViewHolder from
            // createHolder.
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume rather than once in onCreate, so device callbacks reach this screen
        // whenever it comes back to the front.
        Control910.plantConnection.setListener(controlListener);
    }
    @Override
    protected void onStop() {
        super.onStop();

    }
}
