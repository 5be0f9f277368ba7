package com.CloudGarden.CloudGardenPlus.community.base;

import android.widget.LinearLayout;

import com.CloudGarden.CloudGardenPlus.community.view.MyAcitonBar;

/**
 * A screen that says whether it has a title bar above its layout. The bar starts with the
 * screen's label as title and is handed to initActionBar before it is shown.
 */
public abstract class SpringBaseActivity extends BaseActivity {

    protected abstract boolean showActionBar();

    protected abstract void initActionBar(ActionBarConfig actionBarConfig);

    @Override
    public void setContentView(int layoutResID) {
        if (!showActionBar()) {
            super.setContentView(layoutResID);
            return;
        }
        ActionBarConfig config = new ActionBarConfig(String.valueOf(getTitle()));
        initActionBar(config);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        MyAcitonBar bar = new MyAcitonBar(this, null);
        bar.setTitle(config.title);
        root.addView(bar);
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
    }
}
