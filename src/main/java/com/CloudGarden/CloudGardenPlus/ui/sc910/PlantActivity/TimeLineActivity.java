package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.CloudGarden.CloudGardenPlus.community.config.MyApplication;
import com.CloudGarden.CloudGardenPlus.community.view.ItemViewHolder;
import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;
import com.CloudGarden.CloudGardenPlus.ui.sc910.bean.Sc910;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The time line of one plant of an SC910: its photos with their times and notes, as they are
 * stored. The plant is entry "position" of the plants in the stored JsonData of device "plantMac", or past them
 * the growing plant.
 */
public class TimeLineActivity extends BaseActivity {
    private List<Sc910.Photos> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_line_activity);
        Sc910 sc910 = new Gson().fromJson(MyApplication.getInstance().getDevice(getIntent().getStringExtra("plantMac")).JsonData, Sc910.class);
        int position = getIntent().getIntExtra("position", 0);
        // The plant list appends the growing plant after the kept ones: an index past them is that plant.
        boolean growing = sc910.getPlants() == null || position >= sc910.getPlants().size();
        String name = growing ? sc910.getPlant().getPlantname() : sc910.getPlants().get(position).getPlantname();
        List<Sc910.Photos> kept = growing ? sc910.getPlant().getPhotos() : sc910.getPlants().get(position).getPhotos();
        ((MyAcitonBar) findViewById(R.id.lin_myActionBar)).setTitle(name);
        if (kept != null)
            photos = kept;
        RecyclerView list = (RecyclerView) findViewById(R.id.re_postList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<ItemViewHolder>() {
            @Override
            public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return ItemViewHolder.create(TimeLineActivity.this, parent, R.layout.time_line_item);
            }

            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position) {
                Sc910.Photos photo = photos.get(position);
                holder.setText(R.id.time, photo.getRecordtime());
                holder.setText(R.id.message, photo.getPs());
                ImageLoader.getInstance().displayImage(photo.getCloudpic(), holder.getImageView(R.id.iv_ruleType), AppConfig.getImageOptions());
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        });
    }
}
