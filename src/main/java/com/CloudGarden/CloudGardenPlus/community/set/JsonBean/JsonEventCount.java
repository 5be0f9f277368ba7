/*
 * Holds a numeric reason, an err string and an integer rest; all three are read by getters, and
 * only reason has a setter.
 */
package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonEventCount {
    private int reason;
    private String err;
    private int rest;

    public int getReason() {
        return reason;
    }

    public String getErr() {
        return err;
    }

    public int getRest() {
        return rest;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
