/*
 * Exercises what the user can do with one picture: skip it from the full-screen view, delete a
 * failed upload from its card's dialog, edit a picture already on the server, and view local and
 * server pictures full screen. The tests share the activity in main and the last full-view launch
 * in fullViewStarted. showPicture sets that launch, and skipsAndDeletesPictures hands its result
 * back to MainActivity. The list is read through cards, position and cardText, which look only at
 * laid-out child views. The server side is checked with plain HTTP requests through getJson and
 * download.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlezo.iSnap2.activities.FullPictureViewActivity;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;
import com.lorlezo.iSnap2.utils.EnumTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Skip or delete a picture, edit an uploaded picture's details, view a picture full screen. */
@RunWith(RobolectricTestRunner.class)
public class PictureActionsTest extends AppTestBase {

    /**
     * Set at the start of each test; the non-static helpers read the list, fragments and menus
     * from it.
     */
    private MainActivity main;
    /**
     * Robolectric does not deliver activity results by itself, so the launch is kept in order to
     * pass the full view's result back to main by hand.
     */
    private ShadowActivity.IntentForResult fullViewStarted;

    @Test
    public void skipsAndDeletesPictures() throws Exception {
        main = launchLoggedIn();
        runStartedServices();
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        waitUntil("the server pictures", () -> db.selectPicturesFromAPI().size() == 3);

        // Skip from the full view.
        PictureToUploadModel skipped = addPictureWithCamera(main, null, 0x4a90d9, 0x3c8d2f);
        FullPictureViewActivity full = showPicture();
        // clickMenuItem returns whether the item was handled, so the assertion also checks that
        // skip is offered in the menu.
        assertTrue(shadowOf(full).clickMenuItem(R.id.picture_menu_skip_image));
        assertTrue(full.isFinishing());
        // Gives MainActivity the finished full view's result code and intent, as a device does
        // when that activity closes.
        shadowOf(main).receiveResult(fullViewStarted.intent, shadowOf(full).getResultCode(),
                shadowOf(full).getResultIntent());
        waitUntil("the list", () -> cards() != null);
        assertFalse(isQueued(db, skipped));
        // Once the skipped picture is gone, the list holds only the three server cards again.
        waitUntil("the server cards only", () -> cards() != null && cards().getAdapter().getItemCount() == 3);

        // Delete in the dialog of a picture whose upload failed.
        PictureToUploadModel deleted = addPictureWithCamera(main, null, 0xc0392b, 0x4d4d4d);
        type(main, R.id.upload_details_edit_description, "A red wall with a grey stripe");
        main.findViewById(R.id.upload_submit_button).performClick();
        idle();
        // With the server stopped, the upload the services run next fails, so the new card at
        // position 0 shows the failed status.
        server.stop();
        runStartedServices();
        waitUntil("the failed card", () -> cards() != null && "upload failed".equals(cardText(0, R.id.text_status)));
        cards().getChildAt(0).findViewById(R.id.content_layout).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A failed upload's dialog puts Delete on the neutral button, which is what the next line
        // presses.
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(isQueued(db, deleted));
        waitUntil("the server cards only", () -> cards() != null && cards().getAdapter().getItemCount() == 3);
    }

    @Test
    public void editsAnUploadedPicture() throws Exception {
        main = launchLoggedIn();
        runStartedServices();
        // The full-size file is saved before the edit so the test can later show that changing the
        // text leaves the stored image unchanged.
        byte[] file = download(serverPicture("202").get("linkFull").getAsString());
        String description = "Red tram on a cobbled street in Prague";

        openServerPicture("Red tram in the old town");
        type(main, R.id.upload_details_edit_description, description);
        main.findViewById(R.id.upload_submit_button).performClick();
        idle();
        runStartedServices();

        waitUntil("the uploaded card", () -> "uploaded".equals(cardText(0, R.id.text_status)));
        assertEquals(description, cardText(0, R.id.text_title));
        JsonObject onServer = serverPicture("202");
        assertEquals(description, onServer.get("title").getAsString());
        assertEquals("Travel & Landmarks", onServer.get("imageCategoryName").getAsString());
        // The category and the five keywords survive an edit that changes only the description.
        assertEquals(5, onServer.getAsJsonArray("keyWords").size());
        assertArrayEquals(file, download(onServer.get("linkFull").getAsString()));
        // A total of three shows the edit updated picture 202 instead of adding a new picture.
        assertEquals(3, serverImages().get("total").getAsInt());
    }

