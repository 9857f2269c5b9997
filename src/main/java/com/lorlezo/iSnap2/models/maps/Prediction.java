/*
 * Read-only autocomplete suggestion.
 */
package com.lorlezo.iSnap2.models.maps;

import com.google.gson.annotations.SerializedName;

/**
 * One autocomplete suggestion: {"description","place_id"}.
 */
public class Prediction {
    private String description;
    /**
     * Gson maps the JSON key place_id onto this camelCase field; without the annotation it would
     * stay null.
     */
    @SerializedName("place_id")
    private String placeId;

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }
}
