/*
 * Drives the login screen under Robolectric and checks the user row that DatabaseHandler stores
 * after a successful log-in. The first test logs in twice, once with the username and once with
 * the e-mail, launching the app again between them, and checks the stored user through
 * assertStoredUser each time. The second test checks two failures. An empty password is refused on
 * its field before any request is made. A wrong password brings up the server's message in an
 * error dialog, while the screen stays open and no user is stored.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in with username or e-mail and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void logsInWithUsernameAndWithEmail() throws Exception {
        logIn(launchApp(), USER, PASSWORD);
        assertStoredUser();

        // A new visit to the login screen starts signed out; the e-mail logs in to the same account.
        Activity login = launchApp();
        // Checked before the second log-in, so the following assertStoredUser can only pass if the
        // e-mail log-in stored the row itself.
        assertNull(DatabaseHandler.getInstance(context()).selectCurrentUser());
        logIn(login, EMAIL, PASSWORD);
        assertStoredUser();
    }

    @Test
    public void emptyPasswordShowsFieldErrorAndWrongPasswordTheServerMessage() throws Exception {
        Activity login = launchApp();
        type(login, R.id.login_edit_username, USER);
        login.findViewById(R.id.login_via_email_button).performClick();
        idle();
        assertEquals(login.getString(R.string.error_field_empty),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.login_input_password)).getError()));
        assertNull("nothing is sent", ShadowAlertDialog.getLatestAlertDialog());

        type(login, R.id.login_edit_password, "Wrong#1");
        login.findViewById(R.id.login_via_email_button).performClick();
        // Unlike the empty-field check, this result needs a server reply, so it is awaited with
        // waitUntil instead of a single idle().
        waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.dialog_title_error_generic), shadowOf(dialog).getTitle().toString());
        assertEquals("Wrong username or password.", shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        assertNull(DatabaseHandler.getInstance(context()).selectCurrentUser());
    }

    private static void assertStoredUser() {
        UserModel user = DatabaseHandler.getInstance(context()).selectCurrentUser();
        // The expected values are the account the server returns for these credentials; id 101 is
        // also the photographer_id the other tests query.
        assertEquals("101", user.getId());
        assertEquals(USER, user.getUsername());
        assertEquals(EMAIL, user.getEmail());
        assertEquals(PASSWORD, user.getPassword());
        assertEquals("Ana", user.getFirstName());
    }
}
