package com.lorlezo.iSnap2.models.maps;

/**
 * The geometry of a place: {"location":{...}}.
 */
public class Geometry {
    private Location location;

    public Location getLocation() {
        return location;
    }
}
