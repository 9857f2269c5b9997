/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete of the retired
 * play-services-places (legacy Places SDK), NOT the real library: no registry here serves it.
 * Only the members the app calls. It reads the picker's result from plain Intent extras:
 *   "place_name"     (String)  the chosen place's name          -> getPlace
 *   "status"         (Parcelable com.google.android.gms.common.api.Status) -> getStatus
 *   "status_message" (String)  used when there is no "status": error status with that message
 */
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {

    /** Result code of the picker when it failed (same value as the real library). */
    public static final int RESULT_ERROR = 2;

    private static final String EXTRA_PLACE_NAME = "place_name";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_STATUS_MESSAGE = "status_message";

    private PlaceAutocomplete() {
    }

    /**
     * The place chosen in the picker, or null when the result has none.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_PLACE_NAME)) {
            return null;
        }
        final String name = intent.getStringExtra(EXTRA_PLACE_NAME);
        return () -> name;
    }

    /**
     * The picker's status: the "status" extra, else an error status with the "status_message"
     * extra as its message; null without an intent.
     */
    public static Status getStatus(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        Status status = intent.getParcelableExtra(EXTRA_STATUS);
        if (status != null) {
            return status;
        }
        return new Status(CommonStatusCodes.ERROR, intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }
}
