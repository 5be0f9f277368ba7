package com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean;

import java.io.Serializable;

/** A garden as the cloud's get/gardens lists it. */
public class SceneBean {

    public static class DataBean implements Serializable {
        private String GardenName;
        private boolean IsVacationMode;

        public String getGardenName() {
            return GardenName;
        }

        public boolean getIsVacationMode() {
            return IsVacationMode;
        }

        public static class DevicesBean implements Serializable {
            private String Mac;

            public String getMac() {
                return Mac;
            }
        }
    }
}
