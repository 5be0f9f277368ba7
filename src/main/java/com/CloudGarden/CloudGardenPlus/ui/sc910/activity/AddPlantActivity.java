/*
 * Drives device setup as a four-step chain over the shared Control910.plantConnection: clear the
 * light timer, clear the water timer, set the light timer, set the water timer. Each step is
 * requested from the result of the one before. buildTimerOrders fills the connection's
 * lightTimerData and waterTimerData before the chain starts, and saveTimerPlan later reads those
 * same fields to store the plan in DeviceStore. On the last success the screen posts
 * ControlUpdateBean and FixPlantActivityUpdateBean, then closes.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.common.PlantTypePicker;
import com.CloudGarden.CloudGardenPlus.ble.ControlEvents;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.DateTimeUtils;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.sc910lighttimer;
import com.CloudGarden.CloudGardenPlus.domain.sc910plant;
import com.CloudGarden.CloudGardenPlus.domain.sc910watertimer;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.ControlUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixPlantActivityUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts a new plant on a device. Fast start builds a fixed 30-day light and water plan and sends
 * it through Control910's device link. Custom start hands off to PlantSetActivity.
 */
public class AddPlantActivity extends BaseActivity implements View.OnClickListener{

    private MyAcitonBar actionBar;				//标题栏
    private ImageView fastStartView;			//快速种植图片
    private ImageView customStartView;			//自定义种植图片
    private LinearLayout plantTypeLayout;		//植物种类控件
    private TextView plantTypeText;				//选择的植物种类
    private Dialog progressDialog;                      //发送中提示框
    private PlantTypePicker plantTypePicker;	//植物种类选择器
    /**
     * Read from the launching intent in initViews. It keys every DeviceStore lookup and is
     * forwarded to PlantSetActivity.
     */
    private String plantMac = ""; 				//当前植物MAC
    /**
     * Default name used by both start paths until the type picker reports a choice.
     */
    private String plantName = "玫瑰"; 				//当前植物Name


    /**
     * Set by buildTimerOrders to today and to the date 30 days on, and stored by saveTimerPlan as
     * the plant's start and end.
     */
    String startDate = "";						//开始日期
    String endDate = "";					//结束日期


