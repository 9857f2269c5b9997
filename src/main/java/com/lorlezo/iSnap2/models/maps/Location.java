package com.lorlezo.iSnap2.models.maps;

/**
 * The coordinates of a place: {"lat":double,"lng":double}.
 */
public class Location {
    private double lat, lng;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
