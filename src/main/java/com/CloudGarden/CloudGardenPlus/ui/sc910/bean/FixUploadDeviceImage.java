/*
 * Cloud reply to a device image upload: result code and error message.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class FixUploadDeviceImage {
    private int ResultCode;
    private String ErrorMessage;

    public int getResultCode() {
        return ResultCode;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
