/*
 * Lets the user rename a device. The current name from the intent fills the input, and Post sends
 * the trimmed text with plantMac and the first stored account's API_KEY through MySetHttpUtil. The
 * outcome comes back as a FixUpdateDeviceName event on EventBus. The subscription is registered in
 * onCreate and removed in onDestroy. The handler closes the progress dialog and shows a result
 * toast.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.community.set.http.MySetHttpUtil;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixUpdateDeviceName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChangeDeviceName extends BaseActivity {

    private MyAcitonBar actionBar; //标题栏
    private EditText nameEdit; //设备名输入框
    private List<Map<String,String>> accounts = new ArrayList<>();
    Dialog progressDialog;

    private String deviceName = "";
    private String plantMac = "";

    private void initViews() {

        deviceName = getIntent().getExtras().getString("DeviceName");
        plantMac = getIntent().getExtras().getString("plantMac");

        accounts = AccountStore.load(this);
        //初始化actionbar
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle("ChangeDeviceName");
        actionBar.setPost("Post");
        actionBar.setPostVisibility(true);
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitName();
            }
        });
        //初始化控件
        nameEdit = (EditText) findViewById(R.id.et_deviceName);
        nameEdit.setText(deviceName);
    }

    private void submitName() {
        progressDialog = com.myprogressbar.ProgressDialogs.show(this,
                "Posting...", true, null);
        // The local shadows the field, which keeps the name the screen was opened with.
        String deviceName = nameEdit.getText().toString().trim();
        MySetHttpUtil.updateDeviceName(this, plantMac, deviceName, accounts.get(0).get("API_KEY"));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any request can be sent, so the result event reaches this screen while
        // it exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.change_device_name);
        initViews();
    }
    @Subscribe
    public void onEventMainThread(FixUpdateDeviceName event){
        progressDialog.dismiss();
        if(event.getResultCode() == 0){
            showToast("Success");
        }else{
            showToast("Failed");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
