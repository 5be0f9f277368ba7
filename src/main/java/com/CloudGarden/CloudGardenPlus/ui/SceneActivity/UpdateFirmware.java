/*
 * Runs an over-the-air firmware update of one stored device over a Bluetooth session, then reports
 * the new version to a server. Pressing the continue button sets the shared updating flag and
 * either starts the update on an open link or schedules a connect. From then on the session's text
 * messages drive every step: "connect OK" asks for update mode, "OAD connect OK" sends the file,
 * "OAD jd:n" reports progress, and "OAD END" or "OAD OK" closes the link and starts a reconnect
 * loop. That loop runs on oadHandler and timeoutRunnable until "UPDATE END" or a failure resets
 * the button. After the user confirms success, DeviceApiClient uploads the version, and an OK
 * reply closes the screen.
 */
package com.CloudGarden.CloudGardenPlus.ui.SceneActivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.ble.DeviceSession;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Update state lives in fields shared by the click listener, the session listener and two
 * handlers, all running on the main thread.
 */
public class UpdateFirmware extends BaseActivity {

    /**
     * The connected, updating, retryCount and bleService members of this session are read directly
     * to pick each next step.
     */
    private DeviceSession oadManager;

    /**
     * Uploads the new version after success; its reply arrives in the callback set in onCreate.
     */
    private DeviceApiClient deviceUploader;
    /**
     * Loaded in onCreate from the "mac" extra; its version fields are overwritten when "OAD END"
     * arrives.
     */
    private device device;
    private boolean pendingFlag = false;
    private UiHelper dialogHelper = new UiHelper();

