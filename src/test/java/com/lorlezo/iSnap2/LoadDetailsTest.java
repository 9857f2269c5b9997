package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The details of the last uploaded picture (description, category, keywords) put on the current one. */
@RunWith(RobolectricTestRunner.class)
public class LoadDetailsTest extends AppTestBase {

    private static final String DESCRIPTION = "Blue sky over a green field";

    @Test
    public void reusesTheLastUploadedDetails() throws Exception {
        MainActivity main = launchLoggedIn();
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        runStartedServices();
        waitUntil("the server's categories", () -> db.selectImageCategories().size() == 12);

        // The first picture is described and uploaded.
        PictureToUploadModel first = addPictureWithCamera(main, null, 0x3366CC, 0x33AA33);
        type(main, R.id.upload_details_edit_description, DESCRIPTION);
        selectCategory(main, "Travel & Landmarks");
        main.findViewById(R.id.upload_submit_button).performClick();
        idle();
        runStartedServices();
        waitUntil("the upload", () -> db.selectPictureToUploadModel(first.getFilePath()).getApiId() != null);

        // The second, red picture gets its own keywords and category. This time the user allows the
        // location only when the camera flow asks; that flow leaves MainActivity without its current
        // fragment, so "load details" has to find the list by its tag.
        PictureToUploadModel second = addPictureAllowingLocation(main, 0xDD2222, 0xDD2222);
        Fragment secondScreen = main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        assertEquals("Abstract", ((Spinner) main.findViewById(R.id.upload_image_categories_spinner)).getSelectedItem().toString());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_upload_load_details, 0));
        idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fill in the details of the last picture you uploaded?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The details screen opens again for the picture and selects its category once the picture is loaded.
        waitUntil("the details screen again", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
            return shown instanceof UploadDetailsFragment && shown != secondScreen && shown.getView() != null
                    && ((Spinner) shown.getView().findViewById(R.id.upload_image_categories_spinner))
                    .getSelectedItemPosition() > 0;
        });
        assertEquals("Travel & Landmarks",
                ((Spinner) main.findViewById(R.id.upload_image_categories_spinner)).getSelectedItem().toString());
        assertEquals(DESCRIPTION, ((EditText) main.findViewById(R.id.upload_details_edit_description)).getText().toString());
        assertEquals("Keywords: 9", ((TextView) main.findViewById(R.id.upload_keywords_label)).getText().toString());
        PictureToUploadModel row = db.selectPictureToUploadModel(second.getFilePath());
        assertEquals(DESCRIPTION, row.getDescription());
        assertEquals("Travel & Landmarks", row.getImageCategoryName());
        assertEquals(db.selectPictureToUploadModel(first.getFilePath()).getKeyWords(), row.getKeyWords());
        assertNotEquals(second.getKeyWords(), row.getKeyWords());
    }

    private static void selectCategory(MainActivity main, String category) {
        Spinner spinner = main.findViewById(R.id.upload_image_categories_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (category.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no category " + category);
    }

    /**
     * Another camera picture (after addPictureWithCamera set up the camera app), this time with the
     * location not yet allowed: the app asks, the user permits it, then the camera app runs. Returns
     * the picture's row once the details screen has its keyword suggestions.
     */
    private static PictureToUploadModel addPictureAllowingLocation(MainActivity main, int top, int bottom)
            throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(main.getApplication()).denyPermissions(location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.7697);
        fix.setLongitude(23.5899);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);

        chooseCameraApp(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();

        // A camera's 12-megapixel photo: as on a device, the details screen lays out its views before
        // the picture is decoded.
        return takePhoto(main, 4000, 3000, top, bottom);
    }
}
