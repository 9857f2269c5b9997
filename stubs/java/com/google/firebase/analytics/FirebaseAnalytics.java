/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), NOT the real library:
 * no registry here serves it. Only the members the app calls exist. Events are written to the
 * log, where tests can read them; nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String LOG_TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs the event.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(LOG_TAG, "Event " + name + " " + params);
    }

    /** Event names, with the real library's values. */
    public static class Event {
        public static final String APP_OPEN = "app_open";

        protected Event() {
        }
    }

    /** Parameter names, with the real library's values. */
    public static class Param {
        public static final String CONTENT_TYPE = "content_type";

        protected Param() {
        }
    }
}
