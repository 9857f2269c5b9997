package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.FacebookSdk;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.lorlezo.iSnap2.activities.ISnapApplication;
import com.lorlezo.iSnap2.activities.LoginActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** App start: ISnapApplication.onCreate, which runs before the launcher's screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    /**
     * A device starts the app in a fresh process. Here earlier tests in this JVM may have left
     * Facebook's activity tracker running for their own Application (AppTestBase drops the app's
     * singletons); it is stopped so that this start has to set it up again.
     */
    @BeforeClass
    public static void freshProcess() {
        ((AtomicBoolean) ReflectionHelpers.getStaticField(ActivityLifecycleTracker.class, "tracking")).set(false);
    }

    @Test
    public void appStartLogsTheStartAndSetsUpFacebookImagesAndTheDatabase() throws Exception {
        Activity login = launchApp();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(context() instanceof ISnapApplication);

        // The analytics stand-in logs each event it is given; this run's log has the app start.
        List<String> events = new ArrayList<>();
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> events.add(item.msg));
        assertEquals(List.of("Event app_open Bundle[{content_type=App Start}]"), events);

        // activateApp needs the initialised SDK and makes it follow this app's activities.
        assertTrue(FacebookSdk.isInitialized());
        assertSame(login, ActivityLifecycleTracker.getCurrentActivity());

        assertTrue(ImageLoader.getInstance().isInited());

        File file = context().getDatabasePath("_iSnap2.db");
        assertTrue(file.exists());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN (?, ?) ORDER BY name",
                     new String[] {"android_metadata", "sqlite_sequence"})) {
            assertEquals(7, db.getVersion());
            List<String> names = new ArrayList<>();
            while (tables.moveToNext()) {
                names.add(tables.getString(0));
            }
            assertEquals(List.of("ApiPicture", "ImageCategories", "ItemToUpload", "Login", "SavedPictureDetails"), names);
        }
    }
}
