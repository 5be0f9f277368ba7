package com.CloudGarden.CloudGardenPlus.ui.Sensor;

/** The name DeviceSetActivity's sensor test opens (extra "mac"): the sensor screen, sensor_show. */
public class SensorActivity extends sensor_show {
}
