/*
 * Holds an article list response: err, an int reason and a list of Rest entries. Each entry has an
 * int isHot, an image string, an int id, titme, title and content.
 */
package com.CloudGarden.CloudGardenPlus.community.jsonbean;

import java.util.List;

public class JsonGetArticleOfUser {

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
     * Inner, non-static class, so building one directly needs an enclosing JsonGetArticleOfUser
     * instance.
     */
    public class Rest {

        /**
         * isHot is an int, not a boolean, and reads 0 when unset.
         */
        private int isHot;
        private String imageUrls;
        private int id;
        /**
         * titme and title are separate fields with their own accessors; setting one leaves the
         * other unchanged.
         */
        private String titme;
        private String title;
        private String content;

        public int getIsHot() {
            return isHot;
        }

        public String getImageUrls() {
            return imageUrls;
        }

        public int getId() {
            return id;
        }

        public String getTitme() {
            return titme;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public void setIsHot(int isHot) {
            this.isHot = isHot;
        }

        public void setImageUrls(String imageUrls) {
            this.imageUrls = imageUrls;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitme(String titme) {
            this.titme = titme;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
