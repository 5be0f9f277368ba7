/*
 * Gson fills these classes by field name, so each capitalised field must match its JSON key
 * exactly, for example "GardenName" or "Mac". DataBean and DevicesBean are Serializable so a
 * garden, with its devices, can be put in an Intent extra.
 */
package com.CloudGarden.CloudGardenPlus.ui.SceneActivity.bean;

import java.io.Serializable;
import java.util.List;

/** The cloud's get/gardens reply: its Data lists the account's gardens. */
public class SceneBean {
    private List<DataBean> Data;

    public List<DataBean> getData() {
        return Data;
    }

    /** A garden and the devices bound to it. */
    public static class DataBean implements Serializable {
        private String GardenName;
        private String Location;
        /**
         * When the JSON has no IsVacationMode key, Gson leaves this at false.
         */
        private boolean IsVacationMode;
        private List<DevicesBean> Devices;

        public String getGardenName() {
            return GardenName;
        }

        public String getLocation() {
            return Location;
        }

        public boolean getIsVacationMode() {
            return IsVacationMode;
        }

        public List<DevicesBean> getDevices() {
            return Devices;
        }

        public static class DevicesBean implements Serializable {
            private String Mac;
            private String DeviceType;
            private String ZoneName;

            public String getMac() {
                return Mac;
            }

            public String getDeviceType() {
                return DeviceType;
            }

            public String getZoneName() {
                return ZoneName;
            }
        }
    }
}
