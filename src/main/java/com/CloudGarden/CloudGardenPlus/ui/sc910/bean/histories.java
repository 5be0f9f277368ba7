/*
 * Holds four public string fields, each starting as an empty string rather than null.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class histories {
    public String TimeStampInt="";
    public String Icon="";
    public String Message="";
    public String Language="";
}
