/*
 * Edits and saves the watering plan of one device, keyed by the "plantMac" intent extra, and lists
 * that device's watering history from the server. loadPlanData reads the plan JSON stored under
 * that key in the "plan910" preferences and decodes its hex water command into the on and off
 * times, run time, interval and start and end dates. On save, savePlan writes the command and heat
 * range into shared fields on Control910.plantConnection. Outside vacation mode the device replies
 * through controlListener: onWaterTimerSet leads to onHeatRangeSet and maybe onHeatOff, which
 * store the plan and upload it with updateplant. In vacation mode the upload is made at once. A
 * "Success" updateplant reply closes the screen.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import TimePicker.PickerView;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.DateTimeUtils;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.util.TemperatureConverter;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.Control910;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.histories;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.ControlListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * State is shared with the device screen through static Control910 fields: type, deviceOffline,
 * vacationMode, waitLayout and plantConnection, whose waterTimerData, heatRangeValue and reserved
 * are written by savePlan and read by the callbacks.
 */
public class SetWaterActivity extends BaseActivity {

	private MyAcitonBar actionBar;
	private LinearLayout freqLayout,runLayout,lowLayout,highLayout,tempLayout,
			onTimeLayout,offTimeLayout;
	private RecyclerView recyclerView;
	private SpringView springView;
	private HistoryAdapter historyAdapter;
	private MyMasterHttp httpClient;
	private PickerView durationPicker,tempPicker;
	
	SharedPreferences prefs;
	/**
	 * JSON of the plan built by savePlan. It is written to prefs under the device key only from
	 * onWaterTimerSet (models 84 and 85) or onHeatRangeSet. The local variables of the same name
	 * in loadPlanData and savePlan do not touch this field.
	 */
	String planJson;
	private Dialog loadingDialog;
	private int scrollOffset = 0;
	
