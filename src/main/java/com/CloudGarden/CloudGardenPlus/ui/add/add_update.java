/*
 * Finds the added device in DeviceStore by the "mac" extra, then drives a TimeSyncSession through
 * its result messages. On "bindService OK" it connects to that device, and on "synctime OK" it
 * shows a toast and finishes. Any other message is ignored, so the screen stays open. onDestroy
 * unbinds however the screen closes.
 */
package com.CloudGarden.CloudGardenPlus.ui.add;

import android.os.Bundle;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.TimeSyncSession;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.device;

/**
 * The last step of adding a device ("mac"): sets the new device's clock over Bluetooth, then closes.
 */
public class add_update extends BaseActivity {
    private TimeSyncSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_update);

        // The device is final so the listener below can use it.
        final device added = DeviceStore.getInstance(this).getDevice(getIntent().getStringExtra("mac"));
        session = new TimeSyncSession(this);
        session.setListener(new TimeSyncSession.ResultListener() {
            @Override
            public void onResult(String message) {
                if (message.equals("bindService OK")) {
                    session.connect(added);
                } else if (message.equals("synctime OK")) {
                    showToast(getString(R.string.clock_set));
                    finish();
                }
            }
        });
        // Binding comes last, after the listener is set, so no result arrives before something is
        // listening.
        session.bind();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        session.unbind();
    }
}
