package com.lorlezo.iSnap2.models.api.responses;

/**
 * Login response: {"id":"photographer id"}. A blank id means the login failed.
 */
public class ApiResponseLogin {
    private String id;

    public String getId() {
        return id;
    }
}
