package com.CloudGarden.CloudGardenPlus.CustomerView;

/** The base of the zone image screen: the same as the other screens' base. */
public class BaseActivity extends com.CloudGarden.CloudGardenPlus.community.base.BaseActivity {
}
