/*
 * Holds one integer ResultCode, which has a setter and no getter.
 */
package com.CloudGarden.CloudGardenPlus.community.set.bean;

public class RegisterSuccess {
    private int ResultCode;

    public void setResultCode(int ResultCode) {
        this.ResultCode = ResultCode;
    }
}
