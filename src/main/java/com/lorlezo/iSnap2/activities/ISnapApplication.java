/*
 * Runs once per process before any activity. It installs MultiDex as the base context attaches;
 * onCreate then starts Firebase Analytics and Facebook app-event logging, initializes the network
 * and API helpers and the shared image loader, opens the database once, and logs an app-open
 * event. The activities' ImageLoader.getInstance() calls rely on the loader setup done here.
 */
package com.lorlezo.iSnap2.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorlezo.iSnap2.api.ApiControllerUploadImage;
import com.lorlezo.iSnap2.api.GoogleMapsAPI;
import com.lorlezo.iSnap2.api.NetworkEngine;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.utils.Logging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Defined Application Instance for iSnap2 Application.
 */
public class ISnapApplication extends MultiDexApplication {

    /** Standard Application Method. */
    @Override
    public void onCreate() {
        super.onCreate();

        Logging.info("Application", "Starting iSnap2 application instance.");

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AppEventsLogger.activateApp(this);

        NetworkEngine.init(this);
        ApiControllerUploadImage.init(this);
        GoogleMapsAPI.init(this);

        // Initialize the ImageLoader with configuration..
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());

        // Initialize Database..
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(this);
        // The database is opened for reading and closed right away, so no connection is kept open
        // from here.
        databaseHandler.getReadableDatabase();
        // close database connection..
        databaseHandler.close();

        // The app-open event carries "App Start" as its content type.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "App Start");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Secondary dex files are installed before the superclass attaches the context, ahead of
        // any code that could need classes from them.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }
}
