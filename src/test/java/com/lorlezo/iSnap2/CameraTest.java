/*
 * Drives the main screen's camera flow under Robolectric: each test logs in, starts a capture
 * through the base-class helpers, and checks the saved picture row and its card in the list. The
 * GPS state decides the path. With a location fix, the camera intent goes out at once. With GPS
 * off, a dialog offers the location settings, and what the app finds when that screen returns
 * leads back to the dialog or straight to the camera. The third test recreates the activity while
 * a capture is pending, then hands the photo to the new instance.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.fragments.MainViewFragment;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

/** A picture from a camera app, with the current position when GPS is on, without it when GPS is off. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends AppTestBase {

    @Test
    public void takesAPictureWithTheCurrentLocation() throws Exception {
        MainActivity main = launchLoggedIn();
        // The fix reports 46.7712, 23.6236, so the returned row must hold exactly those digits as
        // the strings compared below.
        PictureToUploadModel picture = addPictureWithCamera(main, fix(46.7712, 23.6236), 0x4a90d9, 0x3c8d2f);

        assertEquals("46.7712", picture.getLatitude());
        assertEquals("23.6236", picture.getLongitude());
        TextView location = main.findViewById(R.id.upload_map_label);
        // With coordinates present, the details screen labels the location as set on the map.
        assertEquals("Location: set on the map", location.getText().toString());
        main.onBackPressed();
        // Back leaves the details screen, and the new card sits at position 0; its status text is
        // compared with the lowercased unfinished string.
        assertEquals(main.getString(R.string.picture_status_unfinished).toLowerCase(), cardStatus(main, 0));
    }

    @Test
    public void takesAPictureWithGpsOff() throws Exception {
        MainActivity main = launchLoggedIn();

        // GPS off, the user takes the photo without turning it on.
        PictureToUploadModel first = addPictureWithCamera(main, null, 0xc0392b, 0x4d4d4d);
        // With no fix, the row is saved with a null latitude, not an empty or zero value.
        assertNull(first.getLatitude());
        main.onBackPressed();
        idle();

        // GPS off, the user opens the location settings, comes back with GPS still off and takes the photo.
        chooseCameraApp(main);
        // The positive button of the GPS dialog opens the system location settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen must be started with request code 1003; receiveResult below hands
        // the result back on this same intent.
        assertEquals(1003, settings.requestCode);
        // The result code is CANCELED here and again in the third case, so the app has to decide
        // from the GPS provider's state, not from the code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        // GPS is still off, so the dialog shows again; its negative button goes on to the camera
        // without a location.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        takePhoto(main, 800, 600, 0xf5f0e6, 0xe67e22);
        main.onBackPressed();
        idle();

        // GPS off, the user turns it on in the location settings: back in the app the camera opens.
        chooseCameraApp(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        settings = shadowOf(main).getNextStartedActivityForResult();
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        // The provider is enabled and a fix simulated before the result arrives, so the app's
        // check on return finds GPS on and a location available.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(46.7712, 23.6236));
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        // No dialog is answered this time: the camera opened directly on return, and the photo
        // carries the simulated latitude.
        assertEquals("46.7712", takePhoto(main, 800, 600, 0x2e86c1, 0xf4d03f).getLatitude());
        main.onBackPressed();
        // Three captures in this test, one per scenario, give three cards.
        assertEquals(3, cards(main).getAdapter().getItemCount());
    }

    @Test
    public void takesAPictureWhileTheScreenIsRecreated() throws Exception {
        MainActivity main = launchLoggedIn();
        addPictureWithCamera(main, fix(46.7712, 23.6236), 0x4a90d9, 0x3c8d2f);
        main.onBackPressed();
        idle();

        // GPS is on: the camera app opens at once, and the device rotates while it is in front.
        chooseCameraApp(main);
        // The capture intent is taken before recreation so that its EXTRA_OUTPUT URI is still
        // known once the old instance is gone.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        MainActivity recreated = recreate(main);
        // Restoring state after recreation must leave exactly one MainViewFragment, not add a
        // second copy.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MainViewFragment).count());

        // The test writes the JPEG itself to the URI the app chose, through the recreated
        // activity's resolver, as the camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = recreated.getContentResolver().openOutputStream(output)) {
            writeJpeg(out, 800, 600, 0xf5f0e6, 0xe67e22);
        }
        // The result goes straight to the recreated instance with request code 1001 and no data
        // Intent, so the app must find the picture from the output URI, not from result data.
        shadowOf(recreated).callOnActivityResult(1001, Activity.RESULT_OK, null);
        // Polls until the details screen fills the container and a database row's file path ends
        // with the URI's last segment, which ties that row to this capture.
        waitUntil("the details screen of the new picture", () -> recreated.getSupportFragmentManager()
                .findFragmentById(R.id.container_layout) instanceof UploadDetailsFragment
                && DatabaseHandler.getInstance(recreated).selectPictureToUploadModels().stream()
                .anyMatch(row -> row.getFilePath().endsWith(output.getLastPathSegment())));
    }

    private static RecyclerView cards(MainActivity main) {
        // The list fills asynchronously, so this polls until the RecyclerView exists and has laid
        // out at least one child; only then can getChildAt return a card.
        waitUntil("the picture list", () -> {
            RecyclerView list = main.findViewById(R.id.main_recycler_view);
            return list != null && list.getChildCount() > 0;
        });
        return main.findViewById(R.id.main_recycler_view);
    }

    private static String cardStatus(MainActivity main, int position) {
        // getChildAt counts laid-out views, so the position must be among the cards on screen.
        View card = cards(main).getChildAt(position);
        return ((TextView) card.findViewById(R.id.text_status)).getText().toString();
    }

    /** A fresh GPS fix, as the device's receiver reports it. */
    private static Location fix(double latitude, double longitude) {
        // The wall clock and the elapsed-realtime clock are both set to now, so the fix reads as
        // current by either measure.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
