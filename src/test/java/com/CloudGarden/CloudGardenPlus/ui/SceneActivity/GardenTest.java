/*
 * Drives the garden screens under Robolectric against a CloudServer started for each test,
 * reaching them the way a user would, through the main screen's menu. setUp registers an account
 * with one SC910 grower and stores its API key and the signed-in flag in the preferences the app
 * reads. It then builds the garden list from the intent that the menu item started. Helpers open
 * the create screen, fill it, attach a generated picture and confirm it, and gardenList reloads
 * the list by pausing and resuming it before each check. Tests read the outcome from the list
 * rows, from the GardensData preferences and from the intents the list starts.
 */
package com.CloudGarden.CloudGardenPlus.ui.SceneActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;
import com.CloudGarden.CloudGardenPlus.ui.MainActivity;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean.SceneBean;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gardens, from the main screen's menu: create one (with a picture), bind a device to it, open its SC910. */
@RunWith(RobolectricTestRunner.class)
public class GardenTest {
    /**
     * A new server is started in setUp and stopped in tearDown, so accounts and devices never
     * carry over from one test to the next.
     */
    private CloudServer cloud;
    private String key;
    private ActivityController<EditSceneActivity> gardens;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        // The returned key is the one the app sends, and it is the key that later expire calls act
        // on.
        key = cloud.register("ann@example.com", "secret");
        // This grower is the account's only device unless a test adds more; its MAC is what the
        // device list and the control screen report later.
        cloud.addDevice(key, "A4C138000001", "SC910-0001", "80", "Kitchen grower", "000102030405060708090a0b0c0d0e0f");
        // Both preferences are written before MainActivity is built, so its setup already sees
        // this key and a signed-in user.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("API_KEY", key).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("shared", 0).edit().putBoolean("islog", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.menu(main, R.string.gardens);
        // The controller is kept so that gardenList can pause and resume the same garden list
        // instance.
        gardens = Robolectric.buildActivity(EditSceneActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private ListView gardenList() throws Exception {
        // A pause and resume runs the screen's resume path again, which the tests rely on to see
        // gardens and bindings made on other screens.
        gardens.pause().resume();
        ListView list = (ListView) gardens.get().findViewById(R.id.lv_gardens);
        // settle lets pending work finish before the rows are read.
        Stand.settle();
        return list;
    }

    /** Opens the create screen from the gardens' title bar and fills in the name. */
    private CreateSceneActivity createScreen(String name) throws Exception {
        // the title bar's children: title, check icon, text button
        ((ViewGroup) gardens.get().findViewById(R.id.lin_myActionBar)).getChildAt(2).performClick();
        // next returns the activity the click started, already built.
        CreateSceneActivity create = Stand.next(gardens.get());
        ((EditText) create.findViewById(R.id.name)).setText(name);
        ((EditText) create.findViewById(R.id.Location)).setText("Bergen");
        return create;
    }

    /**
     * Child 1 of the title bar is the check icon listed in createScreen.
     */
    private static void confirm(CreateSceneActivity create) {
        ((ViewGroup) create.findViewById(R.id.lin_myActionBar)).getChildAt(1).performClick();
    }

    /** Picks a 640x400 picture from the gallery through the create screen's image chooser. */
    private static void pickPicture(CreateSceneActivity create) throws Exception {
        // The chooser dialog has to be open first, because its custom view holds the choose_pic
        // button.
        create.findViewById(R.id.chose_img).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.choose_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        // The test fails here if the screen asks for the picture with any action other than
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = File.createTempFile("photo", ".png");
        // A new BufferedImage is all black; only its 640x400 size matters, because
        // createsAGardenWithAPicture checks that it comes back as 200x200.
        ImageIO.write(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The gallery's answer is a file URI in the result data, delivered to the screen as a real
        // pick would be.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Creates the garden Patio; the gardens' list then shows it and its row to bind a device. */
    private ListView patio() throws Exception {
        // Unlike createsAGardenWithAPicture, patio leaves both switches untouched and attaches no
        // picture.
        CreateSceneActivity create = createScreen("Patio");
        confirm(create);
        // The click returns before the cloud answers, so waiting for isFinishing makes sure the
        // garden exists before the list is reloaded.
        Stand.waitFor(create::isFinishing);
        return gardenList();
    }

    @Test
    public void createsAGardenWithAPicture() throws Exception {
        CreateSceneActivity create = createScreen("Patio");
        // Each switch is tapped once; the stored garden then reads outdoor, with vacation mode on.
        create.findViewById(R.id.btn_switch).performClick();
        create.findViewById(R.id.btn_switch1).performClick();
        pickPicture(create);
        confirm(create);
        Stand.waitFor(create::isFinishing);

        ListView list = gardenList();
        // A row shows the name followed by the location in parentheses, so "Patio" and "Bergen"
        // give "Patio (Bergen)".
        assertEquals("Patio (Bergen)", list.getItemAtPosition(0));
        // The app keeps the gardens as JSON under "gardens" in GardensData, and entry 0 of its
        // Data array is the new garden.
        JSONObject garden = JSON.parseObject(create.getSharedPreferences("GardensData", 0).getString("gardens", "")).getJSONArray("Data").getJSONObject(0);
        assertEquals("outdoor", garden.getString("Environment"));
        assertTrue(garden.getBoolean("IsVacationMode"));
        // Background is a URL the picture can be read back from; the 640x400 upload is stored as
        // 200x200.
        BufferedImage picture = ImageIO.read(new URL(garden.getString("Background")));
        assertEquals(200, picture.getWidth());
        assertEquals(200, picture.getHeight());
    }

    @Test
    public void confirmingAgainAfterAFailedUpdateUpdatesTheSameGarden() throws Exception {
        CreateSceneActivity create = createScreen("Patio");
        pickPicture(create);
        // With the key set to expire, the first confirm ends in the APIKeyExpired toast and the
        // screen stays open.
        cloud.expire(key, 1);
        confirm(create);
        Stand.waitFor(() -> "APIKeyExpired".equals(ShadowToast.getTextOfLatestToast()));
        // The expiry is moved again so that the second confirm of the same screen goes through and
        // finishes it.
        cloud.expire(key, 10);
        confirm(create);
        Stand.waitFor(create::isFinishing);
        // The list is reloaded before GardensData is read.
        gardenList();
        JSONArray made = JSON.parseObject(create.getSharedPreferences("GardensData", 0).getString("gardens", "")).getJSONArray("Data");
        // A single entry shows that the retry did not create a second Patio next to the one the
        // failed attempt left.
        assertEquals(1, made.size());
        // The retry also uploaded the picture, since Background now holds an https URL.
        assertTrue(made.getJSONObject(0).getString("Background").startsWith("https://"));
    }

    @Test
    public void bindsADeviceAndOpensItsGrower() throws Exception {
        ListView list = patio();
        // There are two rows: the garden itself and the row that binds a device to it.
        assertEquals(2, list.getCount());
        // Row 1 is the bind row, which opens DeviceActivity.
        shadowOf(list).performItemClick(1);

        DeviceActivity devices = Stand.next(gardens.get());
        RecyclerView rows = (RecyclerView) devices.findViewById(R.id.re_postList);
        // Device rows arrive from the cloud asynchronously, so the count is polled until the
        // account's one grower shows.
        Stand.waitFor(() -> rows.getChildCount() == 1);
        // The type "80" given in setUp is shown by its name, SC910.
        assertEquals("SC910", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_qx)).getText().toString());
        assertEquals("A4C138000001", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_mac)).getText().toString());
        // Tapping the row binds the grower to the garden and closes the device screen.
        rows.getChildAt(0).findViewById(R.id.lin_device).performClick();
        Stand.waitFor(devices::isFinishing);

