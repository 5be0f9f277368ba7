package com.CloudGarden.CloudGardenPlus.domain;

import java.io.Serializable;

/** A device of the account: a grower, a sensor or a gateway, as the cloud and the scan report it. */
public class device implements Serializable {
    public String MAC;
    public String SN;
    public String DeviceType;
    public String MainVersion;
    public String SubVersion;
    public String TransKey;
    public String ZoneName;
    public String Photo;
    public String NetStatus;
    public String JsonData;
    public String secseqNum;
    public String TimeStamp;
    public String Rssi;
}
