package com.CloudGarden.CloudGardenPlus.domain;

import java.util.List;

/** A sensor's records as the cloud keeps them (DeviceApiClient.fetchHistories "data"). */
public class sensorhistories {
    public String Mac;
    public List<Record> Records;

    public static class Record {
        /** The sensor's time of the upload. */
        public String TimeStamp;
        /** The record as the sensor sent it: 40 hex digits. */
        public String Record;
    }
}
