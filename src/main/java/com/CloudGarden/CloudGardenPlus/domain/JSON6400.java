package com.CloudGarden.CloudGardenPlus.domain;

/** The state of an SC6400-class device as kept in device.JsonData: battery, work mode and work status. */
public class JSON6400 {
    public String battery;
    public String worktype;
    public String status;
}
