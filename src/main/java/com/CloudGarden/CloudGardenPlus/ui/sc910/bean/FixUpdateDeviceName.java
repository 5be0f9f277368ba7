/*
 * Cloud reply to a device rename, carrying only its result code.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class FixUpdateDeviceName {
    private int ResultCode;

    public int getResultCode() {
        return ResultCode;
    }

    public void setResultCode(int ResultCode) {
        this.ResultCode = ResultCode;
    }
}
