/*
 * Gathers the fields of a new post as plain properties with no checks: author id, languageCod,
 * atUserID, an int timestamp, title, image and author image links, postTypeID and content. Every
 * id here is a String, unlike the int ids in the post list beans.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

public class JsonAddPost {

    private String userID;
    private String languageCod;
    private String atUserID;
    /**
     * An int timestamp tops out at 2147483647, so millisecond epoch values do not fit.
     */
    private int timeStamp;
    private String title;
    private String imageUrl;
    private String userImageUrl;
    /**
     * postTypeID is a String here, while JosnGetUserCommPost.Rest stores it as an int.
     */
    private String postTypeID;
    private String content;

    public String getUserID() {
        return userID;
    }

    public String getLanguageCod() {
        return languageCod;
    }

    public String getAtUserID() {
        return atUserID;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public String getPostTypeID() {
        return postTypeID;
    }

    public String getContent() {
        return content;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setLanguageCod(String languageCod) {
        this.languageCod = languageCod;
    }

    public void setAtUserID(String atUserID) {
        this.atUserID = atUserID;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public void setPostTypeID(String postTypeID) {
        this.postTypeID = postTypeID;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
