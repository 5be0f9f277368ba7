/*
 * Lists a device's plant plans, the current one together with past ones, showing for each its
 * name, a sticker or seed image, start and end dates and the totals of water, light and nutrients;
 * tapping a row opens photolist for that plan. Each onResume and each pull refresh sends
 * getplanthistories for the plantMac extra, and the callback then runs loadHistories.
 * loadHistories rebuilds histories from two SharedPreferences files: "plan910" holds the current
 * plan and "plantHistory" the stored list of past ones. initViews also reads the supported seeds
 * once, so that rows can show a seed image matched by PlantID. HistoryAdapter reads histories and
 * shows one placeholder row when it is empty.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.ComparatorValues;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.SeedBean;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planHistory;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.planlist;
import com.CloudGarden.CloudGardenPlus.utils.UiHelper;
import com.CloudGarden.CloudGardenPlus.view.WrapContentLinearLayoutManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class planthistory extends BaseActivity {
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private SpringView springView;
    private MyAcitonBar actionBar;
    private MaterialDialog loadingDialog;
    private ProgressBar progressBar;
    private LinearLayout loadingLayout;
    private MyMasterHttp httpClient;
    /**
     * Rebuilt by every loadHistories call: the current plan is added first, if one is stored, then
     * the past entries, and the whole list is then sorted.
     */
    private List<planHistory> histories = new ArrayList<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = AppConfig.getImageOptions();
    /**
     * Read once in initViews from "getsupportedplants"; stays empty when nothing is stored there.
     */
    List<SeedBean> seeds = new ArrayList<>();

    /**
     * 异步图片加载器
     */
    private void loadImage(String url, final int viewId, DisplayImageOptions options, final ItemViewHolder holder) {
        imageLoader.displayImage(url, holder.getImageView(viewId), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                holder.getImageView(viewId).setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

            }
        });
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        httpClient = new MyMasterHttp(this);
        // A successful getplanthistories, or its "None" (no finished plan yet), is handled, and its
        // bundle contents are not read; loadHistories rebuilds the list from SharedPreferences. On
        // failure nothing changes and the loading layout stays visible.
        httpClient.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                String message = data.getString("message");
                String type = data.getString("type");
                if (type.equals("getplanthistories"))
                    if (message.equals("Success") || message.equals("None")) {
                        loadHistories();
                    }
            }
        });
        // The loading views stay visible until loadHistories first runs.
        loadingLayout = (LinearLayout) findViewById(R.id.lv_pb_loading);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Plant_history));
        recyclerView = (RecyclerView) findViewById(R.id.re_postList);
        adapter = new HistoryAdapter();
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // Sends the same request as onResume; loadHistories then finishes the spring.
                httpClient.getplanthistories(Aes.APIKEY, getIntent().getStringExtra("plantMac"));
            }

            @Override
            public void onLoadmore() {
            }

        });
        loadingDialog = UiHelper.createLoadingDialog(this, getString(R.string.request_service));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));
        // The seed list is parsed here once and not refreshed on later resumes.
        SharedPreferences sharedata = getSharedPreferences("getsupportedplants", Context.MODE_PRIVATE);
        String plants = sharedata.getString("plant", "");
        Gson gson = new Gson();
        if (!plants.equals(""))
            seeds = gson.fromJson(plants, new TypeToken<List<SeedBean>>() {
            }.getType());
    }

    public void loadHistories() {
        // Clearing first keeps the entries from piling up, since this runs after every resume and
        // every refresh.
        histories.clear();
        SharedPreferences planPreferences = getSharedPreferences("plan910", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // An empty string means no current plan is stored for this plantMac. Otherwise the plan is
        // wrapped in a planHistory marked now so the adapter shows it as in progress.
        String planJson = planPreferences.getString(getIntent().getStringExtra("plantMac"), "");
        if (!planJson.equals("")) {
            planlist plantPlan = gson.fromJson(planJson, new TypeToken<planlist>() {
            }.getType());
            planHistory history = new planHistory();
            history.plan = plantPlan;
            history.now = true;
            histories.add(history);
        }
        SharedPreferences sharedata = getSharedPreferences("plantHistory", Context.MODE_PRIVATE);
        // The stored past plans for the same plantMac, as a JSON list of planHistory.
        String hisJson = sharedata.getString(getIntent().getStringExtra("plantMac"), "");
        if (!hisJson.equals("")) {
            List<planHistory> storedHistories = gson.fromJson(hisJson, new TypeToken<List<planHistory>>() {
            }.getType());
            // The current plan is the one from "plan910" above; the stored entry for it would show
            // it twice.
            for (planHistory stored : storedHistories)
                if (!stored.now)
                    histories.add(stored);
            // Sorts by the order ComparatorValues defines, with the current plan sorted in among
            // the others. When no past entries are stored the list holds at most the current plan
            // and is not sorted.
            Collections.sort(histories, new ComparatorValues());
        }
        // Runs whether or not anything was found, so an empty result still ends the refresh and
        // shows the placeholder row.
        springView.onFinishFreshAndLoad();
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc910_plant_history);
        // No request is sent here; the first load comes from onResume, which follows onCreate.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume means that coming back from photolist reloads the list.
        httpClient.getplanthistories(Aes.APIKEY, getIntent().getStringExtra("plantMac"));
    }

    class HistoryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // Any non-empty list uses the default view type; -1 applies only when histories is
            // empty.
            if (histories.size() > 0)
                return super.getItemViewType(position);
            // -1 selects the empty-list placeholder layout
            return -1;
        }

        public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            if (viewType != -1)
                return ItemViewHolder.create(planthistory.this, parent, R.layout.sc910_plant_history_item);
            return ItemViewHolder.create(planthistory.this, parent, R.layout.sc910_plant_history_null);
        }

        public void bindItem(ItemViewHolder holder, int position) {
            if (histories.size() > 0) {
                // Only real entries are bound; the placeholder row relies on its layout.
                final planHistory history = histories.get(position);
                holder.setText(R.id.tv_name, history.plan.Plan.Name);
                // PlantIDs "1" to "5" map to bundled stickers; any other id starts from no image, not
                // the one a recycled row still shows.
                holder.setImageResource(R.id.imageView28, 0);
                if (history.plan.Plan.PlantID.equals("1"))
                    holder.setImageResource(R.id.imageView28, R.drawable.sticker_flowers);
                if (history.plan.Plan.PlantID.equals("2"))
                    holder.setImageResource(R.id.imageView28, R.drawable.sticker_herb);
                if (history.plan.Plan.PlantID.equals("3"))
                    holder.setImageResource(R.id.imageView28, R.drawable.sticker_peppers);
                if (history.plan.Plan.PlantID.equals("4"))
                    holder.setImageResource(R.id.imageView28, R.drawable.sticker_salad);
                if (history.plan.Plan.PlantID.equals("5"))
                    holder.setImageResource(R.id.imageView28, R.drawable.sticker_tomatos);
                // A seed whose id, as a string, equals PlantID loads its image into the same view,
                // over the sticker set above.
                for (int i = 0; i < seeds.size(); i++) {
                    if (history.plan.Plan.PlantID.equals("" + seeds.get(i).getId())) {
                        loadImage(seeds.get(i).getImage(), R.id.imageView28, imageOptions, holder);
                    }
                }
                try {
                    // For the current plan, the end date and totals come from plan.Plan; for a
                    // past entry they come from the history's own Endtime and totals fields.
                    if (history.now) {
                        holder.setText(R.id.tv_date, planthistory.this.getString(R.string.Start_Date) + ":" + history.plan.Plan.Starttime + " " + planthistory.this.getString(R.string.End_Date) + ":" + history.plan.Plan.Endtime);
                        holder.setBackgroundColorRes(R.id.button7, R.color.Rainrobot_green);
                        holder.setText(R.id.button7, planthistory.this.getString(R.string.growth));
                        holder.setText(R.id.tv_Water, planthistory.this.getString(R.string.Total_Water) + ":" + history.plan.Plan.TotalWater + " " + planthistory.this.getString(R.string.Hours));
                        holder.setText(R.id.tv_Light, planthistory.this.getString(R.string.Total_Light) + ":" + history.plan.Plan.TotalLight + " " + planthistory.this.getString(R.string.Hours));
                        holder.setText(R.id.tv_nurinti, planthistory.this.getString(R.string.Total_nutrient) + ":" + history.plan.Plan.TotalNutrients + " " + planthistory.this.getString(R.string.times));
                    } else {
                        holder.setBackgroundColorRes(R.id.button7, R.color.Rainrobot_orange);
                        holder.setText(R.id.button7, planthistory.this.getString(R.string.havest));
                        holder.setText(R.id.tv_date, planthistory.this.getString(R.string.Start_Date) + ":" + history.plan.Plan.Starttime + " " + planthistory.this.getString(R.string.End_Date) + ":" + history.Endtime);
                        holder.setText(R.id.tv_Water, planthistory.this.getString(R.string.Total_Water) + ":" + history.TotalWater + " " + planthistory.this.getString(R.string.Hours));
                        holder.setText(R.id.tv_Light, planthistory.this.getString(R.string.Total_Light) + ":" + history.TotalLight + " " + planthistory.this.getString(R.string.Hours));
                        holder.setText(R.id.tv_nurinti, planthistory.this.getString(R.string.Total_nutrient) + ":" + history.TotalNutrients + " " + planthistory.this.getString(R.string.times));
                    }

                    // A thrown exception anywhere in this try block skips the rest of it, this
                    // listener included.
                    holder.setOnClickListener(R.id.lin_plant, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(planthistory.this, photolist.class);
                            // photolist uses "ID" to fetch the records, "plantMac" to find the
                            // plan start date and "now" to decide whether the add button is shown.
                            intent.putExtra("ID", history.plan.ID);
                            intent.putExtra("plantMac", getIntent().getStringExtra("plantMac"));
                            intent.putExtra("now", history.now);
                            startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports one item for an empty list so the placeholder row is shown.
            return histories.size() > 0 ? histories.size() : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }
    }
}
