package com.CloudGarden.CloudGardenPlus.domain;

/** An SC910's water timer order, as AddPlantActivity keeps it on the phone (DeviceStore). */
public class sc910watertimer {
    public String ID;
    public String MAC;
    public String mode;
    public String timer1;
}
