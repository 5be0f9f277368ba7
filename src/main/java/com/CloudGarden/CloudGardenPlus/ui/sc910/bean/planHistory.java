/*
 * Pairs a planlist with an end time and three totals; plan starts null while the strings start
 * empty and now starts false.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class planHistory {
    public planlist plan;
    public String Endtime="";
    public String TotalLight="";
    public String TotalWater="";
    public String TotalNutrients="";
    public boolean now=false;
}
