package com.CloudGarden.CloudGardenPlus.synchttp;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
