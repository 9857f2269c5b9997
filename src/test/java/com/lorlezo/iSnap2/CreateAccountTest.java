/*
 * Tests account creation from the login screen against the backend the base class sets up. The
 * login screen starts CreateAccountActivity for a result; the test fills the form, presses the
 * button and waits for a dialog. On success, the finished activity's result is handed back to the
 * login screen, which must log in, start MainActivity and store the new user as current. The
 * second test checks that field validation stops a bad form before any request, and that a taken
 * username shows the server's own message.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.activities.CreateAccountActivity;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Create an account from the login screen, then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends AppTestBase {

    @Test
    public void createsAccountAndLogsInWithIt() throws Exception {
        Activity login = launchApp();
        login.findViewById(R.id.login_create_account).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Account creation is started with request code 4567, and the same intent is used below
        // both to build the activity and to return its result.
        assertEquals(4567, started.requestCode);
        // Robolectric records the started intent but does not launch it, so the activity is built
        // from that intent.
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, started.intent).setup().get();

        fillIn(create, "Maria", "newphoto", "New#pass1");
        AlertDialog success = waitForDialog();
        assertEquals(create.getString(R.string.dialog_title_register_success), shadowOf(success).getTitle().toString());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the success dialog finishes the create screen, which fixes the result code
        // and intent read below.
        assertTrue(create.isFinishing());

        // The device hands the result back to the login screen, which logs in with the new account.
        shadowOf(login).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        waitUntil("MainActivity", login::isFinishing);
        startedActivity(login, MainActivity.class);
        // The current user must hold every typed value, the password as typed and the e-mail
        // entered by fillIn.
        UserModel user = DatabaseHandler.getInstance(context()).selectCurrentUser();
        assertEquals("newphoto", user.getUsername());
        assertEquals("newphoto@example.com", user.getEmail());
        assertEquals("Maria", user.getFirstName());
        assertEquals("New#pass1", user.getPassword());
    }

    @Test
    public void shortFirstNameShowsFieldErrorAndTakenUsernameTheServerMessage() throws Exception {
        Activity login = launchApp();
        login.findViewById(R.id.login_create_account).performClick();
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();

        fillIn(create, "M", "newphoto", "New#pass1");
        idle();
        // "M" is one character, under the two-character minimum, so the TextInputLayout shows this
        // error.
        assertEquals("First name must be at least 2 characters long.",
                String.valueOf(((TextInputLayout) create.findViewById(R.id.create_account_input_first_name)).getError()));
        // No dialog has shown in this test, so a null latest dialog means no request was sent.
        assertNull("nothing is sent", ShadowAlertDialog.getLatestAlertDialog());

        // USER already exists on the server, so this form passes validation, the request goes out
        // and fails with the server's message.
        fillIn(create, "Maria", USER, "New#pass1");
        AlertDialog error = waitForDialog();
        assertEquals(create.getString(R.string.dialog_title_error_generic), shadowOf(error).getTitle().toString());
        assertEquals("The username photographer is already taken.", shadowOf(error).getMessage().toString());
        // After the error the screen stays open so the user can change the username.
        assertFalse(create.isFinishing());
    }

    /**
     * Types all five fields, with fixed last name and e-mail, then presses the button; a second
     * call submits again with the new values.
     */
    private static void fillIn(Activity create, String firstName, String username, String password) {
        type(create, R.id.create_account_edit_first_name, firstName);
        type(create, R.id.create_account_edit_last_name, "Ionescu");
        type(create, R.id.create_account_edit_email, "newphoto@example.com");
        type(create, R.id.create_account_edit_username, username);
        type(create, R.id.create_account_edit_password, password);
        create.findViewById(R.id.create_account_button).performClick();
    }

    private static AlertDialog waitForDialog() {
        // Polls because the dialog only appears after the backend replies; the isShowing check
        // skips a dialog that exists but is no longer shown.
        waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
