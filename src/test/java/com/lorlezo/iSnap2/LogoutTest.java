/*
 * Checks that logging out from the drawer finishes MainActivity and deletes both the stored user
 * and the server pictures. It also checks that the image categories are kept and that
 * LoginActivity starts showing its log-in button. Before the tap, the refresh service that
 * MainActivity started is run by hand so that three server pictures exist; without them, the
 * emptiness check afterwards would pass with nothing deleted.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorlezo.iSnap2.activities.LoginActivity;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.services.UpdateDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log out from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutClearsLocalDataAndOpensLogin() throws Exception {
        MainActivity main = launchLoggedIn();
        DatabaseHandler db = DatabaseHandler.getInstance(context());
        // The device runs the refresh service MainActivity started, which stores the server's pictures.
        Intent service = shadowOf((Application) context()).getNextStartedService();
        assertEquals(UpdateDataService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services instead of running them, so the service is built
        // from the recorded intent and given one start command.
        Robolectric.buildService(UpdateDataService.class, service).create().startCommand(0, 1);
        waitUntil("server pictures", () -> db.selectPicturesFromAPI().size() == 3);

        tapDrawerItem(main, R.string.menu_item_logout);

        assertTrue(main.isFinishing());
        assertNull(db.selectCurrentUser());
        assertTrue(db.selectPicturesFromAPI().isEmpty());
        assertFalse("categories are kept", db.selectImageCategories().isEmpty());
        LoginActivity login = startedActivity(main, LoginActivity.class);
        assertTrue(login.findViewById(R.id.login_via_email_button).isShown());
    }
}
