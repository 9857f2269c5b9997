/*
 * Stand-in for com.google.android.gms.location.places.Place of the retired play-services-places
 * (legacy Places SDK), NOT the real library: no registry here serves it. Only getName(), the
 * member the app calls.
 */
package com.google.android.gms.location.places;

public interface Place {

    /** The place's name. */
    CharSequence getName();
}
