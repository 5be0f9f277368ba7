// Stand-in for PictureSelector's media types (see ../PictureSelector.java): the app picks images only.
package com.luck.picture.lib.config;

public class PictureMimeType {

    public static int ofImage() {
        return 1;
    }
}
