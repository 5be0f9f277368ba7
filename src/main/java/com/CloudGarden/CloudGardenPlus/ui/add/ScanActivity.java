/*
 * Scans a QR code with the zxing capture fragment and, when its text has the expected shape, asks
 * the device server to add the device it names. onCreate requests the camera permission, embeds
 * the capture fragment with a custom layout and builds the API client. scanListener sends the
 * request and shows the loading dialog. The API callback closes the dialog and, on success, closes
 * the earlier add-flow screens and then this one.
 */
package com.CloudGarden.CloudGardenPlus.ui.add;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import io.reactivex.functions.Consumer;

public class ScanActivity extends BaseActivity {
    private CaptureFragment captureFragment;
    private Dialog requestDialog;

    private DeviceApiClient deviceApi;
    private LinearLayout bar;

    private void initDeviceApi(){

        requestDialog = LoadingDialogs.createLoadingDialog(this, "RequestService");
        deviceApi = new DeviceApiClient(this);
        deviceApi.setCallback(new DeviceApiClient.ApiCallback() {

            @Override
            public void onResult(Bundle result) {

                String msg = result.getString("message");
                String type = result.getString("type");
                // Only replies of type DeviceAdd are handled; every other result type is ignored.
                if(type.equals("DeviceAdd")) {
                    requestDialog.cancel();
                    if (msg.equals("OK")) {
                        try {
                            // add_1.instance and add_device.instance are static references that
                            // are null once those screens are gone; the empty catch swallows that
                            // NullPointerException so the next screen and this one still finish.
                            add_1.instance.finish();
                        } catch (Exception e) { }

                        try {
                            add_device.instance.finish();
                        } catch (Exception e) { }

                        finish();
                    } else
                        showToast(msg);
                }

            }
        });
    }

    private void requestCameraPermission() {
        RxPermissions.getInstance(this).request(new String[]{"android.permission.CAMERA"}).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) {
                // Without the camera there is nothing to scan: say so and close the screen.
                if (!granted) {
                    showToast("no permission");
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);
        bar = (LinearLayout)findViewById(R.id.lin_bar);
        bar.setBackgroundResource(R.color.noColor);
        // Asked before the capture fragment is attached; if it is refused, requestCameraPermission
        // finishes the screen.
        requestCameraPermission();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	//WindowManager.LayoutParams.FLAG_FULLSCREEN隐藏状态栏
        captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);

        captureFragment.setAnalyzeCallback(scanListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        initDeviceApi();
    }

    CodeUtils.AnalyzeCallback scanListener = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap bitmap, String result) {

            // A valid code has more than two '#'-separated fields and starts with rainrobot:
            // rainrobot#A#B gives three fields and is accepted, while rainrobot#A gives two and
            // shows Error!. The second field goes into the argument slot that add_reg fills with
            // the MAC, and the other slots are left empty.
            if (result.split("#").length > 2 && result.split("#")[0].equals("rainrobot")) {
                deviceApi.addDevice(Aes.APIKEY, "", result.split("#")[1], "", "", "", "", "", "");
                requestDialog.show();
            } else
                showToast("Error!");
        }
        // A failed decode is ignored and shows no message.
        @Override
        public void onAnalyzeFailed() { }
    };
}
