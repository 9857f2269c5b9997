package com.lorlezo.iSnap2.models.api;

import java.io.Serializable;

/**
 * Coordinates of a picture in decimal degrees, kept as strings. It is part of the Serializable
 * PictureToUploadModel, so it must be Serializable as well.
 */
public class LocationModel implements Serializable {
    private String latitude, longitude;

    public LocationModel() {
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LocationModel{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
