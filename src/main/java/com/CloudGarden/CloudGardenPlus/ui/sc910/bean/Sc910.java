/*
 * Stores a nested record of unvalidated values: the top-level object holds thirteen fields, among
 * them one Light, one Water, one Plant and a list of Plants, and Plant and Plants each carry a
 * list of Photos. Every method is a plain JavaBean get/set pair that reads or writes one field
 * directly, with no conversion, checks or copying, so the object is exactly as consistent as
 * whatever fills it. No field has an initializer, so anything never set reads back as null.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

import java.util.List;

/**
 * Top-level container whose nested types are all static, so Light, Water, Plant, Plants and Photos
 * objects can be created on their own without an Sc910 instance.
 */
public class Sc910 {
    /**
     * Every scalar here, ec included, is a String, so any value, empty or not numeric, is stored
     * exactly as given.
     */
    private String ec;
    /**
     * One Light object per record; setLight replaces it wholesale rather than merging fields into
     * the existing one.
     */
    private Light light;
    private String lightstatus;
    /**
     * The top-level mac is independent of the mac fields inside Light, Water, Plant, Plants and
     * Photos; nothing here keeps them equal, so code that matches records by mac must read the
     * level it means.
     */
    private String mac;
    private String nickname;
    private String ph;
    /**
     * plant holds a single Plant while plants holds a list of the separate Plants type; the two
     * classes declare the same eleven fields but are unrelated types, so moving data between them
     * means copying field by field.
     */
    private Plant plant;
    private List<Plants> plants;
    private String runmode;
    /**
     * temperature and waterpercentage read like measurements but are Strings, so arithmetic or
     * comparison needs parsing first, and Integer.parseInt or Double.parseDouble will throw on a
     * null or blank value, for example when the field was never set.
     */
    private String temperature;
    private Water water;
    private String waterpercentage;
    private String waterstatus;

    public String getEc() {
        return ec;
    }

    public Light getLight() {
        return light;
    }

    public String getLightstatus() {
        return lightstatus;
    }

