/*
 * Shows a settings screen for the one device named by the "mac" intent extra, as a one-row
 * RecyclerView whose row holds the device's photo, name, type, online state, serial, MAC, firmware
 * version, rule count and plant-history count. From that row the user can rename the device,
 * replace its photo, delete it, open the rules, plant-history or sensor screens, or check for
 * newer firmware. Requests go through three clients that answer by Bundle callbacks keyed by
 * "type" and "message": controlHttp for delete and image upload, queryHttp for rules, histories
 * and firmware lookup, and deviceUpdater for renames. The bound row is kept in currentHolder so
 * that these callbacks can write results into it. A firmware download runs on a worker thread, and
 * the downloading flag lets only one of its result or a five-minute timeout end it.
 */
package com.CloudGarden.CloudGardenPlus.ui.DeviceActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.ble.DeviceApiClient;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.bean.MyEventBean.EventCenter;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.config.MyApplication;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.SceneActivity.UpdateFirmware;
import com.CloudGarden.CloudGardenPlus.ui.Sensor.SensorActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc6400.rule.RuleActivity;
import com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity.planthistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planHistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.utils.FirmwareDownloader;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class DeviceSetActivity extends BaseActivity {

    private SpringView springView;
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    private device device;
    private ImageView deviceImage;
    private MaterialDialog progressDialog;
    private DisplayImageOptions imageOptions = AppConfig.getImageOptions();
    private DisplayImageOptions roundedImageOptions = AppConfig.roundedDisplayOptions(100);
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private MyMasterHttp controlHttp;
    private MyMasterHttp queryHttp;
    private DeviceApiClient deviceUpdater;
    private EditText deviceNameEdit;
    /**
     * Replaced from AccountStore on every resume. Delete and image upload read the "API_KEY" of
     * entry 0, so those actions need at least one stored account.
     */
    private List<Map<String, String>> apiKeys = new ArrayList<>();
    /**
     * Set by bindItem to the single bound row. The rename, rules and plant-history callbacks write
     * their results into it, and it stays null until the row has been bound once.
     */
    private com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder currentHolder = null;
    /**
     * Filled from a FirmwareVersionLast reply and read later by the download thread,
     * downloadHandler and the UpdateFirmware intent. md5 is stored upper-cased so that it compares
     * with the upper-cased sum of the downloaded file.
     */
    private String downloadUrl = "", fileName = "", md5 = "", describe = "", mainVer = "", subVer = "";
    /**
     * True from the user's confirmation of a download until either downloadHandler or
     * timeoutHandler handles it. Whichever comes second sees false and does nothing, so only one
     * outcome is ever shown.
     */
    boolean downloading = false;
    /**
     * Created on the main thread with no Looper argument, so it runs there, as downloadHandler
     * does. The flag they both test is therefore checked and cleared on one thread.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A result that came first has ended the download already.
            if (!downloading)
                return;
            progressDialog.cancel();
            // Puts back the loading title that was switched to the download text when the download
            // began, because the same dialog is reused by every other request.
            progressDialog.setTitle(getString(R.string.request_service));
            showMessage(getString(R.string.Download_failed));
            downloading = false;
        }
    };
    /**
     * Posted with a 300000 ms delay, which is 300 s or five minutes, when a download starts.
     * downloadHandler removes it if the result arrives first.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Message 0 carries no meaning of its own; timeoutHandler treats any message it
            // receives as the timeout.
            timeoutHandler.sendEmptyMessage(0);
        }
    };

    /**
     * msg.what is the value returned by FirmwareDownloader.download. 1 leads to the checksum test,
     * and any other value shows "Download Error".
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A timeout that came first has ended the download already. Otherwise the flag is
            // cleared and the timeout removed before anything else, so the timeout cannot also
            // fire for this download.
            if (!downloading)
                return;
            downloading = false;
            progressDialog.cancel();
            timeoutHandler.removeCallbacks(timeoutRunnable);
            progressDialog.setTitle(getString(R.string.request_service));
            if (msg.what == 1) {
                // Rebuilds the file path from the app files directory, the bin folder and
                // fileName, the same name that isInsideFirmwareDir accepted before the download
                // was offered.
                String fullPath = getFilesDir().getAbsolutePath() + "/bin/" + fileName;
                // Both sums are upper-cased, so hex case does not matter; for example a file sum
                // of "ab12…" matches a server value of "AB12…".
                String fileMd5 = Aes.md5sum(fullPath).toUpperCase();
                Log.e("md5", fileMd5 + "-----" + md5);
                if (fileMd5.equals(md5)) {
                    // Only a file whose checksum matches reaches the update screen. It gets the
                    // download metadata and the device MAC, and leaves this screen open behind it.
                    Intent intent = new Intent(DeviceSetActivity.this, UpdateFirmware.class);
                    intent.putExtra("Src", downloadUrl);
                    intent.putExtra("filename", fileName);
                    intent.putExtra("Describe", describe);
                    intent.putExtra("SubVer", subVer);
                    intent.putExtra("MainVer", mainVer);
                    intent.putExtra("mac", device.MAC);
                    startActivity(intent);
                } else showMessage("Download Error");
            } else showMessage("Download Error");
        }
    };

    /**
     * Shows imageUrl in view viewId of holder through the shared ImageLoader with the given
     * options. On completion the bitmap is also set on the view directly, and failure, cancel and
     * progress are ignored, so a failed load leaves whatever the options show.
     */
    private void loadImage(String imageUrl, final int viewId, DisplayImageOptions imageOptions, final com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder holder) {
        //最后参数  处理加载进度的变化
        imageLoader.displayImage(imageUrl, holder.getImageView(viewId), imageOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String arg0, View arg1) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.getImageView(viewId).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String arg0, View arg1, int arg2, int arg3) {

            }
        });
    }

    /**
     * Called once from onCreate. It has to run after controlHttp exists, because its last step
     * registers the control callback on that client.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.re_postList);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        // Pull-to-refresh and load-more both just close the spring animation at once; neither
        // reloads anything.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                springView.onFinishFreshAndLoad();
            }

            @Override
            public void onLoadmore() {
                springView.onFinishFreshAndLoad();
            }
        });
        // One loading dialog shared by every request on this screen. Each result path cancels or
        // dismisses it, and the firmware flow changes its title for the duration of a download.
        progressDialog = LoadingDialogs.createLoading(this, this.getString(R.string.request_service));
        bindControlCallback();
    }

    /**
     * Runs on every resume. It builds new query and update clients, reloads the accounts and the
     * device, asks for the rules and plant histories, and rebinds the row, so changes made on
     * other screens show up on return.
     */
    private void loadData() {
        queryHttp = new MyMasterHttp(this);
        deviceUpdater = new DeviceApiClient(this);
        apiKeys = AccountStore.load(this);
        String deviceMac = this.getIntent().getStringExtra("mac");
        // The device comes from the application's device cache by MAC. Every later step reads its
        // fields, so the MAC in the intent has to be known there.
        device = MyApplication.getInstance().getDevice(deviceMac);
        queryHttp.getplanthistories(Aes.APIKEY, device.MAC);
        queryHttp.getrules(Aes.APIKEY, device.MAC);
        adapter.notifyDataSetChanged();
        // Handles rename results only, typed "DeviceUpdate" or "GatewayUpdate". On "OK" it posts
        // UPDATE_DEVICE_LIST so other screens refresh, and writes the trimmed text still in the
        // rename field into the row. Any other message is shown as is.
        deviceUpdater.setCallback(new DeviceApiClient.ApiCallback() {
            @Override
            public void onResult(Bundle bundle) {
                String message = bundle.getString("message");
                String op = bundle.getString("type");
                if (op.equals("DeviceUpdate") || op.equals("GatewayUpdate")) {
                    progressDialog.cancel();
                    if (message.equals("OK")) {
                        EventBus.getDefault().post(new EventCenter<String>("UPDATE_DEVICE_LIST",""));
                        if (currentHolder != null) {
                            currentHolder.setText(R.id.tv_deviceName, deviceNameEdit.getText().toString().trim());
                        }
                    } else showMessage(message);
                }
            }
        });
        // One listener for every queryHttp reply, dispatched on "type": "getrules" fills the rule
        // count and garden name, "getplanthistories" fills the plant count, and
        // "FirmwareVersionLast" drives the update flow.
        queryHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                String message = bundle.getString("message");
                String type = bundle.getString("type");
                if (type.equals("getrules") && message.equals("Success")) {
                    try {
                        // The reply's data is parsed with fastjson. Its "Rules" field is JSON text
                        // holding an array and is parsed a second time with org.json to count the
                        // entries. Any parse failure is only logged.
                        JSONObject reply = com.alibaba.fastjson.JSON.parseObject(bundle.getString("data"));
                        String jsonText = reply.getString("Rules");
                        JSONArray rules = new JSONArray(jsonText);
                        // The rule count is written only for types "64" and "72", the same types
                        // bindItem leaves with a visible rules row (as well as "40").
                        if (device.DeviceType.equals("64") || device.DeviceType.equals("72")) {
                            currentHolder.setText(R.id.tv_rules, rules.length() + "");
                        }
                        // "Garden" is JSON text of an object whose "GardenName" is shown. A null
                        // or empty field shows "None".
                        jsonText = reply.getString("Garden");
                        if (jsonText != null && !"".equals(jsonText)) {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(jsonText);
                            currentHolder.setText(R.id.tv_garden, jsonObject.getString("GardenName"));
                        } else {
                            currentHolder.setText(R.id.tv_garden, "None");
                        }
                    } catch (Exception ex) {
                        Log.i("ex", ex.toString());
                    }
                }
                // The count shown comes only from local preferences, not from the reply data. One
                // entry comes from the current plan saved under the MAC in "plan910", and the rest
                // from the saved list in "plantHistory". For example, a stored current plan and
                // three saved histories show "4".
                if (type.equals("getplanthistories") && message.equals("Success")) {
                    List<planHistory> planHistories = new ArrayList<planHistory>();
                    SharedPreferences sp910 = getSharedPreferences("plan910", MODE_PRIVATE);
                    String planS = sp910.getString(device.MAC, "");
                    if (!planS.isEmpty()) {
                        Gson gson = new Gson();
                        planlist planlist = gson.fromJson(planS, new TypeToken<planlist>() {
                        }.getType());
                        planHistory history = new planHistory();
                        history.plan = planlist;
                        history.now = true;
                        planHistories.add(history);
                    }
                    SharedPreferences sharedPreferences = getSharedPreferences("plantHistory", MODE_PRIVATE);
                    Gson gson = new Gson();
                    String strJson = sharedPreferences.getString(device.MAC, "");
                    if (!strJson.equals("")) {
                        List<planHistory> savedHistories = gson.fromJson(strJson, new TypeToken<List<planHistory>>() {
                        }.getType());
                        planHistories.addAll(savedHistories);
                    }
                    currentHolder.setText(R.id.tv_plant, planHistories.size() + "");
                }
                // A Success reply must carry all six fields; a missing one throws into the catch,
                // which closes the loading dialog and reports the error. A non-Success reply shows
                // its message.
                if (type.equals("FirmwareVersionLast")) {
                    if (message.equals("Success")) {
                        String result = bundle.getString("data");
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                            // Backslashes become forward slashes, so "fw\a.bin" turns into
                            // "fw/a.bin" before it is handed to the downloader.
                            downloadUrl = jsonObject.getString("DownloadUrl").replace("\\", "/");
                            fileName = jsonObject.getString("FileName");
                            describe = jsonObject.getString("Describe");
                            mainVer = jsonObject.getString("MainVer");
                            subVer = jsonObject.getString("SubVer");
                            md5 = jsonObject.getString("MD5").toUpperCase();
                            // The file name is checked before the user is asked anything, so a
                            // name that would resolve outside the bin folder ends the flow at
                            // once.
                            if (!isInsideFirmwareDir(fileName)) {
                                progressDialog.cancel();
                                showMessage("Download Error");
                                return;
                            }
                            // The loading dialog opened by the firmware row click stays up behind
                            // this prompt. "Yes" keeps it up as the download indicator, and "No"
                            // cancels it.
                            new MaterialDialog.Builder(DeviceSetActivity.this)
                                    .title(getString(R.string.firmware_update))
                                    .content(getString(R.string.firmware_show))
                                    .positiveText(R.string.yes)
                                    .negativeText(R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // The flag is raised before the timer is posted and
                                            // the thread started, so both handlers see an active
                                            // download whichever one fires.
                                            downloading = true;
                                            timeoutHandler.postDelayed(timeoutRunnable, 300000L);
                                            progressDialog.setTitle(getString(R.string.Download));
                                            // The download blocks, so it runs on its own thread,
                                            // and the result is passed back to the main thread
                                            // through downloadHandler.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    FirmwareDownloader downloader = new FirmwareDownloader(downloadUrl, DeviceSetActivity.this);
                                                    // Progress is only logged; the dialog shows no
                                                    // percentage.
                                                    int result = downloader.download("bin/", fileName, downloader.new ProgressListener() {
                                                        @Override
                                                        public void onProgress(int percent) {
                                                            Log.d("log", Integer.toString(percent));
                                                        }
                                                    });
                                                    // The timeout handler clears downloading after 5
                                                    // minutes. A download that finishes later therefore
                                                    // posts nothing, and one posted just before is
                                                    // dropped by downloadHandler, so no second dialog or
                                                    // update screen follows the failure message.
                                                    if (downloading) {
                                                        Log.d("log", Integer.toString(result));
                                                        downloadHandler.sendEmptyMessage(result);
                                                    }
                                                }
                                            }).start();
                                        }

                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    progressDialog.cancel();
                                }
                            }).build().show();
                        } catch (Exception ex) {
                            // An answer without one of the fields above, or no JSON at all
                            progressDialog.cancel();
                            showMessage("Download Error");
                        }
                    } else {
                        progressDialog.cancel();
                        showMessage(message);
                    }
                }
            }
        });

    }


    /**
     * Returns true only when name resolves to a path strictly below files/bin after canonical
     * resolution of ".." and links. Null or empty names return false. For example, "a.bin" gives
     * files/bin/a.bin (true), while "../x" gives files/x (false).
     */
    private boolean isInsideFirmwareDir(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            File base = new File(getFilesDir(), "bin").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The trailing separator stops a sibling folder from passing: "../bin2/x" resolves to
            // files/bin2/x, which starts with "files/bin" but not "files/bin/". It also rejects
            // "." itself, which resolves to the bin folder and not to a file inside it.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // If canonical resolution fails, the name is rejected.
            return false;
        }
    }

    /**
     * Handles delete and image-upload results. The dialog is closed first on every result. On
     * Success it posts UPDATE_DEVICE_LIST, and a delete of either kind also closes this screen
     * because the device is gone; any other message is shown as a toast.
     */
    private void bindControlCallback() {
        controlHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                progressDialog.dismiss();
                String message = bundle.getString("message");
                if (message.equals("Success")) {
                    EventBus.getDefault().post(new EventCenter<String>("UPDATE_DEVICE_LIST",""));
                    if (bundle.getString("type").equals("UpdateDeviceImage")) {
                    }

                    if (bundle.getString("type").equals("DeleteDevice") || bundle.getString("type").equals("GatewayDelete")) {
                        finish();
                    }
                } else {
                    Toast.makeText(DeviceSetActivity.this, bundle.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Holds the device's ZoneName from the last bind and pre-fills the rename field with it.
     */
    private String zoneName="";
    /**
     * The trimmed name must be non-empty. Type "254" goes through updateGateway, and all other
     * types through updateDevice, with the other fields empty. The answer arrives in the
     * deviceUpdater callback set in loadData, which closes the loading dialog.
     */
    private void showChangeNameDialog() {
        MaterialDialog md = new MaterialDialog.Builder(this)
                .title(R.string.change_device_name)
                .customView(R.layout.device_name_dialog, true)
                .positiveText(R.string.confirms)
                .negativeText(R.string.isCanncel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (TextUtils.isEmpty(deviceNameEdit.getText().toString().trim())) {
                            showMessage(getString(R.string.location_cant_not_be_empty));
                        } else {
                            if (!device.DeviceType.equals("254"))
                                deviceUpdater.updateDevice(Aes.APIKEY,
                                        device.MAC,
                                        deviceNameEdit.getText().toString().trim()
                                        , "", "", "", "");
                            else
                                deviceUpdater.updateGateway(Aes.APIKEY, "", device.MAC, deviceNameEdit.getText().toString().trim());
                            progressDialog.show();
                            dialog.dismiss();
                        }
                    }
                }).build();

        // The field is looked up again each time the dialog opens. The rename callback reads this
        // same field later to show the new name in the row.
        deviceNameEdit = (EditText) md.getCustomView().findViewById(R.id.et_deviceName);
        deviceNameEdit.setText(zoneName);
        md.show();
    }


    /**
     * An adapter with one row for the one device; all the work is in bindItem.
     */
    class DeviceAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return 1;
        }


        public com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder.create(DeviceSetActivity.this, parent, R.layout.device_set_activity_item);
        }

        @SuppressWarnings("deprecation")
        public void bindItem(com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder holder, int position) {
            // Keeps the holder for the async callbacks and the image view for showing a newly
            // picked photo.
            currentHolder = holder;
            deviceImage = (ImageView) holder.getView(R.id.iv_deviceImage);
            String url = device.Photo;
            // Type "254" always shows a fixed gateway picture; every other type loads its Photo
            // URL.
            if (!device.DeviceType.equals("254"))
                loadImage(url, R.id.iv_deviceImage, imageOptions, holder);
            else
                holder.setImageResource(R.id.iv_deviceImage, R.drawable.gateway_welcome);
            zoneName=device.ZoneName;
            // Only NetStatus "1" counts as online; any other value shows offline.
            if (device.NetStatus.equals("1")) {
                holder.setText(R.id.tv_NetStatus, DeviceSetActivity.this.getString(R.string.online));
            } else {
                holder.setText(R.id.tv_NetStatus, DeviceSetActivity.this.getString(R.string.offline));
            }

            holder.setText(R.id.tv_sn, device.SN);
            holder.setText(R.id.tv_mac, device.MAC);
            // Each listed type code picks its label string. A code not listed here leaves the
            // layout's default text.
            if (device.DeviceType.equals("64")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.sc6400));
            }
            if (device.DeviceType.equals("72")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.sc3600));
            }
            if (device.DeviceType.equals("80")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.sc910));
            }
            if (device.DeviceType.equals("84")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.sc816));
            }
            if (device.DeviceType.equals("85")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.sc816p));
            }
            if (device.DeviceType.equals("48")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.soil_sensor));
            }
            if (device.DeviceType.equals("254")) {
                holder.setText(R.id.tv_deviceType, DeviceSetActivity.this.getString(R.string.gateway));
            }
            // An empty zone name falls back to the serial number.
            holder.setText(R.id.tv_deviceName, "" + zoneName);
            if (zoneName.equals(""))
                holder.setText(R.id.tv_deviceName, device.SN);
            // Shown as main.sub; for example main 2 and sub 15 give "2.15".
            holder.setText(R.id.tv_fimware,
                    device.MainVersion + "." + device.SubVersion);

            // Opens the loading dialog and asks for the newest firmware for this device type; the
            // reply is handled in the FirmwareVersionLast branch in loadData.
            holder.setOnClickListener(R.id.rl_fimware, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    queryHttp.FirmwareVersionLastVirsion(Aes.APIKEY, device.DeviceType);
                }
            });

            holder.setOnClickListener(R.id.lv_rules, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceSetActivity.this, RuleActivity.class);
                    intent.putExtra("isset", true);
                    intent.putExtra("mac", device.MAC);
                    DeviceSetActivity.this.startActivity(intent);
                }
            });
            holder.setOnClickListener(R.id.lin_deviceName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangeNameDialog();
                }
            });

            holder.setOnClickListener(R.id.lin_plant, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceSetActivity.this, planthistory.class);
                    intent.putExtra("plantMac", device.MAC);
                    DeviceSetActivity.this.startActivity(intent);
                }
            });


            holder.getView(R.id.iv_addImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });

            // Deletes with the first account's key and the MAC from the intent, through the
            // gateway call for type "254". On success the control callback closes the screen.
            holder.getView(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    if (device.DeviceType.equals("254")) {//gateway
                        controlHttp.deleteGateway(apiKeys.get(0).get("API_KEY"), DeviceSetActivity.this.getIntent().getStringExtra("mac"));
                    } else {
                        controlHttp.deleteDevice(apiKeys.get(0).get("API_KEY"), DeviceSetActivity.this.getIntent().getStringExtra("mac"));
                    }
                }
            });


            holder.getView(R.id.lin_sensorTest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceSetActivity.this, SensorActivity.class);
                    intent.putExtra("mac", DeviceSetActivity.this.getIntent().getStringExtra("mac"));
                    DeviceSetActivity.this.startActivity(intent);
                }
            });

            // Rows are hidden by device type, and each type keeps only the actions that apply to
            // it. Type "254" also hides the photo, garden and firmware rows and shows the network
            // status row.
            if (device.DeviceType.equals("80") || device.DeviceType.equals("84") || device.DeviceType.equals("50")) {
                holder.getView(R.id.lv_rules).setVisibility(View.GONE);
                holder.getView(R.id.lin_sensorTest).setVisibility(View.GONE);
            } else if (device.DeviceType.equals("64") || device.DeviceType.equals("40") || device.DeviceType.equals("72")) {
                holder.getView(R.id.lin_plant).setVisibility(View.GONE);
                holder.getView(R.id.lin_sensorTest).setVisibility(View.GONE);
            } else if (device.DeviceType.equals("48")) {
                holder.getView(R.id.lin_plant).setVisibility(View.GONE);
                holder.getView(R.id.lv_rules).setVisibility(View.GONE);
                holder.getView(R.id.lin_sensorTest).setVisibility(View.GONE);
            } else if (device.DeviceType.equals("254")) {
                holder.getView(R.id.iv_addImage).setVisibility(View.GONE);
                holder.getView(R.id.lin_plant).setVisibility(View.GONE);
                holder.getView(R.id.lv_rules).setVisibility(View.GONE);
                holder.getView(R.id.lv_graden).setVisibility(View.GONE);
                holder.getView(R.id.rl_fimware).setVisibility(View.GONE);
                holder.getView(R.id.lin_sensorTest).setVisibility(View.GONE);
                holder.getView(R.id.lv_NetStatus).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the picker for one image with camera, 3:2 crop and compression, and preselects the
     * previous pick. The result returns to onActivityResult under request code 188.
     */
    private void openGallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(1)
                .previewImage(true)
                .compressGrade(1)
                .isCamera(true)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .setOutputCameraPath("/CustomPath")
                .enableCrop(true)
                .compress(true)
                .compressMode(2)
                .glideOverride(160, 160)
                .withAspectRatio(3, 2)
                .hideBottomControls(false)
                .freeStyleCropEnabled(false)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(true)
                .selectionMedia(selectedMedia)
                .previewEggs(true)
                .cropCompressQuality(90)
                .compressMaxKB(200)
                .compressWH(300, 200).cropWH(300, 200)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .forResult(188);
    }

    /**
     * The last picker result. It is handed back to the picker as the preselection.
     */
    private List<LocalMedia> selectedMedia = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    // Only the first item is used, because the picker is limited to one image.
                    selectedMedia = PictureSelector.obtainMultipleResult(data);
                    // 例如 LocalMedia 里面返回三种path
                    // 1.media.getPath(); 原图path
                    // 2.media.getCutPath();裁剪后path
                    // 3.media.getCompressPath();压缩后path
                    // 只有压缩过的图片才会上传
                    String picPath = "";
                    if (selectedMedia.get(0).isCut() && !selectedMedia.get(0).isCompressed()) {
                        // 裁剪过
                        picPath = selectedMedia.get(0).getCutPath();
                        break;
                    } else if (selectedMedia.get(0).isCompressed() || (selectedMedia.get(0).isCut() && selectedMedia.get(0).isCompressed())) {
                        // 压缩过,或者裁剪同时压缩过,以最终压缩过图片为准
                        picPath = selectedMedia.get(0).getCompressPath();
                    } else {
                        // 原图
                        picPath = selectedMedia.get(0).getPath();
                        break;
                    }

                    // Reached only when the pick was compressed, because the other branches break
                    // out of the switch. The compressed file is decoded, shown at once in the row,
                    // and then uploaded as a bitmap with the first account's key.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedMedia.get(0).getCompressPath(), options);
                    deviceImage.setImageBitmap(bitmap);
                    printLog("=========上传设备图片");
                    progressDialog.show();
                    controlHttp.updateDeviceImage(apiKeys.get(0).get("API_KEY"),this.getIntent().getStringExtra("mac"), bitmap);
                    break;
            }
        }
    }

    /**
     * controlHttp is created before initViews because initViews binds its callback. The data
     * itself is loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_set_activity);
        controlHttp = new MyMasterHttp(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate re-queries rules and histories and rebinds the row
        // each time the screen returns to the front.
        loadData();
    }
}
