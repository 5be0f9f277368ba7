package com.CloudGarden.CloudGardenPlus.synchttp;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