	private TimePickerDialog timePicker;
	private ProgressBar loadingBar;
	private TextView onTimeText,offTimeText,frequencyText,runTimeText,lowText,highText;
	private int maxValue = 40, minValue = 9, zeroValue = 0,stepValue = 1,pickerMode = 0;
	/**
	 * "MM/dd/yyyy" strings set by loadPlanData from the stored command. savePlan writes them back
	 * unchanged because no picker edits them.
	 */
	private String startDate = "",endDate="";
	private static final int GREY = Color.parseColor("#dad9d9");
    private static final int WHITE = Color.parseColor("#ffffff");
	private TemperatureConverter converter = new TemperatureConverter();
	/**
	 * Replaced by loadPlanData and again by savePlan. Its ID and Plan.Water.Order are what
	 * updateplant sends.
	 */
	planlist planData = new planlist();
	List<histories> historyList = new ArrayList<histories>();
	/**
	 * Size of the history request. A refresh resets it to 50 and each load-more adds 50. Each
	 * reply replaces the whole list, so paging re-downloads the earlier records.
	 */
	int historyCount = 50;
	/**
	 * Registered on the shared connection in onResume. Only the water timer, heat range, heat off
	 * and connection callbacks act here; the others are empty.
	 */
	private ControlListener controlListener = new ControlListener() {

		@Override
		public void onWaterTimerSetFailed() {
			// The device answered, so the pending 5-second timeout is dropped. Without this the
			// timeout toast would also appear.
			handler.removeCallbacks(timeoutRunnable);
			loadingDialog.dismiss();
			showToast("Err");
		}

		@Override
		public void onWaterOn() {
			
		}

		@Override
		public void onRecordReadFailed() {
			
		}

		@Override
		public void onLightOn() {
			
		}

		@Override
		public void onLightControlFailed() {
			
		}

		@Override
		public void onConnected() {
			// Hides the shared waiting overlay and clears the offline flag that the save button
			// checks before sending anything.
			Control910.waitLayout.setVisibility(View.GONE);
			Control910.deviceOffline = false;
		}

		@Override
		public void onRecordReceived(String record) {
			
		}

		@Override
		public void onDisconnected() {
			Control910.waitLayout.setVisibility(View.VISIBLE);
			Control910.deviceOffline = true;
		}

		@Override
		public void onLightTimerRead(String timer) {
			
		}

		@Override
		public void onStatusUpdated() {
			
		}

		@Override
		public void onWaterTimerRead(String timer) {
			
		}

		@Override
		public void onTimeSynced() {
			
		}

		@Override
		public void onTimeSyncFailed() {
			
		}

		@Override
		public void onLightTimerSet() {
			
		}

		@Override
		public void onLightTimerSetFailed() {
			
		}

		@Override
		public void onHeatRangeRead() {
			
		}

		@Override
		public void onHeatRangeReadFailed() {
			
		}

		@Override
		public void onHeatRangeSet() {
						// prefs was assigned in savePlan, so this callback depends on a save
						// having run first. The plan is stored before the branch below, so it is
						// kept even when the upload goes through onHeatOff.
						prefs.edit()
								.putString(getIntent().getStringExtra("plantMac"), planJson)
								.commit();
						// A range of "0000" means off. The device range is cleared first, and the
						// upload then happens in onHeatOff.
						if(!Control910.plantConnection.heatRangeValue.equals("0000")){
							httpClient.updateplant(Aes.APIKEY, planData.ID, "", "", 
									planData.Plan.Water.Order, Control910.plantConnection.reserved, "","");
						}else{
							// The result arrives in onHeatOff or onHeatOffFailed. The upload then
							// happens or the loading dialog is dismissed.
							Control910.plantConnection.requestHeatRangeStop();
						}
			
		}

		@Override
		public void onHeatRangeSetFailed() {
			// The timeout was already removed in onWaterTimerSet, so only the dialog and the error
			// toast are handled.
			loadingDialog.dismiss();
			showToast("Err");
		}

		@Override
		public void onHeatOff() {
			// Reached only after a "0000" range was stopped. reserved then holds "82020000"
			// followed by zeros. The preferences were already written in onHeatRangeSet.
			httpClient.updateplant(Aes.APIKEY, planData.ID, "", "", planData.Plan.Water.Order, 
						 Control910.plantConnection.reserved,"","");
		}

		@Override
		public void onHeatOffFailed() {
			loadingDialog.dismiss();
			showToast("Err");
		}

		@Override
		public void onLightTimerCleared() {
			
		}

		@Override
		public void onLightTimerReadFailed() {
			
		}

		@Override
		public void onLightOff() {
			
		}

		@Override
		public void onLightTimerClearFailed() {
			
		}

		@Override
		public void onWaterOff() {
			
		}

		@Override
		public void onWaterTimerReadFailed() {
			
		}

		@Override
		public void onWaterTimerCleared() {
			
		}

		@Override
		public void onWaterTimerClearFailed() {
			
		}

		@Override
		public void onDeviceBoot() {
			
		}

		@Override
		public void onControlFailed() {
			
		}

		@Override
		public void onHeatOn() {
			
		}

		@Override
		public void onHeatOnFailed() {
			
		}

		@Override
		public void onWaterTimerSet() {
			// This is the success reply to the command sent from the Save button, so its timeout
			// is cancelled before anything else.
			handler.removeCallbacks(timeoutRunnable);
			// Models 84 and 85 have no temperature setting, so the plan is saved right away
			if(Control910.type.equals("84")||Control910.type.equals("85")){
			prefs.edit()
					.putString(getIntent().getStringExtra("plantMac"), planJson)
					.commit();
			httpClient.updateplant(Aes.APIKEY, planData.ID, "", "", 
							planData.Plan.Water.Order, "", "","");
			}else{
			   // Other models also send the heat range. The chain continues in onHeatRangeSet or
			   // onHeatRangeSetFailed.
			   Control910.plantConnection.requestHeatRangeStart();	
			}
			
		}
		
	};

