/*
 * Holds a comment list response: an int reason, an err string and a list of Rest entries. Each
 * Rest describes one comment: its author's id, name, image link and email, its content and time,
 * its own int id and oncommentID.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

import java.util.List;

public class JsonGetComment2 {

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
     * Inner, non-static class; building one directly needs an enclosing instance, as in outer.new
     * Rest().
     */
    public class Rest {

        /**
         * userID and id are ints here, while JosnAddComment keeps userID and commentID as Strings.
         */
        private int userID;
        private String time;
        private String username;
        /**
         * oncommentID is an int separate from id and reads 0 when unset.
         */
        private int oncommentID;
        private String content;
        private int id;
        private String userImageUrl;
        private String userEmail;

        public int getUserID() {
            return userID;
        }

        public String getTime() {
            return time;
        }

        public String getUsername() {
            return username;
        }

        public int getOncommentID() {
            return oncommentID;
        }

        public String getContent() {
            return content;
        }

        public int getId() {
            return id;
        }

        public String getUserImageUrl() {
            return userImageUrl;
        }

        public String getUserEmail() {
            return userEmail;
        }

        public void setUserID(int userID) {
            this.userID = userID;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setOncommentID(int oncommentID) {
            this.oncommentID = oncommentID;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setUserImageUrl(String userImageUrl) {
            this.userImageUrl = userImageUrl;
        }

        public void setUserEmail(String userEmail) {
            this.userEmail = userEmail;
        }
    }
}
