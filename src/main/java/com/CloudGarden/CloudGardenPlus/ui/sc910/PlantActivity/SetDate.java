/*
 * Lets the user pick a plant plan's end date, shows how far through the plan today is, and saves
 * the new end date to the device and the server. The save button rebuilds the plan from the
 * "plan910" preferences keyed by the "plantMac" extra and patches the end day into each order
 * string. In vacation mode the orders go straight to the server. Otherwise the activity reconnects
 * the shared Control910.plantConnection and steps through its callbacks: status update, then one
 * or two light timer writes, then the water timer write, then the server update. A successful
 * server update closes the screen. The connection listener is set in onResume, so it is in place
 * before those callbacks arrive.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.ControlListener;
import com.CloudGarden.CloudGardenPlus.view.RoundProgressBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SetDate extends BaseActivity implements View.OnClickListener {
    private LinearLayout onTimeLayout;
    private LinearLayout offTimeLayout;
    TextView startText;
    TextView endText;
    TextView totalText;
    private RoundProgressBar progressBar;
    SharedPreferences prefs;
    private DatePickerDialog datePicker;
    planlist plan;
    MyMasterHttp http;
    private MyAcitonBar actionBar;
    private Dialog loadingDialog;
    /**
     * Serialized plan as last rebuilt by updatePlanDates, kept so onWaterTimerSet writes exactly
     * the data that was handed to the device.
     */
    String planJson;
    private String lastMessage="";
    private String lastType="";
    /**
     * Set once the extra light write has been requested in onLightTimerSet, so the next light
     * confirmation moves on to the water timer; cleared at the start of each device save.
     */
    private boolean firstLightSent = false;

    private void initViews(){
        // Server replies come back here and only "updateplant" replies are handled. A "Success"
        // reply ends the activity, while any other message is shown as a toast and the user stays
        // on the screen.
        http=new MyMasterHttp(SetDate.this);
        http.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                String message = data.getString("message");
                String type = data.getString("type");
                if(type.equals("updateplant")){
                    loadingDialog.cancel();
                    if(message.equals("Success")){
                        showToast("OK");
                        finish();
                    }else{
                        showToast(message);
                    }
                }
            }
        });
        loadingDialog = LoadingDialogs.create(this, getString(R.string.request_service));
        actionBar=(MyAcitonBar)findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Date_setting));
        actionBar.setPost(getString(R.string.Save));
        actionBar.setPostVisibility(true);
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the plan is rebuilt; updatePlanDates dismisses it
                // itself when it returns false.
                loadingDialog.show();
                if(!updatePlanDates()){
                    return;
                }
                // In vacation mode the device is not contacted and preferences are not written.
                // The rebuilt orders go only to the server, with a second light order joined to
                // the first by "&".
                if(Control910.vacationMode){
                    if(plan.Plan.Light.Order1.equals("")){
                        http.updateplant(Aes.APIKEY, plan.ID,"", plan.Plan.Light.Order, plan.Plan.Water.Order, "", "" ,"");
                    }else{
                        http.updateplant(Aes.APIKEY, plan.ID,"", plan.Plan.Light.Order+"&"+plan.Plan.Light.Order1, plan.Plan.Water.Order, "", "","");
                    }
                }else{
                    // This starts a new device link (reconnect: the controller listens already). If
                    // the device does not answer within 5000 ms, timeoutRunnable shows the connection-failed toast.
                    firstLightSent = false;
                    Control910.plantConnection.reconnect();
                    uiHandler.postDelayed(timeoutRunnable, 5000);
                }
            }
        });
        startText=(TextView)findViewById(R.id.tv_start);
        endText=(TextView)findViewById(R.id.tv_end);
        onTimeLayout=(LinearLayout)findViewById(R.id.lin_onTime);
        onTimeLayout.setOnClickListener(this);
        offTimeLayout = (LinearLayout) findViewById(R.id.lin_offTime);
        offTimeLayout.setOnClickListener(this);
        onTimeLayout = (LinearLayout) findViewById(R.id.lin_onTime);
        onTimeLayout.setOnClickListener(this);
        totalText=(TextView)findViewById(R.id.tv_total);
        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
        progressBar.setCricleColor(Color.GRAY);
        // The picker opens on today's date; Calendar.MONTH is zero-based, the same convention
        // DatePickerDialog uses.
        Calendar calendar = Calendar.getInstance();
        datePicker =new DatePickerDialog(SetDate.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // month arrives zero-based, so 1 is added, and single digits get a leading zero to
                // match yyyy-MM-dd; for example month 2 and day 5 become "03" and "05".
                String mon=month+1+"";
                String day1=day+"";
                if(mon.length()==1){
                    mon="0"+mon;
                }
                if(day1.length()==1){
                    day1="0"+day1;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");//传入想要的日期格式
                try {
                    // The start date is read back from the text loadPlanView filled in; if that
                    // text is not in yyyy-MM-dd form the parse throws and the catch shows "Date
                    // error".
                    Date start = simpleDateFormat.parse(startText.getText().toString());
                    Date end = simpleDateFormat.parse(year+"-"+mon+"-"+day1);
                    Date now = new Date();
                    if (Aes.getGapCount(start,end)>0) {// the chosen end date must come after the start date
                        endText.setText(year+"-"+mon+"-"+day1);
                        // While the end is still ahead, the ring shows the days elapsed since the
                        // start; once the end is past, the ring is full. No day is added to either
                        // count here, unlike loadPlanView. With Aes.getGapCount giving 9 from
                        // start to end and 3 from start to today, this shows 3/9, while
                        // loadPlanView shows 4/10.
                        if (Aes.getGapCount(now,end)>0) {
                            progressBar.setMax(Aes.getGapCount(start, end));
                            progressBar.setProgress(Aes.getGapCount(start, now));
                        }else{
                            progressBar.setMax(Aes.getGapCount(start, end));
                            progressBar.setProgress(Aes.getGapCount(start, end));
                        }
                        totalText.setText(progressBar.getProgress()+"/"+progressBar.getMax());
                    }else{
                        // When the gap is not positive, the shown end date and the ring stay as
                        // they were.
                        showToast("Date error");
                    }
                }catch (Exception e2){
                    showToast("Date error");
                }
            }
        },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
    }

    /**
     * Reloads the stored plan and writes the chosen end date into each order string. Every order
     * must be at least 28 characters long. A shorter one throws, which the catch turns into the
     * "Data err" toast and false, so nothing is sent.
     */
    private boolean updatePlanDates(){
        // The plan is read fresh from preferences on every save instead of reusing the one
        // loadPlanView loaded.
        prefs=getSharedPreferences("plan910", MODE_PRIVATE);
        String storedPlan=prefs.getString(getIntent().getStringExtra("plantMac"),"");
        plan=new planlist();
        Gson gson=new Gson();
        if(!storedPlan.equals("")){
            plan=gson.fromJson(storedPlan, new TypeToken<planlist>() {}.getType());
        }

        // Prefs are not written here. planJson is stored only in onWaterTimerSet, after the device
        // accepts the plan.
        plan.Mac = getIntent().getStringExtra("plantMac");
        // Endtime takes the displayed end text, which still holds the stored end date if the
        // picker was never used.
        plan.Plan.Endtime=endText.getText().toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");//传入想要的日期格式
        try {
            Date end =simpleDateFormat.parse(endText.getText().toString());
            Date base=simpleDateFormat.parse("2000-01-01");
            // characters 24-27 of each order hold the end day, counted in days since 2000-01-01
            plan.Plan.Light.Order=plan.Plan.Light.Order.substring(0, 24)+
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(base, end),2))+plan.Plan.Light.Order.substring(28);
            if(!plan.Plan.Light.Order1.equals("")){
                plan.Plan.Light.Order1=plan.Plan.Light.Order1.substring(0, 24)+
                        Aes.tz16(Aes.zhto16(Aes.getGapCount(base,end),2))+plan.Plan.Light.Order1.substring(28);
                // The device copies drop the first four characters of each order. pendingLightTimerData is
                // assigned only when a second light order exists.
                Control910.plantConnection.pendingLightTimerData=plan.Plan.Light.Order1.substring(4);
            }
            plan.Plan.Water.Order=plan.Plan.Water.Order.substring(0, 24)+
                    Aes.tz16(Aes.zhto16(Aes.getGapCount(base, end),2))+plan.Plan.Water.Order.substring(28);
            Control910.plantConnection.lightTimerData=plan.Plan.Light.Order.substring(4);
            Control910.plantConnection.waterTimerData=plan.Plan.Water.Order.substring(4);
            // Serialized only after every order is patched, so planJson matches what the
            // connection was given.
            planJson=gson.toJson(plan);
            return true;
        }catch (Exception e2){
            loadingDialog.dismiss();
            showToast("Data err");
            return false;
        }
    }
    /**
     * Fills the start and end texts and the progress ring from the stored plan. One is added to
     * both counts so the start day counts as day 1; an end 9 days after the start with today 3
     * days in gives 4/10. Without a stored plan the views keep their layout text and plan stays
     * unset until a save. Parse errors are swallowed, leaving whatever was already set.
     */
    public void loadPlanView(){
        prefs=getSharedPreferences("plan910", MODE_PRIVATE);
        String storedPlan=prefs.getString(getIntent().getStringExtra("plantMac"),"");
        if(!storedPlan.equals("")){
            Gson gson=new Gson();
            plan=gson.fromJson(storedPlan, new TypeToken<planlist>() {}.getType());
            try {
                startText.setText(plan.Plan.Starttime);
                endText.setText(plan.Plan.Endtime);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");//传入想要的日期格式
                try {
                    Date start = simpleDateFormat.parse(plan.Plan.Starttime);
                    Date end = simpleDateFormat.parse(plan.Plan.Endtime);
                    Date now = new Date();
                    if (Aes.getGapCount(now, end) > 0) {
                        progressBar.setMax(Aes.getGapCount(start, end) + 1);
                        progressBar.setProgress(Aes.getGapCount(start, now) + 1);
                    } else {
                        progressBar.setMax(Aes.getGapCount(start, end) + 1);
                        progressBar.setProgress(Aes.getGapCount(start, end) + 1);

                    }
                    // Only a progress of exactly 0 is raised to 1.
                    if (progressBar.getProgress() == 0) {
                        progressBar.setProgress(1);
                    }
                    totalText.setText(progressBar.getProgress() + "/" + progressBar.getMax());

                } catch (Exception e2) {
                }
            }catch (Exception e){

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first because loadPlanView writes into the views and the progress bar
        // that it looks up.
        setContentView(R.layout.set_date);
        initViews();
        loadPlanView();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Routes events from the shared plantConnection to this screen's listener whenever it
        // comes to the front, so the callbacks of the save sequence reach it.
        Control910.plantConnection.setListener(controlListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    public void onClick(View v) {
        // Only the end-date row opens the picker. Taps on the start-date row reach this method but
        // match no case, so the start date cannot be edited here.
        switch (v.getId()) {
            case R.id.lin_offTime:
                datePicker.show();
                break;
        }
    }
    /**
     * Receives results from Control910.plantConnection; only the callbacks in the save sequence
     * act, and the rest are empty.
     */
    private ControlListener controlListener=new ControlListener() {
        @Override
        public void onWaterTimerCleared() {

        }

        @Override
        public void onControlFailed() {
            // Removing the pending timeout keeps the connection-failed toast from following this
            // error.
            uiHandler.removeCallbacks(timeoutRunnable);
            loadingDialog.dismiss();
            showToast("Err");
        }

        @Override
        public void onLightTimerReadFailed() {

        }

        @Override
        public void onLightTimerCleared() {

        }

        @Override
        public void onDeviceBoot() {

        }

        @Override
        public void onHeatRangeSetFailed() {

        }

        @Override
        public void onLightTimerSetFailed() {
            // The sequence stops here, so neither preferences nor the server are updated.
            loadingDialog.dismiss();
            showToast("Err");
        }

        @Override
        public void onLightOn() {

        }

        @Override
        public void onLightOff() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onHeatRangeSet() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onWaterTimerClearFailed() {

        }

        @Override
        public void onLightTimerSet() {
            // A second light record goes first; the first follows, then the water timer.
            if (!plan.Plan.Light.Order1.equals("") && !firstLightSent) {
                firstLightSent = true;
                Control910.plantConnection.requestLightTimerSet();
            } else {
                Control910.plantConnection.requestWaterTimerSet();
            }
        }

        @Override
        public void onWaterTimerSetFailed() {

        }

        @Override
        public void onHeatOn() {

        }

        @Override
        public void onLightControlFailed() {

        }

        @Override
        public void onHeatOnFailed() {

        }

        @Override
        public void onWaterTimerSet() {
            // Preferences are committed before the server call, so the local plan is saved even if
            // the server update then fails.
            prefs.edit().putString(getIntent().getStringExtra("plantMac"),planJson).commit();
            if(plan.Plan.Light.Order1.equals("")){
                http.updateplant(Aes.APIKEY, plan.ID, "", plan.Plan.Light.Order, plan.Plan.Water.Order, "", "","");
            }else{
                http.updateplant(Aes.APIKEY, plan.ID, "", plan.Plan.Light.Order+"&"+plan.Plan.Light.Order1, plan.Plan.Water.Order, "", "","");
            }
        }

        @Override
        public void onHeatRangeReadFailed() {

        }

        @Override
        public void onStatusUpdated() {
            // The device answers: the timeout is dropped. A non-empty pendingLightTimerData selects the
            // write that also carries the second light.
            uiHandler.removeCallbacks(timeoutRunnable);
            if(Control910.plantConnection.pendingLightTimerData.equals("")){
                Control910.plantConnection.requestLightTimerSet();
            }else{
                Control910.plantConnection.requestLightTimerSet1();
            }
        }

        @Override
        public void onHeatRangeRead() {

        }

        @Override
        public void onLightTimerClearFailed() {

        }

        @Override
        public void onWaterOn() {

        }

        @Override
        public void onWaterOff() {

        }

        @Override
        public void onTimeSynced() {

        }

        @Override
        public void onTimeSyncFailed() {

        }

        @Override
        public void onWaterTimerReadFailed() {

        }

        @Override
        public void onRecordReadFailed() {

        }

        @Override
        public void onHeatOffFailed() {

        }

        @Override
        public void onHeatOff() {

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
    };

    /**
     * Any message, whatever its contents, closes the loading dialog and reports a connection
     * failure; in this class it is fed only by timeoutRunnable.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.cancel();
            showToast(getString(R.string.connection_failed));
        }
    };

    /**
     * Posted with a 5000 ms delay on each device save, and removed when the device reports status
     * or a control failure.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(0);
        }
    };
}
