/*
 * Shows and edits a plant plan's fertilizing schedule: the days until the next feeding, the cycle
 * length and the reminder time. loadFertilizerInfo reads the plan from the "plan910" preferences
 * keyed by the "plantMac" extra and fills the views. The cycle dialog and the time picker send the
 * views back through savePlanAndUpdate, which stores the plan locally and sends only the nutrition
 * fields to the server. The add-fertilizer row records a feeding on the server. Each successful
 * server reply reloads the views from preferences, so the countdown reflects the saved values.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.ControlUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.Device;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.view.RoundProgressBar;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Fertilizer view
 */
public class SetFertilizerActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout notifyTimeLayout;
    TextView dayText;
    TextView notifyTimeText;
    TextView addDayText;
    private RoundProgressBar progressBar;
    private TimePickerDialog timePicker;
    private MyAcitonBar actionBar;
    private Dialog loadingDialog;
    private LinearLayout addDayLayout;
    private MyMasterHttp planHttp;
    private MyMasterHttp deviceHttp;
    private TextView frequencyText;
    private SeekBar frequencySeekBar;
    private LinearLayout addFertilizerLayout;
    /**
     * Set from the intent extras in loadFertilizerInfo and used both as the plan's Mac and as the
     * key for the stored device in the device update reply.
     */
    private String plantMac="";
    private List<Map<String,String>> userInfos=new ArrayList<Map<String,String>>();
    /**
     * Cycle length chosen in the frequency dialog; seeded from the shown cycle when the dialog
     * opens and updated by the seek bar.
     */
    private int frequency=0;

    private void loadFertilizerInfo(){
        userInfos.clear();
        userInfos= AccountStore.load(this);
        plantMac=getIntent().getExtras().getString("plantMac");
        Gson gson=new Gson();
        SharedPreferences prefs=getSharedPreferences("plan910", MODE_PRIVATE);
        String storedPlan=prefs.getString(getIntent().getStringExtra("plantMac"),"");
        if(!storedPlan.equals("")){
            planlist plan=gson.fromJson(storedPlan, new TypeToken<planlist>() {}.getType());
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");//传入想要的日期格式
                Date now=new Date();
                Date addtime= simpleDateFormat.parse(plan.Plan.Nutrition.Addtime);
                // This local value shadows the frequency field. The cycle string must parse as an
                // int, and a cycle of 0 makes the modulo throw; either way the catch leaves every
                // view as it was.
                int frequency=Integer.parseInt(plan.Plan.Nutrition.Cycle);
                // remind is the number of days since the last feeding within the current cycle.
                // With a cycle of 7 and 10 days since Addtime, remind is 3, so 4 days are shown
                // and the ring reads 3 of 7. With a positive cycle remind stays below it, so the
                // 0-day branch is reached only for a negative cycle.
                int remind=Math.abs(Aes.getGapCount(addtime,now))%frequency;
                if(frequency-remind>0){
                    dayText.setText((frequency-remind)+getString(R.string.day));
                }else{
                    dayText.setText("0"+getString(R.string.day));
                }
                addDayText.setText(plan.Plan.Nutrition.Cycle+getString(R.string.day));
                notifyTimeText.setText(plan.Plan.Nutrition.NotificationTime);
                progressBar.setMax(frequency);
                progressBar.setProgress(remind);
            }catch (Exception e){

            }
        }

    }

    private void initViews() {
        planHttp=new MyMasterHttp(SetFertilizerActivity.this);
        // Both reply types are handled alike. The dialog closes, and on "Success" the views are
        // rebuilt from preferences, which savePlanAndUpdate has already written; any other message
        // is shown as a toast.
        planHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                String message = data.getString("message");
                String type = data.getString("type");
                if(type.equals("updateplant")){
                    loadingDialog.cancel();
                    if(message.equals("Success")){
                        showToast("OK");
                        loadFertilizerInfo();
                    }else{
                        showToast(message);
                    }
                }
                if(type.equals("nutrientsadded")){
                    loadingDialog.cancel();
                    if(message.equals("Success")){
                        showToast("OK");
                        loadFertilizerInfo();
                    }else{
                        showToast(message);
                    }
                }
            }
        });
        dayText=(TextView)findViewById(R.id.tv_day);
        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
        progressBar.setCricleColor(Color.BLUE);
        loadingDialog = LoadingDialogs.create(this, getString(R.string.request_service));
        actionBar=(MyAcitonBar)findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Fertilization_setting));
        addDayText=(TextView)findViewById(R.id.tv_addDay);
        notifyTimeText =(TextView)findViewById(R.id.tv_notifyTime);
        notifyTimeLayout =(LinearLayout)findViewById(R.id.lin_notifyTime);
        notifyTimeLayout.setOnClickListener(this);
        addDayLayout=(LinearLayout)findViewById(R.id.lin_addDay);
        addDayLayout.setOnClickListener(this);
        addFertilizerLayout=(LinearLayout)findViewById(R.id.lin_addFertilizer);
        addFertilizerLayout.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        // Opens on the current time in 24-hour mode, and choosing a time saves at once.
        timePicker =new TimePickerDialog(SetFertilizerActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Hours and minutes are zero-padded, so 9 and 5 become "09:05".
                String h=hour+"";
                String m=minute+"";
                if(h.length()==1){
                    h="0"+h;
                }
                if(m.length()==1){
                    m="0"+m;
                }
                // The time is shown before saving because savePlanAndUpdate reads it back from
                // notifyTimeText.
                notifyTimeText.setText(h+":"+m);
                loadingDialog.show();
                savePlanAndUpdate();
            }
        },calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), true);
        deviceHttp=new MyMasterHttp(SetFertilizerActivity.this);
        // Handles "DeviceUpdate" replies by giving the stored device for plantMac the JsonData
        // from the reply. Only when DeviceStore reports a changed row is a ControlUpdateBean
        // posted on EventBus and the screen closed. Any reply that is not "Success" is shown as a
        // toast.
        deviceHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                loadingDialog.dismiss();
                String message=data.getString("message");
                String type=data.getString("type");
                if(message.equals("Success")){
                    if (type.equals("DeviceUpdate")) {
                        showToast("Success");
                        String json = data.getString("data");

                        Device device = new Gson().fromJson(json, new TypeToken<Device>() {
                        }.getType());
                        DeviceStore store = DeviceStore.getInstance(SetFertilizerActivity.this);
                        device currentDevice = store.getDevice(plantMac);
                        currentDevice.JsonData = device.getData().getJsonData();
                        if (store.updateDevice(currentDevice) != 0){
                            EventBus.getDefault().post(new ControlUpdateBean());
                            finish();
                        }
                    }
                }else{
                    showToast(data.getString("message"));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_fertilizer_activity);
        initViews();
        loadFertilizerInfo();
    }
    /**
     * The dialog is seeded from the cycle shown in addDayText, which must be only digits once the
     * day suffix is removed, or Integer.parseInt throws. Cancelling leaves addDayText and
     * preferences alone, though the frequency field keeps the last seek bar value.
     */
    private void showFrequencyDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("Add Day")
                .customView(R.layout.frequency_dialog, true)
                .positiveText(R.string.confirms)
                .negativeText(R.string.isCanncel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        addDayText.setText(frequency+getString(R.string.day));
                        loadingDialog.show();
                        savePlanAndUpdate();

                    }
                })
                .build();
        frequencyText= (TextView)dialog.getCustomView().findViewById(R.id.tv_frequency);
        frequencySeekBar = (SeekBar)dialog.getCustomView().findViewById(R.id.sb_Frequency);
        frequencyText.setText(addDayText.getText().toString().replace(getString(R.string.day),""));
        frequency=Integer.parseInt(addDayText.getText().toString().replace(getString(R.string.day),""));
        frequencySeekBar.setProgress(frequency);
        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                frequencyText.setText(progress+"");
                // The positive button writes this field, not the text, back into addDayText.
                frequency=progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.show();
    }
    /**
     * Rebuilds the plan from preferences and overwrites only its Mac and nutrition fields from the
     * shown texts. It commits the plan before the server replies, so the local copy changes even
     * if the update fails. The server call passes empty strings for the light and water orders and
     * sends only the cycle and the reminder time.
     */
    private void savePlanAndUpdate(){
        Gson gson=new Gson();
        SharedPreferences prefs=getSharedPreferences("plan910", MODE_PRIVATE);
        String storedPlan=prefs.getString(getIntent().getStringExtra("plantMac"),"");
        planlist plan=new planlist();
        if(!storedPlan.equals("")){
            plan=gson.fromJson(storedPlan, new TypeToken<planlist>() {}.getType());
        }
        plan.Mac = plantMac;
        plan.Plan.Nutrition.NotificationTime=notifyTimeText.getText().toString();
        plan.Plan.Nutrition.Cycle=addDayText.getText().toString().replace(getString(R.string.day),"").trim();
        String planJson=gson.toJson(plan);
        prefs.edit().putString(getIntent().getStringExtra("plantMac"),planJson).commit();
        planHttp.updateplant(Aes.APIKEY, plan.ID,"", "", "", "", plan.Plan.Nutrition.Cycle,plan.Plan.Nutrition.NotificationTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_addDay:
                showFrequencyDialog();
                break;
            case R.id.lin_notifyTime:
                timePicker.show();
                break;
            // A feeding can be recorded only when a plan is stored, because the request needs
            // plan.ID; otherwise an error toast is shown and neither the request nor the dialog
            // starts.
            case R.id.lin_addFertilizer:
                //Add fertilization record
                Gson gson=new Gson();
                SharedPreferences prefs=getSharedPreferences("plan910", MODE_PRIVATE);
                String storedPlan=prefs.getString(getIntent().getStringExtra("plantMac"),"");
                planlist plan=new planlist();
                if(!storedPlan.equals("")){
                    plan=gson.fromJson(storedPlan, new TypeToken<planlist>() {}.getType());
                    loadingDialog.show();
                    planHttp.nutrientsadded(Aes.APIKEY, plan.ID);
                }else{
                    showToast(getString(R.string.error));
                }
                break;
        }
    }

}
