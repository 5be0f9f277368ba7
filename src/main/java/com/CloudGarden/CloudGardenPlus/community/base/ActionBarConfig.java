package com.CloudGarden.CloudGardenPlus.community.base;

/** How SpringBaseActivity sets up a screen's title bar; a screen may change it in initActionBar. */
public class ActionBarConfig {
    public String title;

    public ActionBarConfig(String title) {
        this.title = title;
    }
}
