package com.CloudGarden.CloudGardenPlus.domain;

/** The plant growing in an SC910, as AddPlantActivity keeps it on the phone (DeviceStore). */
public class sc910plant {
    public String ID;
    public String MAC;
    public String starttime;
    public String endtime;
    public String plantname;
    public String isharvest;
    public String seedpotkit;
    public String workmode;
}
