/*
 * Calls MySetHttpUtil's account, profile, post and device requests against a local CloudServer and
 * reads each answer as an event on the default EventBus. The test registers itself as a subscriber
 * in setUp and unregisters in tearDown, collecting events in arrival order in a shared list. Each
 * request is followed by a wait for its event before the next one is sent, so events are matched
 * to requests by position. next checks the exact class and turns the bean into JSON for
 * comparison.
 */
package com.CloudGarden.CloudGardenPlus.community.set.http;

import android.content.Context;
import android.graphics.Bitmap;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonGetUserPostById;
import com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonLoginBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.DeleteDevice;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MySetHttpUtilTest {
    /**
     * The one account address used by all tests; setUp starts a fresh cloud each time, so every
     * test begins with no account.
     */
    static final String EMAIL = "cy@example.com";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by on; next and login take events from the front.
     */
    private final List<Object> events = new ArrayList<>();
    private CloudServer cloud;

    /**
     * Subscribing to Object receives every event posted to the default bus, whatever its type,
     * including events from other code during the test.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without unregistering, the test instance would stay subscribed on the process-wide
        // default bus.
        EventBus.getDefault().unregister(this);
        cloud.stop();
    }

    /** The next event, as the JSON the app's bean holds. */
    String next(Class<?> type) throws Exception {
        Stand.waitFor(() -> !events.isEmpty());
        Object event = events.remove(0);
        // A wrong class here means events arrived out of step with the requests, for example a
        // stale event left by an earlier call.
        assertEquals(type, event.getClass());
        return new Gson().toJson(event);
    }

    /** The next event, read back into its bean. */
    <T> T event(Class<T> type) throws Exception {
        // Round-tripping through JSON gives a fresh instance of the bean type with the fields the
        // event carried.
        return new Gson().fromJson(next(type), type);
    }

    String login(String password) throws Exception {
        MySetHttpUtil.doLogin(context, EMAIL, password);
        Stand.waitFor(() -> !events.isEmpty());
        // Takes the event without a class check and casts it, so a different event here fails with
        // ClassCastException.
        return ((JsonLoginBean) events.remove(0)).getAPI_KEY();
    }

    @Test
    public void accountIsRegisteredAndKeptUp() throws Exception {
        MySetHttpUtil.getVerificationCode(context, EMAIL);
        // The Integer answer tells whether the address is taken: 0 before registration, 1 once the
        // account exists, as the second call below shows.
        assertEquals("0", next(Integer.class));
        assertEquals(context.getString(R.string.Verification_code_has_been_sent), ShadowToast.getTextOfLatestToast());
        MySetHttpUtil.doRegister(context, EMAIL, "pw1", "wrong");
        // A verification code the cloud did not send gives ResultCode 2; cloud.code then supplies
        // the one it did send.
        assertEquals("{\"ResultCode\":2}", next(com.CloudGarden.CloudGardenPlus.community.set.bean.RegisterSuccess.class));
        MySetHttpUtil.doRegister(context, EMAIL, "pw1", cloud.code(EMAIL));
        assertEquals("{\"ResultCode\":0}", next(com.CloudGarden.CloudGardenPlus.community.set.bean.RegisterSuccess.class));
        MySetHttpUtil.getVerificationCode(context, EMAIL);
        assertEquals("1", next(Integer.class));

        String key = login("pw1");
        // Changes the password from pw1 to pw2 using the key from login; the reset below then sets
        // pw3 without needing pw2.
        MySetHttpUtil.toUpdateUserInfo(context, EMAIL, "pw1", "pw2", key);
        assertEquals(0, event(MySetHttpUtil.JsonUpdateUserInfo.class).getResultCode());
        MySetHttpUtil.getResetPasswordCode(context, EMAIL);
        assertEquals("0", next(Integer.class));
        MySetHttpUtil.findMyPassword(context, EMAIL, "pw3", cloud.code(EMAIL));
        assertEquals("{\"ResultCode\":0}", next(com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonFindMyPassword.class));
        // Signing in after two password changes returns the same API key, so the key does not
        // change with the password.
        assertEquals(key, login("pw3"));

        MySetHttpUtil.changeNickName(context, "Cy", key);
        assertEquals("{\"ResultCode\":0}", next(com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JosnChangeNickName.class));
        MySetHttpUtil.reg(context, EMAIL, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), key);
        assertEquals("{\"ResultCode\":0}", next(com.CloudGarden.CloudGardenPlus.community.set.JsonBean.UpLoadPhoto.class));
        MySetHttpUtil.getUserEventCount(context, "1");
        assertEquals("{\"reason\":0,\"err\":\"\",\"rest\":0}", next(com.CloudGarden.CloudGardenPlus.community.set.JsonBean.JsonEventCount.class));
        // User "1" gets reason 0 with a count of 0; the unknown id "99" gets reason 1 and the
        // error text.
        MySetHttpUtil.getUserDetailEventCount(context, "99");
        assertEquals("{\"reason\":1,\"err\":\"No such user\",\"rest\":0}", next(com.CloudGarden.CloudGardenPlus.community.bean.SimpleResponse.JsonDetailEventCount.class));
    }

    /** Signing in reaches the cloud with its plain HTTP port shut: the e-mail and password go over TLS. */
    @Test
    public void signInGoesOverTls() throws Exception {
        String key = cloud.register(EMAIL, "pw");
        // With the plain port shut, a sign-in that returns the key can only have used the TLS
        // port.
        cloud.closePlainPort();
        assertEquals(key, login("pw"));
    }

    /** A detailed photo (noise) stays over 100 KB at every JPEG quality; it is still loaded, at the lowest. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailedPhotoIsCompressed() {
        // Native graphics mode makes the bitmap hold real pixels, so JPEG output sizes depend on
        // this noise; 3000 × 3000 is nine million ints, about 36 MB of ARGB data.
        int[] pixels = new int[3000 * 3000];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing with 0xff000000 makes every pixel fully opaque; seed 1 keeps the noise the
            // same on every run.
            pixels[i] = random.nextInt() | 0xff000000;
        }
        assertNotNull(MySetHttpUtil.compressImage(Bitmap.createBitmap(pixels, 3000, 3000, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void deviceIsRenamedOrTheFailureShown() throws Exception {
        String key = cloud.register(EMAIL, "pw");
        cloud.addDevice(key, "A4C138000001", "SC910-0001", "80", "Kitchen grower", "000102030405060708090a0b0c0d0e0f");
        MySetHttpUtil.updateDeviceName(context, "A4C138000001", "Window grower", key);
        assertEquals("{\"ResultCode\":0}", next(com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixUpdateDeviceName.class));
        MySetHttpUtil.updateDeviceName(context, "A4C1380000FF", "Window grower", key);
        // An unknown MAC is answered with ResultCode 1.
        assertEquals("{\"ResultCode\":1}", next(com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixUpdateDeviceName.class));

        cloud.stop();
        MySetHttpUtil.updateDeviceName(context, "A4C138000001", "Window grower", key);
        // With the cloud stopped, the same ResultCode 1 event is posted, so only the toast tells a
        // lost connection apart from a refusal.
        assertEquals("{\"ResultCode\":1}", next(com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixUpdateDeviceName.class));
        assertEquals("Connection Timeout", ShadowToast.getTextOfLatestToast());
        // Restarting gives tearDown's cloud.stop a running server to stop.
        cloud = CloudServer.start();
    }

    @Test
    public void postsAndARefusedDeleteAreRead() throws Exception {
        String key = cloud.register(EMAIL, "pw");
        new MyMasterHttp(context).feedbackadd(key, "The basil wilts", EMAIL);
        // Nothing here waits for feedbackadd's answer, so settle gives it time to finish before
        // the posts are read.
        Stand.settle();
        MySetHttpUtil.getUserPost(context, "1", 1, 10);
        // The post written above comes back as the first entry of the answer for user "1".
        JsonGetUserPostById posts = event(JsonGetUserPostById.class);
        assertEquals(0, posts.getReason());
        assertEquals("The basil wilts", posts.getRest().get(0).getContent());

        MySetHttpUtil.deletDevice(context, "A4C1380000FF", key);
        DeleteDevice refused = event(DeleteDevice.class);
        // The refusal arrives as a DeleteDevice bean carrying ResultCode 1 and the cloud's error
        // text.
        assertEquals(1, refused.getResultCode());
        assertEquals("No such device", refused.getErrorMessage());
    }
}
