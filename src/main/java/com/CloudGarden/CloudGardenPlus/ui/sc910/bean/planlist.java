/*
 * Models a plan as nested public-field objects: a planlist owns a Plan_mow, which owns one
 * Plan_Nutrition, one Plan_Light and one Plan_Water, all created eagerly by field initializers so
 * no level starts null. The nested classes are non-static inner classes, so each instance is tied
 * to an enclosing planlist, and creating one elsewhere needs an instance, as in outer.new
 * Plan_Water().
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

public class planlist {
    public String ID="";
    public String Mac="";

    public Plan_mow Plan=new Plan_mow();

    public  class Plan_mow
    {
        public Plan_Nutrition Nutrition=new Plan_Nutrition();
        public Plan_Light  Light=new Plan_Light();
        public Plan_Water Water=new Plan_Water();
        public String TotalLight="";
        public String TotalWater="";
        public String TotalNutrients="";
        public String Name="";
        public String Starttime="";
        public String Endtime="";
        public String  PlantID="";
    }

    public class Plan_Water
    {
        public String Frequency="";
        public String Runtime="";
        public String Runmode="";
        public String Temp="";
        public String Low="";
        public String High="";
        public String Updatetime="";
        public String Order="";
        public String Ec="";
        public String Ph="";
        public String Level="";
    }

    public  class Plan_Light
    {
        public String Opentime="";
        public String Closetime="";
        public String Updatetime="";
        public String Order="";
        public String Order1="";
        public String Runmode="";
    }
    public class  Plan_Nutrition
    {
        public String Addtime="";
        public String Cycle="";
        public String NotificationTime="";
        /**
         * times is the only field in these classes whose default is not an empty string; it starts
         * as "0".
         */
        public String times="0";
    }
}
