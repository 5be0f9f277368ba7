package com.CloudGarden.CloudGardenPlus.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** A vertical list layout; the list may wrap its rows' height. */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
