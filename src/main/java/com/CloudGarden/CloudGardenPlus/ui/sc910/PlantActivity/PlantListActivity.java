/*
 * Shows one device's plant history by reading the device record named by the plantMac extra from
 * DeviceStore and parsing its JsonData into Sc910. The history entries from getPlants() are listed
 * first, then the current plant if its plantid is non-empty, and the rows are drawn newest first.
 * Harvest moves the current plant into the history, and delete drops one history entry. Both
 * re-serialize the whole Sc910 and send it through MyMasterHttp.updateDevice. The list changes
 * only after the callback stores the returned JsonData and calls loadPlants again.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.util.DateTimeUtils;
import com.CloudGarden.CloudGardenPlus.community.dialog.LoadingDialogs;
import com.CloudGarden.CloudGardenPlus.community.set.data.AccountStore;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.db.DeviceStore;
import com.CloudGarden.CloudGardenPlus.domain.device;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.ControlUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.Device;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.FixPlantActivityUpdateBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.Sc910;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists the device's current plant and its harvest history, all parsed from
 * the stored device's JsonData. Harvest and delete send the whole device JSON back as one
 * update.
 */
public class PlantListActivity extends BaseActivity {
    private MyAcitonBar actionBar;
    private RecyclerView plantList;
    private PlantAdapter adapter;
    private MyMasterHttp masterHttp;
    private Dialog progressDialog;
    private SpringView springView;
    /**
     * Account entries loaded by AccountStore. Each update reads API_KEY from entry 0, so at least
     * one entry must exist.
     */
    private List<Map<String,String>> userInfos = new ArrayList<>();
    /**
     * Taken from the intent in loadPlants. It is both the DeviceStore key and the device named in
     * every update.
     */
    private String plantMac = "";
    /**
     * Stored record whose JsonData is re-parsed by harvestPlant and removePlant. The callback
     * writes new JsonData into it before saving.
     */
    private device currentDevice;