    public String getMac() {
        return mac;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPh() {
        return ph;
    }

    /**
     * Returns the single Plant, which may be null; it is not kept in sync with any entry of
     * getPlants.
     */
    public Plant getPlant() {
        return plant;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing elements through the
     * result changes this object; it is null when setPlants was never called.
     */
    public List<Plants> getPlants() {
        return plants;
    }

    public String getRunmode() {
        return runmode;
    }

    public String getTemperature() {
        return temperature;
    }

    public Water getWater() {
        return water;
    }

    public String getWaterpercentage() {
        return waterpercentage;
    }

    public String getWaterstatus() {
        return waterstatus;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setLightstatus(String lightstatus) {
        this.lightstatus = lightstatus;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPh(String ph) {
        this.ph = ph;
    }

    /**
     * Replaces the Plant reference only; the plants list is left untouched, so the two can
     * disagree.
     */
    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * through getPlants; passing null clears it.
     */
    public void setPlants(List<Plants> plants) {
        this.plants = plants;
    }

    public void setRunmode(String runmode) {
        this.runmode = runmode;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setWater(Water water) {
        this.water = water;
    }

    public void setWaterpercentage(String waterpercentage) {
        this.waterpercentage = waterpercentage;
    }

    public void setWaterstatus(String waterstatus) {
        this.waterstatus = waterstatus;
    }

    /**
     * Groups a mode, on and off times, twelve numbered timer slots, an update time and its own
     * mac, seventeen string fields in all, each null until set.
     */
    public static class Light {
        private String mac;
        private String mode;
        /**
         * offtime and ontime are kept as unparsed text; no format or ordering between them is
         * checked, so an off time earlier than the on time is stored as is.
         */
        private String offtime;
        private String ontime;
        /**
         * The twelve timer slots are separate fields rather than an array, so code that walks them
         * must call each getter by name; they are declared in text order (1, 10, 11, 12, 2 and so
         * on), which nothing shown depends on.
         */
        private String timer1;
        private String timer10;
        private String timer11;
        private String timer12;
        private String timer2;
        private String timer3;
        private String timer4;
        private String timer5;
        private String timer6;
        private String timer7;
        private String timer8;
        private String timer9;
        /**
         * updatetime is stored like any other string and is not refreshed by the setters when
         * other fields change.
         */
        private String updatetime;

        public String getMac() {
            return mac;
        }

        public String getMode() {
            return mode;
        }

        public String getOfftime() {
            return offtime;
        }

        public String getOntime() {
            return ontime;
        }

        public String getTimer1() {
            return timer1;
        }

        public String getTimer10() {
            return timer10;
        }

        public String getTimer11() {
            return timer11;
        }

        public String getTimer12() {
            return timer12;
        }

        public String getTimer2() {
            return timer2;
        }

        public String getTimer3() {
            return timer3;
        }

        public String getTimer4() {
            return timer4;
        }

        public String getTimer5() {
            return timer5;
        }

        public String getTimer6() {
            return timer6;
        }

        public String getTimer7() {
            return timer7;
        }

        public String getTimer8() {
            return timer8;
        }

        public String getTimer9() {
            return timer9;
        }

        public String getUpdatetime() {
            return updatetime;
        }

        /**
         * Light keeps its own mac, distinct from Sc910.mac and Water.mac, and setting one never
         * changes the others.
         */
        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setOfftime(String offtime) {
            this.offtime = offtime;
        }

        public void setOntime(String ontime) {
            this.ontime = ontime;
        }

        public void setTimer1(String timer1) {
            this.timer1 = timer1;
        }

        public void setTimer10(String timer10) {
            this.timer10 = timer10;
        }

        public void setTimer11(String timer11) {
            this.timer11 = timer11;
        }

        public void setTimer12(String timer12) {
            this.timer12 = timer12;
        }

        public void setTimer2(String timer2) {
            this.timer2 = timer2;
        }

        public void setTimer3(String timer3) {
            this.timer3 = timer3;
        }

        public void setTimer4(String timer4) {
            this.timer4 = timer4;
        }

        public void setTimer5(String timer5) {
            this.timer5 = timer5;
        }

        public void setTimer6(String timer6) {
            this.timer6 = timer6;
        }

        public void setTimer7(String timer7) {
            this.timer7 = timer7;
        }

        public void setTimer8(String timer8) {
            this.timer8 = timer8;
        }

        public void setTimer9(String timer9) {
            this.timer9 = timer9;
        }

        public void setUpdatetime(String updatetime) {
            this.updatetime = updatetime;
        }
    }

    /**
     * One picture entry, the element type of the photos lists in Plant and Plants; its plantid is
     * a plain string and is never checked against the plant that holds it.
     */
    public static class Photos {
        private String cloudpic;
        private String localpic;
        private String mac;
        private String plantid;
        private String ps;
        private String recordtime;

        /**
         * cloudpic and localpic are stored independently, so either may be null while the other is
         * set, and code choosing between them has to test each.
         */
        public String getCloudpic() {
            return cloudpic;
        }

        public String getLocalpic() {
            return localpic;
        }

        public String getMac() {
            return mac;
        }

        public String getPlantid() {
            return plantid;
        }

        public String getPs() {
            return ps;
        }

        /**
         * recordtime comes back as the raw string that was set, with no parsing or time zone
         * handling.
         */
        public String getRecordtime() {
            return recordtime;
        }

        public void setCloudpic(String cloudpic) {
            this.cloudpic = cloudpic;
        }

        public void setLocalpic(String localpic) {
            this.localpic = localpic;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setPlantid(String plantid) {
            this.plantid = plantid;
        }

        public void setPs(String ps) {
            this.ps = ps;
        }

        public void setRecordtime(String recordtime) {
            this.recordtime = recordtime;
        }
    }

    /**
     * Plant and Plants declare identical fields, including a photos list, yet share no supertype,
     * so an accessor changed here does not carry over to Plants.
     */
    public static class Plant {
        private String endtime;
        private String harvestinfo;
        private String mac;
        private String nutrientdiddate;
        /**
         * nutrientdiddate and nutrientperiod are both strings, so working out a next date from
         * them needs the caller to parse both; nothing here validates either.
         */
        private String nutrientperiod;
        private List<Photos> photos;
        private String plantid;
        private String plantname;
        private String seedpotkit;
        private String starttime;
        private String workmode;

        public String getEndtime() {
            return endtime;
        }

        public String getHarvestinfo() {
            return harvestinfo;
        }

        public String getMac() {
            return mac;
        }

        public String getNutrientdiddate() {
            return nutrientdiddate;
        }

        public String getNutrientperiod() {
            return nutrientperiod;
        }

        /**
         * Returns the stored list reference, null when unset, so callers iterating it must guard
         * against null.
         */
        public List<Photos> getPhotos() {
            return photos;
        }

        public String getPlantid() {
            return plantid;
        }

        public String getPlantname() {
            return plantname;
        }

        public String getSeedpotkit() {
            return seedpotkit;
        }

        public String getStarttime() {
            return starttime;
        }

        public String getWorkmode() {
            return workmode;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }

        public void setHarvestinfo(String harvestinfo) {
            this.harvestinfo = harvestinfo;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setNutrientdiddate(String nutrientdiddate) {
            this.nutrientdiddate = nutrientdiddate;
        }

        public void setNutrientperiod(String nutrientperiod) {
            this.nutrientperiod = nutrientperiod;
        }

        /**
         * Stores the given list as is; the Plant then shares it with the caller.
         */
        public void setPhotos(List<Photos> photos) {
            this.photos = photos;
        }

        public void setPlantid(String plantid) {
            this.plantid = plantid;
        }

        public void setPlantname(String plantname) {
            this.plantname = plantname;
        }

        public void setSeedpotkit(String seedpotkit) {
            this.seedpotkit = seedpotkit;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        public void setWorkmode(String workmode) {
            this.workmode = workmode;
        }
    }

    /**
     * Mirrors Light in shape, with frequency and runtime in place of ontime and offtime alongside
     * mode, mac, updatetime and the same twelve timer slots.
     */
    public static class Water {
        private String frequency;
        private String mac;
        private String mode;
        private String runtime;
        private String timer1;
        private String timer10;
        private String timer11;
        private String timer12;
        private String timer2;
        private String timer3;
        private String timer4;
        private String timer5;
        private String timer6;
        private String timer7;
        private String timer8;
        private String timer9;
        private String updatetime;

        /**
         * frequency and runtime are strings, so any interval or duration arithmetic requires
         * parsing them first; a null value means they were never set.
         */
        public String getFrequency() {
            return frequency;
        }

        public String getMac() {
            return mac;
        }

        public String getMode() {
            return mode;
        }

        public String getRuntime() {
            return runtime;
        }

        public String getTimer1() {
            return timer1;
        }

        public String getTimer10() {
            return timer10;
        }

        public String getTimer11() {
            return timer11;
        }

        public String getTimer12() {
            return timer12;
        }

        public String getTimer2() {
            return timer2;
        }

        public String getTimer3() {
            return timer3;
        }

        public String getTimer4() {
            return timer4;
        }

        public String getTimer5() {
            return timer5;
        }

        public String getTimer6() {
            return timer6;
        }

        public String getTimer7() {
            return timer7;
        }

        public String getTimer8() {
            return timer8;
        }

        public String getTimer9() {
            return timer9;
        }

        public String getUpdatetime() {
            return updatetime;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        /**
         * Water's mac is set separately from Light's and the top-level one.
         */
        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setRuntime(String runtime) {
            this.runtime = runtime;
        }

        public void setTimer1(String timer1) {
            this.timer1 = timer1;
        }

        public void setTimer10(String timer10) {
            this.timer10 = timer10;
        }

        public void setTimer11(String timer11) {
            this.timer11 = timer11;
        }

        public void setTimer12(String timer12) {
            this.timer12 = timer12;
        }

        public void setTimer2(String timer2) {
            this.timer2 = timer2;
        }

        public void setTimer3(String timer3) {
            this.timer3 = timer3;
        }

        public void setTimer4(String timer4) {
            this.timer4 = timer4;
        }

        public void setTimer5(String timer5) {
            this.timer5 = timer5;
        }

        public void setTimer6(String timer6) {
            this.timer6 = timer6;
        }

        public void setTimer7(String timer7) {
            this.timer7 = timer7;
        }

        public void setTimer8(String timer8) {
            this.timer8 = timer8;
        }

        public void setTimer9(String timer9) {
            this.timer9 = timer9;
        }

        public void setUpdatetime(String updatetime) {
            this.updatetime = updatetime;
        }
    }

    /**
     * Element type of Sc910.plants: field for field the same as Plant but a distinct class, so a
     * Plant object cannot be added to that list without copying.
     */
    public static class Plants {
        private String endtime;
        private String harvestinfo;
        private String mac;
        private String nutrientdiddate;
        private String nutrientperiod;
        private List<Photos> photos;
        private String plantid;
        private String plantname;
        private String seedpotkit;
        private String starttime;
        private String workmode;

        public String getEndtime() {
            return endtime;
        }

        public String getHarvestinfo() {
            return harvestinfo;
        }

        public String getMac() {
            return mac;
        }

        public String getNutrientdiddate() {
            return nutrientdiddate;
        }

        public String getNutrientperiod() {
            return nutrientperiod;
        }

        /**
         * Returns the shared list reference, or null when never set.
         */
        public List<Photos> getPhotos() {
            return photos;
        }

        public String getPlantid() {
            return plantid;
        }

        public String getPlantname() {
            return plantname;
        }

        public String getSeedpotkit() {
            return seedpotkit;
        }

        public String getStarttime() {
            return starttime;
        }

        public String getWorkmode() {
            return workmode;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }

        public void setHarvestinfo(String harvestinfo) {
            this.harvestinfo = harvestinfo;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setNutrientdiddate(String nutrientdiddate) {
            this.nutrientdiddate = nutrientdiddate;
        }

        public void setNutrientperiod(String nutrientperiod) {
            this.nutrientperiod = nutrientperiod;
        }

        /**
         * Keeps the caller's list, so both sides see later additions or removals.
         */
        public void setPhotos(List<Photos> photos) {
            this.photos = photos;
        }

        public void setPlantid(String plantid) {
            this.plantid = plantid;
        }

        public void setPlantname(String plantname) {
            this.plantname = plantname;
        }

        public void setSeedpotkit(String seedpotkit) {
            this.seedpotkit = seedpotkit;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        /**
         * workmode is kept per entry and is independent of Sc910.runmode and the mode fields of
         * Light and Water; setting one never updates the others.
         */
        public void setWorkmode(String workmode) {
            this.workmode = workmode;
        }
    }
}
