/*
 * Wraps the app's remote HTTP calls for gardens, gateways, devices, rules, plants, feedback,
 * account e-mail, push tips and weather. Each call runs as an asynchronous request whose outcome
 * becomes a Bundle. Every request method creates a fresh AsyncHttpClient, and its callbacks (or
 * the catch around building the request) fill a Bundle with a "type" tag naming the call, a
 * "message" that is "Success" or an error text, and often a "data" payload. That Bundle is posted
 * to the shared handler, which hands it to the one registered MasterHttpCallBackListener, so a
 * caller sets the listener first and then switches on "type". Some calls also cache replies in
 * SharedPreferences or refill DeviceStore when they succeed.
 */
package com.CloudGarden.CloudGardenPlus.community.MasterHttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.util.LocaleHelper;
import com.CloudGarden.CloudGardenPlus.community.util.JsonCacheWriter;
import com.CloudGarden.CloudGardenPlus.community.config.MyApplication;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.loopj.android.http.AsyncHttpClient;
import com.CloudGarden.CloudGardenPlus.synchttp.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planHistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

/**
 * A reply is delivered to whichever listener is set when the reply arrives, not when the request
 * started. Replacing the listener while a request is in flight therefore sends that reply to the
 * new listener. Methods that share a "type" tag, such as the setrules and remoteset overloads,
 * cannot be told apart by the listener.
 */
