/*
 * Holds a reply with a numeric reason, error text and a list of post entries typed
 * JosnGetUserCommPost.Rest. Only reason has a setter, and the list is null until filled.
 */
package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

import com.CloudGarden.CloudGardenPlus.community.jsonbean.JosnGetUserCommPost;

import java.util.List;

public class JsonGetUserPostById {
    private int reason;
    private String err;
    private List<JosnGetUserCommPost.Rest> rest;

    public int getReason() {
        return reason;
    }

    public String getErr() {
        return err;
    }

    public List<JosnGetUserCommPost.Rest> getRest() {
        return rest;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
