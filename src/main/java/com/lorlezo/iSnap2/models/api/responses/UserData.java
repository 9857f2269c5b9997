/*
 * Read-only user profile from the server. Its seven string fields have only getters, so each stays
 * null unless filled directly, and callers must expect null for any of them, such as a missing
 * address.
 */
package com.lorlezo.iSnap2.models.api.responses;

/**
 * User data response: {"id","username","email","firstName","lastName","address","phoneNumber"}.
 */
public class UserData {
    private String id, username, email, firstName, lastName, address, phoneNumber;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