public class MyMasterHttp {

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * object. An instance must therefore be built on a thread that has a Looper, normally the main
     * thread. The HTTP callbacks call sendMessage, which moves each result onto that thread, so
     * the listener can touch views directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Bundle is the same object the request code filled, so adding a key here changes
            // what the listener receives.
            Bundle bundle = msg.getData();
            // A missing "message" is replaced with "" so listeners can call equals on it without a
            // null check. Every sender in this class sets it, so this only matters for Bundles
            // posted to this handler from elsewhere.
            if (bundle.getString("message") == null) {
                bundle.putString("message", "");
            }
            // With no listener registered, the Bundle is dropped. Results are not queued for a
            // listener set later, so a caller that registers late misses replies that already
            // arrived.
            if (masterHttpCallBackListener != null) {
                masterHttpCallBackListener.callBack(bundle);
            }
        }
    };
    /**
     * Used to read string resources and SharedPreferences and as the request context for posts
     * with a body. It is kept for the object's whole lifetime, so the Context passed in outlives
     * any request still pending.
     */
    private Context context;
    /**
     * Holds at most one listener. Each call to the setter replaces the previous one.
     */
    public MasterHttpCallBackListener masterHttpCallBackListener;

    /**
     * Base for the "/api/" paths: Gateway/Add, Gateway/Delete, Gateway/List, Device/Update,
     * Device/Delete, FirmwareVersion/LastVirsion and the two Account calls. Their replies are read
     * through ResultCode and ErrorMessage.
     */
    private static String lwpIp = "https://service.growbox.example/api/";
    /**
     * Base for getpushofall and uploadimage. Replies from these two are judged by a "reason" field
     * and report errors in "err", unlike the other bases.
     */
    public static String newIP = "https://203.0.113.25:8081/";
    public static String yahooIP = "https://query.yahooapis.com/v1/";
    /**
     * Base for the garden, device-list, rule, remote, plant and record endpoints. Most of them are
     * judged by ResultCode; the two device-list calls are judged by ErrorMessage instead.
     */
    public static String lwpIPNew = "https://service.growbox.example/";

    public MyMasterHttp(Context c) {
        context = c;

        // Copies the saved key from the "user" preferences into the static Aes.APIKEY, so creating
        // any instance refreshes that shared value for every reader of it. A missing key yields
        // "". Any exception is swallowed and leaves Aes.APIKEY as it was. The request methods
        // below take the key as an argument rather than reading this field.
        try {

            Aes.APIKEY = c.getSharedPreferences("user", 0).getString("API_KEY", "");
        } catch (Exception e) {

        }

    }

    /**
     * The listener receives the Bundles of every call made through this instance, whatever their
     * "type".
     */
    public void setOnMasterHttpCallBackListener(MasterHttpCallBackListener masterHttpCallBackListener) {
        this.masterHttpCallBackListener = masterHttpCallBackListener;
    }

    /**
     * callBack runs on the handler's thread. The Bundle always has "type" and "message", and may
     * also have "data" or, for the two device-list calls, "Data".
     */
    public interface MasterHttpCallBackListener {
        void callBack(Bundle bundle);
    }

    /**
     * Compresses the whole bitmap into memory and returns a stream over the bytes, used for
     * multipart uploads. Android ignores the quality argument for PNG because that format is
     * lossless, so the 100 that callers pass does not change the output. A null bitmap throws
     * NullPointerException inside the caller's try.
     */
    public static InputStream Bitmap2InputStream(Bitmap bm, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compression runs on the calling thread before any request starts, so large images delay
        // the caller.
        bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
        // The stream reads a copy of the buffer's bytes and needs no closing of a real resource.
        return new ByteArrayInputStream(baos.toByteArray());
    }

    //庭院列表
    public void getGardens(String APIKEY) {
        // Form POST to get/gardens with API_KEY; a null key sends an empty form. On ResultCode "0"
        // the whole reply goes out as "data" and is cached twice; otherwise ErrorMessage becomes
        // the message. This try covers only building and starting the request, because the
        // callbacks run later on another thread, outside it.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
            }
            String url = lwpIPNew + "get/gardens";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    // HTTP or connection failures carry the localized Network_connection_error
                    // text and no "data". Listeners can tell them from server errors only by that
                    // text.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GetGardens");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The raw reply is written through JsonCacheWriter before its ResultCode is
                    // checked, so error replies are cached too. The arguments 500 and "garden" are
                    // passed as they stand.
                    JsonCacheWriter.write(content, 500, "garden");

                    // ResultCode is compared as text after toString, so a numeric 0 and a string
                    // "0" both count as success. A reply without ResultCode throws here, inside
                    // the callback.
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GetGardens");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        // The list is saved under "GetGarden"/"data" through this context, and
                        // saveGardens then saves it under "GardensData"/"gardens" through the
                        // application. Both keys hold the same text, the last successful list.
                        // commit writes synchronously on the callback thread.
                        context.getSharedPreferences("GetGarden", 0).edit().putString("data", content).commit();
                        saveGardens(content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GetGardens");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            // Reached if building or starting the request throws. The message here is the fixed
            // English "Network Anomalies", unlike the localized onFailure text.
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GetGardens");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    private void saveGardens(String content) {
        // Uses the application instance rather than the held context, so the save works regardless
        // of which Context built this object. commit blocks until the preference file is written.
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("GardensData", 0);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString("gardens", content);
        editor.commit();
    }

    /**
     * 创建花园
     *
     * @param APIKEY
     * @param gardenName
     * @param location
     */

    public void createGarden(String APIKEY, String gardenName, String location, String environment, boolean isVacationMode) {
        // Form POST to create/garden. All five fields are added only when APIKEY is non-null;
        // otherwise an empty form is sent. IsVacationMode becomes the text "true" or "false"
        // through string concatenation, so a true flag is sent as "true".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("GardenName", gardenName);
                params.put("Location", location);
                params.put("Environment", environment);
                params.put("IsVacationMode", isVacationMode + "");
            }
            String url = lwpIPNew + "create/garden";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "CreateGarden");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The raw reply is logged before parsing. On success the whole reply goes out
                    // as "data".
                    Log.e("createGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "CreateGarden");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "CreateGarden");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "CreateGarden");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //设置庭院
    public void setGarden(String APIKEY, String gardenId, String gardenName, String guidImagePath, String gardenLocation, List<SceneBean.DataBean.DevicesBean> devices, String environment, boolean isVacationMode) {
        // Sends a hand-built JSON body to set/garden with the API key in a header rather than in
        // the body. The devices supply the Macs array; the other arguments fill the remaining
        // keys.
        try {
            RequestParams params = new RequestParams();
            // Builds a JSON array of quoted MACs, with a comma after each entry but the last. For
            // example, devices with MACs A1 and B2 give ["A1","B2"], and an empty list gives [].
            // MACs are inserted as they are, so they must need no JSON escaping. A null list
            // throws and ends in "Network Anomalies".
            String mac = "[";
            for (int i = 0; i < devices.size(); i++) {
                if (i < devices.size() - 1) {
                    mac += "\"" + devices.get(i).getMac() + "\",";
                } else {
                    mac += "\"" + devices.get(i).getMac() + "\"";
                }

            }
            mac += "]";

            String sampleJson;
            String url;
            // Keys are written without quotes. String values pass through JSONObject.toJSONString,
            // which adds quotes and escapes, and null becomes null. GardenId is inserted bare, so
            // it must already be a valid JSON value such as a number. For example, gardenId "12"
            // and name Home give ...,GardenName:"Home",GardenId:12,... IsVacationMode becomes the
            // literal true or false.
            sampleJson = "{ Macs: " + mac +
                    ",GardenName:" + JSONObject.toJSONString(gardenName) +
                    ",GardenId:" + gardenId +
                    ",Background:" + JSONObject.toJSONString(guidImagePath) +
                    ",Location:" + JSONObject.toJSONString(gardenLocation) +
                    ",Environment:" + JSONObject.toJSONString(environment) +
                    ",IsVacationMode:" + isVacationMode +
                    " }";

            Log.i("order", sampleJson);
            url = lwpIPNew + "set/garden";
            // UTF-8 is set explicitly so non-ASCII garden names and locations reach the server
            // correctly. The content type is passed separately to post.
            final StringEntity se = new StringEntity(sampleJson, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            // The key travels only as a header here, because the JSON body has no API_KEY field.
            client.addHeader("API_KEY", APIKEY);
            client.post(context, url, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "setGarden");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // On ResultCode "0" the whole reply goes out as "data" tagged "setGarden";
                    // otherwise the server's ErrorMessage is sent.
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setGarden");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setGarden");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "setGarden");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /** Renames a garden and sets its picture, as set/garden does for those two fields; reports "UpdateGarden". */
    public void updateGarden(String APIKEY, String gardenId, String gardenName, String imagePath) {
        // Builds the body with fastjson, so every value, including GardenId, is sent as a quoted
        // JSON string; setGarden sends the id bare. The other set/garden fields (Macs, Location,
        // Environment, IsVacationMode) are left out of this body. Results go through sendResult
        // instead of inline Bundles.
        try {
            JSONObject body = new JSONObject();
            body.put("GardenId", gardenId);
            body.put("GardenName", gardenName);
            body.put("Background", imagePath);
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(context, lwpIPNew + "set/garden", new StringEntity(body.toJSONString(), "UTF-8"), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    // On failure the localized network error is sent with null data.
                    sendResult("UpdateGarden", context.getString(R.string.Network_connection_error), null);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    JSONObject gettoken = JSONObject.parseObject(content);
                    // Success forwards the whole reply as "data". A server error forwards
                    // ErrorMessage with null data.
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        sendResult("UpdateGarden", "Success", content);
                    } else {
                        sendResult("UpdateGarden", gettoken.get("ErrorMessage").toString(), null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the JSON or starting the request ends here with the
            // fixed English text.
            sendResult("UpdateGarden", "Network Anomalies", null);
        }
    }

    /**
     * Packs one result into a fresh Message and posts it to the handler. A null content is stored
     * as a null "data" entry, so the listener's getString("data") returns null exactly as when the
     * key is absent.
     */
    private void sendResult(String type, String message, String content) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("message", message);
        data.putString("data", content);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    //获取庭院
    public void getGarden(String APIKEY, String gardenId) {
        // Form POST to get/garden with API_KEY and GardenId, both added only when the key is
        // non-null. On success the whole reply is forwarded as "data" tagged "GetGarden". Nothing
        // is cached, unlike getGardens.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("GardenId", gardenId);
            }
            String url = lwpIPNew + "get/garden";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GetGarden");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The reply is logged before parsing; ResultCode "0" decides between the whole
                    // reply and ErrorMessage.
                    Log.e("garden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GetGarden");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GetGarden");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GetGarden");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //绑定设备到花园
    public void bindDevice(String APIKEY, String[] DeviceMac, String GardenName) {
        // Posts a JSON body to bind/garden/device naming the garden by its name, not its id, with
        // the key in a header. The RequestParams object is not sent; the StringEntity is.
        try {
            RequestParams params = new RequestParams();

            // Puts a comma before every MAC after the first. For example, {"m1","m2"} gives
            // ["m1","m2"] and an empty array gives []. A null array throws and ends in "Network
            // Anomalies". MACs are not escaped, so they must need none.
            String mac = "[";
            for (int i = 0; i < DeviceMac.length; i++) {
                if (i > 0) {
                    mac += ",";
                }
                mac = mac + "\"" + DeviceMac[i] + "\"";
            }
            mac += "]";

            String sampleJson;
            String url;
            // The garden name goes through toJSONString so quotes or non-ASCII characters in it
            // are escaped; keys stay unquoted as in setGarden.
            sampleJson = "{ Macs: " + mac + ",GardenName:" + JSONObject.toJSONString(GardenName) + " }";

            Log.i("order", sampleJson);
            url = lwpIPNew + "bind/garden/device";
            AsyncHttpClient client = new AsyncHttpClient();
            final StringEntity se = new StringEntity(sampleJson, "UTF-8");
            client.addHeader("API_KEY", APIKEY);
            client.post(context, url, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "BindDevice");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // A successful reply is forwarded whole as "data" tagged "BindDevice".
                    Log.e("garden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "BindDevice");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "BindDevice");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "BindDevice");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //删除花园
    public void deleteGarden(String APIKEY, String GardenId) {
        // Form POST to delete/garden with API_KEY and GardenId, both only when the key is
        // non-null. Success forwards the whole reply as "data" tagged "DeleteGarden". No cached
        // garden list is updated here, so callers that rely on the cache refresh it with
        // getGardens.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("GardenId", GardenId);
            }
            String url = lwpIPNew + "delete/garden";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "DeleteGarden");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "DeleteGarden");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "DeleteGarden");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "DeleteGarden");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //解绑设备
    public void unbindDevice(String APIKEY, String DeviceMac, String GardenName) {
        // Form POST to unbind/garden/device for one MAC. The garden is identified by name, as in
        // bindDevice, and all three fields are sent only when the key is non-null.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("Mac", DeviceMac);
                params.put("GardenName", GardenName);
            }
            String url = lwpIPNew + "unbind/garden/device";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "UnbindDevice");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // A successful reply is forwarded whole as "data" tagged "UnbindDevice".
                    Log.e("garden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "UnbindDevice");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "UnbindDevice");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "UnbindDevice");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 添加网关
     *
     * @param APIKEY
     * @param GatewayName 网关名
     * @param Mac         唯一标识
     */

    public void addGateway(String APIKEY, String GatewayName, String Mac) {
        // Form POST to Gateway/Add on the "/api/" base. API_KEY, GatewayName and Mac are sent only
        // when the key is non-null. Success forwards the whole reply as "data" tagged
        // "GatewayAdd".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("GatewayName", GatewayName);
                params.put("Mac", Mac);
            }
            String url = lwpIp + "Gateway/Add";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GatewayAdd");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The reply is logged, then ResultCode "0" chooses between the whole reply and
                    // ErrorMessage.
                    Log.e("网关", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatewayAdd");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatewayAdd");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GatewayAdd");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 删除网关
     *
     * @param APIKEY
     * @param Mac    网关Mac地址
     */

    public void deleteGateway(String APIKEY, String Mac) {
        // Form POST to Gateway/Delete with API_KEY and the gateway Mac, only when the key is
        // non-null. Results are tagged "GatewayDelete", and success carries the whole reply.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("Mac", Mac);
            }
            String url = lwpIp + "Gateway/Delete";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GatewayDelete");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("网关", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatewayDelete");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatewayDelete");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GatewayDelete");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取网关列表
     *
     * @param APIKEY
     */

    public void getGatewayList(String APIKEY) {
        // Form POST to Gateway/List with API_KEY when it is non-null. The whole reply, list
        // included, goes out as "data" tagged "GatewayList". Listeners parse it themselves,
        // because nothing is cached.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
            }
            String url = lwpIp + "Gateway/List";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GatewayList");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("网关", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatewayList");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatewayList");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GatewayList");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 更新设备信息
     *
     * @param DeviceMAC
     * @param ZonePhoto
     * @param API_KEY
     * @param JsonData
     * @param ZoneName
     * @param IsRainDelay
     * @param WorkMode
     * @param Location
     * @param VersionMain
     * @param VersionSub
     */

    public void updateDevice(String DeviceMAC, String ZonePhoto, String API_KEY, String JsonData, String ZoneName, String IsRainDelay, String WorkMode, String Location, String VersionMain, String VersionSub) {
        // Form POST of ten text fields to Device/Update. This guard checks DeviceMAC, not the key:
        // with a null MAC an empty form is sent. JsonData is sent as plain text in one field.
        // Results are tagged "DeviceUpdate".
        try {
            RequestParams params = new RequestParams();
            if (DeviceMAC != null) {
                params.put("DeviceMAC", DeviceMAC);
                params.put("ZonePhoto", ZonePhoto);
                params.put("API_KEY", API_KEY);
                params.put("JsonData", JsonData);
                params.put("ZoneName", ZoneName);
                params.put("IsRainDelay", IsRainDelay);
                params.put("WorkMode", WorkMode);
                params.put("Location", Location);
                params.put("VersionSub", VersionSub);
                params.put("VersionMain", VersionMain);
            }
            String url = lwpIp + "Device/Update";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "DeviceUpdate");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The reply is logged, then ResultCode "0" forwards the whole reply as "data"
                    // and any other code forwards ErrorMessage.
                    Log.e("更新设备", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "DeviceUpdate");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "DeviceUpdate");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "DeviceUpdate");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 更新设备图片
     *
     * @param API_KEY
     * @param DeviceMAC
     * @param ZonePhoto
     */

    public void updateDeviceImage(String API_KEY, String DeviceMAC, Bitmap ZonePhoto) {
        // Multipart POST to the same Device/Update endpoint, carrying only the key, the MAC and
        // the photo as a PNG stream named ".png". It is tagged "UpdateDeviceImage" so listeners
        // can tell it from updateDevice. A null bitmap throws in Bitmap2InputStream and ends in
        // "Network Anomalies".
        try {
            RequestParams params = new RequestParams();
            if (API_KEY != null) {
                params.put("API_KEY", API_KEY);
                params.put("DeviceMAC", DeviceMAC);
                // The bitmap is compressed here, on the caller's thread, before the request
                // starts.
                params.put("ZonePhoto", Bitmap2InputStream(ZonePhoto, 100), ".png");
            }
            String url = lwpIp + "Device/Update";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "UpdateDeviceImage");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("更新设备图片", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "UpdateDeviceImage");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "UpdateDeviceImage");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "UpdateDeviceImage");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取最新固件版本
     *
     * @param API_KEY
     * @param DeviceType
     */

    public void FirmwareVersionLastVirsion(String API_KEY, String DeviceType) {
        // Sends a JSON body to FirmwareVersion/LastVirsion carrying API_KEY and DeviceType, and
        // repeats the key in a header. Values are wrapped in quotes without escaping, so they must
        // contain no quote or backslash. For example, key k and type 48 give { API_KEY:
        // "k",DeviceType:"48"}.
        try {

            String sampleJson;
            String url;
            sampleJson = "{ API_KEY: \"" + API_KEY + "\",DeviceType:\"" + DeviceType + "\"}";

            Log.i("order", sampleJson);
            url = lwpIp + "FirmwareVersion/LastVirsion";

            AsyncHttpClient client = new AsyncHttpClient();
            final StringEntity se = new StringEntity(sampleJson, "UTF-8");
            client.addHeader("API_KEY", API_KEY);
            client.post(context, url, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "FirmwareVersionLast");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("更新设备图片", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "FirmwareVersionLast");
                        data.putString("message", "Success");
                        // Unlike most calls, only the reply's "Data" field is forwarded as "data",
                        // not the whole reply. The tag is "FirmwareVersionLast".
                        data.putString("data", gettoken.get("Data").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "FirmwareVersionLast");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "FirmwareVersionLast");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 删除设备
     *
     * @param APIKEY
     * @param DeviceMAC
     */

    public void deleteDevice(String APIKEY, String DeviceMAC) {
        // Form POST to Device/Delete with API_KEY and DeviceMAC, only when the key is non-null.
        // Success forwards the whole reply tagged "DeleteDevice". DeviceStore is not touched here,
        // so the local device list changes only on the next getDeviceAll.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("DeviceMAC", DeviceMAC);
            }
            String url = lwpIp + "Device/Delete";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "DeleteDevice");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("删除设备", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "DeleteDevice");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "DeleteDevice");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "DeleteDevice");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获得PushInfo
     */

    public void getPushInfo() {
        // GET to getpushofall on the newIP base, carrying no API key. The language code from
        // LocaleHelper is appended as a query value without URL encoding, so it must be URL-safe
        // text. Results are tagged "GatePushInfo".
        try {
            String url = newIP + "getpushofall" + "?languageCode=" + LocaleHelper.getLanguageCode();
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GatePushInfo");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("tips", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    // This service reports success as "reason" equal to "0" and puts error text in
                    // "err", not ResultCode and ErrorMessage. Success forwards the whole reply as
                    // "data".
                    if (gettoken.get("reason").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatePushInfo");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GatePushInfo");
                        data.putString("message", gettoken.get("err").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GatePushInfo");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 照片上传图片
     */

    public void uploadImage(Bitmap Picture) {
        // Multipart POST of a PNG to uploadimage with no API key. A null bitmap adds no field, and
        // the request is still sent without a picture. Results are tagged "uploadImage".
        try {
            RequestParams params = new RequestParams();
            if (Picture != null) {

                params.put("Picture", Bitmap2InputStream(Picture, 100), ".png");
            }
            String url = newIP + "uploadimage";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "uploadImage");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("上传图片", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    // Success is judged by "reason" equal to "0". Only the reply's "rest" field
                    // goes out as "data", and error text comes from "err".
                    if (gettoken.get("reason").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "uploadImage");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("rest").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "uploadImage");
                        data.putString("message", gettoken.get("err").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "uploadImage");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 提交反馈
     */

    public void feedbackadd(String APIKEY, String Message, String mail) {
        // Form POST of the feedback text and contact address. The full URL is written out and
        // equals lwpIPNew plus "feedback/add", so changing lwpIPNew does not move this call. The
        // fields are sent only when the key is non-null.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                // The parameter named Message is a String; it does not clash with the
                // android.os.Message type used below, because Java resolves type and variable
                // names separately.
                params.put("Message", Message);
                params.put("Contacts", mail);

            }
            String url = "https://service.growbox.example/feedback/add";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "feedbackadd");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("feedbackadd", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    // A successful reply is forwarded whole as "data" tagged "feedbackadd".
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "feedbackadd");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "feedbackadd");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "feedbackadd");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取改变邮箱的验证码
     */

    public void getChangeEmailCode(String Email) {
        // Form POST to Account/GetVerificationCode with only a lowercase "email" field and no API
        // key. A null address sends an empty form. Success carries no "data".
        try {
            RequestParams params = new RequestParams();
            if (Email != null) {
                params.put("email", Email);
            }
            String url = lwpIp + "Account/GetVerificationCode";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GetVerificationCode");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {

                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GetVerificationCode");
                        data.putString("message", "Success");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "GetVerificationCode");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GetVerificationCode");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 改变邮箱
     */

    public void resetEmail(String APIKEY, String UserID, String email, String VerificationCode, String Password) {
        // Form POST to Account/ResetEmail with API_KEY, UserID, Email, VerificationCode and
        // Password, all only when the key is non-null. The code is the one requested through
        // getChangeEmailCode. Success carries no "data".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("API_KEY", APIKEY);
                params.put("UserID", UserID);
                params.put("Email", email);
                params.put("VerificationCode", VerificationCode);
                params.put("Password", Password);
            }
            String url = lwpIp + "Account/ResetEmail";
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "ResetEmail");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // The reply is logged; ResultCode "0" yields plain "Success" with no payload,
                    // otherwise ErrorMessage.
                    Log.e("修改邮箱", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "ResetEmail");
                        data.putString("message", "Success");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "ResetEmail");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "ResetEmail");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取天气
     *
     * @param address
     */

    public void getWeather(String address) {
        // Builds a YQL query URL. The address is URL-encoded with UTF-8 and placed inside the
        // already-encoded query text, where URLEncoder turns spaces into "+", so San Jose becomes
        // San+Jose. A fixed suffix follows the address. A null address makes encode throw, which
        // ends in "Network Anomalies".
        try {
            String url = "https://query.yahooapis.com/v1/public/yql" +
                    "?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places(1)%20where%20text%3D%22" +
                    URLEncoder.encode(address, "UTF-8") + "%2C%20ak%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";
            Log.e("urls", url);
            AsyncHttpClient client = new AsyncHttpClient();
            // This GET uses the application instance as its request context, unlike the posts that
            // use the held context.
            client.get(MyApplication.getInstance(), url, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "GetWeather");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    // A null body posts nothing, so the listener gets no callback at all for that
                    // reply.
                    if (content != null) {
                        Log.e("天气", content);

                        JSONObject gettoken = JSONObject.parseObject(content);
                        // Any non-empty "query" field counts as success and the whole reply goes
                        // out as "data". An empty one sends the fixed text "Failed".
                        if (!gettoken.get("query").toString().equals("")) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("type", "GetWeather");
                            data.putString("message", "Success");
                            data.putString("data", content);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("type", "GetWeather");
                            data.putString("message", "Failed");
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "GetWeather");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取我的所有设备
     */

    public void getDeviceAll(String APIKEY) {
        // Form POST to get/devices with API_KEY. The reply replaces the whole contents of
        // DeviceStore and is forwarded under the key "Data". The JSON text built here is only
        // logged.
        try {

            String sampleJson;
            String url;
            url = lwpIPNew + "get/devices";
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            sampleJson = "{ API_KEY: \"" + APIKEY + "\" }";
            Log.i("order", sampleJson);
            params.put("API_KEY", APIKEY);
            final StringEntity se = new StringEntity(sampleJson, "UTF-8");
            client.post(context, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    // Logs the body, posts the localized network error and then lets the parent
                    // handler's onFailure run as well.
                    Log.i("my", "=============WebServerInterface SEND 500=============\n" + content);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getDeviceAll");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                    super.onFailure(error, content);
                }

                @Override
                public void onSuccess(String content) {
                    Log.i("my", "=============WebServerInterface SEND 200=============\n" + content);
                    Log.i("rev", content + "");
                    try {
                        // Removes the four characters 5810 wherever they directly follow a double
                        // quote, in keys and values alike. For example, "DeviceSN":"5810123"
                        // becomes "DeviceSN":"123". Every value starting with those digits is
                        // shortened, not only MACs.
                        String reply = content.replace("\"5810", "\"");
                        org.json.JSONObject object;
                        // This uses the strict org.json parser rather than fastjson. Success is
                        // decided by ErrorMessage being exactly "Success", not by ResultCode.
                        object = new org.json.JSONObject(reply);

                        if (object.get("ErrorMessage").toString().equals("Success")) {
                            // The store is cleared before the loop so it mirrors this reply. An
                            // exception partway through leaves only the devices added so far, and
                            // "Error!" is then posted.
                            DeviceStore.getInstance(context).clear();
                            DeviceStore.getInstance(context).reset();
                            device device = null;
                            JSONArray array = new JSONArray(object.get("Data").toString());
                            for (int i = 0; i < array.length(); i++) {
                                org.json.JSONObject deviceJson = (org.json.JSONObject) array.get(i);
                                Log.i("temp", deviceJson.toString());
                                device = new device();
                                // These four keys are read for every type with get, which throws
                                // JSONException when a key is absent, so one incomplete entry
                                // aborts the whole loop.
                                device.DeviceType = deviceJson.get("DeviceType").toString();
                                device.NetStatus = deviceJson.get("NetStatus").toString();
                                device.SubVersion = deviceJson.get("VersionSub").toString();
                                device.MainVersion = deviceJson.get("VersionMain").toString();
                                // Type "254" entries use Mac, SN and GatewayName and carry no
                                // TransKey, photo or JsonData.
                                if (device.DeviceType.equals("254")) {
                                    device.MAC = deviceJson.get("Mac").toString();
                                    device.SN = deviceJson.get("SN").toString();
                                    // getString already returns text; appending "" only guarantees
                                    // a String result.
                                    device.ZoneName = deviceJson.getString("GatewayName") + "";
                                    DeviceStore.getInstance(context).addDevice(device);
                                } else if (device.DeviceType.equals("48")) {
                                    // Type "48" entries decrypt TransKey with Aes.decrypt16, after
                                    // removing spaces from the key literal, and read DeviceMAC,
                                    // ZonePhoto and DeviceSN. They read no JsonData. A decrypt
                                    // failure throws and ends in "Error!".
                                    device.TransKey = Aes.decrypt16("YOUR_TRANSKEY_AES_KEY_HEX".replace(" ", ""), deviceJson.get("TransKey").toString());
                                    device.MAC = deviceJson.get("DeviceMAC").toString();
                                    device.Photo = deviceJson.get("ZonePhoto").toString();
                                    device.SN = deviceJson.get("DeviceSN").toString();
                                    device.ZoneName = deviceJson.getString("ZoneName") + "";
                                    DeviceStore.getInstance(context).addDevice(device);

                                } else {
                                    // All other types read the same fields as type 48. optString
                                    // returns "" when JsonData is absent, so only that field is
                                    // optional.
                                    device.MAC = deviceJson.get("DeviceMAC").toString();
                                    device.ZoneName = deviceJson.getString("ZoneName") + "";
                                    device.Photo = deviceJson.get("ZonePhoto").toString();
                                    device.TransKey = Aes.decrypt16("YOUR_TRANSKEY_AES_KEY_HEX".replace(" ", ""), deviceJson.get("TransKey").toString());
                                    device.SN = deviceJson.get("DeviceSN").toString();
                                    device.JsonData = deviceJson.optString("JsonData");
                                    DeviceStore.getInstance(context).addDevice(device);
                                }
                            }
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("type", "getDeviceAll");
                            data.putString("message", "Success");
                            // The key here is capital "Data", unlike "data" elsewhere. It holds
                            // the array text after the 5810 stripping.
                            data.putString("Data", object.get("Data").toString());
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("type", "getDeviceAll");
                            data.putString("message", object.get("ErrorMessage").toString());
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // "Error!" marks a parse or store failure after a reply arrived; the outer
                        // catch sends "Error" without the mark.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getDeviceAll");
                        data.putString("message", "Error!");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            // The outer catch only logs the exception text; it prints no stack trace.
            Log.i("错误", e.toString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getDeviceAll");
            data.putString("message", "Error");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //获取未绑定设备
    public void getunbounddevices(String APIKEY) {
        // Same request shape as getDeviceAll, against get/unbound/devices. The list is forwarded
        // as "Data" and is not stored anywhere.
        try {

            String sampleJson;
            String url;
            url = lwpIPNew + "get/unbound/devices";
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            sampleJson = "{ API_KEY: \"" + APIKEY + "\" }";
            Log.i("order", sampleJson);
            params.put("API_KEY", APIKEY);
            final StringEntity se = new StringEntity(sampleJson, "UTF-8");
            client.post(context, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Log.i("my", "=============WebServerInterface SEND 500=============\n" + content);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getunbounddevices");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                    super.onFailure(error, content);
                }

                @Override
                public void onSuccess(String content) {
                    Log.i("my", "=============WebServerInterface SEND 200=============\n" + content);
                    Log.i("rev", content + "");
                    try {
                        // Applies the same 5810 stripping as getDeviceAll, so values here have the
                        // same form as those put into DeviceStore.
                        String reply = content.replace("\"5810", "\"");
                        org.json.JSONObject object;
                        object = new org.json.JSONObject(reply);

                        // As in getDeviceAll, success is judged by ErrorMessage equal to
                        // "Success", and a parse error sends "Error!".
                        if (object.get("ErrorMessage").toString().equals("Success")) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("type", "getunbounddevices");
                            data.putString("message", "Success");
                            data.putString("Data", object.get("Data").toString());
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("type", "getunbounddevices");
                            data.putString("message", object.get("ErrorMessage").toString());
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getunbounddevices");
                        data.putString("message", "Error!");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            Log.i("错误", e.toString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getunbounddevices");
            data.putString("message", "Error");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //设置规则
    public void setrules(String apikey, String mac, String cmd, String name, String RuleType) {
        // Form POST to set/rule with the key in a header only. Mac, Cmd, Name and RuleType go in
        // the form, and no RuleId is sent. With a null key the form is empty but the request is
        // still made. Results are tagged "setrules".
        try {
            RequestParams params = new RequestParams();
            if (apikey != null) {
                params.put("Mac", mac);
                params.put("Cmd", cmd);
                params.put("Name", name);
                params.put("RuleType", RuleType);
            }
            String url = lwpIPNew + "set/rule";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", apikey);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    // Appending "" turns a null body into the text "null", because
                    // android.util.Log rejects a null message.
                    Log.e("DeleteGarden", content + "");
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "setrules");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    // Success forwards the whole reply as "data"; other codes forward
                    // ErrorMessage.
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setrules");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setrules");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "setrules");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //设置规则
    public void setrules(String apikey, String mac, String cmd, String name, String RuleType, String id) {
        // Same as the five-argument overload plus a RuleId field. Results share the "setrules"
        // tag.
        try {
            RequestParams params = new RequestParams();
            if (apikey != null) {
                params.put("Mac", mac);
                params.put("Cmd", cmd);
                params.put("Name", name);
                params.put("RuleType", RuleType);
                params.put("RuleId", id);
            }
            String url = lwpIPNew + "set/rule";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", apikey);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "setrules");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setrules");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setrules");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "setrules");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //设置规则
    public void setrules(String apikey, String mac, String cmd, String name, String RuleType, String id, boolean IsActive) {
        // Adds RuleId and an IsActive flag sent as "1" for true and "0" for false, rather than as
        // "true" or "false".
        try {
            RequestParams params = new RequestParams();
            if (apikey != null) {
                params.put("Mac", mac);
                params.put("Cmd", cmd);
                params.put("Name", name);
                params.put("RuleType", RuleType);
                params.put("RuleId", id);
                if (IsActive) {

                    params.put("IsActive", "1");
                } else {
                    params.put("IsActive", "0");

                }
            }
            String url = lwpIPNew + "set/rule";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", apikey);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "setrules");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setrules");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "setrules");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "setrules");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取规则
     *
     * @param APIKEY
     */

    public void getrules(String APIKEY, String Mac) {
        // Form POST to get/rules with only Mac in the form and the key in a header. On success
        // only the reply's "Data" field goes out as "data", tagged "getrules".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);

            }
            String url = lwpIPNew + "get/rules";

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getrules");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getrules");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getrules");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getrules");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 删除规则
     *
     * @param APIKEY
     * @param RuleId
     */

    public void deleterule(String APIKEY, String RuleId) {
        // Form POST to delete/rule with RuleId in the form and the key in a header. Success
        // carries no "data", only "Success".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("RuleId", RuleId);
            }
            String url = lwpIPNew + "delete/rule";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "deleterule");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "deleterule");
                        data.putString("message", "Success");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "deleterule");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "deleterule");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //远程设置
    public void remoteset(String APIKEY, String DeviceMac, String RuleId) {
        // Form POST to remote/set with Mac and RuleId. Results are tagged "remoteset", the same
        // tag as the action overload below, and success carries the whole reply.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", DeviceMac);
                params.put("RuleId", RuleId);
            }
            String url = lwpIPNew + "remote/set";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "remoteset");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "remoteset");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "remoteset");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "remoteset");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    //远程设置（动作与运行时长）
    public void remoteset(String APIKEY, String DeviceMac, String Action, String Runtime) {
        // Posts to the same remote/set endpoint with Action and Runtime in place of RuleId. Both
        // values are passed through as text.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", DeviceMac);
                params.put("Action", Action);
                params.put("Runtime", Runtime);
            }
            String url = lwpIPNew + "remote/set";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "remoteset");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("DeleteGarden", content);
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "remoteset");
                        data.putString("message", "Success");
                        data.putString("data", content);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "remoteset");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "remoteset");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }


    /**
     * 添加植物
     */

    public void addplant(String APIKEY, String Mac, String StartDate, String EndDate, String name, String plantId, String lightOrder, String waterOrder, String temperatureOrder) {
        // Form POST to add/plant with the key in a header. Field names are mixed case exactly as
        // the server reads them: Mac, StartDate and EndDate are capitalised, while name, plantId
        // and the three order fields are lowercase. Success carries no "data", so callers fetch
        // the plan with getplant.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);
                params.put("StartDate", StartDate);
                params.put("EndDate", EndDate);
                params.put("name", name);
                params.put("plantId", plantId);
                params.put("lightOrder", lightOrder);
                params.put("waterOrder", waterOrder);
                params.put("temperatureOrder", temperatureOrder);
            }
            String url = lwpIPNew + "add/plant";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "addplant");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("addplant", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "addplant");
                        data.putString("message", "Success");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "addplant");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "addplant");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Form POST to update/plant with the plan Id and the changed settings; the params are logged
     * first. On success the returned plan is parsed into a planlist and cached in "plan910". The
     * Bundle itself carries no "data".
     */
    public void updateplant(String APIKEY, String Id, String name, String lightOrder, String waterOrder, String temperatureOrder, String FertilizeReminder, String NotificationTime) {
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Id", Id);
                params.put("FertilizeReminder", FertilizeReminder);
                params.put("NotificationTime", NotificationTime);
                params.put("name", name);
                params.put("lightOrder", lightOrder);
                params.put("waterOrder", waterOrder);
                params.put("temperatureOrder", temperatureOrder);
            }
            String url = lwpIPNew + "update/plant";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            Log.e("updateplant", params.toString());
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "updateplant");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("updateplant", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "updateplant");
                        data.putString("message", "Success");
                        // Data and its Light, Water, WaterTemperature and Nutrients objects are
                        // each re-parsed from their text. Each must be present, or the toString
                        // call on a null throws inside the callback.
                        JSONObject getplantdetail = JSONObject.parseObject(gettoken.get("Data").toString());
                        JSONObject getlightset = JSONObject.parseObject(getplantdetail.get("Light").toString());
                        JSONObject getwaterset = JSONObject.parseObject(getplantdetail.get("Water").toString());
                        JSONObject getwaterTemperatureset = JSONObject.parseObject(getplantdetail.get("WaterTemperature").toString());
                        JSONObject getNutrientsset = JSONObject.parseObject(getplantdetail.get("Nutrients").toString());
                        // The server's names are mapped onto planlist fields: Interval to
                        // Frequency, Duration to Runtime, FertilizeReminder to Cycle,
                        // NutrientdidDate to Addtime, OnTime to Opentime and OffTime to Closetime.
                        // Missing inner keys give null.
                        planlist list = new planlist();
                        list.ID = getplantdetail.getString("Id");
                        list.Mac = getplantdetail.getString("Mac");
                        list.Plan.PlantID = getplantdetail.getString("PlantId");
                        list.Plan.Name = getplantdetail.getString("Name");
                        list.Plan.Starttime = getplantdetail.getString("StartDate");
                        list.Plan.Endtime = getplantdetail.getString("EndDate");
                        list.Plan.TotalLight = getplantdetail.getString("TotalLight");
                        list.Plan.TotalWater = getplantdetail.getString("TotalWater");
                        list.Plan.TotalNutrients = getplantdetail.getString("TotalNutrients");
                        list.Plan.Nutrition.Cycle = getNutrientsset.getString("FertilizeReminder");
                        list.Plan.Nutrition.NotificationTime = getNutrientsset.getString("NotificationTime");
                        list.Plan.Nutrition.Addtime = getNutrientsset.getString("NutrientdidDate");
                        list.Plan.Water.High = getwaterTemperatureset.getString("High");
                        list.Plan.Water.Low = getwaterTemperatureset.getString("Low");
                        list.Plan.Water.Frequency = getwaterset.getString("Interval");
                        list.Plan.Water.Runtime = getwaterset.getString("Duration");
                        list.Plan.Water.Ec = getwaterset.getString("EC");
                        list.Plan.Water.Ph = getwaterset.getString("PH");
                        list.Plan.Water.Level = getwaterset.getString("Level");
                        list.Plan.Water.Temp = getwaterset.getString("Temperature");
                        list.Plan.Water.Order = getwaterset.getString("Order");
                        list.Plan.Water.Updatetime = getwaterset.getString("UpdateTime");
                        list.Plan.Water.Runmode = getwaterset.getString("RunningMode");
                        list.Plan.Light.Order = getlightset.getString("Order");
                        list.Plan.Light.Closetime = getlightset.getString("OffTime");
                        list.Plan.Light.Opentime = getlightset.getString("OnTime");
                        list.Plan.Light.Runmode = getlightset.getString("RunningMode");
                        list.Plan.Light.Updatetime = getlightset.getString("UpdateTime");
                        // Light2 is optional. When present, its Order fills Order1 and its OffTime
                        // replaces the Closetime taken from Light; for example, Light OffTime
                        // 18:00 and Light2 OffTime 22:00 leave 22:00. When absent, toString on
                        // null throws and is swallowed, keeping the Light values.
                        try {
                            JSONObject getlightset1 = JSONObject.parseObject(getplantdetail.get("Light2").toString());
                            list.Plan.Light.Order1 = getlightset1.getString("Order");
                            list.Plan.Light.Closetime = getlightset1.getString("OffTime");
                        } catch (Exception e) {

                        }
                        // The plan is stored as Gson JSON under the Mac returned in the reply, in
                        // the same "plan910" file that getplant and nutrientsadded write.
                        SharedPreferences sp = context.getSharedPreferences("plan910", 0);
                        Gson gson = new Gson();
                        String json = gson.toJson(list);
                        sp.edit().putString(list.Mac, json).commit();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "updateplant");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "updateplant");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取植物
     *
     * @param APIKEY
     */

    public void getplant(String APIKEY, String Mac) {
        // Form POST to get/plant with Mac and the key in a header. On success the raw Data text
        // goes out as "data" and the parsed plan is cached per device. ResultCode "24" is handled
        // separately from other errors.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);

            }
            String url = lwpIPNew + "get/plant";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getplant");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("getplant", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplant");
                        data.putString("message", "Success");
                        // The raw Data text is put into the Bundle before parsing, so listeners
                        // get the server's JSON, not the planlist form.
                        data.putString("data", gettoken.get("Data").toString());
                        JSONObject getplantdetail = JSONObject.parseObject(gettoken.get("Data").toString());
                        JSONObject getlightset = JSONObject.parseObject(getplantdetail.get("Light").toString());
                        JSONObject getwaterset = JSONObject.parseObject(getplantdetail.get("Water").toString());
                        JSONObject getwaterTemperatureset = JSONObject.parseObject(getplantdetail.get("WaterTemperature").toString());
                        JSONObject getNutrientsset = JSONObject.parseObject(getplantdetail.get("Nutrients").toString());
                        planlist list = new planlist();
                        list.ID = getplantdetail.getString("Id");
                        list.Mac = getplantdetail.getString("Mac");
                        list.Plan.PlantID = getplantdetail.getString("PlantId");
                        list.Plan.Name = getplantdetail.getString("Name");
                        list.Plan.Starttime = getplantdetail.getString("StartDate");
                        list.Plan.Endtime = getplantdetail.getString("EndDate");
                        list.Plan.TotalLight = getplantdetail.getString("TotalLight");
                        list.Plan.TotalWater = getplantdetail.getString("TotalWater");
                        list.Plan.TotalNutrients = getplantdetail.getString("TotalNutrients");
                        list.Plan.Nutrition.Cycle = getNutrientsset.getString("FertilizeReminder");
                        list.Plan.Nutrition.NotificationTime = getNutrientsset.getString("NotificationTime");
                        list.Plan.Nutrition.Addtime = getNutrientsset.getString("NutrientdidDate");
                        list.Plan.Water.High = getwaterTemperatureset.getString("High");
                        list.Plan.Water.Low = getwaterTemperatureset.getString("Low");
                        list.Plan.Water.Frequency = getwaterset.getString("Interval");
                        list.Plan.Water.Runtime = getwaterset.getString("Duration");
                        list.Plan.Water.Ec = getwaterset.getString("EC");
                        list.Plan.Water.Ph = getwaterset.getString("PH");
                        list.Plan.Water.Level = getwaterset.getString("Level");
                        list.Plan.Water.Temp = getwaterset.getString("Temperature");
                        list.Plan.Water.Order = getwaterset.getString("Order");
                        list.Plan.Water.Updatetime = getwaterset.getString("UpdateTime");
                        list.Plan.Water.Runmode = getwaterset.getString("RunningMode");
                        list.Plan.Light.Order = getlightset.getString("Order");
                        list.Plan.Light.Closetime = getlightset.getString("OffTime");
                        list.Plan.Light.Opentime = getlightset.getString("OnTime");
                        list.Plan.Light.Runmode = getlightset.getString("RunningMode");
                        list.Plan.Light.Updatetime = getlightset.getString("UpdateTime");
                        // As in updateplant, a present Light2 supplies Order1 and overrides
                        // Closetime; an absent one is skipped silently.
                        try {
                            JSONObject getlightset1 = JSONObject.parseObject(getplantdetail.get("Light2").toString());
                            list.Plan.Light.Order1 = getlightset1.getString("Order");
                            list.Plan.Light.Closetime = getlightset1.getString("OffTime");
                        } catch (Exception e) {

                        }
                        // This cache is keyed by the Mac argument of the request, not by the Mac
                        // inside the reply as in updateplant.
                        SharedPreferences sp = context.getSharedPreferences("plan910", 0);

                        // A plan not yet harvested is stored as Gson JSON. A harvested one stores
                        // "", which readers of "plan910" treat as no active plan for that device.
                        if (!getplantdetail.getBoolean("IsHarvest")) {
                            Gson gson = new Gson();
                            String json = gson.toJson(list);
                            sp.edit().putString(Mac, json).commit();
                        } else {
                            sp.edit().putString(Mac, "").commit();
                        }


                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else if (gettoken.get("ResultCode").toString().equals("24")) {
                        SharedPreferences sp = context.getSharedPreferences("plan910", 0);
                        sp.edit().putString(Mac, "").commit();
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplant");
                        data.putString("message", "None");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplant");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getplant");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 收获植物
     *
     * @param APIKEY
     */

    public void harvestplant(String APIKEY, String Mac) {
        // Form POST to harvest/plant with Mac and the key in a header. Success carries no "data",
        // and no cache is changed here, so the "plan910" entry is cleared only when getplant next
        // sees IsHarvest.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);

            }
            String url = lwpIPNew + "harvest/plant";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "harvestplant");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("harvestplant", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "harvestplant");
                        data.putString("message", "Success");

                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "harvestplant");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "harvestplant");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取所有方案记录
     *
     * @param APIKEY
     */

    public void getplanthistories(String APIKEY, String Mac) {
        // Form POST to get/plant/histories with Mac. The reply's Data array goes out as "data",
        // and a parsed List of planHistory is cached as Gson JSON in "plantHistory" under the
        // requested Mac.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);

            }
            String url = lwpIPNew + "get/plant/histories";

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getplanthistories");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("getplanthistories", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplanthistories");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());
                        List<planHistory> getHistory = new ArrayList<planHistory>();
                        // Each element is an object holding a PlantingPlan object plus HarvestDate
                        // and the three totals at its top level. The cast assumes fastjson yields
                        // JSONObject elements.
                        com.alibaba.fastjson.JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(gettoken.get("Data").toString());
                        for (int i = 0; i < jsonArray.size(); i++) {
                            Log.e("getplanthistories", jsonArray.get(i).toString() + "");
                            JSONObject jObject = (JSONObject) jsonArray.get(i);
                            // Maps the plan with the same names as getplant, but reads no Light2
                            // and no totals on Plan. Totals are kept on planHistory instead.
                            JSONObject getplantdetail = JSONObject.parseObject(jObject.get("PlantingPlan").toString());
                            JSONObject getlightset = JSONObject.parseObject(getplantdetail.get("Light").toString());
                            JSONObject getwaterset = JSONObject.parseObject(getplantdetail.get("Water").toString());
                            JSONObject getwaterTemperatureset = JSONObject.parseObject(getplantdetail.get("WaterTemperature").toString());
                            JSONObject getNutrientsset = JSONObject.parseObject(getplantdetail.get("Nutrients").toString());
                            planlist list = new planlist();
                            list.ID = getplantdetail.getString("Id");
                            list.Mac = getplantdetail.getString("Mac");
                            list.Plan.PlantID = getplantdetail.getString("PlantId");
                            list.Plan.Name = getplantdetail.getString("Name");
                            list.Plan.Starttime = getplantdetail.getString("StartDate");
                            list.Plan.Endtime = getplantdetail.getString("EndDate");
                            list.Plan.Nutrition.Cycle = getNutrientsset.getString("FertilizeReminder");
                            list.Plan.Nutrition.NotificationTime = getNutrientsset.getString("NotificationTime");
                            list.Plan.Nutrition.Addtime = getNutrientsset.getString("NutrientdidDate");
                            list.Plan.Water.High = getwaterTemperatureset.getString("High");
                            list.Plan.Water.Low = getwaterTemperatureset.getString("Low");
                            list.Plan.Water.Frequency = getwaterset.getString("Interval");
                            list.Plan.Water.Runtime = getwaterset.getString("Duration");
                            list.Plan.Water.Ec = getwaterset.getString("EC");
                            list.Plan.Water.Ph = getwaterset.getString("PH");
                            list.Plan.Water.Level = getwaterset.getString("Level");
                            list.Plan.Water.Temp = getwaterset.getString("Temperature");
                            list.Plan.Water.Order = getwaterset.getString("Order");
                            list.Plan.Water.Updatetime = getwaterset.getString("UpdateTime");
                            list.Plan.Water.Runmode = getwaterset.getString("RunningMode");
                            list.Plan.Light.Order = getlightset.getString("Order");
                            list.Plan.Light.Closetime = getlightset.getString("OffTime");
                            list.Plan.Light.Opentime = getlightset.getString("OnTime");
                            list.Plan.Light.Runmode = getlightset.getString("RunningMode");
                            list.Plan.Light.Updatetime = getlightset.getString("UpdateTime");
                            planHistory planHistory = new planHistory();
                            // A harvested plan gets now=false and its HarvestDate as Endtime. An
                            // active plan gets now=true and an empty Endtime. For example, a list
                            // of two entries with one active yields one now=true element.
                            if (getplantdetail.getBoolean("IsHarvest")) {
                                planHistory.now = false;

                                planHistory.plan = list;
                                planHistory.Endtime = jObject.getString("HarvestDate");
                            } else {
                                planHistory.now = true;
                                planHistory.plan = list;
                                planHistory.Endtime = "";
                            }
                            // The totals come from the outer history object, not from
                            // PlantingPlan.
                            planHistory.TotalNutrients = jObject.getString("TotalNutrients");
                            planHistory.TotalWater = jObject.getString("TotalWater");
                            planHistory.TotalLight = jObject.getString("TotalLight");
                            getHistory.add(planHistory);

                        }

                        // An empty Data array is stored as "[]"; ResultCode "24" below stores ""
                        // instead.
                        SharedPreferences sp = context.getSharedPreferences("plantHistory", 0);
                        Gson gson = new Gson();
                        String json = gson.toJson(getHistory);
                        sp.edit().putString(Mac, json).commit();

                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else if (gettoken.get("ResultCode").toString().equals("24")) {
                        SharedPreferences sp = context.getSharedPreferences("plantHistory", 0);
                        sp.edit().putString(Mac, "").commit();

                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplanthistories");
                        data.putString("message", "None");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplanthistories");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getplanthistories");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 添加记录
     *
     * @param APIKEY
     */

    public void addplantrecord(String APIKEY, String Mac, Bitmap Image, String Message) {
        // Multipart POST to add/plant/record with Mac, a PNG of the image and a text note, all
        // only when the key is non-null. A null image throws in Bitmap2InputStream and ends in
        // "Network Anomalies". On success only the reply's "Data" field goes out as "data".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);
                params.put("Image", Bitmap2InputStream(Image, 100), ".png");
                params.put("Message", Message);

            }
            String url = lwpIPNew + "add/plant/record";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "addplantrecord");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("addplantrecord", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "addplantrecord");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "addplantrecord");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "addplantrecord");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取支持的植物
     *
     * @param APIKEY
     */

    public void getsupportedplants(String APIKEY, String Language) {
        // Form POST to get/supported/plants with Language and the key in a header. On success the
        // Data text goes out as "data" and overwrites the single "plant" entry of the
        // "getsupportedplants" preferences, so the cache holds only the last language fetched.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Language", Language);

            }
            String url = lwpIPNew + "get/supported/plants";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getsupportedplants");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("getsupportedplants", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getsupportedplants");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());
                        SharedPreferences sp = context.getSharedPreferences("getsupportedplants", 0);
                        String json = gettoken.get("Data").toString();
                        sp.edit().putString("plant", json).commit();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getsupportedplants");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getsupportedplants");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 添加营养液
     */

    public void nutrientsadded(String APIKEY, String Id) {
        // Form POST to nutrients/added with the plan Id. The reply holds the updated plan, which
        // is forwarded as "data" and also re-parsed into the "plan910" cache under its own Mac, as
        // updateplant does.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Id", Id);
            }
            String url = lwpIPNew + "nutrients/added";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "nutrientsadded");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("nutrientsadded", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "nutrientsadded");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());
                        JSONObject getplantdetail = JSONObject.parseObject(gettoken.get("Data").toString());
                        JSONObject getlightset = JSONObject.parseObject(getplantdetail.get("Light").toString());
                        JSONObject getwaterset = JSONObject.parseObject(getplantdetail.get("Water").toString());
                        JSONObject getwaterTemperatureset = JSONObject.parseObject(getplantdetail.get("WaterTemperature").toString());
                        JSONObject getNutrientsset = JSONObject.parseObject(getplantdetail.get("Nutrients").toString());
                        planlist list = new planlist();
                        list.ID = getplantdetail.getString("Id");
                        list.Mac = getplantdetail.getString("Mac");
                        list.Plan.PlantID = getplantdetail.getString("PlantId");
                        list.Plan.Name = getplantdetail.getString("Name");
                        list.Plan.Starttime = getplantdetail.getString("StartDate");
                        list.Plan.Endtime = getplantdetail.getString("EndDate");
                        list.Plan.TotalLight = getplantdetail.getString("TotalLight");
                        list.Plan.TotalWater = getplantdetail.getString("TotalWater");
                        list.Plan.TotalNutrients = getplantdetail.getString("TotalNutrients");
                        list.Plan.Nutrition.Cycle = getNutrientsset.getString("FertilizeReminder");
                        list.Plan.Nutrition.NotificationTime = getNutrientsset.getString("NotificationTime");
                        list.Plan.Nutrition.Addtime = getNutrientsset.getString("NutrientdidDate");
                        list.Plan.Water.High = getwaterTemperatureset.getString("High");
                        list.Plan.Water.Low = getwaterTemperatureset.getString("Low");
                        list.Plan.Water.Frequency = getwaterset.getString("Interval");
                        list.Plan.Water.Runtime = getwaterset.getString("Duration");
                        list.Plan.Water.Ec = getwaterset.getString("EC");
                        list.Plan.Water.Ph = getwaterset.getString("PH");
                        list.Plan.Water.Level = getwaterset.getString("Level");
                        list.Plan.Water.Temp = getwaterset.getString("Temperature");
                        list.Plan.Water.Order = getwaterset.getString("Order");
                        list.Plan.Water.Updatetime = getwaterset.getString("UpdateTime");
                        list.Plan.Water.Runmode = getwaterset.getString("RunningMode");
                        list.Plan.Light.Order = getlightset.getString("Order");
                        list.Plan.Light.Closetime = getlightset.getString("OffTime");
                        list.Plan.Light.Opentime = getlightset.getString("OnTime");
                        list.Plan.Light.Runmode = getlightset.getString("RunningMode");
                        list.Plan.Light.Updatetime = getlightset.getString("UpdateTime");
                        // Light2 handling matches updateplant: it is optional and, when present,
                        // overrides Closetime and sets Order1.
                        try {
                            JSONObject getlightset1 = JSONObject.parseObject(getplantdetail.get("Light2").toString());
                            list.Plan.Light.Order1 = getlightset1.getString("Order");
                            list.Plan.Light.Closetime = getlightset1.getString("OffTime");
                        } catch (Exception e) {

                        }
                        SharedPreferences sp = context.getSharedPreferences("plan910", 0);
                        Gson gson = new Gson();
                        String json = gson.toJson(list);
                        sp.edit().putString(list.Mac, json).commit();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "nutrientsadded");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "nutrientsadded");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取所有记录
     *
     * @param APIKEY
     */

    public void getplantrecord(String APIKEY, String planid) {
        // Form POST to get/plant/record with PlanId and the key in a header. Only the reply's
        // "Data" field goes out as "data", tagged "getplantrecord".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("PlanId", planid);

            }
            String url = lwpIPNew + "get/plant/record";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "getplantrecord");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("addplantrecord", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplantrecord");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplantrecord");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getplantrecord");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 删除记录
     *
     * @param APIKEY
     */

    public void deleteplantrecord(String APIKEY, String Id) {
        // Form POST to delete/plant/record with the record Id. Success carries no "data", so
        // callers refresh with getplantrecord.
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Id", Id);
            }
            String url = lwpIPNew + "delete/plant/record";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type", "deleteplantrecord");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("deleteplantrecord", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "deleteplantrecord");
                        data.putString("message", "Success");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "deleteplantrecord");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "deleteplantrecord");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取设备历史记录
     *
     * @param APIKEY
     */

    public void getplantdevicehistories(String APIKEY, String Type, String PageSize, String Mac, String Language) {
        // Form POST to get/plantdevice/histories with Mac, Type, PageSize and Language, all only
        // when the key is non-null. PageSize is sent as text. On success only the reply's "Data"
        // field goes out as "data".
        try {
            RequestParams params = new RequestParams();
            if (APIKEY != null) {
                params.put("Mac", Mac);
                params.put("Type", Type);
                params.put("PageSize", PageSize);
                params.put("Language", Language);
            }
            String url = lwpIPNew + "get/plantdevice/histories";

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("API_KEY", APIKEY);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(Throwable error, String content) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    // The failure body is logged, with "" appended so a null body does not reach
                    // Log.
                    Log.e("onFailure", content + "");
                    data.putString("type", "getplantdevicehistories");
                    data.putString("message", context.getString(R.string.Network_connection_error));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    Log.e("getplantdevicehistories", content + "");
                    JSONObject gettoken = JSONObject.parseObject(content);
                    if (gettoken.get("ResultCode").toString().equals("0")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplantdevicehistories");
                        data.putString("message", "Success");
                        data.putString("data", gettoken.get("Data").toString());

                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type", "getplantdevicehistories");
                        data.putString("message", gettoken.get("ErrorMessage").toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("type", "getplantdevicehistories");
            data.putString("message", "Network Anomalies");
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
