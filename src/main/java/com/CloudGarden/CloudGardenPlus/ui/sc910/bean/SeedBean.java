/*
 * Holds the id, name and image of each supported plant, as read-only fields filled from the reply.
 */
package com.CloudGarden.CloudGardenPlus.ui.sc910.bean;

/** A plant the cloud supports (get/supported/plants). */
public class SeedBean {
    private String Id;
    private String Name;
    private String Image;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getImage() {
        return Image;
    }
}
