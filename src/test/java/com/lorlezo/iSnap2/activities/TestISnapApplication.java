package com.lorlezo.iSnap2.activities;

import android.content.pm.ProviderInfo;

import com.facebook.internal.FacebookInitProvider;

/**
 * Robolectric takes this class in place of the manifest's ISnapApplication (its "Test" prefix rule).
 * A device creates the manifest's content providers before Application.onCreate; Robolectric creates
 * none, so this starts FacebookInitProvider first, as the device would, and then runs the app's own
 * onCreate unchanged.
 */
public class TestISnapApplication extends ISnapApplication {

    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".FacebookInitProvider";
        new FacebookInitProvider().attachInfo(this, info);
        super.onCreate();
    }
}
