/*
 * Holds one comment's fields as plain getter/setter properties: author id, post id, text, an int
 * timestamp, the author's display name and image link, and the comment id. No field is checked or
 * given a default, so unset Strings read as null and the timestamp reads as 0.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

public class JosnAddComment {

    private String userID;
    private String postid;
    private String content;
    /**
     * An int holds values only up to 2147483647, so millisecond epoch values do not fit.
     */
    private int timeStamp;
    private String username;
    private String userImageUrl;
    private String commentID;

    public String getUserID() {
        return userID;
    }

    public String getPostid() {
        return postid;
    }

    public String getContent() {
        return content;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public String getUsername() {
        return username;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public String getCommentID() {
        return commentID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public void setCommentID(String commentID) {
        this.commentID = commentID;
    }
}
