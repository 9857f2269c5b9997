/*
 * Exposes one permission name as a string constant inside a nested permission class.
 */
package com.lorlezo.iSnap2;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.lorlezo.iSnap2.permission.MAPS_RECEIVE";
    }
}
