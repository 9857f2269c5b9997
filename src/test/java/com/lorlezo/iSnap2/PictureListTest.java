package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.services.UpdateDataService;
import com.lorlezo.iSnap2.utils.EnumTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The background refresh (UpdateDataService) that MainActivity starts, and the list of my
 * pictures with pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureListTest extends AppTestBase {

    @Test
    public void startRefreshBringsTheServerPictures() throws Exception {
        MainActivity main = launchLoggedIn();
        // The log-in cleared the local copies: nothing to show until the refresh has run.
        View notice = main.findViewById(R.id.main_no_pictures_notice);
        waitUntil("the empty list", () -> notice.getVisibility() == View.VISIBLE);

        runUpdateService(main);
        waitUntil("the server pictures", () -> cardCount(main) == 3);

        assertEquals(View.GONE, notice.getVisibility());
        // Newest change first; the pending and denied ones can still be edited (arrow).
        assertCard(main, 0, "Red tram in the old town", "pending", "Picture ID: 202", true);
        assertCard(main, 1, "Bowl of oranges on a table", "denied", "Picture ID: 203", true);
        assertCard(main, 2, "Blue sky over green hills", "published", "Picture ID: 201", false);
        for (int i = 0; i < 3; i++) {
            // The thumbnail downloaded from the server.
            assertNotNull(((ImageView) cards(main).getChildAt(i).findViewById(R.id.image_icon)).getDrawable());
        }
        assertEquals(12, DatabaseHandler.getInstance(main).selectImageCategories().size());
    }

    @Test
    public void pullToRefreshShowsPendingAndServerPictures() throws Exception {
        MainActivity main = launchLoggedIn();
        runUpdateService(main);
        waitUntil("the server pictures", () -> cardCount(main) == 3);

        // A picture whose upload failed waits in the database.
        PictureToUploadModel failed = new PictureToUploadModel();
        failed.setId("local-1");
        failed.setFilePath("/sdcard/DCIM/harbour.jpg");
        failed.setDescription("Harbour at dawn with boats");
        failed.setUploadDate("2024-06-01 08:00:00");
        failed.setUploadStatus(EnumTypes.UploadStatus.Failed.getCode());
        failed.setError("An active internet connection is required.");
        failed.setNrOfTries(1);
        DatabaseHandler.getInstance(main).insertUploadedItemModel(failed);

        SwipeRefreshLayout spinner = main.findViewById(R.id.swipeRefreshLayout);
        pullDown(spinner);
        assertTrue(spinner.isRefreshing());
        runUpdateService(main);
        waitUntil("the refreshed list", () -> !spinner.isRefreshing() && cardCount(main) == 4);
        assertCard(main, 0, "Harbour at dawn with boats", "upload failed", "An active internet connection is required.", true);
        assertCard(main, 1, "Red tram in the old town", "pending", "Picture ID: 202", true);

        // Without the server the refresh fails, but it still ends: the spinner stops, the list stays.
        server.stop();
        pullDown(spinner);
        assertTrue(spinner.isRefreshing());
        runUpdateService(main);
        waitUntil("the spinner to stop", () -> !spinner.isRefreshing());
        assertEquals(4, cardCount(main));
    }

    /** Runs the UpdateDataService that MainActivity started, as the device would. */
    private static void runUpdateService(MainActivity main) {
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(UpdateDataService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(UpdateDataService.class, intent).create().startCommand(0, 1);
    }

    /** The user's finger pulls the list down from its top and lets go. */
    private static void pullDown(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1010; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, 1010, 0));
        // The spinner moves to its place, then asks for the refresh. Robolectric runs the view's
        // animation but draws nothing, so the end that a device reports when it draws the last
        // frame is reported here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
                onAnimationEnd.setAccessible(true);
                onAnimationEnd.invoke(child);
            }
        }
        idle();
    }

    private static RecyclerView cards(MainActivity main) {
        return main.findViewById(R.id.main_recycler_view);
    }

    /** The cards of the list, also those below the screen's end. */
    private static int cardCount(MainActivity main) {
        return cards(main).getAdapter().getItemCount();
    }

    private static void assertCard(MainActivity main, int position, String title, String status, String note,
                                   boolean arrow) {
        View card = cards(main).getChildAt(position);
        assertEquals(title, ((TextView) card.findViewById(R.id.text_title)).getText().toString());
        assertEquals(status, ((TextView) card.findViewById(R.id.text_status)).getText().toString());
        assertEquals(note, ((TextView) card.findViewById(R.id.text_error)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.text_error).getVisibility());
        assertEquals(arrow ? View.VISIBLE : View.GONE, card.findViewById(R.id.image_goto).getVisibility());
    }
}