    @Test
    public void showsLocalAndServerPicturesFullScreen() throws Exception {
        main = launchLoggedIn();
        runStartedServices();

        addPictureWithCamera(main, null, 0x4a90d9, 0x3c8d2f);
        // Closed before the picture came: no message shows for it.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_upload_show_picture));
        // This full view is created and destroyed before its picture loads; the dialog count taken
        // next proves it shows no loaded message afterwards.
        Robolectric.buildActivity(FullPictureViewActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .create().destroy();
        // Counting dialogs here lets the check below require exactly one new dialog, the message
        // of the second view.
        int dialogs = ShadowDialog.getShownDialogs().size();
        FullPictureViewActivity localPictureView = showPicture();
        // The width tells the local camera image (800 pixels) apart from the server picture shown
        // later (160 pixels).
        assertEquals(800, shownBitmap(localPictureView).getWidth());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(main.getString(R.string.dialog_message_full_image_view_loaded),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        localPictureView.onBackPressed();
        // Backing out of the full view and then the details screen leaves the list on screen
        // before the server picture is opened.
        main.onBackPressed();

        openServerPicture("Red tram in the old town");
        FullPictureViewActivity serverPictureView = showPicture();
        assertEquals(160, shownBitmap(serverPictureView).getWidth());
    }

    /** The details screen's menu item "show picture": the full view, started for its result. */
    private FullPictureViewActivity showPicture() {
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_upload_show_picture));
        fullViewStarted = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2000, fullViewStarted.requestCode);
        // setup() takes the activity through create, start and resume, so the view is visible and
        // its picture can load.
        return Robolectric.buildActivity(FullPictureViewActivity.class, fullViewStarted.intent).setup().get();
    }

    private static Bitmap shownBitmap(FullPictureViewActivity full) {
        View image = full.findViewById(R.id.full_image_view);
        // Both conditions are needed because the image view can be visible before its bitmap has
        // been set.
        waitUntil("the picture", () -> image.getVisibility() == View.VISIBLE
                && ((android.widget.ImageView) image).getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap();
    }

    /** Taps the server picture's card in the list: its details open in edit mode. */
    private void openServerPicture(String title) {
        // position returns -1 until a card with this title has been laid out.
        waitUntil("the server card", () -> cards() != null && position(title) >= 0);
        cards().getChildAt(position(title)).findViewById(R.id.content_layout).performClick();
        waitUntil("the details screen", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.container_layout) instanceof UploadDetailsFragment);
        // Opening the server picture adds it to the local upload table as row 0, marked editable
        // and Unfinished, as these assertions check.
        PictureToUploadModel edited = DatabaseHandler.getInstance(main).selectPictureToUploadModels().get(0);
        assertTrue(edited.isShouldAllowEdit());
        assertEquals(Integer.valueOf(EnumTypes.UploadStatus.Unfinished.getCode()), edited.getUploadStatus());
    }

    private static boolean isQueued(DatabaseHandler db, PictureToUploadModel picture) {
        // Rows are matched by file path, the key the queued picture was added under.
        return db.selectPictureToUploadModels().stream().anyMatch(row -> row.getFilePath().equals(picture.getFilePath()));
    }

    private RecyclerView cards() {
        RecyclerView list = main.findViewById(R.id.main_recycler_view);
        // Returns null while the list has no laid-out children, so each waitUntil condition can
        // test for both a list and its first cards with one call.
        return list != null && list.getChildCount() > 0 ? list : null;
    }

    private int position(String title) {
        // Only laid-out children are searched, so a title below the visible part of the list is
        // not found and -1 is returned.
        for (int i = 0; i < cards().getChildCount(); i++) {
            if (title.equals(cardText(i, R.id.text_title))) {
                return i;
            }
        }
        return -1;
    }

    private String cardText(int position, int viewId) {
        RecyclerView list = cards();
        // A position past the laid-out children makes getChildAt return null, and the lookup then
        // fails with a NullPointerException.
        return list == null ? null : ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    /** The stand-in's copy of a picture: GET /edd-api/getImageData. */
    private static JsonObject serverPicture(String apiId) throws Exception {
        // image_id selects one picture; the response still wraps it in an images array, which is
        // read at index 0.
        return getJson("getImageData", "&image_id=" + apiId).getAsJsonArray("images").get(0).getAsJsonObject();
    }

    /** The stand-in's list of the photographer's pictures: GET /edd-api/getImages. */
    private static JsonObject serverImages() throws Exception {
        // With no extra parameters, the response's total counts all of photographer 101's
        // pictures.
        return getJson("getImages", "");
    }

    private static JsonObject getJson(String call, String parameters) throws Exception {
        Uri base = Uri.parse(context().getString(R.string.api_base_url));
        // parameters is appended as given, so it must start with & and already be URL-encoded; 101
        // is the logged-in test user.
        String url = base + "/edd-api/" + call + "?key=" + context().getString(R.string.api_key)
                + "&token=" + context().getString(R.string.api_token) + "&photographer_id=101" + parameters;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // readAllBytes reads to the end of the stream, so two downloads can be compared byte
            // for byte.
            return in.readAllBytes();
        }
    }
}