        list = gardenList();
        // Row 1 now shows the bound device: four spaces, its name, two spaces, then its MAC.
        assertEquals("    Kitchen grower  A4C138000001", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        // Tapping the device row starts Control910 directly, with the MAC and the garden's
        // SceneBean.DataBean as extras.
        Intent control = shadowOf(gardens.get()).getNextStartedActivity();
        assertEquals("com.CloudGarden.CloudGardenPlus.ui.sc910.Control910", control.getComponent().getClassName());
        assertEquals("A4C138000001", control.getStringExtra("mac"));
        assertEquals("Patio", ((SceneBean.DataBean) control.getSerializableExtra("DataBean")).getGardenName());
    }

    /** A device of a type the list has no name for shows no MAC or SN, also in a row scrolled into view. */
    @Test
    public void unnamedTypeShowsNoOtherDevicesMac() throws Exception {
        // This adds twelve SC910 growers, for i from 10 to 21 (MACs A4C138000010 to A4C138000021),
        // so the account holds thirteen growers with the one from setUp.
        for (int i = 10; i < 22; i++) {
            cloud.addDevice(key, "A4C1380000" + i, "SC910-00" + i, "80", "Grower " + i, "000102030405060708090a0b0c0d0e0f");
        }
        // Type "50" has no name in the list, and as the fourteenth device the pump sits at adapter
        // position 13.
        cloud.addDevice(key, "A4C138000050", "SC-0050", "50", "Pump", "000102030405060708090a0b0c0d0e0f");
        shadowOf(patio()).performItemClick(1);
        DeviceActivity devices = Stand.next(gardens.get());
        RecyclerView rows = (RecyclerView) devices.findViewById(R.id.re_postList);
        // The first rows arrive asynchronously, and only then can the list be scrolled.
        Stand.waitFor(() -> rows.getChildCount() > 0);
        for (int i = 0; i < 20; i++) {
            // Twenty scrolls of 100 pixels bring the end of the list into view, so the pump's row
            // is bound into a holder that may earlier have shown a grower's MAC.
            rows.scrollBy(0, 100);
        }
        // findViewHolderForAdapterPosition finds only rows that are laid out, so position 13 is
        // found only because of the scrolling above.
        RecyclerView.ViewHolder last = rows.findViewHolderForAdapterPosition(13);
        // An empty MAC means the pump's row kept nothing from the row the holder showed before.
        assertEquals("", ((TextView) last.itemView.findViewById(R.id.tv_mac)).getText().toString());
    }

    @Test
    public void refusedKeyEndsTheDeviceListsWait() throws Exception {
        ListView list = patio();
        // The key expires before the bind row is tapped, so DeviceActivity's request for devices
        // is refused.
        cloud.expire(key, 0);
        shadowOf(list).performItemClick(1);
        DeviceActivity devices = Stand.next(gardens.get());
        Stand.waitFor(() -> "APIKeyExpired".equals(ShadowToast.getTextOfLatestToast()));
        // Once the refusal is handled pb_loading is hidden, so the screen does not stay on its
        // spinner.
        assertEquals(View.GONE, devices.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void refusesAnEmptyOrTakenName() throws Exception {
        // A name of only spaces is refused just like an empty one.
        CreateSceneActivity create = createScreen("  ");
        confirm(create);
        // This toast is checked right after the click, without any wait.
        assertEquals(create.getString(R.string.Please_enter_the_name), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.name)).setText("Patio");
        confirm(create);
        Stand.waitFor(create::isFinishing);
        CreateSceneActivity again = createScreen("Patio");
        confirm(again);
        // The duplicate name is refused only after a wait, with this toast, and the create screen
        // stays open.
        Stand.waitFor(() -> "The garden name is empty or taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