    private MaterialDialog serviceDialog;
    private MaterialDialog connectingDialog;
    /**
     * True from the button press until an end or failure message; the two connect messages act
     * only while it is set, so a reconnect after a reset does not restart the update.
     */
    private boolean updating = false;
    private String fileName;
    private TextView progressText;
    private TextView continueButton;
    /**
     * Binds the views, builds both loading dialogs and installs the session listener, then
     * registers the session; it runs from onCreate before any click can arrive.
     */
    public void initViews() {
        oadManager = new DeviceSession(this);
        TextView fileNameView = (TextView) findViewById(R.id.FileName);
        TextView describe = (TextView) findViewById(R.id.Describe);
        progressText = (TextView) findViewById(R.id.jd);
        continueButton = (TextView) findViewById(R.id.tv_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before any connect starts so the connect messages that follow are acted on.
                updating = true;
                connectingDialog.show();
                // Connected and idle starts update mode at once; connected but busy, or not
                // connected, schedules a connect 5000 ms later if Bluetooth is present and
                // enabled; otherwise the dialog closes and a prompt is shown.
                if (oadManager.connected) {
                    if (!oadManager.updating) {
                        oadManager.startOad();
                    } else {
                        if (oadManager.bleService.isAvailable()) {
                            if (oadManager.bleService.isEnabled()) {
                                startHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The resulting "connect OK" message leads the listener to
                                        // call startOad.
                                        oadManager.connect(device);
                                        Log.i("Start", "true");
                                    }
                                }, 5000);

                            } else {
                                connectingDialog.cancel();
                                Snackbar.make(continueButton, "Please Turn on Bluetooth", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }

                        } else {
                            connectingDialog.cancel();
                            Snackbar.make(continueButton, "Please Turn on Bluetooth", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                } else {
                    if (oadManager.bleService.isAvailable()) {
                        if (oadManager.bleService.isEnabled()) {
                            startHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    oadManager.connect(device);
                                    Log.i("Start", "true");
                                }
                            }, 5000);

                        } else {
                            connectingDialog.cancel();
                            Snackbar.make(continueButton, "Please Turn on Bluetooth", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    } else {
                        connectingDialog.cancel();
                        Snackbar.make(continueButton, "Please Turn on Bluetooth", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }

            }
        });
        fileName = getIntent().getStringExtra("filename");
        fileNameView.setText(fileName);
        describe.setText(getIntent().getStringExtra("Describe"));

        // Both dialogs are only created here; they are shown later, connectingDialog from the
        // click and serviceDialog from the success dialog.
        connectingDialog = UiHelper.createLoadingDialog(this, getString(R.string.firmware_update));
        serviceDialog = UiHelper.createLoadingDialog(this, getString(R.string.request_service));

        oadManager.setListener(new DeviceSession.MessageListener() {
            @Override
            public void onMessage(String message) {
                // progress messages look like "OAD jd:<percent>", with -1 meaning failure
                try {
                    // Example: "OAD jd:42" splits into "OAD" and "jd:42", then "jd" and "42",
                    // showing "42%"; "OAD jd:-1" instead resets the button. "OAD END" gives "END",
                    // which is not "jd", and a bare "OAD" throws and is ignored by the empty
                    // catch.
                    String[] words = message.split(" ");
                    if (words[0].equals("OAD")) {
                        String[] progress = words[1].split(":");
                        if (progress[0].equals("jd")) {
                            connectingDialog.cancel();
                            if (!progress[1].equals("-1")) {
                                progressText.setText(progress[1] + "%");
                            } else {
                                updating = false;
                                progressText.setText("error");
                                Snackbar.make(continueButton, "error", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                continueButton.setText(getString(R.string.Start_Update));
                                continueButton.setTextColor(getResources().getColorStateList(R.drawable.text_touch_bg_yellow));
                                continueButton.setEnabled(true);
                            }

                        }

                    }


                } catch (Exception e) {

                }


                // Cancels any pending reconnect, sends the file, and message 0 on startHandler
                // switches the button to its disabled Updating state with 0%.
                if (message.equals("OAD connect OK") && updating) {
                    oadHandler.removeCallbacks(timeoutRunnable);
                    progressText.setVisibility(View.VISIBLE);
                    oadManager.startOadUpdate(fileName);
                    startHandler.sendEmptyMessage(0);
                }
                // First stage of the link; startOad asks the device for update mode, and the
                // session later reports "OAD connect OK".
                if (message.equals("connect OK") && updating) {
                    oadManager.startOad();
                }
                // Gives up only after the session has counted five retries. Earlier drops are left
                // to the session. Giving up ends the reconnect loop and lets the user start again.
                if (message.equals("connect OFF") && oadManager.retryCount >= 5) {
                    connectingDialog.cancel();
                    // Passing null clears every pending timeout, including the delayed connect
                    // runnables posted on startHandler.
                    oadHandler.removeCallbacksAndMessages(null);
                    startHandler.removeCallbacksAndMessages(null);
                    oadManager.disconnect();
                    showMessage(getString(R.string.connection_failed));
                    updating = false;
                    continueButton.setText(getString(R.string.Start_Update));
                    continueButton.setTextColor(getResources().getColorStateList(R.drawable.text_touch_bg_yellow));
                    continueButton.setEnabled(true);
                }
                // The device cannot be updated; the button is reset and the raw message is shown
                // in place of the progress.
                if (message.equals("OAD no support")) {
                    connectingDialog.cancel();
                    Snackbar.make(continueButton, message, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    continueButton.setText(getString(R.string.Start_Update));
                    updating = false;
                    continueButton.setTextColor(getResources().getColorStateList(R.drawable.text_touch_bg_yellow));
                    continueButton.setEnabled(true);
                    oadManager.disconnect();
                    progressText.setText(message);
                }
                if (message.equals("OAD END")) {
                    connectingDialog.cancel();
                    // The new version numbers come from the "MainVer" and "SubVer" extras and are
                    // saved locally before the device reconnects.
                    device.MainVersion = getIntent().getStringExtra("MainVer");
                    device.SubVersion = getIntent().getStringExtra("SubVer");
                    DeviceStore.getInstance(UpdateFirmware.this).updateDevice(device);
                    oadManager.disconnect();
                    progressText.setVisibility(View.GONE);
                    // After 2000 ms timeoutRunnable starts the reconnect loop that waits for the
                    // device to come back.
                    oadHandler.postDelayed(timeoutRunnable, 2000);
                }
                if (message.equals("UPDATE END")) {
                    // Ends the reconnect loop; the device is back, so the link and the Bluetooth
                    // service are closed before the success dialog.
                    oadHandler.removeCallbacks(timeoutRunnable);
                    oadManager.disconnect();
                    updating = false;
                    continueButton.setText("Start Update");
                    continueButton.setTextColor(getResources().getColorStateList(R.drawable.text_touch_bg_yellow));
                    continueButton.setEnabled(true);
                    oadManager.bleService.close();
                    new MaterialDialog.Builder(UpdateFirmware.this)
                            .title(R.string.firmware_update)
                            .content(R.string.Update_successful)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    serviceDialog.show();
                                    // An empty zone name is replaced by the serial number before
                                    // upload.
                                    if (device.ZoneName.equals("")) {
                                        device.ZoneName = device.SN;
                                    }
                                    // The reply is handled in onCreate under type "DeviceUpdate",
                                    // where OK closes the screen.
                                    deviceUploader.updateDevice(Aes.APIKEY, device.MAC, device.ZoneName, "", "",
                                            device.MainVersion, device.SubVersion);
                                }
                            })
                            .build()
                            .show();
                }
                // The device ended without completing; the button is reset so the user can try
                // again.
                if (message.equals("OAD NOEND")) {
                    connectingDialog.cancel();
                    updating = false;
                    progressText.setText("error");
                    Snackbar.make(continueButton, "OAD error", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    continueButton.setText("Start Update");
                    continueButton.setTextColor(getResources().getColorStateList(R.drawable.text_touch_bg_yellow));
                    continueButton.setEnabled(true);
                }
                // The device failed to enter update mode; the button is reset and confirming the
                // dialog closes the screen.
                if (message.equals("OAD error")) {
                    connectingDialog.cancel();
                    updating = false;
                    progressText.setText("error");
                    Snackbar.make(continueButton, "error", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    continueButton.setText("Start Update");
                    continueButton.setTextColor(getResources().getColorStateList(R.drawable.text_touch_bg_yellow));
                    continueButton.setEnabled(true);
                    new MaterialDialog.Builder(UpdateFirmware.this)
                            .title("Error")
                            .content(R.string.err_OAD_mode)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    finish();
                                }
                            })
                            .build()
                            .show();
                }
                // Starts the same 2000 ms reconnect loop as "OAD END", but without saving version
                // numbers.
                if (message.equals("OAD OK")) {
                    oadManager.disconnect();
                    oadHandler.postDelayed(timeoutRunnable, 2000);
                }


            }
        });


        // From here session messages reach the listener above; onDestroy pairs this with
        // unregister.
        oadManager.register();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_updatefirmware);
        initViews();
        // The listeners read this field when they fire, not when they are created, so setting it
        // after initViews is picked up.
        device = DeviceStore.getInstance(this).getDevice(getIntent().getStringExtra("mac"));
        deviceUploader = new DeviceApiClient(this);
        deviceUploader.setCallback(new DeviceApiClient.ApiCallback() {


            @Override
            public void onResult(Bundle data) {
                String message = data.getString("message");
                // Only "DeviceUpdate" replies are handled; an OK message closes the screen and any
                // other message is shown to the user.
                if (data.getString("type").equals("DeviceUpdate")) {
                    serviceDialog.cancel();
                    if (message.equals("OK")) {

                        finish();
                    } else {
                        showMessage(message);
                    }
                }


            }
        });

    }
    // reconnects to the device after it rebooted into the new firmware, retrying every 10 s
    Handler oadHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: the timeout fires at t, the connect runs at t + 3 s and re-arms the timeout
            // for t + 13 s. The loop repeats until "OAD connect OK", "UPDATE END", a give-up or
            // onDestroy removes the runnable.
            if (oadManager.bleService.isAvailable()) {

                if (oadManager.bleService.isEnabled()) {
                    // Posted on startHandler so that clearing that handler also drops a pending
                    // connect.
                    startHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            oadManager.connect(device);
                            oadHandler.postDelayed(timeoutRunnable, 10000);
                            Log.i("Start", "true");
                        }
                    }, 3000);

                } else {
                    connectingDialog.cancel();
                    Snackbar.make(continueButton, "Please Turn on Bluetooth", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            } else {
                connectingDialog.cancel();
                Snackbar.make(continueButton, "Please Turn on Bluetooth", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    };
    /**
     * Wrapping the message in a single Runnable instance lets removeCallbacks(timeoutRunnable)
     * cancel the pending loop step by reference.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            oadHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Message 0 switches the UI into its updating state; runnables posted here for delayed
     * connects run directly and never reach handleMessage.
     */
    Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            connectingDialog.cancel();
            progressText.setText("0%");
            continueButton.setText(getString(R.string.Updating));
            continueButton.setTextColor(getResources().getColor(R.color.gray_normal));
            continueButton.setEnabled(false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delayed connects and the reconnect loop end with the screen.
        oadHandler.removeCallbacksAndMessages(null);
        startHandler.removeCallbacksAndMessages(null);
        // Disconnecting before unregister keeps the session's own disconnect messages from
        // reaching a destroyed screen's listener only until unregister runs.
        oadManager.disconnect();
        oadManager.unregister();
    }
}
