/*
 * Keeps a few app flags in the default SharedPreferences behind a lazily created singleton. The
 * first getInstance call decides which context the preferences come from, and later contexts are
 * ignored. Each setter uses commit, which writes synchronously before returning.
 */
package com.lorlezo.iSnap2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Singleton class to handle user flags in shared preferences
 */
public class SharedPrefsManager {

    //region Variables
    private static SharedPrefsManager instance = null;
    private static final String SESSION_ID = "S3S";
    private static final String APP_REGISTERED = "IsRegistered";
    private static final String FIRST_START = "FST";
    private static final String NAV_DRAWER_LEARNED = "NavDrawer";
    private static final String LAST_SCREEN_ACTIVE = "LastScreen";

    /**
     * These are public keys that callers pass to getFlag and setFlag, which default to false when
     * unset.
     */
    public static final String MAIN_ACTIVITY_RUNNING = "MainActivityRunning";
    public static final String FULL_IMAGE_VIEW_NOTICE = "FullImageViewDialogShowed";

    private SharedPreferences prefs = null;
    //endregion

    private SharedPrefsManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //region Getters and Setters
    public static SharedPrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefsManager(context);
        }

        return instance;
    }

    public void setFirstStarted() {
        // The flag is stored inverted: isFirstStart reads true until this writes false.
        prefs.edit().putBoolean(FIRST_START, false).commit();
    }

    public boolean isFirstStart() {
        return prefs.getBoolean(FIRST_START, true);
    }

    public void setNavigationDrawerLearned() {
        prefs.edit().putBoolean(NAV_DRAWER_LEARNED, true).commit();
    }

    public boolean getNavigationDrawerLearned() {
        return prefs.getBoolean(NAV_DRAWER_LEARNED, false);
    }

    public EnumTypes.LastScreen getLastScreenPosition() {
        try {
            // An unset key passes code 100 to getLastScreenByCode; any exception from the lookup
            // is turned into a null result.
            return EnumTypes.LastScreen.getLastScreenByCode(prefs.getInt(LAST_SCREEN_ACTIVE, 100));
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastScreenPosition(EnumTypes.LastScreen lastScreen) {
        // lastScreen must not be null, since its code is read before storing.
        prefs.edit().putInt(LAST_SCREEN_ACTIVE, lastScreen.getCode()).commit();
    }

    public boolean getFlag(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
    //endregion

}
