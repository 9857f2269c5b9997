/*
 * Drives the forgot-password dialog of the login screen: submit opens it from the login label,
 * types a name and taps Send, and each test then waits for the dialog's answer. A known user's
 * email swaps the form for a recovery message that OK closes; an unknown name keeps the form and
 * shows the returned error under the input field.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recover a forgotten password from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void knownUserGetsTheRecoveryMessage() throws Exception {
        AlertDialog dialog = submit(launchApp(), EMAIL);
        View message = dialog.findViewById(R.id.layout_recovery_message);
        // The answer is not there right after Send, so the test polls for the message instead of
        // asserting at once.
        waitUntil("recovery message", message::isShown);
        assertEquals(View.GONE, dialog.findViewById(R.id.main_layout).getVisibility());

        dialog.findViewById(R.id.button_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unknownUserGetsTheServerErrorUnderTheField() throws Exception {
        AlertDialog dialog = submit(launchApp(), "nobody");
        TextInputLayout field = dialog.findViewById(R.id.text_input_layout);
        waitUntil("field error", () -> field.getError() != null);
        assertEquals("There is no account for nobody.", field.getError().toString());
        assertTrue(dialog.findViewById(R.id.main_layout).isShown());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_recovery_message).getVisibility());
    }

    /** Opens the dialog from the login screen, types the name and taps Send. */
    private static AlertDialog submit(Activity login, String usernameOrEmail) {
        login.findViewById(R.id.login_forgot_password_label).performClick();
        idle();
        // The app builds the dialog itself, so Robolectric's record of the latest AlertDialog is
        // the test's only handle to it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.text_input_edit_text)).setText(usernameOrEmail);
        dialog.findViewById(R.id.submit_button).performClick();
        return dialog;
    }
}
