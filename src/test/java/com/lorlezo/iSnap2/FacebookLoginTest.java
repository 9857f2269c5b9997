package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Log in with Facebook, with the real SDK. Facebook's own servers can't be had: its login page
 * (FacebookActivity) is played by handing back the result it would give, and its Graph `me` request
 * reaches the stand-in in the stubs/ server (stubs/data/facebook.json), routed there by AppTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends AppTestBase {

    /** The Facebook user of stubs/data/facebook.json: the seeded photographer's e-mail. */
    private static final String FB_USER_ID = "10150000000000101";
    private static final String FB_TOKEN = "fb-token-photographer";

    @After
    public void clearFacebookToken() {
        // The SDK keeps its token in singletons that outlive the test.
        AccessToken.setCurrentAccessToken(null);
        idle();
    }

    @Test
    public void facebookLoginReachesTheMainScreenAsTheAccountOfItsEmail() throws Exception {
        Activity login = launchApp();

        logInOnFacebook(login, List.of("public_profile", "email"), List.of());

        waitUntil("MainActivity", login::isFinishing);
        startedActivity(login, MainActivity.class);
        UserModel user = DatabaseHandler.getInstance(context()).selectCurrentUser();
        assertEquals(USER, user.getUsername());
        assertEquals(EMAIL, user.getEmail());
    }

    @Test
    public void facebookLoginWithTheEmailDeclinedAsksForIt() throws Exception {
        Activity login = launchApp();

        logInOnFacebook(login, List.of("public_profile"), List.of("email"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.dialog_message_facebook_permissions_denied),
                shadowOf(dialog).getMessage().toString());
        // No backend login was started: the form stays, and the screen stays open.
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar_layout).getVisibility());
        assertFalse(login.isFinishing());
    }

    /** The Facebook button, then Facebook's login page hands back a token with these permissions. */
    private static void logInOnFacebook(Activity login, List<String> granted, List<String> declined) {
        login.findViewById(R.id.login_button_active).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        // The SDK adds "openid" to the permissions the app asks for.
        assertTrue(request.getPermissions().containsAll(Set.of("public_profile", "email")));

        AccessToken token = new AccessToken(FB_TOKEN, request.getApplicationId(), FB_USER_ID, granted, declined,
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)),
                new Date(), null);
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }
}
