/*
 * Checks the start from the manifest: the context is the app's ISnapApplication, and launching
 * lands on LoginActivity with its six login controls visible and the progress overlay hidden.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lorlezo.iSnap2.activities.ISnapApplication;
import com.lorlezo.iSnap2.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its manifest: the Application, then the login screen with its fields and buttons. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void startsOnTheLoginScreen() throws Exception {
        assertTrue(context() instanceof ISnapApplication);
        Activity activity = launchApp();

        assertEquals(LoginActivity.class, activity.getClass());
        for (int id : new int[] {R.id.login_edit_username, R.id.login_edit_password, R.id.login_via_email_button,
                R.id.login_button_active, R.id.login_create_account, R.id.login_forgot_password_label}) {
            // The resource entry name is the assertion message, so a failure names the view that
            // is not shown.
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        // GONE rather than merely invisible, so the overlay takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_layout).getVisibility());
    }
}
