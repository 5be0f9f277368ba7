/*
 * Lists the devices the server reports as not yet bound for the first stored account, and binds
 * the one the user taps to the garden named by EditSceneActivity.currentScene. onCreate builds the
 * views and the MyMasterHttp listener, then requests getunbounddevices. Its answer fills the
 * shared devices list, which DeviceAdapter renders grouped by type with a per-type count. A tap
 * starts bindDevice; success triggers getGardens, and the screen finishes only when that succeeds,
 * with the loading dialog spanning both requests. When the intent carries a non-empty "type"
 * extra, only type "48" devices, shown as soil sensors, are listed.
 */
package com.CloudGarden.CloudGardenPlus.ui.SceneActivity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import wrapper.HeaderFooterAdapter;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.liaoinstan.springview.widget.SpringView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceActivity extends BaseActivity {
    private RecyclerView postList;
    private DeviceAdapter adapter;

    /**
     * Filled by the getunbounddevices callback and read by DeviceAdapter. Its order decides the
     * grouping, since a header is drawn wherever a row's type differs from the row before.
     */
    private List<device> devices = new ArrayList<>();
    private HeaderFooterAdapter wrapperAdapter;
    private Dialog loadingDialog;

    private MyMasterHttp masterHttp;
    private Context context;
    /**
     * Replaced by the result of AccountStore.load; every request uses the API_KEY of its first
     * entry.
     */
    private List<Map<String, String>> accountList = new ArrayList<>();
    private SpringView springView;
    private ProgressBar loadingBar;
    private LinearLayout noDataLayout;

    private DisplayImageOptions imageLoaderOptions = AppConfig.getImageOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * -1 means no row is highlighted. A tap sets it to the row whose bind request is being sent.
     */
    private int selectedPosition = -1;
    /**
     * Taken from the intent's "type" extra: null or empty lists every device, and any other value
     * keeps only type "48".
     */
    private String deviceType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_activity);
        context = this;

        initViews();

        // Must run after initViews, which creates masterHttp, the object this method calls.
        loadUnboundDevices();
    }

    private void loadUnboundDevices() {
        accountList.clear();
        accountList = AccountStore.load(this);
        deviceType = getIntent().getStringExtra("type");
        // Requires at least one stored account; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        masterHttp.getunbounddevices(accountList.get(0).get("API_KEY"));
    }

    private void initViews() {
        noDataLayout = (LinearLayout) findViewById(R.id.lin_noData);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        loadingBar.setVisibility(View.VISIBLE);
        postList = (RecyclerView) findViewById(R.id.re_postList);
        ((SimpleItemAnimator) postList.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new DeviceAdapter();

        // The RecyclerView shows the wrapper, so the callback reports data changes through the
        // wrapper's inner adapter.
        wrapperAdapter = new HeaderFooterAdapter(adapter);

        postList.setAdapter(wrapperAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        postList.setLayoutManager(layoutManager);

        loadingDialog = UiHelper.createLoadingDialog(context, "binding...");

        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down reloads the list with the key loaded in loadUnboundDevices; the
                // callback then ends the refresh animation.
                masterHttp.getunbounddevices(accountList.get(0).get("API_KEY"));
            }

            @Override
            public void onLoadmore() {
                // The list has no paging, so pulling up only ends the animation.
                springView.onFinishFreshAndLoad();
            }
        });
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));

        masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle bundle) {
                // Runs for every response type, so a pending pull-to-refresh ends whichever
                // request answered.
                springView.onFinishFreshAndLoad();
                String result = bundle.getString("message");
                String type = bundle.getString("type");
                if (type.equals("getunbounddevices")) {
                    if (result.equals("Success")) {
                        // Cleared before parsing so a refresh replaces the list instead of adding
                        // to it. If Data is missing or empty the list stays empty and the no-data
                        // view shows.
                        devices.clear();
                        String data = bundle.getString("Data");
                        if (data != null && !data.equals("")) {
                            // One try wraps the whole loop: an exception on an item, such as a
                            // missing "Mac" key from org.json's get, stops parsing there and keeps
                            // the items already added.
                            try {
                                JSONArray jsonArray = new JSONArray(data);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = (JSONObject) jsonArray.get(i);
                                    Log.i("temp", item.toString());
                                    device unbound = new device();
                                    unbound.MAC = item.get("Mac").toString();
                                    unbound.DeviceType = item.get("DeviceType").toString();
                                    unbound.SN = item.get("SN").toString();
                                    // With a requested type only soil sensors are listed
                                    if (deviceType == null || deviceType.equals("")) {
                                        devices.add(unbound);
                                    } else {
                                        if (unbound.DeviceType.equals("48")) {
                                            devices.add(unbound);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (devices.size() > 0) {
                            noDataLayout.setVisibility(View.GONE);
                        } else {
                            noDataLayout.setVisibility(View.VISIBLE);
                        }

                        loadingBar.setVisibility(View.GONE);
                        wrapperAdapter.getInnerAdapter().notifyDataSetChanged();
                    } else if (result.equals("APIKeyError")) {
                        loadingBar.setVisibility(View.GONE);
                        UiHelper.showMessage(context, result);
                    } else if (result.equals("APIKeyExpired")) {
                        loadingBar.setVisibility(View.GONE);
                        UiHelper.showMessage(context, result);
                    }
                }

                if (type.equals("BindDevice")) {
                    if (result.equals("Success")) {
                        // A successful bind does not end the screen: the garden list is fetched
                        // next, and the dialog stays up until that answer arrives.
                        masterHttp.getGardens(accountList.get(0).get("API_KEY"));
                    } else {
                        loadingDialog.cancel();
                        UiHelper.showMessage(context, result);
                    }
                }

                if (type.equals("GetGardens")) {
                    // Ends the bind chain that a tap started.
                    loadingDialog.cancel();
                    if (result.equals("Success")) {
                        finish();
                    } else {
                        UiHelper.showMessage(context, result);
                    }
                }
            }
        });
    }

    /**
     * Renders devices directly, with one layout for every row. onCreateViewHolder and
     * onBindViewHolder delegate to createItemHolder and bindItemView, and the cast in
     * onBindViewHolder holds because createItemHolder returns an ItemViewHolder.
     */
    class DeviceAdapter extends RecyclerView.Adapter {


        public ItemViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
            return ItemViewHolder.create(DeviceActivity.this, viewGroup,
                    R.layout.devicelist_item);
        }

        /**
         * Shows the group header lv_qx on the first row and on each row whose type differs from
         * the row before. The header carries the count of that type across the whole list, not
         * just the run, so types 64, 64, 48, 64 give headers X3, none, X1 and X3 again. Each known
         * type code also sets the header's name and icon.
         */
        public void bindItemView(ItemViewHolder itemViewHolder, final int position) {
            device deviceNow = devices.get(position);
            device lastDevice = null;
            int typeNum = 0;
            if (position - 1 >= 0) {
                lastDevice = devices.get(position - 1);
            }
            // A group header with the type count is shown only where the type differs from the previous item
            if (lastDevice == null) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).DeviceType.equals(deviceNow.DeviceType)) {
                        typeNum++;
                    }
                }
                itemViewHolder.setText(R.id.tv_num, "X" + typeNum);
                itemViewHolder.setVisible(R.id.lv_qx, true);
                ImageView imageView = (ImageView) itemViewHolder.getView(R.id.iv_deviceImage);
                if (deviceNow.DeviceType.equals("64")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc6400));
                    imageView.setImageResource(R.mipmap.sc_6400_white);
                }
                if (deviceNow.DeviceType.equals("72")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc3600));
                    imageView.setImageResource(R.mipmap.sc_3600_white);
                }
                if (deviceNow.DeviceType.equals("80")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc910));
                    imageView.setImageResource(R.mipmap.sc_910_white);
                }
                if (deviceNow.DeviceType.equals("84")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc816));
                    imageView.setImageResource(R.mipmap.sc_816_white);
                }

                if (deviceNow.DeviceType.equals("85")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc816p));
                    imageView.setImageResource(R.mipmap.sc_816d_white);
                }
                if (deviceNow.DeviceType.equals("48")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.soil_sensor));
                    imageView.setImageResource(R.mipmap.sc_sensor_white);
                }
                if (deviceNow.DeviceType.equals("254")) {
                    itemViewHolder.setText(R.id.tv_qx, getString(R.string.gateway));
                    imageView.setImageResource(R.mipmap.sc_wangguang_white);
                }
            } else {
                // When the type matches the row above, the header is hidden, which also hides a
                // header left visible on a recycled holder.
                if (deviceNow.DeviceType.equals(lastDevice.DeviceType)) {
                    itemViewHolder.setVisible(R.id.lv_qx, false);
                } else {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).DeviceType.equals(deviceNow.DeviceType)) {
                            typeNum++;
                        }
                    }
                    itemViewHolder.setVisible(R.id.lv_qx, true);
                    itemViewHolder.setText(R.id.tv_num, "X" + typeNum);
                    ImageView imageView = (ImageView) itemViewHolder.getView(R.id.iv_deviceImage);
                    if (deviceNow.DeviceType.equals("64")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc6400));
                        imageView.setImageResource(R.mipmap.sc_6400_white);
                    }
                    if (deviceNow.DeviceType.equals("72")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc3600));
                        imageView.setImageResource(R.mipmap.sc_3600_white);
                    }
                    if (deviceNow.DeviceType.equals("80")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc910));
                        imageView.setImageResource(R.mipmap.sc_910_white);
                    }
                    if (deviceNow.DeviceType.equals("84")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc816));
                        imageView.setImageResource(R.mipmap.sc_816_white);
                    }

                    if (deviceNow.DeviceType.equals("85")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.sc816p));
                        imageView.setImageResource(R.mipmap.sc_816d_white);
                    }
                    if (deviceNow.DeviceType.equals("48")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.soil_sensor));
                        imageView.setImageResource(R.mipmap.sc_sensor_white);
                    }
                    if (deviceNow.DeviceType.equals("254")) {
                        itemViewHolder.setText(R.id.tv_qx, getString(R.string.gateway));
                        imageView.setImageResource(R.mipmap.sc_wangguang_white);
                    }
                }
            }

            // MAC and SN are filled only for the type codes tested here and below; other types
            // show none, rather than those of the row a recycled holder showed before.
            itemViewHolder.setText(R.id.tv_mac, "");
            itemViewHolder.setText(R.id.tv_sn, "");
            if (devices.get(position).DeviceType.equals("48")) {
                itemViewHolder.setText(R.id.tv_mac, devices.get(position).MAC);
                itemViewHolder.setText(R.id.tv_sn, devices.get(position).SN);
            }

            if (devices.get(position).DeviceType.equals("72")) {
                itemViewHolder.setText(R.id.tv_mac, devices.get(position).MAC);
                itemViewHolder.setText(R.id.tv_sn, devices.get(position).SN);
            }

            if (devices.get(position).DeviceType.equals("64") || devices.get(position).DeviceType.equals("40")
                    || devices.get(position).equals("72")) {
                itemViewHolder.setText(R.id.tv_mac, devices.get(position).MAC);
                itemViewHolder.setText(R.id.tv_sn, devices.get(position).SN);
            }

            if (devices.get(position).DeviceType.equals("84") || devices.get(position).DeviceType.equals("80")
                    || devices.get(position).DeviceType.equals("85")) {
                itemViewHolder.setText(R.id.tv_mac, devices.get(position).MAC);
                itemViewHolder.setText(R.id.tv_sn, devices.get(position).SN);
            }

            // Each bind sets the background in both cases, so a recycled holder never keeps
            // another row's highlight; 0 clears it.
            if (position == selectedPosition) {
                itemViewHolder.setBackgroundRes(R.id.lin_device, R.color.gray_pressed);
            } else {
                itemViewHolder.setBackgroundRes(R.id.lin_device, 0);
            }

            itemViewHolder.getView(R.id.lin_device).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped position and re-binds every row, so the highlight moves to
                    // it before the bind request starts.
                    selectedPosition = position;
                    List<device> newList = new ArrayList<>();
                    newList.addAll(devices);
                    devices.clear();
                    devices.addAll(newList);
                    wrapperAdapter.getInnerAdapter().notifyDataSetChanged();
                    loadingDialog.show();
                    // Binds only the tapped device: the request takes an array of MAC addresses,
                    // here with one entry.
                    String[] macList = new String[]{devices.get(position).MAC};
                    // Requires EditSceneActivity.currentScene to be set; its garden name chooses
                    // the garden the device is bound to, and the answer returns as type
                    // "BindDevice".
                    masterHttp.bindDevice(accountList.get(0).get("API_KEY"), macList, EditSceneActivity.currentScene.getGardenName());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read from the shared list, so the callback finishes changing devices before it
            // notifies the adapter.
            return devices.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemView((ItemViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemHolder(viewGroup, viewType);
        }
    }
}
