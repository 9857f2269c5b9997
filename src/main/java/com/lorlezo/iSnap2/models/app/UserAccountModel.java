package com.lorlezo.iSnap2.models.app;

/**
 * Account data sent to the backend to register or to log in, by e-mail or by Facebook.
 */
public class UserAccountModel {
    private String email, username, password, firstName, lastName;
    /**
     * "Yes" for a photographer account.
     */
    private String photographerStatus;
    private String fbUserId, fbAccessToken;

    public UserAccountModel() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * For a login this holds the username or the e-mail the user typed.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhotographerStatus() {
        return photographerStatus;
    }

    public void setPhotographerStatus(String photographerStatus) {
        this.photographerStatus = photographerStatus;
    }

    public String getFbUserId() {
        return fbUserId;
    }

    public void setFbUserId(String fbUserId) {
        this.fbUserId = fbUserId;
    }

    public String getFbAccessToken() {
        return fbAccessToken;
    }

    public void setFbAccessToken(String fbAccessToken) {
        this.fbAccessToken = fbAccessToken;
    }
}
