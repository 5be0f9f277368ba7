/*
 * Holds the response for a user's posts: err, an int reason and a list of Rest entries. Each Rest
 * carries one post's counters (commentNumber, isGoodNumber, readNumber), its type id, title,
 * content, time string, image string, author details and ids.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

import java.util.List;

public class JosnGetUserCommPost {

    private String err;
    private int reason;
    private List<Rest> rest;

    public String getErr() {
        return err;
    }

    public int getReason() {
        return reason;
    }

    public List<Rest> getRest() {
        return rest;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setRest(List<Rest> rest) {
        this.rest = rest;
    }

    /**
     * Inner, non-static class: building one directly needs an enclosing JosnGetUserCommPost, as in
     * outer.new Rest().
     */
    public class Rest {

        /**
         * The three counters are ints that read 0 when unset, so a real 0 cannot be told apart
         * from a missing value.
         */
        private int commentNumber;
        /**
         * postTypeID is an int here but a String in JsonAddPost.
         */
        private int postTypeID;
        private String time;
        private String content;
        private int isGoodNumber;
        /**
         * imagesUrls is one String, while other beans in this package name the same kind of field
         * imageUrls or imageUrl.
         */
        private String imagesUrls;
        private String userImageUrl;
        private String userName;
        /**
         * postid and userID are ints here, while JosnAddComment and JsonAddPost hold their post
         * and user ids as Strings, so passing values between them needs a conversion.
         */
        private int postid;
        private String title;
        private int readNumber;
        private int userID;

        public int getCommentNumber() {
            return commentNumber;
        }

        public int getPostTypeID() {
            return postTypeID;
        }

        public String getTime() {
            return time;
        }

        public String getContent() {
            return content;
        }

        public int getIsGoodNumber() {
            return isGoodNumber;
        }

        public String getImagesUrls() {
            return imagesUrls;
        }

        public String getUserImageUrl() {
            return userImageUrl;
        }

        public String getUserName() {
            return userName;
        }

        public int getPostid() {
            return postid;
        }

        public String getTitle() {
            return title;
        }

        public int getReadNumber() {
            return readNumber;
        }

        public int getUserID() {
            return userID;
        }

        public void setCommentNumber(int commentNumber) {
            this.commentNumber = commentNumber;
        }

        public void setPostTypeID(int postTypeID) {
            this.postTypeID = postTypeID;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setIsGoodNumber(int isGoodNumber) {
            this.isGoodNumber = isGoodNumber;
        }

        public void setImagesUrls(String imagesUrls) {
            this.imagesUrls = imagesUrls;
        }

        public void setUserImageUrl(String userImageUrl) {
            this.userImageUrl = userImageUrl;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setPostid(int postid) {
            this.postid = postid;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setReadNumber(int readNumber) {
            this.readNumber = readNumber;
        }

        public void setUserID(int userID) {
            this.userID = userID;
        }
    }
}
