/*
 * Tests the earnings screen against the stubs/ server: the paid, total and requestable amounts,
 * the sales history with thumbnails, the payment request flow, and the offline and failure panels.
 * Amounts come from the seeded sales plus any payment tickets; a Pending ticket counts toward paid
 * and lowers what can be requested, while a Paid ticket is not added again. backend() calls the
 * server directly, to set up a ticket before launch or to read what the app sent. Which of
 * error_content_layout and earnings_content_layout is visible tells which panel shows.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.utils.components.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Earnings and payment tickets, request a payment: from the drawer, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class EarningsTest extends AppTestBase {

    @Test
    public void earningsShowPendingAsPaidTheHistoryAndTheOfflinePanel() throws Exception {
        // A payment of 8.25 requested earlier (e.g. from another device) is still Pending.
        backend("POST", "requestPayment", "photographer_id=101&amount=8.25");
        MainActivity main = launchLoggedIn();

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network when the screen opens, it shows the connectivity panel with Retry
        // instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapDrawerItem(main, R.string.menu_item_earnings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_content_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.earnings_content_layout).getVisibility());
        assertEquals(main.getString(R.string.dialog_message_connectivity), text(main, R.id.error_content_text));
        assertEquals("Retry", text(main, R.id.error_content_button));

        // The saved NetworkInfo is restored before Retry, so the reload goes through.
        shadowOf(cm).setActiveNetworkInfo(network);
        main.findViewById(R.id.error_content_button).performClick();
        waitForEarnings(main);

        // Sales: paid 40.00, unpaid 58.25; the Pending 8.25 counts as paid, the Paid ticket is not counted.
        assertEquals("€48.25", text(main, R.id.earnings_paid_amount_text));
        // Total is paid plus unpaid sales, 40.00 + 58.25 = 98.25, and the requestable amount is
        // 58.25 − 8.25 = 50.00.
        assertEquals("€98.25", text(main, R.id.earnings_total_amount_text));
        assertEquals("€50.00", text(main, R.id.circular_progress_bar_text_amount));
        // The circle animates toward its value; two seconds of main-looper time let the animation
        // end before the progress is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(50f, ((CircleProgressBar) main.findViewById(R.id.circular_progress_bar)).getProgress(), 0.001f);

        RecyclerView history = main.findViewById(R.id.earnings_recycler_view);
        // All seven rows must be laid out and every thumbnail loaded, since the images arrive
        // asynchronously.
        waitUntil("the thumbnails", () -> history.getChildCount() == 7 && thumbnailsShown(history));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++) {
            View row = history.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.earnings_amount)).getText() + " "
                    + ((TextView) row.findViewById(R.id.earnings_upload_date)).getText());
        }
        // Paid rows come first, then unpaid, then revoked, each group newest first; paid sums to
        // 7.50 + 20.00 + 12.50 = 40.00, unpaid to 14.75 + 25.50 + 18.00 = 58.25, and the revoked
        // 9.99 counts in neither.
        assertEquals(List.of("€7.50 (paid) 2024-04-02 09:45:00", "€20.00 (paid) 2024-03-18 14:20:00",
                "€12.50 (paid) 2024-03-10 11:00:00", "€14.75 (unpaid) 2024-05-21 19:50:00",
                "€25.50 (unpaid) 2024-05-03 13:15:00", "€18.00 (unpaid) 2024-04-20 10:30:00",
                "€9.99 (revoked) 2024-04-11 17:05:00"), rows);
        assertEquals("Blue sky over green hills",
                ((TextView) history.getChildAt(0).findViewById(R.id.earnings_description)).getText().toString());
    }

    @Test
    public void requestPaymentMovesTheUnpaidAmountToPaidAndThenNeedsTheMinimum() throws Exception {
        MainActivity main = launchLoggedIn();
        tapDrawerItem(main, R.string.menu_item_earnings);
        waitForEarnings(main);
        // With no ticket yet in this test, the whole unpaid 58.25 can be requested.
        assertEquals("€58.25", text(main, R.id.circular_progress_bar_text_amount));

        main.findViewById(R.id.earnings_request_payment_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Request a payment of €58.25? It will be paid out once the request is approved.",
                shadowOf(confirm).getMessage().toString());
        // Confirming sends the request; once it completes, nothing is left to request and paid
        // reaches the total, 40.00 + 58.25 = 98.25.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil("the request", () -> text(main, R.id.circular_progress_bar_text_amount).equals("€0.00"));
        assertEquals("€98.25", text(main, R.id.earnings_paid_amount_text));
        assertEquals("€98.25", text(main, R.id.earnings_total_amount_text));
        // Read straight from the server, the first ticket is Pending for 58.25, so the app posted
        // the full requestable amount.
        assertTrue(backend("GET", "getPaymentTickets", "photographer_id=101")
                .startsWith("{\"paymentTickets\":[{\"status\":\"Pending\",\"amount\":58.25}"));
        // The confirmation message only shows after looper time passes; 1100 ms of idling makes it
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Your payment request of €58.25 was received and is pending.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Opened again, the Pending request counts as paid, and what is left is below the minimum.
        tapDrawerItem(main, R.string.menu_item_earnings);
        waitForEarnings(main);
        assertEquals("€0.00", text(main, R.id.circular_progress_bar_text_amount));
        // With 0.00 requestable, the button shows the minimum-not-met message instead of a
        // confirmation.
        main.findViewById(R.id.earnings_request_payment_button).performClick();
        AlertDialog minimum = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_request_payment_minimum_not_met),
                shadowOf(minimum).getMessage().toString());
        assertEquals("Got it", minimum.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void failedTicketsShowTheErrorPanel() throws Exception {
        MainActivity main = launchLoggedIn();
        // With the server stopped, the tickets request fails; unlike the offline case, the panel's
        // button reads Exit, not Retry.
        server.stop();
        tapDrawerItem(main, R.string.menu_item_earnings);
        waitUntil("the error panel", () -> main.findViewById(R.id.error_content_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.earnings_content_layout).getVisibility());
        assertEquals("Exit", text(main, R.id.error_content_button));
    }

    private static void waitForEarnings(MainActivity main) {
        // The null check covers polls that run before the earnings layout is inflated.
        waitUntil("the earnings", () -> main.findViewById(R.id.earnings_content_layout) != null
                && main.findViewById(R.id.earnings_content_layout).getVisibility() == View.VISIBLE);
    }

    private static boolean thumbnailsShown(RecyclerView history) {
        for (int i = 0; i < history.getChildCount(); i++) {
            ImageView thumbnail = history.getChildAt(i).findViewById(R.id.earnings_thumbnail);
            // A row counts as loaded only when its thumbnail is visible and holds a drawable.
            if (thumbnail.getVisibility() != View.VISIBLE || thumbnail.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A call to the stubs/ server's backend API, with the app's key and token; returns the body. */
    private String backend(String method, String path, String query) throws Exception {
        // Uses the app's own base URL, key and token resources, so it reaches the same server
        // state the app sees.
        Uri base = Uri.parse(context().getString(R.string.api_base_url));
        URL url = new URL(base + "/edd-api/" + path + "?key=" + context().getString(R.string.api_key)
                + "&token=" + context().getString(R.string.api_token) + "&" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
