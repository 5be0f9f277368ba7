package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonGetUserPostById {
    private int reason;

    public void setReason(int reason) {
        this.reason = reason;
    }
}
