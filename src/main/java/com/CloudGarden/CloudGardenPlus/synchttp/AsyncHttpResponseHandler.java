package com.CloudGarden.CloudGardenPlus.synchttp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    /** The library reaches a handler from the main thread through a weak reference only, so a reply could be lost
     * to the garbage collector: the handler of a call under way is held here until its call has finished. */
    private static final Set<AsyncHttpResponseHandler> UNDER_WAY = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    public AsyncHttpResponseHandler() {
        UNDER_WAY.add(this);
    }

    @Override
    public void onFinish() {
        UNDER_WAY.remove(this);
    }
}
