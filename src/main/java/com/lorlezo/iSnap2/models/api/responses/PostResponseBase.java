package com.lorlezo.iSnap2.models.api.responses;

/**
 * Base of the POST responses: {"message":"success text"}.
 */
public class PostResponseBase {
    private String message;

    public String getMessage() {
        return message;
    }
}
