package com.CloudGarden.CloudGardenPlus.ble;

import android.content.Context;
import android.os.Bundle;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.loopj.android.http.AsyncHttpClient;
import com.CloudGarden.CloudGardenPlus.synchttp.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alibaba.fastjson.JSONObject;

/**
 * The cloud's device endpoints: adding, reading and renaming devices and gateways, and the
 * records the devices hand over. Every reply comes back through {@link ApiCallback#onResult}
 * with "type" (the operation) and "message" ("OK", or the server's error text).
 */
public class DeviceApiClient {
    private static String lwpIp = "https://service.growbox.example/api/";

    public interface ApiCallback {
        void onResult(Bundle bundle);
    }

    private final Context context;
    private ApiCallback callback;

    public DeviceApiClient(Context context) {
        this.context = context;
    }

    public void setCallback(ApiCallback callback) {
        this.callback = callback;
    }

    /** Registers a device to the account; the reply carries the device's TransKey, encrypted. */
    public void addDevice(String apiKey, String sn, String mac, String deviceType, String zoneName, String zonePhoto,
                          String jsonData, String mainVersion, String subVersion) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("DeviceSN", sn);
        params.put("DeviceMAC", mac);
        params.put("DeviceType", deviceType);
        params.put("ZoneName", zoneName);
        params.put("ZonePhoto", zonePhoto);
        params.put("JsonData", jsonData);
        params.put("VersionMain", mainVersion);
        params.put("VersionSub", subVersion);
        post("Device/Add", params, "DeviceAdd", "OK", null);
    }

    /** Fetches all devices of the account into the DeviceStore, as MyMasterHttp.getDeviceAll does. */
    public void getDeviceAll(String apiKey) {
        MyMasterHttp masterHttp = new MyMasterHttp(context);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                String message = bundle.getString("message");
                send(bundle("getDeviceAll", message.equals("Success") ? "OK" : message, null));
            }
        });
        masterHttp.getDeviceAll(apiKey);
    }

    /** Fields left empty keep their value on the server. */
    public void updateDevice(String apiKey, String mac, String zoneName, String zonePhoto, String jsonData,
                             String mainVersion, String subVersion) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("DeviceMAC", mac);
        params.put("ZoneName", zoneName);
        params.put("ZonePhoto", zonePhoto);
        params.put("JsonData", jsonData);
        params.put("VersionMain", mainVersion);
        params.put("VersionSub", subVersion);
        post("Device/Update", params, "DeviceUpdate", "OK", null);
    }

    public void updateGateway(String apiKey, String sn, String mac, String gatewayName) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("SN", sn);
        params.put("Mac", mac);
        params.put("GatewayName", gatewayName);
        post("Gateway/Update", params, "GatewayUpdate", "OK", null);
    }

    /** The device's state as the cloud last heard it; the reply's "Data" holds it. */
    public void getDevice(String apiKey, String mac) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("DeviceMAC", mac);
        post("Device/Get", params, "DeviceGet", "OK", null);
    }

    /** Uploads a grower's records ("a","b"); a failed reply hands them back in "data" to keep. */
    public void addHistory(String apiKey, String mac, String records) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("DeviceMAC", mac);
        params.put("Records", records);
        post("History/Add", params, "HistoryAdd", "OK", records);
    }

    /** Uploads a sensor's records ("a","b"); a failed reply hands them back in "data" to keep. */
    public void uploadRecord(String apiKey, String mac, String records, String timeStamp) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("DeviceMAC", mac);
        params.put("Records", records);
        params.put("TimeStamp", timeStamp);
        post("SensorHistory/Add", params, "SensorHistoryAdd", "OK", records);
    }

    /** A sensor's stored records; "data" holds them for {@link com.CloudGarden.CloudGardenPlus.domain.sensorhistories}. */
    public void fetchHistories(String apiKey, String mac) {
        RequestParams params = new RequestParams();
        params.put("API_KEY", apiKey);
        params.put("DeviceMAC", mac);
        post("SensorHistory/List", params, "sensorhistories", "OK", null);
    }

    private void post(String path, RequestParams params, final String type, final String ok, final String records) {
        new AsyncHttpClient().post(lwpIp + path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject json = JSONObject.parseObject(content);
                Bundle bundle = bundle(type, json.getString("ResultCode").equals("0") ? ok : json.getString("ErrorMessage"), records);
                JSONObject data = json.getJSONObject("Data");
                if (data != null) {
                    bundle.putString("Data", data.toJSONString());
                    bundle.putString("TransKey", data.getString("TransKey"));
                    if (records == null) {
                        bundle.putString("data", data.toJSONString());
                    }
                }
                send(bundle);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                send(bundle(type, context.getString(R.string.Network_connection_error), records));
            }
        });
    }

    private static Bundle bundle(String type, String message, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("message", message);
        bundle.putString("data", data);
        return bundle;
    }

    private void send(Bundle bundle) {
        if (callback != null) {
            callback.onResult(bundle);
        }
    }
}
