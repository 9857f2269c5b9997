/*
 * Drives the account screen end to end against the stubs server: each test logs in as the seeded
 * photographer, opens the account screen from the drawer, types into its fields and taps its
 * buttons. It then checks some of three results: the dialog the app shows, the server's copy of
 * the user, and the current user's row in the local database. Answers come back on other threads,
 * so results are read only after waitForDialogMessage has run the main looper until a dialog
 * shows.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.fragments.AccountEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Edit address and phone, change password: the account screen opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest extends AppTestBase {

    @Test
    public void savesAddressAndPhone() throws Exception {
        MainActivity main = openMyAccount();
        type(main, R.id.edit_account_edit_address, "Piata Unirii 1, Cluj-Napoca");
        type(main, R.id.edit_account_edit_phone, "+40 700 123 456");
        main.findViewById(R.id.edit_account_button).performClick();
        // The dialog is awaited first, so the save has finished before the server and the database
        // are read.
        assertEquals(main.getString(R.string.dialog_message_account_edit_success), waitForDialogMessage());

        // serverUser asks the stub server directly, so this checks what was sent, apart from the
        // local row checked next.
        JsonObject onServer = serverUser();
        assertEquals("Piata Unirii 1, Cluj-Napoca", onServer.get("address").getAsString());
        assertEquals("+40 700 123 456", onServer.get("phoneNumber").getAsString());
        UserModel stored = DatabaseHandler.getInstance(context()).selectCurrentUser();
        assertEquals("Piata Unirii 1, Cluj-Napoca", stored.getAddress());
        assertEquals("+40 700 123 456", stored.getPhoneNumber());
    }

    @Test
    public void savedDetailsAreKeptWhenTheScreenWasClosedMeanwhile() throws Exception {
        MainActivity main = openMyAccount();
        type(main, R.id.edit_account_edit_phone, "+40 700 123 456");
        main.findViewById(R.id.edit_account_button).performClick();
        // The toolbar's done action is taken before the looper is idled, so the save's answer can
        // only arrive after it; the checks below show that the answer is still handled.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0));
        assertEquals(main.getString(R.string.dialog_message_account_edit_success), waitForDialogMessage());
        assertEquals("+40 700 123 456", DatabaseHandler.getInstance(context()).selectCurrentUser().getPhoneNumber());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        MainActivity main = openMyAccount();
        changePassword(main, PASSWORD, "Changed#2", "Changed#2");
        assertEquals(main.getString(R.string.dialog_message_password_edit_success), waitForDialogMessage());
        // A successful change empties the current-password field.
        assertEquals("", ((TextView) main.findViewById(R.id.edit_account_edit_password_current)).getText().toString());
        assertEquals("Changed#2", DatabaseHandler.getInstance(context()).selectCurrentUser().getPassword());

        // A fresh launch logging in with the new password shows the server took it; otherwise
        // logIn fails on its timeout.
        logIn(launchApp(), USER, "Changed#2");
    }

    @Test
    public void wrongCurrentPasswordAndDifferentNewPasswordsShowTheirErrors() throws Exception {
        MainActivity main = openMyAccount();
        // Both attempts run in the same screen, with the wrong current password first; its error
        // sits on the current-password layout.
        changePassword(main, "Wrong#1", "Changed#2", "Changed#2");
        assertEquals(main.getString(R.string.error_password_not_matching),
                error(main, R.id.edit_account_input_password_current));

        changePassword(main, PASSWORD, "Changed#2", "Changed#3");
        assertEquals(main.getString(R.string.error_passwords_not_matching),
                error(main, R.id.edit_account_input_password_new_x2));
        // No dialog was shown and the stored password is unchanged, so both attempts ended at
        // their field errors.
        assertNull("nothing is sent", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PASSWORD, DatabaseHandler.getInstance(context()).selectCurrentUser().getPassword());
    }

    /** Logs in from the launcher and taps "My account" in the drawer. */
    private static MainActivity openMyAccount() throws Exception {
        MainActivity main = launchLoggedIn();
        tapDrawerItem(main, R.string.menu_item_my_account);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof AccountEditFragment);
        // The email field is already filled with the seeded user's address, so the screen has
        // loaded that user's data.
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.edit_account_edit_email)).getText().toString());
        return main;
    }

    private static void changePassword(MainActivity main, String current, String newPassword, String repeated) {
        type(main, R.id.edit_account_edit_password_current, current);
        type(main, R.id.edit_account_edit_password_new_x1, newPassword);
        type(main, R.id.edit_account_edit_password_new_x2, repeated);
        main.findViewById(R.id.edit_account_change_password_button).performClick();
        // A single idle runs the work the tap posted; tests that expect a dialog still wait for it
        // afterwards.
        idle();
    }

    private static String error(MainActivity main, int inputLayoutId) {
        // String.valueOf turns a missing error into "null", so comparing it with the expected text
        // fails instead of throwing.
        return String.valueOf(((TextInputLayout) main.findViewById(inputLayoutId)).getError());
    }

    private static String waitForDialogMessage() {
        // The dialog must be showing, not just created, before its message is read.
        waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The seeded photographer as the stub server now holds it. */
    private static JsonObject serverUser() throws Exception {
        // The query uses the app's own base URL, key and token from its resources; AppTestBase
        // starts the stub server on that base URL's port.
        Uri uri = Uri.parse(context().getString(R.string.api_base_url)).buildUpon().path("/edd-api/getUserData")
                .appendQueryParameter("key", context().getString(R.string.api_key))
                .appendQueryParameter("token", context().getString(R.string.api_token))
                .appendQueryParameter("photographer_id", "101").build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // The stream is closed by try-with-resources, and finally disconnects even when reading or
        // parsing throws.
        try (InputStream in = connection.getInputStream()) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
