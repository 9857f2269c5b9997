/*
 * Drives the upload flow through MainActivity under Robolectric, against the StubServer held in
 * the inherited server field. addDescribedPicture prepares a camera picture with a description and
 * the "Nature" category, and waits until the database row holds that category. Each test then
 * presses submit, runs the started services and polls what the user would see. The first test
 * steps the paused main looper one task at a time so that intermediate progress can be sampled,
 * then fetches the server's copy over HTTP. The second stops the server to force two failures,
 * then restarts it on the same port. cardText, notificationView and notificationText return null
 * rather than failing while nothing is shown, so they can sit inside waitUntil polls.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.utils.EnumTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import stubs.server.StubServer;

/** Submit and upload with progress; retry a failed upload from the notification and from the card's dialog. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {

    /**
     * Typed into the description field and later compared with the server's "title". It is 27
     * characters long.
     */
    private static final String DESCRIPTION = "Blue sky over a green field";

    @Test
    public void uploadsAPictureWithItsDetails() throws Exception {
        MainActivity main = launchLoggedIn();
        PictureToUploadModel picture = addDescribedPicture(main);

        main.findViewById(R.id.upload_submit_button).performClick();
        idle();
        // No service has run yet, so the notification can only show its starting value.
        assertEquals("0%", notificationText(R.id.notification_progress_percentage));

        runStartedServices();
        // Step through the broadcasts one by one: the file goes out in chunks, each moves the card and the notification.
        int cardProgress = -1, notificationProgress = -1;
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        // This cast needs Robolectric's paused looper mode; in another looper mode the shadow is a
        // different class and the cast throws.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // A wall-clock cap of 30 seconds, so a stalled upload ends the loop and the asserts below
        // report it instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (!"uploaded".equals(cardText(main, R.id.text_status)) && System.currentTimeMillis() < end) {
            // Tasks due now, and the next frame (the list redraws its cards in frames).
            Duration next = looper.getNextScheduledTaskTime();
            // A zero duration means nothing is queued. A task due more than 100 ms ahead of the
            // clock is not run yet. A frame a few milliseconds ahead is run. The 5 ms sleep gives
            // the upload's background threads time to post more tasks.
            if (next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + 100) {
                Thread.sleep(5);
                continue;
            }
            // Exactly one task per pass, so each progress broadcast is read before the next one
            // overwrites it.
            looper.runOneTask();
            drawFrame(main.findViewById(R.id.main_recycler_view));
            String percentage = notificationText(R.id.notification_progress_percentage);
            // "0%" and "100%" are skipped, because only a value in between proves that progress
            // was reported. "42%" becomes 42, and the maximum seen is kept.
            if (percentage != null && !percentage.equals("0%") && !percentage.equals("100%")) {
                notificationProgress = Math.max(notificationProgress, Integer.parseInt(percentage.replace("%", "")));
            }
            String status = cardText(main, R.id.text_status);
            // The pattern accepts 1 to 99 only, so "uploading 0%" and "uploading 100%" don't
            // count. replaceAll strips every non-digit: "uploading 57%" becomes 57.
            if (status != null && status.matches("uploading [1-9][0-9]?%")) {
                cardProgress = Math.max(cardProgress, Integer.parseInt(status.replaceAll("\\D", "")));
            }
        }
        // Both counters start at -1, so a value above 0 means at least one intermediate step was
        // seen.
        assertTrue("the notification showed no progress", notificationProgress > 0);
        assertTrue("the card showed no progress", cardProgress > 0);
        assertEquals("uploaded", cardText(main, R.id.text_status));

        PictureToUploadModel uploaded = db.selectPictureToUploadModel(picture.getFilePath());
        // After the upload, the top card's error line shows the denied message formatted with the
        // row's apiId.
        assertEquals(main.getString(R.string.picture_status_denied_message, uploaded.getApiId()),
                cardText(main, R.id.text_error));
        // The upload notification is gone once the upload has succeeded.
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());

        // The server's "id" is the image_id the app sent, and "apiId" is the server's own id (see
        // Store.json). That is why the next checks compare "id" with the local picture id.
        JsonObject onServer = serverPicture(uploaded.getApiId());
        assertEquals(DESCRIPTION, onServer.get("title").getAsString());
        assertEquals("Nature", onServer.get("imageCategoryName").getAsString());
        assertEquals(picture.getKeyWords().size(), onServer.getAsJsonArray("keyWords").size());
        assertEquals(picture.getId(), onServer.get("id").getAsString());
        // The bytes served at linkFull must equal the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(picture.getFilePath())),
                download(onServer.get("linkFull").getAsString()));
    }

    @Test
    public void retriesAFailedUpload() throws Exception {
        MainActivity main = launchLoggedIn();
        PictureToUploadModel picture = addDescribedPicture(main);
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        main.findViewById(R.id.upload_submit_button).performClick();
        idle();

        // The server can't be reached: the upload fails, the notification offers Retry.
        int port = server.port();
        // The port is saved before stopping, so the restart further down binds the same address
        // the app's URLs use.
        server.stop();
        runStartedServices();
        waitForFailure(main);
        assertEquals("Server error on uploading image.", cardText(main, R.id.text_error));
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.notification_actions).getVisibility());

        // Retry in the card's dialog: uploaded again, and it fails again.
        cards(main).getChildAt(0).findViewById(R.id.content_layout).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_message_picture_upload_already_tried),
                shadowOf(dialog).getMessage().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runStartedServices();
        waitForFailure(main);
        // Two tries so far: one from submit and one from the dialog's Retry.
        assertEquals(2, db.selectPictureToUploadModel(picture.getFilePath()).getNrOfTries());

        // The server is back: Retry on the notification uploads it.
        server = StubServer.start(port, Paths.get("stubs/data"));
        notificationView().findViewById(R.id.notification_retry).performClick();
        idle();
        runStartedServices();
        waitUntil("the upload", () -> isUploaded(db, picture));
        PictureToUploadModel uploaded = db.selectPictureToUploadModel(picture.getFilePath());
        // The third try is the notification's Retry, and it succeeded.
        assertEquals(3, uploaded.getNrOfTries());
        assertEquals(DESCRIPTION, serverPicture(uploaded.getApiId()).get("title").getAsString());
    }

    /** After log-in and the first data refresh: a camera picture with a description, a category and the suggested keywords. */
    private PictureToUploadModel addDescribedPicture(MainActivity main) throws Exception {
        // Runs the first data refresh; the category spinner stays empty until the categories reach
        // the database.
        runStartedServices();
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        waitUntil("the categories", () -> !db.selectImageCategories().isEmpty());
        PictureToUploadModel picture = addPictureWithCamera(main, null, 0x4a90d9, 0x3c8d2f);
        // The keywords are suggested from the picture's colours; at least three are expected.
        assertTrue(picture.getKeyWords().size() >= 3);

        type(main, R.id.upload_details_edit_description, DESCRIPTION);
        Spinner categories = main.findViewById(R.id.upload_image_categories_spinner);
        // The loop doesn't break. If "Nature" is missing, nothing is selected and the wait below
        // times out.
        for (int i = 0; i < categories.getCount(); i++) {
            if (categories.getItemAtPosition(i).toString().equals("Nature")) {
                categories.setSelection(i);
            }
        }
        // Waits until the row itself holds "Nature", so the submit that follows reads the chosen
        // category.
        waitUntil("the category", () -> "Nature".equals(db.selectPictureToUploadModel(picture.getFilePath())
                .getImageCategoryName()));
        return picture;
    }

    /** The failure notification offers Retry, the card shows the failure. */
    private static void waitForFailure(MainActivity main) {
        // The null check comes first because no notification exists until the upload service posts
        // one.
        waitUntil("the failure notification", () -> notificationView() != null && notificationView()
                .findViewById(R.id.notification_actions).getVisibility() == View.VISIBLE);
        waitUntil("the failed card", () -> "upload failed".equals(cardText(main, R.id.text_status)));
    }

    private static boolean isUploaded(DatabaseHandler db, PictureToUploadModel picture) {
        PictureToUploadModel row = db.selectPictureToUploadModel(picture.getFilePath());
        // Both the Successful status code and a non-null apiId are required. A row can carry a
        // status before the server's id is stored.
        return row.getUploadStatus() == EnumTypes.UploadStatus.Successful.getCode() && row.getApiId() != null;
    }

    private static RecyclerView cards(MainActivity main) {
        waitUntil("the picture list", () -> {
            RecyclerView list = main.findViewById(R.id.main_recycler_view);
            return list != null && list.getChildCount() > 0;
        });
        // The list is looked up again after the wait; the lambda's local reference is not kept.
        return main.findViewById(R.id.main_recycler_view);
    }

    /** Lays the view out again, as the display does between two broadcasts (the looper is stepped task by task). */
    private static void drawFrame(View view) {
        // A width of 0 means no layout has happened yet, so there is no size to reuse.
        // forceLayout, measure at the current size with EXACTLY and layout at the same bounds redo
        // one frame without moving the view.
        if (view != null && view.getWidth() > 0) {
            view.forceLayout();
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
    }

    /** A text of the top card as shown, or null while the list is not shown. */
    private static String cardText(MainActivity main, int viewId) {
        RecyclerView list = main.findViewById(R.id.main_recycler_view);
        // Returns null while the list is missing or still empty, so the polls keep waiting instead
        // of failing.
        if (list == null || list.getChildCount() == 0) {
            return null;
        }
        TextView text = list.getChildAt(0).findViewById(viewId);
        // A hidden TextView also gives null, so a stale text is never mistaken for the current
        // status.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The upload notification as the status bar shows it, or null when there is none. */
    private static View notificationView() {
        List<Notification> notifications = shadowOf(context().getSystemService(NotificationManager.class))
                .getAllNotifications();
        if (notifications.isEmpty()) {
            return null;
        }
        // More than one notification fails the test, so the helpers always read the upload
        // notification.
        assertEquals(1, notifications.size());
        // Applies the notification's RemoteViews into a throwaway FrameLayout, which gives real
        // views whose text and visibility can be read.
        return notifications.get(0).contentView.apply(context(), new FrameLayout(context()));
    }

    private static String notificationText(int viewId) {
        View view = notificationView();
        return view == null ? null : ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /** The stand-in's copy of the picture: GET /edd-api/getImageData. */
    private static JsonObject serverPicture(String apiId) throws Exception {
        Uri base = Uri.parse(context().getString(R.string.api_base_url));
        // Key and token come from the app's resources, and the photographer id 101 is fixed; the
        // account and base URL must match the ones the app uses.
        String url = base + "/edd-api/getImageData?key=" + context().getString(R.string.api_key)
                + "&token=" + context().getString(R.string.api_token) + "&photographer_id=101&image_id=" + apiId;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // Only the first entry of "images" is read. getImageData answers with one picture.
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("images").get(0).getAsJsonObject();
        }
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertNotNull(connection);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
