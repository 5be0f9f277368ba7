/*
 * Lists the seeds the server supports and starts plant setup from one of them. initHttp requests
 * the list at once, in Chinese or English depending on the device locale, and its callback refills
 * seeds and redraws the adapter; pull-to-refresh repeats the same request. Tapping a seed, or the
 * action bar's add button, writes a default growing profile into the sc910CacheData preferences
 * and opens SeedParameterActivity with the plantMac extra. initViews must run before initHttp
 * because the reply uses the adapter and springView that initViews creates.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.MasterHttp.MyMasterHttp;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.SeedBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liaoinstan.springview.widget.SpringView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SeedListActivity extends BaseActivity {
    private MyAcitonBar actionBar;
    private RecyclerView recyclerView;
    private SpringView springView;
    private SeedAdapter adapter;
    private MyMasterHttp masterHttp;
    /**
     * Filled only by the HTTP callback, which clears the list and refills it on each successful
     * reply.
     */
    private List<SeedBean> seeds = new ArrayList<>();
    /**
     * Read from the intent in initHttp and only forwarded to SeedParameterActivity.
     */
    private String plantMac = "";

    /**
     * Shared display options from AppConfig, used for every seed image.
     */
    private DisplayImageOptions displayOptions = AppConfig.getImageOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Reads seeds by position directly, so it reflects whatever the callback last loaded.
     */
    class SeedAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSeedHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSeed((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return seeds.size();
        }

        public ItemViewHolder createSeedHolder(ViewGroup parent, int viewType) {
            return ItemViewHolder.create(SeedListActivity.this, parent, R.layout.seed_list_activity_item);
        }

        public void bindSeed(final ItemViewHolder holder, final int position) {

            holder.setText(R.id.tv_SeedName, seeds.get(position).getName());
            // Starts an asynchronous image load on each bind, including when a recycled row is
            // rebound.
            loadSeedImage(seeds.get(position).getImage(), R.id.iv_SeedImage, displayOptions, holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //GO to Parameter Activity
                    SharedPreferences WorkMode = getSharedPreferences("sc910CacheData", MODE_PRIVATE);
                    // Both tap paths write the same preference file and keys, so whichever runs
                    // last sets the values.
                    SharedPreferences.Editor workMode = WorkMode.edit();

                    // Stores the tapped seed's name and image URL.
                    workMode.putString("seedName", seeds.get(position).getName());
                    workMode.putString("seedUrl", seeds.get(position).getImage());

                    // startDate is today's date as yyyy-MM-dd. endDate is computed from it by
                    // Aes.getDateStr1 with 30.
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = dayFormat.format(cal.getTime());
                    String endDate = Aes.getDateStr1(date, 30);
                    workMode.putString("startDate", date);
                    workMode.putString("endDate", endDate);
                    // Fixed defaults for the light schedule, watering and the Low and High limits,
                    // all stored as strings. They match the add button's values.
                    workMode.putString("lightStartTime", "00:00");
                    workMode.putString("lightEndTime", "12:00");
                    workMode.putString("lightIntervalTime", "12:00");
                    workMode.putString("waterTimes", "3");
                    workMode.putString("waterMinutes", "5");
                    workMode.putString("Low", "23");
                    workMode.putString("High", "25");
                    // The seed's numeric id is stored as a string; the add button stores "1"
                    // instead.
                    workMode.putString("id", seeds.get(position).getId()+"");
                    // commit writes synchronously, so the values are stored before the next screen
                    // starts.
                    workMode.commit();

                    Intent intent = new Intent(SeedListActivity.this, SeedParameterActivity.class);
                    intent.putExtra("plantMac", plantMac);
                    startActivity(intent);
                    // The list closes after a seed is chosen, while the add button leaves it open.
                    finish();
                }
            });
        }
    }

    /**
     * displayImage loads the URL asynchronously into the holder's view. onLoadingComplete sets the
     * bitmap again through the same lookup, and the other callbacks do nothing.
     */
    private void loadSeedImage(String url, final int resId, DisplayImageOptions options, final ItemViewHolder holder) {

        imageLoader.displayImage(url, holder.getImageView(resId), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.getImageView(resId).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view,
                          int current, int total) {
            }
        });
    }

    private void initHttp(){
        masterHttp = new MyMasterHttp(this);
        masterHttp.setOnMasterHttpCallBackListener(new MyMasterHttp.MasterHttpCallBackListener() {
            @Override
            public void callBack(Bundle data) {
                // Only getsupportedplants replies are handled; any other type is ignored.
                String message = data.getString("message");
                String type = data.getString("type");
                if(type.equals("getsupportedplants")){
                    if (message.equals("Success")) {
                        // Cleared before adding so that repeated refreshes do not duplicate
                        // entries.
                        seeds.clear();
                        Gson gson = new Gson();
                        String json = data.getString("data");
                        // An empty data string leaves the list empty after the clear.
                        if (!json.equals("")) {
                            List<SeedBean> seed = gson.fromJson(json
                                    , new TypeToken<List<SeedBean>>() {
                                    }.getType());
                            seeds.addAll(seed);
                        }
                        adapter.notifyDataSetChanged();
                        // Ends the pull animation for both the first load and later refreshes.
                        springView.onFinishFreshAndLoad();
                    } else {
                        // On failure the message is shown and the current list stays.
                        showToast(message);
                    }
                }
            }
        });

        // Read before the first request, though the request itself does not use it.
        plantMac = getIntent().getStringExtra("plantMac");

        // The language code sent is "cn" for a Chinese locale and "en" otherwise.
        if(isChineseLocale()) {
            masterHttp.getsupportedplants(Aes.APIKEY,"cn");
        } else {
            masterHttp.getsupportedplants(Aes.APIKEY,"en");
        }
    }

    /**
     * Tests the language code of the configuration's locale: "zh" gives true, "en" gives false.
     */
    private boolean isChineseLocale(){

        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;
        String language = locale.getLanguage();//得到语言代码
        if(language.endsWith("zh")){
            return true;
        } else {
            return false;
        }
    }

    private void initViews() {
        actionBar = (MyAcitonBar) findViewById(R.id.lin_myActionBar);
        actionBar.setTitle(getString(R.string.Seed_list));
        actionBar.setPostVisibility(true);
        actionBar.setPost(getString(R.string.add));
        actionBar.setPostClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add path stores an empty seed name and URL with id "1", plus the same
                // defaults as a seed tap.
                SharedPreferences WorkMode = SeedListActivity.this.getSharedPreferences("sc910CacheData",MODE_PRIVATE);
                SharedPreferences.Editor workMode = WorkMode.edit();

                workMode.putString("seedName", "");
                workMode.putString("seedUrl", "");

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = dayFormat.format(cal.getTime());
                String endDate = Aes.getDateStr1(date, 30);
                workMode.putString("startDate", date);
                workMode.putString("endDate", endDate);
                workMode.putString("lightStartTime", "00:00");
                workMode.putString("lightEndTime", "12:00");
                workMode.putString("lightIntervalTime", "12:00");
                workMode.putString("waterTimes", "3");
                workMode.putString("waterMinutes", "5");
                workMode.putString("Low", "23");
                workMode.putString("High", "25");
                workMode.putString("id", "1");
                workMode.commit();
                Intent intent = new Intent(SeedListActivity.this, SeedParameterActivity.class);
                intent.putExtra("plantMac", plantMac);
                // Unlike a seed tap, this path does not finish the list.
                startActivity(intent);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.re_postList);
        adapter = new SeedAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        springView = (SpringView) findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        // Refresh sends the same request as initHttp. The callback ends the animation only on a
        // Success reply.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                if(isChineseLocale()) {
                    masterHttp.getsupportedplants(Aes.APIKEY,"cn");
                } else {
                    masterHttp.getsupportedplants(Aes.APIKEY,"en");
                }
            }

            @Override
            public void onLoadmore() {
                // There is no paging, so load-more only ends the animation.
                springView.onFinishFreshAndLoad();
            }
        });

        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seed_list_activity);
        // Views first, because the request sent in initHttp replies into the adapter and
        // springView.
        initViews();
        initHttp();
    }
}
