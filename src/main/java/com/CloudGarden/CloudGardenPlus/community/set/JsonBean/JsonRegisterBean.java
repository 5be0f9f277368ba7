/*
 * Carries email, password and VerificationCode strings with setters only; no getter reads them
 * back.
 */
package com.CloudGarden.CloudGardenPlus.community.set.JsonBean;

public class JsonRegisterBean {
    private String email;
    private String password;
    private String VerificationCode;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerificationCode(String VerificationCode) {
        this.VerificationCode = VerificationCode;
    }
}
