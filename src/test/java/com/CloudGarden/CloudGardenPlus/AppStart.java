/*
 * Drives the real app inside Robolectric against a local CloudServer. start() seeds the server,
 * resolves the launcher activity class from the package manager, and follows at most one screen
 * change before showing the next screen. show() lays out and draws a screen's decor view at
 * display size and prints the texts that collect() gathers. The cloud is stopped on both the
 * refused and the successful path.
 */
package com.CloudGarden.CloudGardenPlus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): brings up the stand-in cloud with a demo account, launches the
 * manifest's launcher screen, prints its texts and saves a screenshot; then signs in
 * (-Demail, -Dpassword, else the demo account) and does the same for the screen that follows, or prints what
 * the sign-in screen says when the cloud refuses the account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // register returns the account's key, and addDevice ties each of the two devices to that
        // account through it.
        CloudServer cloud = CloudServer.start();
        String key = cloud.register("demo@example.com", "garden");
        cloud.addDevice(key, "A4C138000001", "SC910-0001", "80", "Kitchen grower", "000102030405060708090a0b0c0d0e0f");
        cloud.addDevice(key, "A4C138000002", "se1060-0002", "48", "Tomato bed", "0f0e0d0c0b0a09080706050403020100");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent's component names the launcher class. asSubclass throws if that class
        // is not an Activity, and setup() runs it through create, start and resume.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(screen, "start-1");
        // If the launcher screen already started another screen, sign-in is skipped. Otherwise it
        // is treated as the sign-in screen and its fields are filled.
        if (shadowOf(screen).peekNextStartedActivity() == null) {
            ((EditText) screen.findViewById(R.id.et_email)).setText(System.getProperty("email", "demo@example.com"));
            ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", "garden"));
            screen.findViewById(R.id.btn_login).performClick();
            final Activity login = screen;
            // The click only queues work, so Stand.waitFor idles the main looper until either a
            // new screen was requested or a toast appeared, failing after its ten-second limit.
            Stand.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
            // No started screen means the toast was the answer, so its text is printed and the
            // test ends, because everything after this needs a following screen.
            if (shadowOf(login).peekNextStartedActivity() == null) {
                System.out.println("== " + login.getClass().getSimpleName() + " says: " + ShadowToast.getTextOfLatestToast());
                cloud.stop();
                return;
            }
        }
        // Stand.next consumes the pending intent that the peeks above only looked at. settle then
        // gives the new screen a second for its cloud calls to come back before it is drawn.
        screen = Stand.next(screen);
        Stand.settle();
        show(screen, "start-2");
        cloud.stop();
    }

    private static void show(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        int w = screen.getResources().getDisplayMetrics().widthPixels, h = screen.getResources().getDisplayMetrics().heightPixels;
        // Measuring exactly at the display size and laying out the whole tree gives every view a
        // size, so both the text walk and the drawing see the screen as it would appear.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target directory makes
        // FileOutputStream throw here.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (target/" + name + ".png)" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view skips its whole subtree, so only texts a user could see are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Text wins over hint, and an empty field shows its hint in brackets, so a blank field
            // hinted "Email" prints "[Email]". A view with neither adds nothing.
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (!text.isEmpty()) {
                texts.append("\n  ").append(text);
            }
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are printed as
        // well as plain labels.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
