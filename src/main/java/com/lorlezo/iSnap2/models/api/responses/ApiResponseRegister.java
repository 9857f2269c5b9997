/*
 * Adds the new photographer id to the fields inherited from PostResponseBase; it stays null when
 * the JSON has no id.
 */
package com.lorlezo.iSnap2.models.api.responses;

/**
 * Register response: {"id":"photographer id","message":"..."}.
 */
public class ApiResponseRegister extends PostResponseBase {
    private String id;

    public String getId() {
        return id;
    }
}
