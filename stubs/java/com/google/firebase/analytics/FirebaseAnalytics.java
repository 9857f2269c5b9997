/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), NOT the real library:
 * no registry here serves it. Only the members the app calls exist. Events are written to the
 * log and kept in memory (LOGGED_EVENTS) so tests can read them; nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String LOG_TAG = "FirebaseAnalytics";

    /** Every event logged since the class was loaded, oldest first. Tests may read or clear it. */
    public static final List<LoggedEvent> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<>());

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
     * Records the event (a copy of its parameters) and logs it.
     */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        LOGGED_EVENTS.add(new LoggedEvent(name, copy));
        Log.i(LOG_TAG, "Event " + name + " " + copy);
    }

    /** One recorded event. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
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
