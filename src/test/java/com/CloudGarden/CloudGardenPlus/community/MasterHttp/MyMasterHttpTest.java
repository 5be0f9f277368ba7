/*
 * Each test gets a fresh CloudServer with one account and one device. call() installs a listener
 * that keeps only bundles of the requested type, runs the request, waits up to ten seconds, and
 * returns the first match. data() also requires "Success" and unwraps the Data object when the
 * body has a ResultCode envelope. The plan tests read results from the SharedPreferences files
 * "plan910" and "plantHistory", where the replies are stored, rather than from the replies
 * themselves.
 */
package com.CloudGarden.CloudGardenPlus.community.MasterHttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planHistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyMasterHttpTest {
    /**
     * Same address as the device added in setUp, so every device, plan and rule call targets that
     * one device.
     */
    static final String MAC = "A4C138000001";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One client serves every call. Each call() replaces its listener, so only the latest call's
     * type is collected.
     */
    private final MyMasterHttp http = new MyMasterHttp(context);
    private CloudServer cloud;
    private String key;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        key = cloud.register("ann@example.com", "secret");
        cloud.addDevice(key, MAC, "SC910-0001", "80", "Kitchen grower", "000102030405060708090a0b0c0d0e0f");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Runs request and returns the first reply of that type. */
    Bundle call(String type, Runnable request) throws Exception {
        List<Bundle> replies = new ArrayList<>();
        http.setOnMasterHttpCallBackListener(bundle -> {
            // Bundles of other types are dropped, so a reply to an earlier request cannot be
            // mistaken for this one.
            if (bundle.getString("type").equals(type)) {
                replies.add(bundle);
            }
        });
        request.run();
        Stand.waitFor(() -> !replies.isEmpty());
        return replies.get(0);
    }

    JSONObject data(String type, Runnable request) throws Exception {
        Bundle reply = call(type, request);
        assertEquals("Success", reply.getString("message"));
        JSONObject body = JSON.parseObject(reply.getString("data"));
        // For a body such as {"ResultCode":...,"Data":{"ZoneName":"x"}} this returns
        // {"ZoneName":"x"}; a body without ResultCode is returned whole.
        return body.containsKey("ResultCode") ? body.getJSONObject("Data") : body;
    }

    @Test
    public void devicesAndGatewaysAndAccount() throws Exception {
        data("GatewayAdd", () -> http.addGateway(key, "Hall", "B0B0B0000001"));
        // GatewayList goes through call() because its Data is an array, which data() cannot return
        // as an object.
        assertEquals("Hall", JSON.parseObject(call("GatewayList", () -> http.getGatewayList(key)).getString("data")).getJSONArray("Data").getJSONObject(0).getString("GatewayName"));
        JSONObject updated = data("DeviceUpdate", () -> http.updateDevice(MAC, "", key, "{}", "Window grower", "", "", "", "3", "1"));
        assertEquals("Window grower", updated.getString("ZoneName"));
        assertEquals("3", updated.getString("VersionMain"));
        // A 2×2 bitmap is enough to upload, and the stored photo path must contain "/img/".
        assertTrue(data("UpdateDeviceImage", () -> http.updateDeviceImage(key, MAC, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))).getString("ZonePhoto").contains("/img/"));

        call("getDeviceAll", () -> http.getDeviceAll(key));
        assertEquals("Window grower", DeviceStore.getInstance(context).getDevice(MAC).ZoneName);
        // The TransKey must be the one given to cloud.addDevice in setUp, and NetStatus must read
        // "1" after getDeviceAll fills DeviceStore.
        assertEquals("000102030405060708090a0b0c0d0e0f", DeviceStore.getInstance(context).getDevice(MAC).TransKey);
        assertEquals("1", DeviceStore.getInstance(context).getDevice(MAC).NetStatus);

        call("GatewayDelete", () -> http.deleteGateway(key, "B0B0B0000001"));
        call("DeleteDevice", () -> http.deleteDevice(key, MAC));
        // After both deletes the account's device list comes back as the string "[]".
        assertEquals("[]", call("getDeviceAll", () -> http.getDeviceAll(key)).getString("Data"));
        assertEquals("APIKeyError", call("getDeviceAll", () -> http.getDeviceAll("stale")).getString("message"));

        call("feedbackadd", () -> http.feedbackadd(key, "Works", "ann@example.com"));
        // An address that is already registered gets no code. The new address gets one, which
        // cloud.code reads from the server so resetEmail can be given it.
        assertEquals("This e-mail has been registered", call("GetVerificationCode", () -> http.getChangeEmailCode("ann@example.com")).getString("message"));
        call("GetVerificationCode", () -> http.getChangeEmailCode("new@example.com"));
        assertEquals("Success", call("ResetEmail", () -> http.resetEmail(key, "1", "new@example.com", cloud.code("new@example.com"), "secret")).getString("message"));
    }

    @Test
    public void gardens() throws Exception {
        String id = data("CreateGarden", () -> http.createGarden(key, "Patio", "Oslo", "outdoor", true)).getString("GardenId");
        // A second garden with the same name is refused.
        assertEquals("The garden name is empty or taken", call("CreateGarden", () -> http.createGarden(key, "Patio", "", "", false)).getString("message"));
        assertEquals(MAC, JSON.parseArray(call("getunbounddevices", () -> http.getunbounddevices(key)).getString("Data")).getJSONObject(0).getString("Mac"));
        // Devices are bound by garden name, not by the GardenId returned above. Once bound, the
        // device leaves the unbound list.
        data("BindDevice", () -> http.bindDevice(key, new String[]{MAC}, "Patio"));
        assertEquals("[]", call("getunbounddevices", () -> http.getunbounddevices(key)).getString("Data"));

        String picture = call("uploadImage", () -> http.uploadImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))).getString("data");
        // uploadImage's data is a path, and the garden background is saved as newIP plus that
        // path, which GetGarden must return unchanged.
        data("UpdateGarden", () -> http.updateGarden(key, id, "Terrace", MyMasterHttp.newIP + picture));
        JSONObject garden = data("GetGarden", () -> http.getGarden(key, id));
        assertEquals("Terrace", garden.getString("GardenName"));
        assertEquals(MyMasterHttp.newIP + picture, garden.getString("Background"));
        assertEquals(MAC, garden.getJSONArray("Devices").getJSONObject(0).getString("Mac"));

        List<SceneBean.DataBean.DevicesBean> none = new ArrayList<>();
        data("setGarden", () -> http.setGarden(key, id, "Terrace", "", "Bergen", none, "indoor", false));
        data("BindDevice", () -> http.bindDevice(key, new String[]{MAC}, "Terrace"));
        data("UnbindDevice", () -> http.unbindDevice(key, MAC, "Terrace"));
        // GetGardens goes through call() because its Data is an array. The location set by
        // setGarden must show there.
        assertEquals("Bergen", JSON.parseObject(call("GetGardens", () -> http.getGardens(key)).getString("data")).getJSONArray("Data").getJSONObject(0).getString("Location"));
        data("DeleteGarden", () -> http.deleteGarden(key, id));
        // After deletion the same id is answered with "No such garden".
        assertEquals("No such garden", call("GetGarden", () -> http.getGarden(key, id)).getString("message"));
    }

    /**
     * Builds a timer field as "0100" followed by six values. Each value goes through Aes.zhto16
     * and then Aes.tz16, with width 2 for the first five and 4 for the period.
     */
    static String timer(long on, long length, long third, long fromDay, long toDay, long period) {
        return "0100" + Aes.tz16(Aes.zhto16(on, 2)) + Aes.tz16(Aes.zhto16(length, 2)) + Aes.tz16(Aes.zhto16(third, 2))
                + Aes.tz16(Aes.zhto16(fromDay, 2)) + Aes.tz16(Aes.zhto16(toDay, 2)) + Aes.tz16(Aes.zhto16(period, 4));
    }

    planlist plan() {
        // Reads the plan JSON stored under the MAC. When nothing is stored, "" is parsed, for
        // which Gson returns null.
        return new Gson().fromJson(context.getSharedPreferences("plan910", 0).getString(MAC, ""), planlist.class);
    }

    /** Adds a plan that began ten days ago: light 08:00-20:00, water 5 minutes every 6 hours, 15-30 °C. */
    void addPlan() throws Exception {
        // Whole days since Aes.getutc2000(), in seconds divided by 86400; the timers below run
        // from ten days back to fifty days ahead.
        long today = (System.currentTimeMillis() / 1000 - Aes.getutc2000()) / 86400;
        // The light timer starts at minute 480 and runs 720 minutes, once every 86400 s, which the
        // test reads back as 08:00 and 20:00. The water timer runs 5 minutes every 21600 s and is
        // read back as Runtime "5" and Frequency "6".
        assertEquals("Success", call("addplant", () -> http.addplant(key, MAC, "2024-01-01", "2024-03-01", "Basil", "7",
                "6810" + timer(480, 720, 0, today - 10, today + 50, 86400), "5810" + timer(420, 5, 1200, today - 10, today + 50, 21600),
                "82020f1e0000000000000000000000000000")).getString("message"));
    }

    @Test
    public void plans() throws Exception {
        // Before any plan exists, both plant calls answer "None".
        assertEquals("None", call("getplant", () -> http.getplant(key, MAC)).getString("message"));
        assertEquals("None", call("getplanthistories", () -> http.getplanthistories(key, MAC)).getString("message"));
        addPlan();
        call("getplant", () -> http.getplant(key, MAC));
        planlist plan = plan();
        assertEquals("Basil", plan.Plan.Name);
        assertEquals("08:00", plan.Plan.Light.Opentime);
        assertEquals("20:00", plan.Plan.Light.Closetime);
        assertEquals("6", plan.Plan.Water.Frequency);
        assertEquals("5", plan.Plan.Water.Runtime);
        assertEquals("15", plan.Plan.Water.Low);
        assertEquals("30", plan.Plan.Water.High);
        // "120" matches ten past days of 12 lit hours each.
        assertEquals("120", plan.Plan.TotalLight);

        // plan() is read again without another getplant, so updateplant and nutrientsadded must
        // update the stored plan themselves.
        call("updateplant", () -> http.updateplant(key, plan.ID, "Thyme", "", "", "", "7", "09:00"));
        call("nutrientsadded", () -> http.nutrientsadded(key, plan.ID));
        assertEquals("Thyme", plan().Plan.Name);
        assertEquals("7", plan().Plan.Nutrition.Cycle);
        // Addtime is expected to be the local date of the run, formatted yyyy-MM-dd.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), plan().Plan.Nutrition.Addtime);

        call("harvestplant", () -> http.harvestplant(key, MAC));
        call("getplant", () -> http.getplant(key, MAC));
        // After harvest, getplant stores an empty string for the MAC rather than removing the
        // entry.
        assertEquals("", context.getSharedPreferences("plan910", 0).getString(MAC, null));
        call("getplanthistories", () -> http.getplanthistories(key, MAC));
        // The harvested plan moves to the "plantHistory" list and keeps its last name and
        // TotalLight.
        List<planHistory> histories = new Gson().fromJson(context.getSharedPreferences("plantHistory", 0).getString(MAC, ""), new TypeToken<List<planHistory>>() { }.getType());
        assertEquals("Thyme", histories.get(0).plan.Plan.Name);
        assertEquals("120", histories.get(0).TotalLight);

        cloud.addSupportedPlant("en", "Basil");
        // A plant is also added under another language, and the "en" request must list Basil
        // first.
        cloud.addSupportedPlant("cn", "Luole");
        assertEquals("Basil", JSON.parseArray(call("getsupportedplants", () -> http.getsupportedplants(key, "en")).getString("data")).getJSONObject(0).getString("Name"));
    }

    @Test
    public void recordsAndHistories() throws Exception {
        addPlan();
        // The record reply carries both Id and PlanId. Records are listed by PlanId and deleted by
        // Id, so listing again gives "[]".
        JSONObject record = data("addplantrecord", () -> http.addplantrecord(key, MAC, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "First leaf"));
        String photos = call("getplantrecord", () -> http.getplantrecord(key, record.getString("PlanId"))).getString("data");
        assertEquals("First leaf", JSON.parseArray(photos).getJSONObject(0).getString("Message"));
        call("deleteplantrecord", () -> http.deleteplantrecord(key, record.getString("Id")));
        assertEquals("[]", call("getplantrecord", () -> http.getplantrecord(key, record.getString("PlanId"))).getString("data"));

        call("remoteset", () -> http.remoteset(key, MAC, "WaterOn", "3"));
        // The light history starts with the message for the plan's light timer. The water history
        // holds only the remote WaterOn request.
        String light = call("getplantdevicehistories", () -> http.getplantdevicehistories(key, "Light", "10", MAC, "en")).getString("data");
        String water = call("getplantdevicehistories", () -> http.getplantdevicehistories(key, "Water", "1", MAC, "en")).getString("data");
        assertEquals("Light timer set: 08:00-20:00", JSON.parseArray(light).getJSONObject(0).getString("Message"));
        assertEquals(1, JSON.parseArray(water).size());
        assertEquals("Remote WaterOn for 3 min", JSON.parseArray(water).getJSONObject(0).getString("Message"));
    }

    @Test
    public void rules() throws Exception {
        // The five-argument form creates a rule and returns its RuleId. The form that also takes
        // that id updates the rule, and false makes IsActive "0".
        String id = data("setrules", () -> http.setrules(key, MAC, "LightOn", "Morning", "1")).getString("RuleId");
        assertEquals("0", data("setrules", () -> http.setrules(key, MAC, "LightOn", "Dawn", "1", id, false)).getString("IsActive"));
        assertEquals("Dawn", data("getrules", () -> http.getrules(key, MAC)).getJSONArray("Rules").getJSONObject(0).getString("Name"));
        // remoteset with only a rule id runs that rule, and the reply's Action is the rule's
        // action.
        assertEquals("LightOn", data("remoteset", () -> http.remoteset(key, MAC, id)).getString("Action"));
        call("deleterule", () -> http.deleterule(key, id));
        // Once the rule is deleted, updating it is refused and the rule list is empty.
        assertEquals("No such rule", call("setrules", () -> http.setrules(key, MAC, "LightOn", "Dawn", "1", id)).getString("message"));
        assertEquals(0, data("getrules", () -> http.getrules(key, MAC)).getJSONArray("Rules").size());
    }

    @Test
    public void firmware() throws Exception {
        // Firmware is registered for device type "80", the type of the device added in setUp, with
        // versions 2 and 13.
        cloud.putFirmware("80", "2", "13", "image".getBytes());
        JSONObject latest = data("FirmwareVersionLast", () -> http.FirmwareVersionLastVirsion(key, "80"));
        assertEquals("13", latest.getString("SubVer"));
        // MD5 must be the uppercase hex digest of the stored bytes, and DownloadUrl the firmware
        // base URL plus FileName.
        assertEquals(Aes.zhto16(java.security.MessageDigest.getInstance("MD5").digest("image".getBytes())).toUpperCase(), latest.getString("MD5"));
        assertEquals("http://service.growbox.example/firmware/" + latest.getString("FileName"), latest.getString("DownloadUrl"));
        // A device type with no firmware gets an error message instead of data.
        assertEquals("No firmware for this device type", call("FirmwareVersionLast", () -> http.FirmwareVersionLastVirsion(key, "64")).getString("message"));
    }

    @Test
    public void weatherOverTlsAndNotices() throws Exception {
        // The place name with "&" and spaces must come back unchanged, so it has to be encoded in
        // the request.
        JSONObject weather = data("GetWeather", () -> http.getWeather("Trinidad & Tobago"));
        assertEquals("Trinidad & Tobago", weather.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("location").getString("city"));
        cloud.push("en", "Frost tonight");
        assertEquals("Frost tonight", data("GatePushInfo", () -> http.getPushInfo()).getJSONArray("rest").getJSONObject(0).getString("content"));
    }

    @Test
    public void networkFailureIsReported() throws Exception {
        // With the server stopped, each request must report the app's localized network-error
        // text. A new server is started so tearDown has one to stop.
        cloud.stop();
        String error = context.getString(R.string.Network_connection_error);
        assertEquals(error, call("setrules", () -> http.setrules(key, MAC, "LightOn", "Morning", "1")).getString("message"));
        assertEquals(error, call("getplanthistories", () -> http.getplanthistories(key, MAC)).getString("message"));
        assertEquals(error, call("uploadImage", () -> http.uploadImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))).getString("message"));
        cloud = CloudServer.start();
    }
}
