package com.lorlezo.iSnap2.models.maps;

/**
 * The place of a details response: {"geometry":{...}}.
 */
public class Result {
    private Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }
}
