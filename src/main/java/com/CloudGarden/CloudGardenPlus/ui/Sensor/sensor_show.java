/*
 * Live dashboard for one sensor, chosen by the MAC in the intent: it shows the stored device's
 * name, MAC and photo, plus four readings that arrive over BLE through BleConnector. onCreate
 * calls initViews, which wires the views and listeners and binds the connector; onResume then
 * calls connectSensor. Message strings from the connector drive the loading overlay, refresh the
 * readings through updateHandler and upload history records through DeviceApiClient. Records that
 * fail to upload are kept in the "RECORD" preferences under the MAC and prepended to the next
 * upload, and a successful upload clears them. Tapping a tile opens sensor_web, and the action-bar
 * button opens sensor_mychart.
 */
package com.CloudGarden.CloudGardenPlus.ui.Sensor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.BleConnector;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.TemperatureConverter;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.DeviceActivity.DeviceSetActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class sensor_show extends BaseActivity {
	/**
	 * Set to this in onCreate; the callbacks use it for preferences and intents.
	 */
	Context context;
	private device device;
	ImageView backgroundView;
	RelativeLayout loadingLayout,deviceLayout,wdLayout,sdLayout,gmLayout,ecLayout;
    TextView nameView,macView,wdView,sdView,gmView,ecView;
    private MyAcitonBar actionBar;
    /**
     * Replaced in initViews by the intent's "mac" extra, which is null if the extra is absent.
     */
    String mac="";
	private DisplayImageOptions imageOptions = AppConfig.getImageOptions();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DeviceApiClient historyClient;
	private TemperatureConverter converter = new TemperatureConverter();
	
	/**
	 * Sets the bitmap itself once loading completes; on failure or cancellation the view keeps
	 * whatever it showed before, and progress is ignored.
	 */
	private void loadImage(String imageUrl, final ImageView imageView, DisplayImageOptions options) {
		imageLoader.displayImage(imageUrl, imageView, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageView.setImageBitmap(loadedImage);
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		}, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
			
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				
			}
		});
		
	}
	
	
	public void initViews(){

		actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
		actionBar.setTitle(getString(R.string.sensor));
		// mac must be read before the device lookup and the listeners below, all of which use it.
		mac=getIntent().getStringExtra("mac");	
		// The stored history of this sensor, drawn as charts.
		actionBar.setPost(getString(R.string.history_charts));
		actionBar.setPostVisibility(true);
		actionBar.setPostClickListner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(sensor_show.this, sensor_mychart.class).putExtra("mac", mac));
			}
		});
		
		
		backgroundView = (ImageView)findViewById(R.id.im_bg);
		
		historyClient = new DeviceApiClient(this);
		// For "SensorHistoryAdd" replies, anything other than "OK" saves the result's data under
		// this MAC in "RECORD" as pending, while "OK" resets the pending value to "". The "sensor
		// OK" and "RECORD OK" branches read that pending value back.
		historyClient.setCallback(new DeviceApiClient.ApiCallback() {
			
			@Override
			public void onResult(Bundle result) {
				String message = result.getString("message");
				String type = result.getString("type");
				if(type.equals("SensorHistoryAdd")){
					Log.i("SensorHistoryAdd", "" + message);
					if (!message.equals("OK"))
						context.getSharedPreferences("RECORD", MODE_PRIVATE).edit()
								.putString(mac, result.getString("data"))
								.commit();
					else
						context.getSharedPreferences("RECORD", MODE_PRIVATE).edit()
								.putString(mac, "").commit();
				}
					
			}
		});
		
		// This is null when the store has no device for the mac. The name, mac and photo are then
		// left unfilled, and connectSensor connects to nothing.
		device = DeviceStore.getInstance(this).getDevice(mac);
		deviceLayout = (RelativeLayout)findViewById(R.id.rl_device);
		deviceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sensor_show.this, sensor_web.class);
				intent.putExtra("mac", mac);
				startActivity(intent);
			}
		});
		loadingLayout = (RelativeLayout)findViewById(R.id.rl_load);
		nameView=(TextView)findViewById(R.id.name);
		macView=(TextView)findViewById(R.id.mac);
		wdView=(TextView)findViewById(R.id.tv_wd);
	    sdView=(TextView)findViewById(R.id.tv_sd);
	    gmView=(TextView)findViewById(R.id.tv_gm);
	    ecView=(TextView)findViewById(R.id.tv_ec);
	    // The overlay stays up until "connect OK" or the first reading hides it.
	    loadingLayout.setVisibility(View.VISIBLE);
	    if (device != null) {
			nameView.setText(""+device.ZoneName);
			macView.setText(Aes.mac(mac));
			loadImage(device.Photo, backgroundView, imageOptions);
		}
	    deviceConnection = new BleConnector(this);
	    deviceConnection.setMessageListener(new BleConnector.MessageListener() {

			@Override
			public void onMessage(String message) {
				
				// The checks below are independent ifs, not an else chain, so each message string
				// is matched against every case.
				if(message.equals("connect OFF"))
					loadingLayout.setVisibility(View.VISIBLE);
				// After the user confirms, this opens DeviceSetActivity for the stored device's
				// MAC and closes this screen.
				if(message.equals("OAD connect OK"))
					new MaterialDialog.Builder(sensor_show.this).title("Error").content(R.string.err_msg_OAD_owner).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
	                    @Override
	                    public void onClick(MaterialDialog dialog, DialogAction which) {
	                            dialog.dismiss();
	                            Intent intent = new Intent(context, DeviceSetActivity.class);
	        					intent.putExtra("mac", device.MAC);
	        					startActivity(intent);
	        					finish();
	                    }
	                }).show();
				if(message.equals("connect OK"))
					loadingLayout.setVisibility(View.GONE);
				// Each reading refresh is posted to updateHandler. When the connector reports
				// recordAmount 0, any pending data is resent on its own with the connector's
				// timestamp.
				if(message.equals("sensor OK")){
					updateHandler.sendEmptyMessage(0);
					if (deviceConnection.recordAmount == 0) {
						String pending = context.getSharedPreferences("RECORD", MODE_PRIVATE).getString(mac, "");
						if (!pending.equals("")) 
							historyClient.uploadRecord(Aes.APIKEY, mac, pending, deviceConnection.timeStamp+"");}	
					}
				// The new record is quoted and appended after any pending data with a comma. For
				// example, pending "\"a\"" plus record b gives "\"a\",\"b\"", while empty pending
				// gives just "\"b\"".
				if(message.equals("RECORD OK")){
					Log.e("RECORD OK", deviceConnection.lastRecord);
					if(!deviceConnection.lastRecord.equals("")){
						String pending = context.getSharedPreferences("RECORD", MODE_PRIVATE).getString(mac, "");
						if (pending.equals("")) 							
							historyClient.uploadRecord(Aes.APIKEY, mac, "\""+deviceConnection.lastRecord+"\"", deviceConnection.timeStamp+"");
						else
							historyClient.uploadRecord(Aes.APIKEY, mac, pending+",\""+deviceConnection.lastRecord+"\"", deviceConnection.timeStamp+"");	
						// Clearing lastRecord after sending means a repeated "RECORD OK" does not
						// upload the same record again.
						deviceConnection.lastRecord = "";
					}
				}
				}
	    });
	    
	    // Binding is asynchronous; onResume checks serviceBound before connecting.
	    deviceConnection.bind();
	    
	    // Each reading tile opens sensor_web with its sensor key and the MAC; the device tile
	    // sends only the MAC.
	    wdLayout=(RelativeLayout)findViewById(R.id.rl_wd);
	    wdLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sensor_show.this, sensor_web.class);
				intent.putExtra("sensor", "wd");
				intent.putExtra("mac", mac);
				startActivity(intent);
			}
		});
	    
	    sdLayout=(RelativeLayout)findViewById(R.id.rl_sd);
	    sdLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sensor_show.this, sensor_web.class);
				intent.putExtra("sensor", "sd");
				intent.putExtra("mac", mac);
				startActivity(intent);
			}
		});
	    
	    gmLayout=(RelativeLayout)findViewById(R.id.rl_gm);
	    gmLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sensor_show.this, sensor_web.class);
				intent.putExtra("sensor", "gm");
				intent.putExtra("mac", mac);
				startActivity(intent);
			}
		});
	    
	    ecLayout=(RelativeLayout)findViewById(R.id.rl_ec);
	    ecLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(sensor_show.this, sensor_web.class);
				intent.putExtra("sensor", "ec");
				intent.putExtra("mac", mac);
				startActivity(intent);
			}
		});
	}
	
	BleConnector deviceConnection;
	
	/**
	 * Created on the main thread with the default looper, so handleMessage runs on the UI thread
	 * and can update the views.
	 */
	Handler updateHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadingLayout.setVisibility(View.GONE);
			SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
			// "temperature" true shows the reading in ℃. The default, false, converts it to °F, so
			// temperature must parse as a float.
			if (sharedPreferences.getBoolean("temperature", false))
				wdView.setText(deviceConnection.temperature + "℃"+"\r\n"+getString(R.string.temperature));
			else
				wdView.setText(converter.toFahrenheit(Float.parseFloat(deviceConnection.temperature)) + "°F"+"\r\n"+getString(R.string.temperature));
			// Soil moisture and EC are shown exactly as the connector received them.
			sdView.setText(deviceConnection.soilMoisture + "%"+"\r\n"+getString(R.string.soil_moisture));
			// Correction scales the raw light value by 7.5 and truncates it, for example 100 → 750
			// and 3 → 22. light must parse as an int.
			if (!sharedPreferences.getBoolean("light_correction", false))  //没有勾选线性校正
			{
				// Setting "light" to true shows the value through toLux with a klux suffix;
				// otherwise the raw value is shown.
				if (sharedPreferences.getBoolean("light", false)) {
					gmView.setText(converter.toLux(Integer.parseInt(deviceConnection.light)) + "klux"+"\r\n"+getString(R.string.light_intensity));
				}
				else gmView.setText(deviceConnection.light + "lus"+"\r\n"+getString(R.string.light_intensity));
				} 
			else {  //勾选了线性校正
				int sensorValue = Integer.parseInt(deviceConnection.light);
				// The cast truncates: 3 × 7.5 = 22.5 becomes 22.
				int alteredValue = (int) (sensorValue * 7.5);
				if (sharedPreferences.getBoolean("light", false))
					gmView.setText(converter.toLux(alteredValue) + "klux"+"\r\n"+getString(R.string.light_intensity));
				else
					gmView.setText(alteredValue + "lus"+"\r\n"+getString(R.string.light_intensity));
			}
			ecView.setText(deviceConnection.ec + "μS/cm"+"\r\n"+"EC");
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_show);
		this.context = this;
	    initViews();
 
	    
	}
	 @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with bind() in initViews.
    	deviceConnection.unbind();
    }
	 
		
		// Connects to this device, dropping a connection to another device first.
		public void connectSensor(){
			// There are four cases. With no device, it connects. If a connection was requested for
			// another MAC, it disconnects and then connects. If nothing was requested, it
			// connects. If the request is already for this MAC, it does nothing. A mac the store
			// does not know has no device to connect to.
			if(device==null)
				return;
			if(deviceConnection.device==null){
				deviceConnection.connect(device);
				// Every branch that connects also shows the overlay, which is hidden again by
				// "connect OK" or the first reading.
				loadingLayout.setVisibility(View.VISIBLE);
			}
			else if(deviceConnection.connectRequested&&!deviceConnection.device.MAC.equals(device.MAC)){
				deviceConnection.disconnect();
				deviceConnection.connect(device);
				loadingLayout.setVisibility(View.VISIBLE);
			}
			else if(!deviceConnection.connectRequested){
				deviceConnection.connect(device);
				loadingLayout.setVisibility(View.VISIBLE);
			}
		};
	 
	 @Override
	protected void onResume() {
		super.onResume();
		// If the service is not bound yet, connectSensor is retried once after 500 ms on
		// updateHandler, and it then runs whether or not binding has finished.
		if(deviceConnection.serviceBound)
			connectSensor();
		else{
			updateHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					connectSensor();
				}
			}, 500);
		}
		
	}

}
