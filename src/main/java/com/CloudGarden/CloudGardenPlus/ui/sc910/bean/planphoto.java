package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

/**
 * Fields start as empty strings, so a read never gives null unless null is assigned.
 */
public class planphoto {
    public  String Id="";
    public String UpdateTime="";
    public String TimeStamp="";
    public String Mac="";
    public String Name="";
    public String Message="";
    public String ImageUrl="";
    public String PlanId="";
}