	/**
	 * One dialog serves two fields. With isHours true it lists the interval as 1 to 168 hours;
	 * with false it lists the run time as 1 to 120 minutes. The confirm button does nothing: each
	 * wheel selection is written to the text at once.
	 */
	private void showDurationPicker(final boolean isHours) {

		List<String> numList = new ArrayList<String>();
		int checkPos = 0;
        if (isHours) {
			for (int i = 1; i <= 168; i++) {
				if (i < 10) {
					numList.add(i + "");
				} else {
					numList.add(i + "");
				}
				// The current text, stripped of the Hours string, is matched against each entry to
				// preselect it. If the text is "12", checkPos becomes 11. With no match the wheel
				// starts at "1".
				if (("" + i).equals(frequencyText.getText().toString().replace(getString(R.string.Hours),""))) {
					checkPos = numList.size() - 1;
				}

			}

		} else {
			for (int i = 1; i <= 120; i++) {
				if (i < 10) {
					numList.add(i + "");
				} else {
					numList.add(i + "");
				}
				if (("" + i).equals(runTimeText.getText().toString().replace(getString(R.string.Minutes),""))) {
					checkPos = numList.size() - 1;
				}

			}

		}
		MaterialDialog dialog = new MaterialDialog.Builder(this).title(getString(R.string.duration))
				.customView(R.layout.number_dialog, true)
				.positiveText(R.string.confirms).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog,
							DialogAction dialogAction) {

					}
				}).build();

		durationPicker = (PickerView) dialog.getCustomView().findViewById(R.id.minute_pv);
		durationPicker.setData(numList);
		durationPicker.setOnSelectListener(new PickerView.OnSelectListener() {

			@Override
			public void onSelect(String numString) {
				if(isHours){
					// The value is stored without a unit. savePlan and the match above strip the
					// unit string anyway, so both forms parse.
					frequencyText.setText(numString);
				}else{
				runTimeText.setText(numString);
				}
			}
		});
		durationPicker.setSelected(checkPos);
		dialog.show();

	}

	/**
	 * Builds the low or high bound wheel in the unit chosen by the "temperature" setting: false
	 * means Fahrenheit. In either unit the first entry is the off string.
	 */
	private void showTemperaturePicker(final boolean isLow) {

		List<String> numList = new ArrayList<String>();
		int checkPos = 0;
		SharedPreferences set = getSharedPreferences("config", MODE_PRIVATE);
		DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
		if (isLow) {
			if (set.getBoolean("temperature", false) == false) {
				// Fahrenheit steps of 1.8 match whole Celsius degrees, so each entry converts back
				// to an integer in savePlan. For example, the second entry is 33.8, shown as
				// "33.8" by the "#.0" pattern.
				for (float i = 32; i <= 122; i += 1.8F) {
					// Only the first pass has exactly 32, which stands for off in place of 0 °C.
					if (i == 32) {
						numList.add(getString(R.string.off));
					} else {
						numList.add(df.format(i));
					}
					// The shown text carries "°F", so it is stripped before the match. An "off"
					// text matches the first entry.
					if (numList.get(numList.size() - 1).equals(lowText.getText()
							.toString().replace("°F",""))) {
						checkPos = numList.size() - 1;
					}

				}
			} else {

				// In Celsius the wheel lists 0 to 50 whole degrees. Entry 0 is off.
				for (int i = 0; i <= 50; i++) {
					if (i == 0) {
						numList.add(getString(R.string.off));
					} else {
						if (i < 10) {
							numList.add(i + "");
						} else {
							numList.add(i + "");
						}
					}
					if (numList.get(numList.size() - 1).equals(lowText.getText()
							.toString().replace("℃",""))) {
						checkPos = numList.size() - 1;
					}

				}
			}

		} else {
			if (set.getBoolean("temperature", false) == false) {
				for (float i = 32; i <= 122; i += 1.8F) {
					if (i == 32) {
						numList.add(getString(R.string.off));
					} else {
						numList.add(df.format(i));
					}
					if (numList.get(numList.size() - 1).equals(highText.getText()
							.toString().replace("°F",""))) {
						checkPos = numList.size() - 1;
					}

				}
			} else {

				for (int i = 0; i <= 50; i++) {
					if (i == 0) {
						numList.add(getString(R.string.off));
					} else {
						if (i < 10) {
							numList.add(i + "");
						} else {
							numList.add(i + "");
						}
					}
					if (numList.get(numList.size() - 1).equals(highText.getText()
							.toString().replace("℃",""))) {
						checkPos = numList.size() - 1;
					}

				}
			}

		}

		MaterialDialog dialog = new MaterialDialog.Builder(this).title(getString(R.string.duration))
				.customView(R.layout.number_dialog, true)
				.positiveText(R.string.confirms).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog,
							DialogAction dialogAction) {

					}
				}).build();

		tempPicker = (PickerView) dialog.getCustomView().findViewById(R.id.minute_pv);
		tempPicker.setData(numList);
		tempPicker.setOnSelectListener(new PickerView.OnSelectListener() {

			@Override
			public void onSelect(String numString) {
				
				// Choosing off on either wheel sets both bounds to off, because savePlan treats
				// either bound being off as the whole range being off.
				if (numString.equals(getString(R.string.off))) {
					lowText.setText(numString);
					highText.setText(numString);
				} else {
					// The unit is appended here. savePlan strips it again before parsing.
					if (isLow) {
						if (set.getBoolean("temperature", false) == false) {
							lowText.setText(numString + "°F");
						} else {
							lowText.setText(numString + "℃");
						}
					} else {

						if (set.getBoolean("temperature", false) == false) {
							highText.setText(numString + "°F");
						} else {
							highText.setText(numString + "℃");
						}
					}
				}
			}
		});

		tempPicker.setSelected(checkPos);

		dialog.show();

	}

	/**
	 * Fills the form from the stored plan JSON, then requests the history. The command is decoded
	 * from planData even when nothing was stored, in which case planData is the fresh instance set
	 * at field initialisation.
	 */
	private void loadPlanData(){
		SharedPreferences set = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences preferences=getSharedPreferences("plan910", MODE_PRIVATE); 
		String planJson = preferences.getString(getIntent().getStringExtra("plantMac"),"");
		Gson gson = new Gson();
		if (!planJson.equals("")) {
			planData = gson.fromJson(planJson,  
					new TypeToken<planlist>() {   
					}.getType());
			// A stored bound of "0" on either side means the range is off, which matches the 0/0
			// that savePlan writes for off. Other values are stored in Celsius.
			if (!planData.Plan.Water.Low.equals("0") && !planData.Plan.Water.High.equals("0")) {

				if (set.getBoolean("temperature", false) == false) {
					// Stored values are Celsius, so in Fahrenheit mode they are converted for
					// display.
					lowText.setText(converter.toFahrenheit(Float.parseFloat(planData.Plan.Water.Low))
							+ "°F");
					highText.setText(converter.toFahrenheit(Float.parseFloat(planData.Plan.Water.High))
							+ "°F");
				} else {
					lowText.setText(planData.Plan.Water.Low
							+ "℃");
					highText.setText(planData.Plan.Water.High + "℃");
				}

			} else {
				lowText.setText(getString(R.string.off));
				highText.setText(getString(R.string.off));
			}

			runTimeText.setText(planData.Plan.Water.Runtime);
			
		}
		// Decode the stored water command: on time, run time, off time, start/end day and frequency
		String orderData = planData.Plan.Water.Order;
		// A stored order has its first four characters dropped. Those are the "5810" that
		// savePlan puts in front of waterTimerData. The offsets used below are then: "0100" 0-4, on
		// time 4-8, run time 8-12, off time 12-16, start day 16-20, end day 20-24, interval 24-32.
		if(!orderData.equals("")){
			orderData = orderData.substring(4);
			logDebug("water="+orderData);
			// The interval field is 8 hex characters of seconds. After Aes.tz16 it is parsed as
			// hex and divided by 3600 with integer division. For example, 0x2A30 = 10800 s shows
			// as 3.
			Long frequency = Long.parseLong(Aes.tz16(orderData.substring(24,32)), 16)/3600;
			
			frequencyText.setText(frequency+"");
			// The run time is stored directly in minutes, so no division is needed.
			String runTime = Integer.valueOf(Aes.tz16(orderData.substring(8,12)), 16)+"";
			String onTime = DateTimeUtils.hexToTime(orderData.substring(4,8));
			String offTime = DateTimeUtils.hexToTime(orderData.substring(12,16));
			runTimeText.setText(runTime+"");
			onTimeText.setText(onTime);
			offTimeText.setText(offTime);
			// Start and end are day counts from 01/01/2000, turned back into "MM/dd/yyyy" strings.
			// savePlan reverses this with Aes.getGapCount.
			startDate = Aes.getDateStr("01/01/2000", Integer.parseInt(Aes.tz16(orderData.substring(16,20)),16));
			endDate = Aes.getDateStr("01/01/2000", Integer.parseInt(Aes.tz16(orderData.substring(20,24)),16));
		}
		
		requestHistory();
	}
	/**
	 * The result arrives in the httpClient callback with type "getplantdevicehistories". Only
	 * zh-CN and zh-TW request "cn"; every other locale requests "en".
	 */
	private void requestHistory(){
		 if(isChineseLocale()){
	        	httpClient.getplantdevicehistories(Aes.APIKEY, "Water", 
	        			historyCount+"", getIntent().getStringExtra("plantMac"),"cn");
			}else{
				httpClient.getplantdevicehistories(Aes.APIKEY, "Water", historyCount+"",
						getIntent().getStringExtra("plantMac"),"en");
				
			}
	}
	  /**
	   * Returns the bare language code, with a region suffix added only for Chinese and
	   * Portuguese. For example, zh with TW gives "zh-TW", while zh with HK stays "zh".
	   */
	  private String getLocaleLanguage(){
			Locale locale = Locale.getDefault();
	        String language = locale.getLanguage();
	        String country = locale.getCountry().toLowerCase();
	        if("zh".equals(language)){
	            if("cn".equals(country)){
	                language = "zh-CN";
	            } else if("tw".equals(country)){
	                language = "zh-TW";
	            }
	        } else if("pt".equals(language)){
	            if("br".equals(country)){
	                language = "pt-BR";
	            } else if("pt".equals(country)){
	                language = "pt-PT";
	            }
	        }
	        return language;
		}
	
	/**
	 * Sets up the HTTP callbacks, the pickers, the Save button and the history list. It must run
	 * before loadPlanData, which writes into these text views and uses httpClient.
	 */
	private void initViews(){
		loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        loadingBar.setVisibility(View.VISIBLE);
        httpClient = new MyMasterHttp(this);
        httpClient.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
			
			@Override
			public void callBack(Bundle data) {
				// One listener serves both requests. Replies are told apart by the "type" key.
				String result = data.getString("message");
				String type = data.getString("type");
				if(type.equals("updateplant")){
					// The dialog shown by the Save button is closed on every updateplant reply.
					// Only "Success" closes the activity; other messages are shown as a toast.
					loadingDialog.cancel();
					if(result.equals("Success")){
						showToast("OK");
						finish();
					}else{
						showToast(result);
						
					}
				}
				if(type.equals("getplantdevicehistories")){
					loadingBar.setVisibility(View.GONE);
					if(result.equals("Success")){
						Gson gson = new Gson();
						// The reply holds the first historyCount records, so the list is cleared
						// and refilled rather than appended.
						historyList.clear();
						List<histories> tempList = gson.fromJson(data.getString("data"),  
	                            new TypeToken<List<histories>>() {   
	                            }.getType());  
						historyList.addAll(tempList);
						historyAdapter.notifyDataSetChanged();
						// Ends the pull-to-refresh or load-more animation. The failure branch does
						// this too, so the spinner never hangs.
						springView.onFinishFreshAndLoad();
					}else{
						springView.onFinishFreshAndLoad();
						showToast(result);
					}
					
				}
				
			}
		});
        
		loadingDialog = LoadingDialogs.createLoadingDialog(this,
				getString(R.string.request_service));
		freqLayout = (LinearLayout) findViewById(R.id.ll_fr);
		freqLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDurationPicker(true);

			}
		});

		runLayout = (LinearLayout) findViewById(R.id.ll_run);
		runLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDurationPicker(false);

			}
		});
		
		lowLayout = (LinearLayout) findViewById(R.id.ll_low);
		lowLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showTemperaturePicker(true);

			}
		});
		highLayout = (LinearLayout) findViewById(R.id.ll_high);
		highLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showTemperaturePicker(false);

			}
		});
		
		onTimeLayout = (LinearLayout) findViewById(R.id.lin_warter_onTime);
		onTimeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A single TimePickerDialog is shared, and pickerMode tells onTimeSet which text
				// to fill: 0 for on, 1 for off.
				pickerMode = 0;
				timePicker.show();
			}
		});
		offTimeLayout = (LinearLayout) findViewById(R.id.lin_warter_offTime);
		offTimeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pickerMode = 1;
				timePicker.show();
			}
		});
		
		final Calendar c = Calendar.getInstance();
		// The dialog starts at the time it was built and uses the 24-hour view.
		timePicker = new TimePickerDialog(SetWaterActivity.this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Pads to two digits, for example 7:5 becomes "07:05". savePlan splits
						// this "HH:mm" text on ":".
						String hour = hourOfDay + "";
						String min = minute + "";
						if (hour.length() == 1) {
							hour = "0" + hour;
						}
						if (min.length() == 1) {
							min = "0" + min;
						}
						if(pickerMode == 0){
							onTimeText.setText(hour + ":" + min);
						}else{
							offTimeText.setText(hour + ":" + min);
						}
						

					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);

		
		onTimeText = (TextView) findViewById(R.id.tv_warter_onTime);
		offTimeText = (TextView) findViewById(R.id.tv_warter_offTime);
		tempLayout = (LinearLayout) findViewById(R.id.lin_temp);
		// Models 84 and 85 have no temperature range. This matches onWaterTimerSet skipping the
		// heat range step for them.
		if(Control910.type.equals("84")||Control910.type.equals("85")){
			tempLayout.setVisibility(View.GONE);
		}
		actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
		actionBar.setTitle(getString(R.string.Watering_setting));
		actionBar.setPost(getString(R.string.Save));
		actionBar.setPostVisibility(true);
		actionBar.setPostClickListner(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Nothing is sent while the device is marked offline by onDisconnected.
				if(!Control910.deviceOffline){
					loadingDialog.show();
					
					// savePlan returns false when the on time is not before the off time. It has
					// already shown the error, so only the dialog is closed here.
					if(savePlan()){

			       		// In vacation mode the device is not contacted. The plan goes straight to
			       		// the server, and the preferences are not written on this path.
			       		if(!Control910.vacationMode){
			       			Control910.plantConnection.requestWaterTimerSet();
			       			// Only the device send has a timeout. onWaterTimerSet and
			       			// onWaterTimerSetFailed remove it.
			       			handler.postDelayed(timeoutRunnable, 5000);
			       		}else{
			       			if(Control910.type.equals("84")||Control910.type.equals("85")){
			       			httpClient.updateplant(Aes.APIKEY, planData.ID, "", "", 
									planData.Plan.Water.Order, "", "","");
			       			}else{
			       			httpClient.updateplant(Aes.APIKEY, planData.ID, "", "", 
									planData.Plan.Water.Order, Control910.plantConnection.reserved, "","");
			       			}
			       		}
					}else{
						loadingDialog.cancel();
					}
				}else{
					showToast(getString(R.string.connection_failed));
				}
			}
		});
		frequencyText = (TextView) findViewById(R.id.tv_waterFrequency);
		
		runTimeText = (TextView) findViewById(R.id.tv_waterRunTime);
		
		lowText = (TextView) findViewById(R.id.tv_low);

		highText = (TextView) findViewById(R.id.tv_high);
		recyclerView = (RecyclerView) findViewById(R.id.re_postList);
		historyAdapter = new HistoryAdapter();
		LinearLayoutManager customLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(customLayoutManager);
		recyclerView.setAdapter(historyAdapter);
		springView = (SpringView) findViewById(R.id.springview);
		springView.setType(SpringView.Type.FOLLOW);
		springView.setListener(new SpringView.OnFreshListener() {

            @Override
            public void onRefresh() {

            	// A refresh starts over at the first 50 records.
            	historyCount = 50;
            	requestHistory();
            }

            @Override
            public void onLoadmore() {
            	historyCount +=50;
            	requestHistory();
            }
        
        });
		springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
		springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));
		
	}
	
	/**
	 * Turns the form into the device command and heat range on the shared connection, then
	 * rebuilds planData from the stored JSON plus the form values. It returns false only when the
	 * on time is not earlier than the off time; otherwise isSuccess stays true.
	 */
	private boolean savePlan(){
		boolean isSuccess = true;
		
		// When loadPlanData found no command, startDate and endDate are still empty. The parse
		// then throws, and start and end stay null when they reach Aes.getGapCount.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date start = null,base = null,end = null;
		try {
			base = sdf.parse("01/01/2000");
			start = sdf.parse(startDate);
			end = sdf.parse(endDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int timer = 0;
		long frequency = 0;
		int low = 0,high=0;
		
		// The run time in minutes becomes a 2-byte field, for example "30" gives 30.
		timer = Integer.valueOf(runTimeText.getText().toString().replace(getString(R.string.Minutes), ""));
		String duration = Aes.tz16(Aes.zhto16(timer, 2));
		// Hours are stored as seconds in a 4-byte field, for example 24 h gives 86400.
		frequency = Long.valueOf(frequencyText.getText().toString().replace(getString(R.string.Hours),""))*3600;
		String frequencyHex = Aes.tz16(Aes.zhto16(frequency, 4));
		// Times become minutes since midnight, for example "06:30" gives 6*60+30 = 390.
		int onHour = Integer.valueOf(onTimeText.getText().toString().split(":")[0])*60;
		int onMinute = Integer.valueOf(onTimeText.getText().toString().split(":")[1]);
		String onTime = Aes.tz16(Aes.zhto16(onHour+onMinute, 2));
		int offHour = Integer.valueOf(offTimeText.getText().toString().split(":")[0])*60;
		int offMinute = Integer.valueOf(offTimeText.getText().toString().split(":")[1]);
		String offTime = Aes.tz16(Aes.zhto16(offHour+offMinute, 2));
		// Equal times are rejected too. For example, on 08:00 (480) and off 07:00 (420) shows
		// water_timer_error and nothing is sent.
		if((onHour+onMinute)>=(offHour+offMinute)){
			this.loadingDialog.cancel();
			showToast(getString(R.string.water_timer_error));
			return false;
		}
		// Water command: on time, run time, off time, start/end day since 01/01/2000, frequency in seconds
		Control910.plantConnection.waterTimerData = 
				"0100"+onTime+duration+offTime+Aes.tz16(Aes.zhto16(Aes.getGapCount(base, start),2))+
						Aes.tz16(Aes.zhto16(Aes.getGapCount(base, end),2))+frequencyHex;
		
		// If either bound is off, both become 0 and the range is "0000". onHeatRangeSet
		// checks for that value to clear the device range instead of uploading.
		if(lowText.getText().equals(getString(R.string.off)) ||
				highText.getText().equals(getString(R.string.off))){
			low = 0;
			high = 0;
			Control910.plantConnection.heatRangeValue = "0000";
			Control910.plantConnection.reserved = "8202"+Control910.plantConnection.heatRangeValue+"0000000000000000000000000000";
		}else{
		// The text is "25℃" or "77.0°F"; a °F value is converted whole and the result cut to an int.
		low = (int) Float.parseFloat(lowText.getText().toString().replace("℃", "").replace("°F", ""));
		
		high = (int) Float.parseFloat(highText.getText().toString().replace("℃", "").replace("°F", ""));
		SharedPreferences set = getSharedPreferences("config", MODE_PRIVATE);
		if (set.getBoolean("temperature", false) == false) {
			low = (int) converter.toCelsius(Float.parseFloat(lowText.getText().toString().replace("°F", "")));
			high = (int) converter.toCelsius(Float.parseFloat(highText.getText().toString().replace("°F", "")));
		} 
		// heatRangeValue is low then high, each one byte from Aes.zhto16, always in Celsius.
		// reserved wraps it between "8202" and a fixed run of zeros.
		Control910.plantConnection.heatRangeValue = Aes.zhto16(low,1)+Aes.zhto16(high, 1);
		Control910.plantConnection.reserved = "8202"+Control910.plantConnection.heatRangeValue+"0000000000000000000000000000";
		}
		// This assignment gives the callbacks their preferences object, so onWaterTimerSet and
		// onHeatRangeSet can only store the plan after a save.
		prefs=getSharedPreferences("plan910", MODE_PRIVATE); 
		String planJson = prefs.getString(getIntent().getStringExtra("plantMac"),"");
		
		// Starting from the stored JSON keeps fields this screen does not edit, such as the ID
		// used by updateplant.
		planData = new planlist();		
		Gson gson = new Gson();
		if(!planJson.equals("")){
		planData = gson.fromJson(planJson,  
				new TypeToken<planlist>() {   
				}.getType());
		}
		planData.Mac = getIntent().getStringExtra("plantMac");
		planData.Plan.Water.Frequency = frequencyText.getText().toString().replace(getString(R.string.Hours), "");
		planData.Plan.Water.Runtime = runTimeText.getText().toString().replace(getString(R.string.Minutes), "");
		planData.Plan.Water.Low = low+"";
		planData.Plan.Water.High = high+"";
		// The "5810" prefix is the part loadPlanData strips before reading its offsets.
		planData.Plan.Water.Order = "5810"+Control910.plantConnection.waterTimerData;
		this.planJson = gson.toJson(planData);
		
		// A ParseException is only printed; the save goes on with these two fields unchanged.
		try {
			startDateCode = DateTimeUtils.encodeDate(startDate);
			endDateCode = DateTimeUtils.encodeDate(endDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	String startDateCode = "";
	String endDateCode = "";
	/**
	 * True only for the two Chinese tags built by getLocaleLanguage, which decide the "cn" history
	 * language.
	 */
	public boolean isChineseLocale() {
        String locale = getLocaleLanguage();
        if(locale != null && (locale.trim().equals("zh-CN") || locale.trim().equals("zh-TW")))
            return true;
        return false;
    }

	/**
	 * initViews must come first, since loadPlanData fills its views and starts the history
	 * request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_water_activity);
		
		initViews();
		loadPlanData();
		
	}

	/**
	 * Groups history rows by local date. The date header shows on the first row and wherever the
	 * date differs from the row above. The joining line v_line shows only when the next row has
	 * the same date.
	 */
	class HistoryAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
            return ItemViewHolder.create(SetWaterActivity.this, parentView, R.layout.history_fragment_item);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
        	
        	histories currentHistory = historyList.get(position);

            histories nextHistory = null;
            if ((position + 1) < historyList.size()) {
            	nextHistory = historyList.get(position + 1);
            }
            histories preHistory = null;
            if ((position - 1) >= 0) {
            	preHistory = historyList.get(position - 1);
            }
            
            if(preHistory==null){
      			// TimeStampInt is a second offset added to Aes.getutc2000(). The first row reads
      			// "Today" when that time is at or after Aes.getTimesmorning(); later rows always
      			// show the date instead.
      			long currentUtcTime = Long.valueOf(currentHistory.TimeStampInt)+Aes.getutc2000();
              	String date = Aes.utc2Local(currentUtcTime, "MM/dd/yyyy HH:mm");
              	if(Aes.getTimesmorning()<=currentUtcTime){
              		holder.setText(R.id.tv_date, "Today");
              		holder.setText(R.id.tv_time, date.split(" ")[1]);
              	}else{
              		holder.setText(R.id.tv_date, date.split(" ")[0]);
              		holder.setText(R.id.tv_time, date.split(" ")[1]);
              	}
              	holder.setVisible(R.id.lin_showDate,true);
              	
      		  }else{
      			  long currentUtcTime = Long.valueOf(currentHistory.TimeStampInt)+Aes.getutc2000();
      			  long preUtcTime = Long.valueOf(preHistory.TimeStampInt)+Aes.getutc2000();
      			  
      			// Rows are compared by their formatted local date, so two records on the same day
      			// share one header.
      			if(Aes.utc2Local(currentUtcTime, "MM/dd/yyyy").equals
      					(Aes.utc2Local(preUtcTime, "MM/dd/yyyy"))){
      				String date = Aes.utc2Local(currentUtcTime, "MM/dd/yyyy HH:mm");
      				holder.setVisible(R.id.lin_showDate,false);
      				holder.setText(R.id.tv_time, date.split(" ")[1]);
             
          		}else{
          			String date = Aes.utc2Local(currentUtcTime, "MM/dd/yyyy HH:mm");
          			holder.setVisible(R.id.lin_showDate,true);
          			holder.setText(R.id.tv_date, date.split(" ")[0]);
          			holder.setText(R.id.tv_time, date.split(" ")[1]);
             
          		}
      		  }
            
            if(nextHistory==null){
            	holder.setVisible(R.id.v_line, false);
            }else{
            	
            	long currentUtcTime = Long.valueOf(currentHistory.TimeStampInt)+Aes.getutc2000();
            	long nextUtcTime = Long.valueOf(nextHistory.TimeStampInt)+Aes.getutc2000();
      			if(!Aes.utc2Local(currentUtcTime, "MM/dd/yyyy").equals
      					(Aes.utc2Local(nextUtcTime, "MM/dd/yyyy"))){
      				
          			holder.setVisible(R.id.v_line, false);
             
          		}else{
          			holder.setVisible(R.id.v_line, true);
          		}
            }
            
            // The record's Message fills the text and its Icon URL is loaded into the image beside
            // it.
            holder.setText(R.id.tv_lockName, currentHistory.Message);
            
            
            loadImage(currentHistory.Icon, R.id.iv_lockState, imageOptions,holder);
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }
        
    }
	private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = AppConfig.getImageOptions();
  
    /**
     * The bitmap is set again on the holder's image view once loading completes. Start, failure,
     * cancel and progress events are ignored.
     */
    private void loadImage(String url, final int resId, DisplayImageOptions options,final ItemViewHolder holder) {
        imageLoader.displayImage(url, holder.getImageView(resId), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                holder.getImageView(resId).setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        }, new ImageLoadingProgressListener() {
			
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				
			}
		});
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // The listener is set on every resume, so device callbacks reach this screen again after
        // it returns to the front.
        Control910.plantConnection.setListener(controlListener);
        
        
    }
    @Override
    protected void onStop() {
        super.onStop();
       
    }
    
    // Fires when the device does not answer the water plan command in time
    Handler handler = new Handler(){

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Runs on the main thread, so the dialog and toast can be touched here even though the
    		// timeout was posted from a callback.
    		loadingDialog.cancel();
    		showToast(getString(R.string.connection_failed));
    	}
    	
    };
    /**
     * Posted with a 5000 ms delay by the Save button. It only sends an empty message, which the
     * handler turns into the connection_failed toast.
     */
    Runnable timeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};

}
