package com.CloudGarden.CloudGardenPlus.ui.sc910.PlantActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.community.base.BaseActivity;
import com.CloudGarden.CloudGardenPlus.community.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture of one photo record, named by the "url" extra, over the whole screen; a tap
 * closes it.
 */
public class photo_show extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_show);
        ImageView photo = (ImageView) findViewById(R.id.iv_photo);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), photo, AppConfig.getImageOptions());
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
