package com.CloudGarden.CloudGardenPlus.domain;

/** An SC910's light timer order, as AddPlantActivity keeps it on the phone (DeviceStore). */
public class sc910lighttimer {
    public String ID;
    public String MAC;
    public String mode;
    public String timer1;
}
