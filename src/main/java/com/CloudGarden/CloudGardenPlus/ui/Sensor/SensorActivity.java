package com.CloudGarden.CloudGardenPlus.ui.Sensor;

import android.os.Bundle;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.BleConnector;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;

/** Sensor test of one device (extra "mac"): connects to it and shows what its sensor reads. */
public class SensorActivity extends BaseActivity {
    private BleConnector connector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_test);
        final TextView reading = (TextView) findViewById(R.id.tv_sensor);
        connector = new BleConnector(this);
        connector.setMessageListener(new BleConnector.MessageListener() {
            @Override
            public void onMessage(String message) {
                if (message.equals("bindService OK")) {
                    connector.connect(DeviceStore.getInstance(SensorActivity.this).getDevice(getIntent().getStringExtra("mac")));
                } else if (message.equals("sensor OK")) {
                    reading.setText(getString(R.string.sensor_reading, connector.sensorReading, connector.sensorId,
                            connector.sensorRange, connector.sensorThreshold));
                } else if (message.equals("connect OFF")) {
                    reading.setText(R.string.connection_failed);
                }
            }
        });
        connector.bind();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connector.unbind();
    }
}
