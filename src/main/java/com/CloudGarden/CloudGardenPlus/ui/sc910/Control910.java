/*
 * Drives the control screen for one device, named by the "mac" intent extra: it shows the stored
 * plant plan's progress and its light and water schedule, shows live light, water, temperature and
 * level readings, and sends light and water toggles. Live state arrives two ways: a
 * DeviceController, built 300 ms after onCreate, reports through the ControlListener callbacks,
 * and in vacation mode a DeviceApiClient poll fetches the device every 10 seconds and parses the
 * JSON reply. The static vacationMode and deviceOffline flags gate the controls, pick the house
 * icon and show or hide the wait overlay. loadPlantData runs on every resume and again when the
 * plant request answers, reading the plan from the "plan910" preferences. Records from the device
 * go to the history API, and a value kept in the "SC910RECORD" preferences after a rejected upload
 * is resent with the next record.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import circleseekbar.CircleAlarmTimerViewSmall;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.TemperatureConverter;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.DeviceActivity.DeviceSetActivity;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SeedListActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetDate;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetFertilizerActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetLightActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.SetWaterActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.photolist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.planthistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.activity.AddPlantActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.ControlListener;
import com.CloudGarden.CloudGardenPlus.ui.sc910.control.DeviceController;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Control910 extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, like deviceOffline, vacationMode, type and waitLayout, so it is shared by every
	 * instance of this screen and outlives each one; it stays null until refreshTask first runs
	 * connectPlant.
	 */
	public static DeviceController plantConnection;
	private MyMasterHttp masterHttp;
	private DeviceApiClient deviceHttp;
	/**
	 * Set on the first status update so that the light-then-water timer read chain starts only
	 * once per instance.
	 */
	private boolean updated = false;
	private String lightTimerData = "";
	private String waterTimerData = "";
	/**
	 * Plan ID from the stored plan, passed to the photo list; it stays empty when no plan is
	 * stored.
	 */
	private String planId = "";
	/**
	 * Tracks whether the water ring animation is running, so repeated status updates with water on
	 * do not restart it from the beginning.
	 */
	private boolean rotating = false;
	/**
	 * Starts true, and initViews sets it to true again, so actions that need the device stay
	 * blocked until onConnected or a DeviceGet reply with NetStatus "1" clears it.
	 */
	public static boolean deviceOffline = true;
	/**
	 * Set from the scene bean in loadPlantData; when true the controller is not reconnected, light
	 * and water taps are ignored and onResume starts the network poll instead.
	 */
	public static boolean vacationMode = false;
	private Handler handler = new Handler();
	/**
	 * Kept apart from handler so that the repeating poll and the one-shot connect can each be
	 * cancelled on their own.
	 */
	private Handler pollHandler = new Handler();
	/**
	 * Device type code from the intent; "84" and "85" hide the temperature and switch rows.
	 */
	public static String type = "";
	LinearLayout tempLayout;
	LinearLayout switchLayout;
	SceneBean.DataBean sceneData;
	private MyAcitonBar actionBar;
	private ImageView lightIcon;
	private ImageView waterIcon;
	private ImageView waterCircleIcon;
	private ImageView historyIcon;
	public static LinearLayout waitLayout;
	public LinearLayout noPlantLayout;
	public LinearLayout controlLayout;

	public LinearLayout addLockLayout;
	public LinearLayout setTimeLayout;
	public LinearLayout setWaterLayout;
	public LinearLayout setLightLayout;
	public LinearLayout nutrientLayout;

	private ImageView addPlantIcon;
	private ImageView planHistoryIcon;
	private Animation rotateAnimation;
	private CircleAlarmTimerViewSmall lightTimer;
	private TextView lightOnText;
	private TextView lightOffText;
	private TextView waterTempText;
	private TextView waterLevelText;
	private ImageView houseIcon;
	private TemperatureConverter unitConverter = new TemperatureConverter();

	private TextView seedNameText;
	private TextView dayText;
	private TextView startDateText;
	private TextView progressText;
	private TextView maxText;
	private TextView endDateText;
	private ProgressBar progressBar;

	/**
	 * Posted once from onCreate with a 300 ms delay to build the connection.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			connectPlant();
		}
	};

	// polls the device state over the network every 10 seconds
	private Runnable pollTask = new Runnable() {
		// Reschedules itself on each run, so only removeCallbacks in onResume or onDestroy ends
		// the chain; onResume removes any pending run before posting, so two chains never overlap.
		@Override
		public void run() {
			deviceHttp.getDevice(Aes.APIKEY,
					getIntent().getStringExtra("mac"));
			pollHandler.postDelayed(this, 10000);
		}
	};

	/**
	 * Matches any language code ending in "zh", which makes onResume ask for the "cn" plant list.
	 */
	private boolean isChineseLocale() {
		return getResources().getConfiguration().locale.getLanguage()
				.endsWith("zh");
	}

	/*
	 * --------------------------------------------------- Connect plant
	 * ---------------------------------------------------
	 */

	private void connectPlant() {
		// create connection
		plantConnection = new DeviceController(this, getIntent().getStringExtra(
				"mac"));
		// connect plant
		if (!vacationMode) {
			// Skipped in vacation mode; the controller still exists and gets the listener, but the
			// screen then takes device state from the network poll.
			plantConnection.reconnect();
			Log.e("bluetoothConnectionTool", "true");
		}
		// set listener
		plantConnection.setListener(plantListener);
	}

	/*
	 * --------------------------------------------------- Listen plant broadcast
	 * ---------------------------------------------------
	 */

	private ControlListener plantListener = new ControlListener() {

		// Refreshes the live panel from the controller's fields: lightStatus "1" means off (gray
		// sun), matching onLightOff, which sets "1", and waterStatus "1" stops the ring.
		@Override
		public void onStatusUpdated() {
			waitLayout.setVisibility(View.GONE);
			printLog("================\u6536\u52301c\u56de\u8c03");
			// The first status update starts the timer read chain: light timer first, then the
			// water timer from onLightTimerRead or onLightTimerReadFailed.
			if (!updated) {
				plantConnection.requestLightTimerRead();
				updated = true;
			}
			if (plantConnection.lightStatus.equals("1")) {
				lightIcon.setImageResource(R.drawable.sungray);
			} else {
				lightIcon.setImageResource(R.drawable.sun);
			}
			if (plantConnection.waterStatus.equals("1")) {
				waterCircleIcon.clearAnimation();
				rotating = false;
			} else if (!rotating) {
				waterCircleIcon.startAnimation(rotateAnimation);
				rotating = true;
			}
			// The "temperature" flag in the "config" preferences picks Celsius when true; if it is
			// absent, Fahrenheit is shown. signalLevel must be an integer string here, since
			// Integer.parseInt throws otherwise; for example "25" goes to toFahrenheit as 25.
			if (getSharedPreferences("config", 0)
					.getBoolean("temperature", false)) {
				waterTempText.setText(plantConnection.signalLevel + "℃");
			} else {
				waterTempText.setText(unitConverter
						.toFahrenheit(Integer.parseInt(plantConnection.signalLevel))
						+ "°F");
			}
			// A reading of "120" is shown as 100% here, while the DeviceGet path shows the warning
			// string for the same value.
			if (plantConnection.sensorValue.equals("120")) {
				waterLevelText.setText("100%");
			} else {
				waterLevelText.setText(plantConnection.sensorValue + "%");
			}
		}

		// Sends the record to the history API together with any value still pending from a
		// rejected upload. Records are quoted and comma-joined: with a pending "a" (quotes
		// included) and record b, the payload is "a","b". Null or empty records are ignored, and
		// the pending value is replaced or cleared only in the HistoryAdd callback in initViews.
		@Override
		public void onRecordReceived(String record) {
			Log.e("RECORD OK",""+record);
			if(record!=null && !record.equals("")) {
				String recordData = getSharedPreferences(
						"SC910RECORD", 0).getString(
						getIntent().getStringExtra("mac"), "");
				if (recordData.equals("")) {
					deviceHttp.addHistory(
							Aes.APIKEY,
							getIntent().getStringExtra("mac"),
							"\"" + record + "\"");
				} else {
					deviceHttp.addHistory(
							Aes.APIKEY,
							getIntent().getStringExtra("mac"),
							recordData + ",\""
									+ record + "\"");
				}
			}
		}

		@Override
		public void onControlFailed() {
		}

		@Override
		public void onLightControlFailed() {
		}

		@Override
		public void onHeatOn() {
		}

		// Shows an error dialog; on OK it zeroes the stored device's main and sub versions in
		// DeviceStore, opens DeviceSetActivity for the same MAC and finishes this screen.
		@Override
		public void onDeviceBoot() {
			new MaterialDialog.Builder(Control910.this)
					.title("Error")
					.content(R.string.err_msg_OAD_owner)
					.positiveText(R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
							device storedDevice = DeviceStore
									.getInstance(Control910.this).getDevice(
											getIntent()
													.getStringExtra("mac"));
							storedDevice.SubVersion = "0";
							storedDevice.MainVersion="0";
							DeviceStore
									.getInstance(Control910.this)
									.updateDevice(storedDevice);
							Intent control = new Intent(Control910.this,
									DeviceSetActivity.class);
							control.putExtra("mac",
									storedDevice.MAC);
							startActivity(control);
							finish();
						}
					}).show();
		}

		@Override
		public void onHeatOnFailed() {
		}

		@Override
		public void onHeatOff() {
		}

		// A finished time sync re-reads the light timer, which in turn triggers the water timer
		// read.
		@Override
		public void onTimeSynced() {
			plantConnection.requestLightTimerRead();
		}

		@Override
		public void onHeatOffFailed() {
		}

		@Override
		public void onHeatRangeSet() {
		}

		// Each light or water toggle updates the icons at once and then asks the device for a
		// record, which comes back through onRecordReceived and goes to the history API.
		@Override
		public void onWaterOff() {
			waterCircleIcon.clearAnimation();
			rotating = false;
			plantConnection.sendRecordQuery();
		}

		@Override
		public void onWaterOn() {
			waterCircleIcon.startAnimation(rotateAnimation);
			rotating = true;
			plantConnection.sendRecordQuery();
		}

		// Keeps the controller's lightStatus in step with the icon, so later redraws from
		// onStatusUpdated or loadPlantData agree: "1" is off, "0" is on.
		@Override
		public void onLightOff() {
			lightIcon.setImageResource(R.drawable.sungray);
			plantConnection.lightStatus = "1";
			plantConnection.sendRecordQuery();
		}

		@Override
		public void onLightOn() {
			lightIcon.setImageResource(R.drawable.sun);
			plantConnection.lightStatus = "0";
			plantConnection.sendRecordQuery();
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
		public void onTimeSyncFailed() {
		}

		@Override
		public void onLightTimerCleared() {
		}

		@Override
		public void onLightTimerClearFailed() {
		}

		@Override
		public void onWaterTimerCleared() {
		}

		@Override
		public void onLightTimerRead(String timer) {
			// Reading the light timer is what triggers the water timer read.
			lightTimerData = timer;
			plantConnection.requestWaterTimerRead();
		}

		@Override
		public void onWaterTimerRead(String timer) {
			waterTimerData = timer;
		}

		@Override
		public void onWaterTimerClearFailed() {
		}

		// Clears the offline flag that gates the light, water, date, nutrient and settings
		// actions, and redraws the house icon.
		@Override
		public void onConnected() {
			// connected
			waitLayout.setVisibility(View.GONE);
			deviceOffline = false;
			updateHouseIcon();
		}

		// When the water timer read fails, the chain ends by calling requestNotify directly.
		@Override
		public void onWaterTimerReadFailed() {
			plantConnection.requestNotify();
		}

		// A failed record read also falls back to requestNotify.
		@Override
		public void onRecordReadFailed() {
			plantConnection.requestNotify();
		}

		// Shows the wait overlay and sets the offline flag, which blocks the gated actions in
		// onClick and the settings icon.
		@Override
		public void onDisconnected() {
			// disconnect
			waitLayout.setVisibility(View.VISIBLE);
			deviceOffline = true;
			updateHouseIcon();
		}

		@Override
		public void onLightTimerSetFailed() {
		}

		@Override
		public void onWaterTimerSetFailed() {

		}

		// The water timer is still read when the light timer read fails, so one failure does not
		// stop the chain.
		@Override
		public void onLightTimerReadFailed() {
			plantConnection.requestWaterTimerRead();
		}

		@Override
		public void onWaterTimerSet() {
		}

		@Override
		public void onLightTimerSet() {
		}
	};

	/*
	 * --------------------------------------------------- Views
	 * ---------------------------------------------------
	 */

	// init views
	private void initViews() {
		// Must run before the lifecycle methods use the clients or views: both API callbacks, the
		// action bar and the view references are set here, and onResume relies on masterHttp and
		// deviceHttp existing.
		masterHttp = new MyMasterHttp(Control910.this);
		deviceHttp = new DeviceApiClient(Control910.this);
		deviceHttp.setCallback(new DeviceApiClient.ApiCallback() {
			@Override
			public void onResult(Bundle result) {
				// A HistoryAdd reply other than "OK" stores the reply's data field as the pending
				// value for this MAC; "OK" clears it, so the next record is sent alone.
				String msg = result.getString("message");
				String type = result.getString("type");
				if (type.equals("HistoryAdd")) {
					Log.i("HistoryAdd", "" + msg);
					if (!msg.equals("OK")) {
						getSharedPreferences("SC910RECORD", 0)
								.edit()
								.putString(getIntent().getStringExtra("mac"),
										result.getString("data")).commit();
					} else {
						getSharedPreferences("SC910RECORD", 0).edit()
								.putString(getIntent().getStringExtra("mac"), "")
								.commit();
					}
				}
				// NetStatus "1" means online. A missing key or bad JSON throws JSONException, and
				// a non-numeric temperature throws NumberFormatException; the empty catch swallows
				// either, leaving the views updated only up to the field that failed.
				if (type.equals("DeviceGet") && msg.equals("OK")) {
					try {
						JSONObject data = new JSONObject(
								result.getString("Data"));
						if(data.getString("NetStatus").equals("1")){
							deviceOffline = false;
							waitLayout.setVisibility(View.GONE);
						}else{
							deviceOffline = true;
							waitLayout.setVisibility(View.VISIBLE);
						}
						updateHouseIcon();
						waterLevelText.setText(data.getString("WaterLevel") + "%");
						// WaterLevel "120" replaces the percentage just set with the warning
						// string.
						if (data.getString("WaterLevel").equals("120")) {
							waterLevelText.setText(getString(R.string.Warning));
						}
						// Temperature is read as a string and parsed again as its own object; its
						// Value is parsed as a float, unlike the integer parse in onStatusUpdated.
						JSONObject temperature = new JSONObject(data.getString("Temperature"));
						if (getSharedPreferences("config", 0).getBoolean(
								"temperature", false)) {
							waterTempText.setText(temperature.getString("Value") + "℃");
						} else {
							waterTempText
									.setText(unitConverter
											.toFahrenheit(Float.parseFloat(temperature
													.getString("Value")))
											+ "°F");
						}
						if(data.getString("LightStatus").equals("1")){
							lightIcon.setImageResource(R.drawable.sungray);
						}else{
							lightIcon.setImageResource(R.drawable.sun);
						}
						if (data.getString("Status")
								.equals("1")) {
							waterCircleIcon.clearAnimation();
							rotating = false;
						} else if (!rotating) {
							waterCircleIcon.startAnimation(rotateAnimation);
							rotating = true;
						}
					} catch (Exception e) {
					}
				}
			}
		});
		// Any getplant reply of Success or None reloads the plan views; loadPlantData reads the
		// plan from the "plan910" preferences, not from this reply.
		masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
			@Override
			public void callBack(Bundle result) {
				String msg = result.getString("message");
				String type = result.getString("type");

				if (type.equals("getplant") && (msg.equals("Success")||msg.equals("None"))) {
					loadPlantData();
				}
			}
		});
		// Reset here because the flag is static and may still hold the state of an earlier
		// instance.
		deviceOffline = true;

		actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
		actionBar.setTitle(getIntent().getStringExtra("name"));
		actionBar.setIv1Visibility(true);
		actionBar.setIv1Resurce(R.mipmap.iv_set_white);
		// The settings icon opens the set activity only while the device is online.
		actionBar.setIv1ClickListner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!deviceOffline) {
					Intent intent = new Intent(Control910.this, set.class);
					intent.putExtra("plantMac", getIntent().getStringExtra("mac"));
					startActivity(intent);
				}
			}
		});

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// A linear interpolator keeps the ring turning at a constant speed.
		rotateAnimation.setInterpolator(new LinearInterpolator());

		setTimeLayout = (LinearLayout) findViewById(R.id.lin_setTime);
		setTimeLayout.setOnClickListener(this);
		nutrientLayout = (LinearLayout) findViewById(R.id.lin_Nutrient);
		nutrientLayout.setOnClickListener(this);

		setLightLayout = (LinearLayout) findViewById(R.id.lin_setLight);
		setLightLayout.setOnClickListener(this);

		setWaterLayout = (LinearLayout) findViewById(R.id.lin_setWater);
		setWaterLayout.setOnClickListener(this);

		controlLayout = (LinearLayout) findViewById(R.id.ll_control);
		noPlantLayout = (LinearLayout) findViewById(R.id.ll_none);

		// no seed layout
		addLockLayout = (LinearLayout) findViewById(R.id.lv_addlock);
		addLockLayout.setOnClickListener(this);

		seedNameText = (TextView) findViewById(R.id.tv_seedName);
		historyIcon = (ImageView) findViewById(R.id.imageView8);
		historyIcon.setOnClickListener(this);
		dayText = (TextView) findViewById(R.id.nu_day);
		startDateText = (TextView) findViewById(R.id.tv_startDate);
		progressText = (TextView) findViewById(R.id.tv_progress);
		maxText = (TextView) findViewById(R.id.tv_max);
		endDateText = (TextView) findViewById(R.id.tv_endDate);
		progressBar = (ProgressBar) findViewById(R.id.pb_plant);

		addPlantIcon = (ImageView) findViewById(R.id.iv_addPlant);
		addPlantIcon.setOnClickListener(this);
		planHistoryIcon = (ImageView) findViewById(R.id.iv_planHistory);
		planHistoryIcon.setOnClickListener(this);

		lightIcon = (ImageView) findViewById(R.id.iv_light);
		lightIcon.setOnClickListener(this);
		lightTimer = (CircleAlarmTimerViewSmall) findViewById(R.id.sb_light);
		lightOnText = (TextView) findViewById(R.id.tv_lightOn);
		lightOffText = (TextView) findViewById(R.id.tv_lightOff);

		waterIcon = (ImageView) findViewById(R.id.iv_water);
		waterIcon.setOnClickListener(this);
		waterCircleIcon = (ImageView) findViewById(R.id.iv_waterCircle);
		waterTempText = (TextView) findViewById(R.id.tv_waterTemperature);
		waterLevelText = (TextView) findViewById(R.id.tv_waterLevel);

		ceText = (TextView) findViewById(R.id.ce);
		phText = (TextView) findViewById(R.id.ph);
		plantNameText = (TextView) findViewById(R.id.plant_name);
		gardenNameText = (TextView) findViewById(R.id.Granden_name);
		macText = (TextView) findViewById(R.id.mac);
		waitLayout = (LinearLayout) findViewById(R.id.lv_wait);
		tempLayout = (LinearLayout) findViewById(R.id.ll_temp);
		switchLayout = (LinearLayout) findViewById(R.id.ll_sw);
		houseIcon = (ImageView) findViewById(R.id.iv_house);

	}

	/**
	 * Plan detail labels: ceText shows the water frequency with " H", phText the water runtime
	 * with " M".
	 */
	private TextView ceText;
	private TextView phText;
	private TextView plantNameText;
	private TextView gardenNameText;
	private TextView macText;

	// load the stored plant plan into the views
	private void loadPlantData() {
		// All of this sits in one outer try with an empty catch, so a missing "type" extra (a null
		// type) or a malformed stored plan stops the update part way; the house icon and wait
		// overlay updates after the try still run.
		try {
			sceneData = (SceneBean.DataBean) getIntent()
					.getSerializableExtra("DataBean");
			if (sceneData != null) {
				// vacationMode is decided here on each call, before onResume checks it to start
				// the poll, and, in the usual lifecycle, before connectPlant reads it after its
				// 300 ms delay.
				vacationMode = sceneData.getIsVacationMode();
			} else {
				vacationMode = false;
			}
			type = getIntent().getStringExtra("type");
			if (type.equals("84") || type.equals("85")) {
				tempLayout.setVisibility(View.GONE);
				switchLayout.setVisibility(View.GONE);
			}
			String plant = getSharedPreferences("plan910", 0).getString(
					getIntent().getStringExtra("mac"), "");
			// An empty string means no plan is stored for this MAC, which shows the no-plant
			// layout.
			if (!plant.equals("")) {
				planlist plan = new Gson().fromJson(plant,
						new TypeToken<planlist>() {
						}.getType());
				planId = plan.ID;
				plantNameText.setText(plan.Plan.Name);
				if (sceneData != null) {
					gardenNameText.setText(sceneData.getGardenName());
				}
				macText.setText(plan.Mac);
				try {
					startDateText.setText(plan.Plan.Starttime);
					endDateText.setText(plan.Plan.Endtime);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date start = sdf.parse(plan.Plan.Starttime);
					Date end = sdf.parse(plan.Plan.Endtime);
					Date now = new Date();
					// Progress is the 1-based position of today in the plan. For example, a
					// start-to-end gap of 30 and a start-to-now gap of 10, with the end still
					// ahead, give max 31 and progress 11, so the PHASE1 label. Once the now-to-end
					// gap is not positive, progress is pinned to the max.
					if (Aes.getGapCount(now, end) > 0) {
						progressBar.setMax(Aes.getGapCount(start, end) + 1);
						progressBar.setProgress(Aes.getGapCount(start, now)+1);
					} else {
						progressBar.setMax(Aes.getGapCount(start, end) + 1);
						progressBar.setProgress(Aes.getGapCount(start, end) + 1);
					}

					// ProgressBar clamps negative values to 0, so a start date still in the future
					// ends up at 1 here, and the phase label and count never show zero.
					if(progressBar.getProgress()==0){
						progressBar.setProgress(1);
					}
					if (progressBar.getProgress() <= 5) {
						seedNameText.setText(getString(R.string.PHASE));
					} else if (progressBar.getProgress() <= 20) {
						seedNameText.setText(getString(R.string.PHASE1));
					} else {
						seedNameText.setText(getString(R.string.PHASE2));
					}

					maxText.setText("" + progressBar.getMax());
					progressText.setText("" + progressBar.getProgress());

					// Days left until the next feed are the cycle minus the gap since the last add
					// time modulo the cycle: a cycle of 7 and a gap of 10 give move 3 and show 4
					// with the day string. A cycle of 0 or any date parse error lands in the inner
					// catch, which skips the rest of this block, but the water and light labels
					// below are still set.
					Date feedtime = sdf.parse(plan.Plan.Nutrition.Addtime);
					int cycle = Integer.parseInt(plan.Plan.Nutrition.Cycle);
					int move = (Math.abs(Aes.getGapCount(feedtime, now)) % cycle);
					if ((cycle - move) > 0) {
						dayText.setText((cycle - move)+ getString(R.string.day));
					}else{
						dayText.setText("0"+ getString(R.string.day));
					}
				} catch (Exception e) {
				}
				ceText.setText(plan.Plan.Water.Frequency + " H");
				phText.setText(plan.Plan.Water.Runtime + " M");
				lightOnText.setText(plan.Plan.Light.Opentime);
				lightOffText.setText(plan.Plan.Light.Closetime);
				noPlantLayout.setVisibility(View.GONE);
				controlLayout.setVisibility(View.VISIBLE);

			} else {
				noPlantLayout.setVisibility(View.VISIBLE);
				controlLayout.setVisibility(View.GONE);
			}
			// Redraws light and water state from the controller only when it exists and the device
			// is online and not in vacation mode; in vacation mode the DeviceGet poll sets these
			// icons.
			if (plantConnection != null && !vacationMode && !deviceOffline) {
				if (plantConnection.lightStatus.equals("1")) {
					lightIcon.setImageResource(R.drawable.sungray);
				} else {
					lightIcon.setImageResource(R.drawable.sun);
				}
				if (plantConnection.waterStatus.equals("1")) {
					waterCircleIcon.clearAnimation();
					rotating = false;
				} else if (!rotating) {
					waterCircleIcon.startAnimation(rotateAnimation);
					rotating = true;
				}
			}
		} catch (Exception e) {
		}
		// Runs after the try, so the icon and overlay match the current flags even when loading
		// the plan failed.
		updateHouseIcon();
		if(deviceOffline){
			waitLayout.setVisibility(View.VISIBLE);
		}else{
			waitLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks one of four icons from two flags: vacation mode chooses the out-of-home pair, and
	 * offline chooses the _off icon of the pair.
	 */
	public void updateHouseIcon() {
		if (vacationMode) {
			if (!deviceOffline) {
				houseIcon.setImageResource(R.drawable.outhome);
			} else {
				houseIcon.setImageResource(R.drawable.outhome_off);
			}
		} else {
			if (!deviceOffline) {
				houseIcon.setImageResource(R.drawable.inhome);
			} else {
				houseIcon.setImageResource(R.drawable.inhome_off);
			}
		}
	}

	/**
	 * Every target screen gets the MAC as "plantMac". Light and water toggles need the device
	 * online and not in vacation mode, and the date and nutrient screens need it online; the seed
	 * list, history, add plant, photo list, water and light settings always open.
	 */
	@Override
	public void onClick(View v) {
		Intent control;
		switch (v.getId()) {

		case R.id.lv_addlock:
			// open seed list
			control = new Intent(this, SeedListActivity.class);
			control.putExtra("plantMac", getIntent().getStringExtra("mac"));
			startActivity(control);
			break;
		case R.id.imageView8:
			// open history list
			control = new Intent(this, planthistory.class);
			control.putExtra("plantMac", getIntent().getStringExtra("mac"));
			startActivity(control);
			break;
		case R.id.iv_addPlant:
			control = new Intent(this, AddPlantActivity.class);
			control.putExtra("plantMac", getIntent().getStringExtra("mac"));
			startActivity(control);
			break;
		case R.id.iv_planHistory:
			// open history photo
			control = new Intent(this, photolist.class);
			// planId is empty until loadPlantData has read a stored plan.
			control.putExtra("ID", planId);
			control.putExtra("plantMac", getIntent().getStringExtra("mac"));
			control.putExtra("now",true);
			startActivity(control);
			break;
		case R.id.iv_light:
			// light on/off
			if (!deviceOffline && !vacationMode) {
				// The result comes back through onLightOn or onLightOff; the icon is not changed
				// here.
				plantConnection.requestLightControl();
			}
			break;
		case R.id.iv_water:
			// plant water
			if (!deviceOffline && !vacationMode) {
				plantConnection.requestWaterControl();
			}
			break;
		case R.id.lin_setTime:
			if (!deviceOffline) {
				control = new Intent(this, SetDate.class);
				control.putExtra("plantMac", getIntent().getStringExtra("mac"));
				startActivity(control);
			}
			break;
		case R.id.lin_setWater:
			control = new Intent(this, SetWaterActivity.class);
			control.putExtra("plantMac", getIntent().getStringExtra("mac"));
			startActivity(control);
			break;
		case R.id.lin_setLight:
			control = new Intent(this, SetLightActivity.class);
			control.putExtra("plantMac", getIntent().getStringExtra("mac"));
			startActivity(control);
			break;
		case R.id.lin_Nutrient:
			if (!deviceOffline) {
				control = new Intent(this, SetFertilizerActivity.class);
				control.putExtra("plantMac", getIntent().getStringExtra("mac"));
				startActivity(control);
			}
			break;
		}
	}

	/**
	 * The connection is built 300 ms later through refreshTask rather than inline, so
	 * loadPlantData checks plantConnection for null before using it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_910);
		initViews();
		handler.postDelayed(refreshTask, 300);

	}

	/**
	 * Cancels both the pending connect and the poll chain so neither fires after destruction, then
	 * releases the controller if one was built.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refreshTask);
		pollHandler.removeCallbacks(pollTask);
		if (plantConnection != null) {
			plantConnection.release();
		}
	}

	/**
	 * Re-attaches plantListener to the static controller when the screen comes back after being
	 * stopped; plantConnection must already be set at this point.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		plantConnection.setListener(plantListener);

	}

	/**
	 * Requests the plant, its histories and the supported plant list in "cn" or "en" by locale,
	 * and redraws from stored data at once without waiting for the replies. In vacation mode it
	 * fetches the device once now and then restarts the 10-second poll.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		masterHttp.getplant(Aes.APIKEY, getIntent().getStringExtra("mac"));
		loadPlantData();
		masterHttp.getplanthistories(Aes.APIKEY, getIntent()
				.getStringExtra("mac"));
		if (isChineseLocale()) {
			masterHttp.getsupportedplants(Aes.APIKEY, "cn");
		} else {
			masterHttp.getsupportedplants(Aes.APIKEY, "en");
		}
		if (vacationMode) {
			pollHandler.removeCallbacks(pollTask);
			deviceHttp.getDevice(Aes.APIKEY, getIntent().getStringExtra(
					"mac"));
			pollHandler.postDelayed(pollTask, 10000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
