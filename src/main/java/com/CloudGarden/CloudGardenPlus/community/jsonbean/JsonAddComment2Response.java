/*
 * Carries a status as an int reason, which reads 0 when unset, and an err string, which reads null
 * when unset.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

public class JsonAddComment2Response {

    private int reason;
    private String err;

    public int getReason() {
        return reason;
    }

    public String getErr() {
        return err;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setErr(String err) {
        this.err = err;
    }
}
