/*
 * Holds a bug-list response: an int reason, an err string and a list of Rest entries. Each entry
 * describes one report with its author, text, time, int type, image string and ids. Unset fields
 * read as null for objects and 0 for ints, and the rest list is null when unset.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

import java.util.List;

public class JosnGetBug {

    private int reason;
    private String err;
    private List<Rest> rest;

    public int getReason() {
        return reason;
    }

    public String getErr() {
        return err;
    }

    public List<Rest> getRest() {
        return rest;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setRest(List<Rest> rest) {
        this.rest = rest;
    }

    /**
     * Rest is an inner, non-static class, so code that creates one directly needs an enclosing
     * instance, as in outer.new Rest().
     */
    public class Rest {

        private String userName;
        private String conetn;
        private String time;
        private int bugType;
        private String userImageUrl;
        /**
         * userID and id are ints here, while JosnAddComment stores userID as a String.
         */
        private int userID;
        private int id;

        public String getImageUrls() {
            return imageUrls;
        }

        public void setImageUrls(String imageUrls) {
            this.imageUrls = imageUrls;
        }

        /**
         * imageUrls holds one String rather than a list and is declared below its own accessors.
         */
        private String imageUrls;

        public String getUserName() {
            return userName;
        }

        public String getConetn() {
            return conetn;
        }

        public String getTime() {
            return time;
        }

        public int getBugType() {
            return bugType;
        }

        public String getUserImageUrl() {
            return userImageUrl;
        }

        public int getUserID() {
            return userID;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setConetn(String conetn) {
            this.conetn = conetn;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setBugType(int bugType) {
            this.bugType = bugType;
        }

        public void setUserImageUrl(String userImageUrl) {
            this.userImageUrl = userImageUrl;
        }

        public void setUserID(int userID) {
            this.userID = userID;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
