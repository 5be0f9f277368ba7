/*
 * Each test starts a fresh CloudServer, registers an account and passes its key to DeviceApiClient
 * calls. Replies come back as Bundles and queue in replies. reply() waits for the oldest one,
 * removes it and checks its "type", so replies must be read in the order the requests were sent.
 * tearDown stops the server.
 */
package com.CloudGarden.CloudGardenPlus.ble;

import android.content.Context;
import android.os.Bundle;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.sensorhistories;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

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

@RunWith(RobolectricTestRunner.class)
public class DeviceApiClientTest {
    static final String MAC = "A4C138000002";
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceApiClient client = new DeviceApiClient(context);
    /**
     * FIFO queue filled by the client's callback, possibly from its own thread, and drained only
     * by reply().
     */
    private final List<Bundle> replies = new ArrayList<>();
    private CloudServer cloud;
    private String key;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        key = cloud.register("ann@example.com", "secret");
        client.setCallback(replies::add);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * A reply of another type fails the test rather than being skipped, which keeps every reply
     * accounted for.
     */
    Bundle reply(String type) throws Exception {
        Stand.waitFor(() -> !replies.isEmpty());
        Bundle reply = replies.remove(0);
        assertEquals(type, reply.getString("type"));
        return reply;
    }

    @Test
    public void addedDeviceIsListedReadAndRenamed() throws Exception {
        client.addDevice(key, "se1060-0002", MAC, "48", "se1060-0002", "", "", "1", "4");
        Bundle added = reply("DeviceAdd");
        assertEquals("OK", added.getString("message"));
        client.getDeviceAll(key);
        assertEquals("OK", reply("getDeviceAll").getString("message"));
        // getDeviceAll fills DeviceStore. The TransKey stored there must equal the add reply's
        // TransKey after Aes.decrypt16, so the stored key is the decrypted one.
        assertEquals(Aes.decrypt16("<TRANS_KEY_HEX>", added.getString("TransKey")), DeviceStore.getInstance(context).getDevice(MAC).TransKey);

        // The device data carries waterpercentage 120 and temperature 21. DeviceGet returns these
        // as WaterLevel "120" and as a nested Temperature JSON whose Value is "21".
        client.updateDevice(key, MAC, "Tomato bed", "", "{\"waterpercentage\":\"120\",\"temperature\":\"21\"}", "", "");
        assertEquals("OK", reply("DeviceUpdate").getString("message"));
        client.getDevice(key, MAC);
        JSONObject device = JSON.parseObject(reply("DeviceGet").getString("Data"));
        assertEquals("Tomato bed", device.getString("ZoneName"));
        assertEquals("1", device.getString("VersionMain"));
        assertEquals("120", device.getString("WaterLevel"));
        assertEquals("21", JSON.parseObject(device.getString("Temperature")).getString("Value"));

        String other = cloud.register("bob@example.com", "pw");
        // A second account adding the same MAC is refused with that account's key, whatever the
        // other fields hold.
        client.addDevice(other, "", MAC, "", "", "", "", "", "");
        assertEquals("The device belongs to another account", reply("DeviceAdd").getString("message"));
        client.getDeviceAll("stale");
        assertEquals("APIKeyError", reply("getDeviceAll").getString("message"));
    }

    @Test
    public void gatewayIsRenamed() throws Exception {
        // This gateway is added through MyMasterHttp, whose reply goes to its own listener and not
        // to replies, so settle waits a second instead of reply().
        new com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp(context).addGateway(key, "Hall", "B0B0B0000001");
        Stand.settle();
        client.updateGateway(key, "", "B0B0B0000001", "Porch");
        assertEquals("OK", reply("GatewayUpdate").getString("message"));
        client.getDeviceAll(key);
        reply("getDeviceAll");
        // getDeviceAll stores gateways in DeviceStore too, looked up by their MAC.
        assertEquals("Porch", DeviceStore.getInstance(context).getDevice("B0B0B0000001").ZoneName);
    }

    @Test
    public void recordsAreKeptAndListed() throws Exception {
        cloud.addDevice(key, MAC, "se1060-0002", "48", "Bed", "000102030405060708090a0b0c0d0e0f");
        // Records are passed as comma-separated quoted strings. Two records plus one history entry
        // make the three listed, and the second record keeps the time stamp "77".
        client.uploadRecord(key, MAC, "\"1a00aa\",\"1a00bb\"", "77");
        assertEquals("OK", reply("SensorHistoryAdd").getString("message"));
        client.addHistory(key, MAC, "\"1a00cc\"");
        assertEquals("OK", reply("HistoryAdd").getString("message"));
        client.fetchHistories(key, MAC);
        Bundle listed = reply("sensorhistories");
        assertEquals("OK", listed.getString("message"));
        sensorhistories histories = new Gson().fromJson(listed.getString("data"), sensorhistories.class);
        assertEquals(3, histories.Records.size());
        assertEquals("1a00bb", histories.Records.get(1).Record);
        assertEquals("77", histories.Records.get(1).TimeStamp);

        // With the server stopped, the failure reply carries the app's localized network-error
        // text and the data that was not sent. A new server is started so tearDown has one to
        // stop.
        cloud.stop();
        client.addHistory(key, MAC, "\"1a00dd\"");
        Bundle failed = reply("HistoryAdd");
        assertEquals(context.getString(R.string.Network_connection_error), failed.getString("message"));
        assertEquals("\"1a00dd\"", failed.getString("data"));
        cloud = CloudServer.start();
    }
}
