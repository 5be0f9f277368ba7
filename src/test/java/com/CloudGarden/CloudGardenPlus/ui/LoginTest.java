/*
 * Signs in through the Login screen against a local CloudServer that is started fresh for each
 * test. signIn builds the activity, fills in e-mail and password and taps the button. The tests
 * then check the stored API key and the main list, the toast for a wrong password, or the toast
 * for an empty field.
 */
package com.CloudGarden.CloudGardenPlus.ui;

import android.widget.EditText;
import android.widget.ListView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.Stand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Returns right after the tap; any cloud answer arrives later, so callers wait on its effects.
     */
    private Login signIn(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signInListsTheAccountsDevices() throws Exception {
        String key = cloud.register("ann@example.com", "secret");
        cloud.addDevice(key, "A4C138000001", "SC910-0001", "80", "Kitchen grower", "000102030405060708090a0b0c0d0e0f");
        Login login = signIn("ann@example.com", "secret");
        Stand.waitFor(() -> login.isFinishing());
        // The key is saved under "API_KEY" in the "user" preferences, the same place the other
        // tests write it to skip sign-in.
        assertEquals(key, login.getSharedPreferences("user", 0).getString("API_KEY", ""));

        MainActivity main = Stand.next(login);
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        Stand.waitFor(() -> list.getCount() == 1);
        // The label is the device name followed by its type, SC910, the part of "SC910-0001"
        // before the dash.
        assertEquals("Kitchen grower (SC910)", list.getItemAtPosition(0));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        cloud.register("ann@example.com", "secret");
        Login login = signIn("ann@example.com", "guess");
        Stand.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        // A refused sign-in starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefused() {
        Login login = signIn("ann@example.com", "");
        // Checked without any wait, so the empty-field toast is shown during the click itself,
        // before any request is made.
        assertEquals(login.getString(R.string.email_password_empty), ShadowToast.getTextOfLatestToast());
    }
}
