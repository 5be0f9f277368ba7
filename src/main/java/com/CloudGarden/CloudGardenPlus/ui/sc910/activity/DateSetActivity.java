/*
 * Lets the user pick start and end dates and times for a plant and keeps them in the
 * sc910CacheData preferences. One date dialog and one time dialog serve both ends; each click
 * records in dateIndex or timeIndex which end the next pick applies to. Values are loaded on
 * create, held as MM/dd/yyyy and HH:mm strings, and written back in onStop, which then posts
 * PlantSetUpdateBean on EventBus.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.PlantSetUpdateBean;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

/**
 * 种植日期和时间设置界面
 */
public class DateSetActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout startDateLayout;
	private LinearLayout startTimeLayout;
	private LinearLayout endDateLayout;
	private LinearLayout endTimeLayout;

	private DatePickerDialog datePicker;
	private TimePickerDialog timePicker;

	private TextView startDateText;
	private TextView startTimeText;
	private TextView endDateText;
	private TextView endTimeText;

	private MyAcitonBar actionBar;

	/**
	 * 0 routes the next pick to the start and 1 to the end. onClick sets the index just before the
	 * shared dialog opens.
	 */
	private int dateIndex = 0;
	private int timeIndex = 0;

	/**
	 * These initial values are replaced at once by loadCachedTimes, whose own defaults apply when
	 * nothing is stored.
	 */
	private String startDate = "03/04/2017";
	private String startTime = "12:00";
	private String endDate = "04/24/2017";
	private String endTime = "12:00";

	/**
	 * 设置之前保存的时间日期
	 */
	private void loadCachedTimes() {
		SharedPreferences sp = getSharedPreferences("sc910CacheData", Context.MODE_PRIVATE);
		startDate = sp.getString("startDate", "04/18/2017");
		startTime = sp.getString("startTime", "08:00");
		endDate = sp.getString("endDate", "05/31/2017");
		endTime = sp.getString("endTime", "08:00");
		startDateText.setText(startDate);
		startTimeText.setText(startTime);
		endDateText.setText(endDate);
		endTimeText.setText(endTime);
	}

	private void  initViews(){

		//初始化actionbar
		actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
		actionBar.setTitle("Time");

		//初始化各种控件
		startDateLayout = (LinearLayout) findViewById(R.id.lin_startDate);
		startDateLayout.setOnClickListener(this);

		startTimeLayout = (LinearLayout) findViewById(R.id.lin_startTime);
		startTimeLayout.setOnClickListener(this);

		endDateLayout = (LinearLayout) findViewById(R.id.lin_endDate);
		endDateLayout.setOnClickListener(this);

		endTimeLayout = (LinearLayout) findViewById(R.id.lin_endTime);
		endTimeLayout.setOnClickListener(this);

		startDateText = (TextView) findViewById(R.id.tv_startDate);
		startTimeText = (TextView) findViewById(R.id.tv_startTime);
		endDateText = (TextView) findViewById(R.id.tv_endDate);
		endTimeText = (TextView) findViewById(R.id.tv_endTime);


		//初始化时间和日期选择器
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Single digits get a leading zero: 9 and 5 become 09:05. The dialog runs in
				// 24-hour mode.
				String hourStr = hourOfDay + "";
				String minuteStr = minute + "";
				if (hourStr.length() == 1){
					hourStr = "0" + hourStr;
				}
				if (minuteStr.length() == 1){
					minuteStr = "0" + minuteStr;
				}
				if (timeIndex == 0) {
					startTime = hourStr + ":" + minuteStr;
					startTimeText.setText(hourStr + ":" + minuteStr);
				} else {
					endTimeText.setText(hourStr + ":" + minuteStr);
					endTime = hourStr + ":" + minuteStr;
				}
			}
		}, hour, minute, true);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		datePicker = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int y, int m, int d) {
				// The picker's month is zero-based, so m = 2, d = 4, y = 2017 gives 03/04/2017.
				String monthStr = (m + 1) + "";
				String dayStr = d + "";
				if (monthStr.length() == 1){
					monthStr = "0" + monthStr;
				}
				if (dayStr.length() == 1){
					dayStr = "0" + dayStr;
				}
				if (dateIndex == 0) {
					startDateText.setText(monthStr + "/" + dayStr + "/" + y);
					startDate = monthStr + "/" + dayStr + "/" + y;
				} else {
					endDateText.setText(monthStr + "/" + dayStr + "/" + y);
					endDate = monthStr + "/" + dayStr + "/" + y;
				}
			}
		}, year, month, day);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lin_startDate:
				dateIndex = 0;
				datePicker.show();
				break;
			case R.id.lin_endDate:
				dateIndex = 1;
				datePicker.show();
				break;
			case R.id.lin_startTime:
				timeIndex = 0;
				timePicker.show();
				break;
			case R.id.lin_endTime:
				timeIndex = 1;
				timePicker.show();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_set_activity);
		initViews();
		// Runs after initViews because it writes into the text views found there.
		loadCachedTimes();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop saves all four values, changed or not, with a synchronous commit, then posts
		// PlantSetUpdateBean.
		SharedPreferences sp = getSharedPreferences("sc910CacheData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("startDate", startDate);
		editor.putString("startTime", startTime);
		editor.putString("endDate", endDate);
		editor.putString("endTime",endTime);
		editor.commit();
		EventBus.getDefault().post(new PlantSetUpdateBean());
	}
}
