/*
 * Holds an integer ResultCode and an ErrorMessage string, exposed through getters without setters.
 */
package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonChangeEmail {
    private int ResultCode;
    private String ErrorMessage;

    public int getResultCode() {
        return ResultCode;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
