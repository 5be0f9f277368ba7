package com.CloudGarden.CloudGardenPlus.community.bean.SimpleResponse;

public class JsonDetailEventCount {
    private int reason;

    public void setReason(int reason) {
        this.reason = reason;
    }
}
