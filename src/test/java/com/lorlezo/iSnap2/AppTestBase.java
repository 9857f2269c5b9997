package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.lorlezo.iSnap2.activities.LoginActivity;
import com.lorlezo.iSnap2.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * What every job test shares: a fresh stubs/ server on the address of the app's settings, the app
 * started from its manifest's launcher, typing, waiting for the network, and the log-in steps.
 */
public abstract class AppTestBase {

    /** The seeded photographer of stubs/data/seed.json. */
    protected static final String USER = "photographer";
    protected static final String EMAIL = "photographer@example.com";
    protected static final String PASSWORD = "Secret#1";

    protected StubServer server;

    @Before
    public void startServer() {
        Uri base = Uri.parse(context().getString(R.string.api_base_url));
        server = StubServer.start(base.getPort(), Paths.get("stubs/data"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity (the Application is up already, see TestISnapApplication). */
    protected static Activity launchApp() throws Exception {
        Context context = context();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads first. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected static void type(Activity activity, int editTextId, String text) {
        EditText editText = activity.findViewById(editTextId);
        editText.requestFocus();
        editText.setText(text);
    }

    /** The activity that the given one started last, created and resumed as the device would. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Logs in on the login screen with the given name and password and waits for MainActivity. */
    protected static MainActivity logIn(Activity login, String userOrEmail, String password) {
        type(login, R.id.login_edit_username, userOrEmail);
        type(login, R.id.login_edit_password, password);
        login.findViewById(R.id.login_via_email_button).performClick();
        waitUntil("MainActivity", login::isFinishing);
        return startedActivity(login, MainActivity.class);
    }

    /** The app from its launcher, logged in as the seeded photographer. */
    protected static MainActivity launchLoggedIn() throws Exception {
        Activity login = launchApp();
        assertEquals(LoginActivity.class, login.getClass());
        return logIn(login, USER, PASSWORD);
    }
}
