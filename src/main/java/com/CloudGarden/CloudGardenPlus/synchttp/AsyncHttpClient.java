package com.CloudGarden.CloudGardenPlus.synchttp;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