    private void initViews(){
        plantMac = getIntent().getExtras().getString("plantMac");
        //初始化actionbar
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle("Seed");

        //快速种植
        fastStartView = (ImageView) findViewById(R.id.iv_fastStart);
        fastStartView.setOnClickListener(this);

        //自定义种植
        customStartView = (ImageView) findViewById(R.id.iv_customStart);
        customStartView.setOnClickListener(this);

        plantTypeLayout = (LinearLayout) findViewById(R.id.lin_plantType);
        plantTypeLayout.setOnClickListener(this);
        plantTypeText = (TextView) findViewById(R.id.tv_plant);
        plantTypePicker = new PlantTypePicker(this);
        plantTypePicker.setOnTypeSelectedListener(new PlantTypePicker.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(String typeStr) {
                plantName = typeStr;
                plantTypeText.setText(typeStr);
                plantTypePicker.dismiss();
            }
        });
    }

    /**
     * 建立定时器的命令
     */
    private void buildTimerOrders() throws ParseException {
        progressDialog = com.myprogressbar.ProgressDialogs.show(this,
                "Posting...", true, null);

        // The DateTimeUtils strings are parsed with this pattern, so a string in another layout
        // throws ParseException, which FastStart only prints.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        // Fixed reference date. The start and end fields of both orders are gap counts measured
        // from it by Aes.getGapCount.
        Date defaultStartDate = format.parse("01/01/2000");
        startDate = DateTimeUtils.getToday();
        log("快速种植开始时间:" + startDate);
        endDate = DateTimeUtils.getDateAfterDays(30);
        log("快速种植结束时间:" + endDate);

        Date realStartDate = format.parse(DateTimeUtils.getToday());
        Date realEndDate = format.parse(DateTimeUtils.getDateAfterDays(30));

        // Clock times become minutes since midnight before encoding: 19:00 gives 19 * 60 + 0 =
        // 1140 and 11:00 gives 660. Each value goes to Aes.zhto16 with width 2 and then through
        // Aes.tz16.
        String lightOnTime = Aes.tz16(Aes.zhto16(Integer.valueOf("19:00".split(":")[0]) * 60 + Integer.valueOf("19:00".split(":")[1]), 2));
        String lightOffTime = Aes.tz16(Aes.zhto16(Integer.valueOf("11:00".split(":")[0]) * 60 + Integer.valueOf("11:00".split(":")[1]), 2));
        Calendar calendar = Calendar.getInstance();
        int hourInMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        int minute = calendar.get(Calendar.MINUTE);
        // Current time in minutes since midnight, e.g. 14:30 gives 870; it becomes the water
        // order's first value.
        int nowTime = hourInMinutes + minute;

        // Both orders share one layout: the prefix 0100, two width-2 values, 0000, the start and
        // end gap counts at width 2, and a width-4 value. That last value is 3600 * 24 = 86400
        // here and 3600 for water.
        Control910.plantConnection.lightTimerData = "0100" + lightOnTime + lightOffTime + "0000"
                + Aes.tz16(Aes.zhto16(Aes.getGapCount(defaultStartDate, realStartDate), 2))
                + Aes.tz16(Aes.zhto16(Aes.getGapCount(defaultStartDate, realEndDate), 2))
                + Aes.tz16(Aes.zhto16(3600 * 24, 4));
        log("MyOrder" + Control910.plantConnection.lightTimerData);
        Control910.plantConnection.waterTimerData = "0100" + Aes.tz16(Aes.zhto16(nowTime, 2))
                + Aes.tz16(Aes.zhto16(5, 2)) + "0000"
                + Aes.tz16(Aes.zhto16(Aes.getGapCount(defaultStartDate, realStartDate), 2))
                + Aes.tz16(Aes.zhto16(Aes.getGapCount(defaultStartDate, realEndDate), 2))
                + Aes.tz16(Aes.zhto16(3600, 4));
        log("MyOrder" + Control910.plantConnection.waterTimerData);
        // Only the first step is started here. The remaining steps are chained in
        // registerControlCallback(), attached again here as a custom start sets its own listener.
        registerControlCallback();
        Control910.plantConnection.requestLightTimerClear();
    }

    /**
     * Replaces whatever listener the shared connection held with this step chain. An error result
     * only shows a toast and requests no further step.
     */
    private void registerControlCallback() {
        Control910.plantConnection.setListener(new ControlEvents.Listener() {
            @Override
            public void onResult(String result) {
                // The checks are independent ifs, but a single result string can match only one of
                // them.
                if (result.equals("CLEAR_LIGHT_TIMER_OK")) {
                    log("CLEAR_LIGHT_TIMER_OK");//关闭所有的定时器
                    Control910.plantConnection.requestWaterTimerClear();
                }
                if (result.equals("CLEAR_LIGHT_TIMER_ERROR"))
                    showToast("CLEAR_LIGHT_TIMER_ERROR");
                if (result.equals("CLEAR_WATER_TIMER_OK")) {
                    log("CLEAR_WATER_TIMER_OK");
                    Control910.plantConnection.requestLightTimerSet();
                }
                if (result.equals("CLEAR_WATER_TIMER_ERROR"))
                    showToast("CLEAR_WATER_TIMER_ERROR");
                if (result.equals("SET_LIGHT_TIMER_OK")) {
                    log("SET_LIGHT_TIMER_OK");
                    Control910.plantConnection.requestWaterTimerSet();
                }
                if (result.equals("SET_LIGHT_TIMER_ERROR"))
                    showToast("SET_LIGHT_TIMER_ERROR");
                // Final step. The plan rows are stored before the update events are posted, and
                // the dialog created in buildTimerOrders is dismissed here.
                if (result.equals("SET_WATER_TIMER_OK")) {
                    log("SET_WATER_TIMER_OK");
                    log("================================设置定时器Success");
                    saveTimerPlan();
                    EventBus.getDefault().post(new ControlUpdateBean());
                    EventBus.getDefault().post(new FixPlantActivityUpdateBean());
                    progressDialog.dismiss();
                    finish();
                }
                if (result.equals("SET_WATER_TIMER_ERROR"))
                    showToast("SET_WATER_TIMER_ERROR");
                if (result.equals("get  lighttimer OK")) {
                    showToast("get  lighttimer OK");
                }
            }
        });
    }
    /**
     * Saves the plant with today's dates, the chosen name and work mode "00". It inserts the plant
     * if none exists for this MAC and updates it otherwise. The timer rows keep the stored IDs (a new
     * plant's own when it is new) and take the orders built in buildTimerOrders().
     */
    private void saveTimerPlan() {
        // The old rows are fetched up front. Only plantOld decides between insert and update, and
        // the update branch reads the IDs from lightTimerOld and waterTimerOld.
        DeviceStore store = DeviceStore.getInstance(this);
        sc910plant plantOld = store.getPlant(plantMac);
        sc910lighttimer lightTimerOld = store.getLightTimer(plantMac);
        sc910watertimer waterTimerOld = store.getWaterTimer(plantMac);
        if (plantOld == null) {
            log("ADD");
            sc910plant plant = new sc910plant();
            plant.MAC = plantMac;
            plant.starttime = startDate;
            plant.endtime = endDate;
            plant.plantname = plantName;
            plant.isharvest = "true";
            plant.seedpotkit = startDate;
            plant.workmode = "00";
            store.insertPlant(plant);

            sc910lighttimer lightTimer = new sc910lighttimer();
            // Reads plant.ID after insertPlant, so the timers take whatever ID the insert left on
            // the object.
            lightTimer.ID = plant.ID;
            lightTimer.MAC = plantMac;
            lightTimer.mode = "00";
            lightTimer.timer1 = Control910.plantConnection.lightTimerData;
            store.insertLightTimer(lightTimer);

            sc910watertimer waterTimer = new sc910watertimer();
            waterTimer.ID = plant.ID;
            waterTimer.MAC = plantMac;
            waterTimer.mode = "00";
            waterTimer.timer1 = Control910.plantConnection.waterTimerData;
            store.insertWaterTimer(waterTimer);
            log("查询light定时器" + store.getLightTimer(plantMac).timer1);
        } else {
            log("UPDATE");
            sc910plant plant = new sc910plant();
            plant.ID = plantOld.ID;
            plant.MAC = plantMac;
            plant.starttime = startDate;
            plant.endtime = endDate;
            plant.plantname = plantName;
            plant.isharvest = "true";
            plant.seedpotkit = startDate;
            plant.workmode = "00";
            store.updatePlant(plant);

            sc910lighttimer lightTimer = new sc910lighttimer();
            lightTimer.ID = lightTimerOld.ID;
            lightTimer.MAC = plantMac;
            lightTimer.mode = "00";
            lightTimer.timer1 = Control910.plantConnection.lightTimerData;
            store.insertLightTimer(lightTimer);

            sc910watertimer waterTimer = new sc910watertimer();
            waterTimer.ID = waterTimerOld.ID;
            waterTimer.MAC = plantMac;
            waterTimer.mode = "00";
            waterTimer.timer1 = Control910.plantConnection.waterTimerData;
            store.insertWaterTimer(waterTimer);
        }
    }

    //默认计划
    private void FastStart () {
        // The plan is only built after the user confirms; cancelling does nothing.
        new AlertDialog.Builder(this).setTitle("快速种植计划").setMessage("种植时间：30天\n开灯时间：17:00-6:00\n浇灌次数：24次每天\n浇灌时间：5分钟")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            buildTimerOrders();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lin_plantType:
                // Shows the picker anchored to the tapped row; its listener then updates plantName
                // and the label.
                plantTypePicker.show(v);
                break;
            case R.id.iv_fastStart:
                FastStart();
                break;
            case R.id.iv_customStart:

                // Custom start passes only the MAC and the current name, and that flow continues
                // in PlantSetActivity.
                Intent setIntent = new Intent(AddPlantActivity.this, PlantSetActivity.class);
                setIntent.putExtra("plantMac", plantMac);
                setIntent.putExtra("seedName",plantName);
                startActivity(setIntent);
                break;
            default:
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_plant_activity);
        initViews();
        // Registered after initViews and again by buildTimerOrders, so results arriving while this
        // screen is open reach the chain above.
        registerControlCallback();
    }
}
