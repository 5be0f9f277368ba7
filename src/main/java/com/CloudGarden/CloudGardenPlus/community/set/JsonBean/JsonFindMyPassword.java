/*
 * Holds one integer ResultCode that can be read and set.
 */
package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonFindMyPassword {
    private int ResultCode;

    public int getResultCode() {
        return ResultCode;
    }

    public void setResultCode(int ResultCode) {
        this.ResultCode = ResultCode;
    }
}
