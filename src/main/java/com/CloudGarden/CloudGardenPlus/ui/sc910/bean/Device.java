package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

/** The cloud's Device/Update reply: the stored device under "Data". */
public class Device {
    private DataBean Data;

    public DataBean getData() {
        return Data;
    }

    public static class DataBean {
        private String JsonData;

        public String getJsonData() {
            return JsonData;
        }
    }
}
