/*
 * Read-only holder of the server id returned for a picture.
 */
package com.lorlezo.iSnap2.models.api.responses;

/**
 * Upload and update response: {"pictureId":"server id"}.
 */
public class PicturePostResponseModel {
    private String pictureId;

    public String getPictureId() {
        return pictureId;
    }

    @Override
    public String toString() {
        // A missing id prints as pictureId='null', with the quotes.
        return "PicturePostResponseModel{pictureId='" + pictureId + "'}";
    }
}
