/*
 * Holds an integer ResultCode, an ErrorMessage and an API_KEY string. All three have getters, and
 * only ResultCode has a setter.
 */
package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonLoginBean {
    private int ResultCode;
    private String ErrorMessage;
    private String API_KEY;

    public int getResultCode() {
        return ResultCode;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public String getAPI_KEY() {
        return API_KEY;
    }

    public void setResultCode(int ResultCode) {
        this.ResultCode = ResultCode;
    }
}
