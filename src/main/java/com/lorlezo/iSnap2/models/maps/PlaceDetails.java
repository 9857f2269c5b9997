package com.lorlezo.iSnap2.models.maps;

/**
 * Place details response: {"status","result":{...}}.
 */
public class PlaceDetails {
    private Result result;

    public Result getResult() {
        return result;
    }
}
