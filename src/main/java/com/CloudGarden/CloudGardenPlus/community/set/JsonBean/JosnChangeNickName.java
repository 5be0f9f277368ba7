package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JosnChangeNickName {
    private int ResultCode;

    public void setResultCode(int ResultCode) {
        this.ResultCode = ResultCode;
    }
}
