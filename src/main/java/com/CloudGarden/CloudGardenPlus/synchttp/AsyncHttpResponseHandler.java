package com.CloudGarden.CloudGardenPlus.synchttp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * loopj holds a response handler only weakly while its reply waits for the main thread, so the garbage
 * collector could drop the reply; each handler is kept here until its request has finished.
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    private static final Set<AsyncHttpResponseHandler> PENDING = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    public AsyncHttpResponseHandler() {
        PENDING.add(this);
    }

    @Override
    public void onFinish() {
        PENDING.remove(this);
    }
}