    /**
     * Reads the activity's plants field on every call. The adapter keeps working when loadPlants
     * swaps that field for a freshly parsed list.
     */
    class PlantAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPlantHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPlant((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return plants.size();
        }

        public ItemViewHolder createPlantHolder(ViewGroup parent, int viewType) {
            return ItemViewHolder.create(PlantListActivity.this, parent, R.layout.plant_list_activity_item);
        }

        // the list is shown in reverse order, newest plant first
        public void bindPlant(final ItemViewHolder holder, final int position) {
            // An empty plantid marks a harvested history entry. For example, with three items,
            // position 0 maps to index 2, which is the current plant appended last by loadPlants,
            // so it gets the GROWTH style and the harvest button.
            if (!plants.get(plants.size() - position-1).getPlantid().equals("")) {
                holder.getView(R.id.lin_tag).setBackgroundResource(R.color.rain_robot_theme_color);
                holder.setText(R.id.tv_seedState, "GROWTH");
                holder.getView(R.id.btn_delete).setVisibility(View.GONE);
                holder.getView(R.id.btn_harvest).setVisibility(View.VISIBLE);
                holder.setText(R.id.tv_seedName, plants.get(plants.size() - position-1).getPlantname());
                holder.setText(R.id.tv_startDate, DateTimeUtils.formatDate(plants.get(plants.size() - position-1).getStarttime()));
                holder.setText(R.id.tv_endDate, DateTimeUtils.formatDate(plants.get(plants.size() - position-1).getEndtime()));
            } else {
                holder.getView(R.id.lin_tag).setBackgroundResource(R.color.Rainrobot_orange);
                holder.setText(R.id.tv_seedState, "HARVEST");
                holder.getView(R.id.btn_delete).setVisibility(View.VISIBLE);
                holder.getView(R.id.btn_harvest).setVisibility(View.GONE);
                holder.setText(R.id.tv_seedName, plants.get(plants.size() - position-1).getPlantname());
                holder.setText(R.id.tv_startDate, DateTimeUtils.formatDate(plants.get(plants.size() - position-1).getStarttime()));
                holder.setText(R.id.tv_endDate, DateTimeUtils.formatDate(plants.get(plants.size() - position-1).getEndtime()));
            }

            // Only these five names get a sticker, looked up by resource name at run time. Any
            // other name clears the image a recycled row may still show.
            if (plants.get(plants.size() - position-1).getPlantname().equals("Flower")) {
                Resources r = getResources();
                Bitmap png = BitmapFactory.decodeResource(r, r.getIdentifier("sticker_flowers", "drawable", getPackageName()));
                ImageView iv = (ImageView) holder.getView(R.id.iv_SeedImage);
                iv.setImageBitmap(png);
            } else if (plants.get(plants.size() - position-1).getPlantname().equals("Herb")) {
                Resources r = getResources();
                Bitmap png = BitmapFactory.decodeResource(r, r.getIdentifier("sticker_herb", "drawable", getPackageName()));
                ImageView iv = (ImageView) holder.getView(R.id.iv_SeedImage);
                iv.setImageBitmap(png);
            } else if (plants.get(plants.size() - position-1).getPlantname().equals("Pepper")) {
                Resources r = getResources();
                Bitmap png = BitmapFactory.decodeResource(r, r.getIdentifier("sticker_peppers", "drawable", getPackageName()));
                ImageView iv = (ImageView) holder.getView(R.id.iv_SeedImage);
                iv.setImageBitmap(png);
            } else if (plants.get(plants.size() - position-1).getPlantname().equals("Salad")) {
                Resources r = getResources();
                Bitmap png = BitmapFactory.decodeResource(r, r.getIdentifier("sticker_salad", "drawable", getPackageName()));
                ImageView iv = (ImageView) holder.getView(R.id.iv_SeedImage);
                iv.setImageBitmap(png);
            } else if (plants.get(plants.size() - position-1).getPlantname().equals("Tomato")) {
                Resources r = getResources();
                Bitmap png = BitmapFactory.decodeResource(r, r.getIdentifier("sticker_tomatos", "drawable", getPackageName()));
                ImageView iv = (ImageView) holder.getView(R.id.iv_SeedImage);
                iv.setImageBitmap(png);
            } else {
                ((ImageView) holder.getView(R.id.iv_SeedImage)).setImageBitmap(null);
            }

            // Harvest always acts on the device's current plant, not on this row's index. The
            // dialog shown here is dismissed in the HTTP callback.
            holder.getView(R.id.btn_harvest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    harvestPlant();
                }
            });
            // The reversed index points into the history part of plants. It equals the entry's
            // index in Sc910.getPlants() because the current plant, when present, sits after every
            // history entry.
            holder.getView(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    removePlant(plants.size() - position-1);
                }
            });
            // Passes the entry's mac and its unreversed list index to the timeline screen.
            holder.getView(R.id.lin_GO).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlantListActivity.this, TimeLineActivity.class);
                    intent.putExtra("plantMac",plants.get(plants.size() - position-1).getMac());
                    intent.putExtra("position",plants.size() - position-1);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * History entries followed by the current plant, in stored order. loadPlants may replace this
     * list object with the one parsed from JSON.
     */
    private List<Sc910.Plants> plants = new ArrayList<>();

    /**
     * Re-parses JsonData instead of using plants, so the JSON it sends keeps every other field of
     * the device as stored. remove(int) shifts later entries down, and the index must fall inside
     * the parsed history list.
     */
    private void removePlant(int position){
        Gson gson = new Gson();
        Sc910 sc910 = gson.fromJson(currentDevice.JsonData
                , new TypeToken<Sc910>() {
                }.getType());
        List<Sc910.Plants> plant = sc910.getPlants();
        plant.remove(position);
        sc910.setPlants(plant);
        String data = gson.toJson(sc910);

        // Only the mac, the API key and the JSON are filled in. The reply arrives through the
        // listener set in initViews.
        masterHttp.updateDevice(plantMac, "", userInfos.get(0).get("API_KEY"), data, "", "", "", "", "", "");
        log("种植历史" + data);
    }

    private void initViews() {
        // Shown by the harvest and delete buttons and dismissed in every branch of the HTTP
        // callback.
        progressDialog = LoadingDialogs.create(this, getString(R.string.request_service));

        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Plant_List));

        plantList = (RecyclerView) findViewById(R.id.re_postList);
        adapter = new PlantAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        plantList.setLayoutManager(layoutManager);
        plantList.setAdapter(adapter);

        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        // Pull gestures here only end the animation at once; no data is fetched again.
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

        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));

        masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                // Any Success reply dismisses the dialog, but only a DeviceUpdate reply changes
                // stored data.
                if (data.getString("message").equals("Success")) {
                    if(data.getString("type").equals("DeviceUpdate")) {
                        showToast("Success");
                        String json = data.getString("data");
                        Gson gson = new Gson();
                        Device device = gson.fromJson(json, new TypeToken<Device>() {
                        }.getType());
                        // New data is saved only when the returned JsonData differs from the
                        // stored one. An identical reply leaves the list as it is.
                        if (!currentDevice.JsonData.equals(device.getData().getJsonData())){
                            currentDevice.JsonData = device.getData().getJsonData();

                            // A nonzero result is treated as a written row. Only then are the two
                            // events posted for other screens and the list rebuilt from the store.
                            int res = DeviceStore.getInstance(PlantListActivity.this).updateDevice(currentDevice);
                            if(res != 0){
                                log("结果" + res);
                                EventBus.getDefault().post(new ControlUpdateBean());
                                EventBus.getDefault().post(new FixPlantActivityUpdateBean());
                                loadPlants();
                            }
                        }
                    }
                    progressDialog.dismiss();
                } else {
                    showToast(data.getString("message"));
                    progressDialog.dismiss();
                }
            }
        });

    }

    private void loadPlants() {
        // The cleared list is then replaced by whatever AccountStore returns.
        userInfos.clear();
        userInfos = AccountStore.load(this);

        // Expects the starting intent to carry extras with plantMac.
        plantMac = this.getIntent().getExtras().getString("plantMac");
        currentDevice = DeviceStore.getInstance(this).getDevice(plantMac);
            Gson gson = new Gson();
        Sc910 sc910 = gson.fromJson(currentDevice.JsonData
                        , new TypeToken<Sc910>() {
                        }.getType());
        // Cleared before the null check, so a device with no plant shows an empty list.
        plants.clear();
        // A device that has kept no plant yet has nothing to list.
        if (sc910 == null || sc910.getPlant() == null) {
            adapter.notifyDataSetChanged();
            return;
        }

            // Copies the current Sc910.Plant field by field into a Plants item so it can sit in
            // the same list as the history entries.
            Sc910.Plants current = new Sc910.Plants();
            current.setMac(sc910.getPlant().getMac());
            current.setPlantid(sc910.getPlant().getPlantid());
            current.setPlantname(sc910.getPlant().getPlantname());
            current.setPhotos(sc910.getPlant().getPhotos());
            current.setNutrientperiod(sc910.getPlant().getNutrientperiod());
            current.setWorkmode(sc910.getPlant().getWorkmode());
            current.setStarttime(sc910.getPlant().getStarttime());
            current.setNutrientdiddate(sc910.getPlant().getNutrientdiddate());
            current.setHarvestinfo(sc910.getPlant().getHarvestinfo());
            current.setEndtime(sc910.getPlant().getEndtime());
            current.setSeedpotkit(sc910.getPlant().getSeedpotkit());

            // When history exists, the parsed list becomes the field itself; otherwise the cleared
            // list is kept. In both cases the current plant is appended after all history.
            if(sc910.getPlants() != null && sc910.getPlants().size() > 0) {
                plants = sc910.getPlants();
            }

            // A current plant with an empty plantid was already harvested and copied into the
            // history, so it is not listed twice.
            if (!current.getPlantid().equals("")){
                plants.add(current);
            }

        adapter.notifyDataSetChanged();
    }

    //收获植物并更新设备数据
    private void harvestPlant() {
        // Uses sc910.getPlant() without a null check. The harvest button appears only on the
        // current-plant row, which loadPlants builds only when getPlant() is non-null.
        Gson gson = new Gson();
        Sc910 sc910 = gson.fromJson(currentDevice.JsonData
                , new TypeToken<Sc910>() {
                }.getType());

        Sc910.Plants harvested = new Sc910.Plants();
        harvested.setMac(sc910.getPlant().getMac());
        // The empty plantid makes this copy a history entry, so bindPlant shows it with the delete
        // button.
        harvested.setPlantid("");
        harvested.setPlantname(sc910.getPlant().getPlantname());
        harvested.setPhotos(sc910.getPlant().getPhotos());
        harvested.setNutrientperiod(sc910.getPlant().getNutrientperiod());
        harvested.setWorkmode(sc910.getPlant().getWorkmode());
        harvested.setStarttime(sc910.getPlant().getStarttime());
        harvested.setNutrientdiddate(sc910.getPlant().getNutrientdiddate());
        harvested.setHarvestinfo(sc910.getPlant().getHarvestinfo());
        harvested.setEndtime(sc910.getPlant().getEndtime());
        harvested.setSeedpotkit(sc910.getPlant().getSeedpotkit());

        // Appends to the existing history, or creates the history list on the first harvest.
        if(sc910.getPlants() != null) {
            sc910.getPlants().add(harvested);
        } else {
            List<Sc910.Plants> plants = new ArrayList<>();
            plants.add(harvested);
            sc910.setPlants(plants);
        }

        // Blanking only the plantid keeps the plant's other fields while stopping loadPlants from
        // listing it as growing. For example, two history entries plus a growing plant become
        // three history entries and no growing row once the reply is stored.
        Sc910.Plant plant = sc910.getPlant();
        plant.setPlantid("");
        sc910.setPlant(plant);

        // The whole device object is sent, not just the changed plant fields.
        String data = gson.toJson(sc910);

        masterHttp.updateDevice(plantMac, "", userInfos.get(0).get("API_KEY"), data, "", "", "", "", "", "");
        log("种植历史" + data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews creates the adapter and masterHttp before loadPlants notifies the adapter.
        setContentView(R.layout.plant_list_activity);
        initViews();
        loadPlants();
    }
}
