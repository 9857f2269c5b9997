package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.okhttp.HttpHandler;
import com.lorlezo.iSnap2.activities.LoginActivity;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;
import com.lorlezo.iSnap2.interfaces.BusProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * What every test of the app shares: a fresh stubs/ server on the address of the app's settings,
 * the app started from its manifest's launcher, typing, waiting for the network, and the log-in
 * steps.
 */
public abstract class AppTestBase {

    /** The seeded photographer of stubs/data/seed.json. */
    protected static final String USER = "photographer";
    protected static final String EMAIL = "photographer@example.com";
    protected static final String PASSWORD = "Secret#1";

    protected StubServer server;

    /** The driver of the activity that startedActivity brought up last, to recreate it. */
    private static ActivityController<? extends Activity> started;

    /** Facebook's Graph host, which the SDK reaches over https. */
    private static final String GRAPH_HOST = "graph.facebook.com";

    /**
     * Robolectric runs every test in one shared sandbox, where a device would start a new process:
     * empty the process-wide state that outlives a test (FileProvider's cache of storage roots, whose
     * folders belonged to an earlier test; the app's event bus, where screens of earlier tests, never
     * closed, are still registered), then start a fresh stubs/ server.
     */
    @Before
    public void startServer() throws ReflectiveOperationException, IOException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();

        Uri base = Uri.parse(context().getString(R.string.api_base_url));
        server = StubServer.start(base.getPort(), Paths.get("stubs/data"));
        routeGraphToServer(base.getHost(), base.getPort());
    }

    /**
     * The device's network takes the Facebook SDK's https requests for Graph to the stubs/ server,
     * through Android's own HTTP stack (the JVM's refuses the SDK's GETs, which set a streaming mode);
     * other https hosts keep the JVM's handler. The JVM takes one handler factory: the first test
     * installs it for all.
     */
    private static void routeGraphToServer(String host, int port) throws IOException {
        URL https = new URL("https://" + GRAPH_HOST + "/"); // made before the factory: keeps the JVM's handler
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return GRAPH_HOST.equals(url.getHost())
                            ? HttpHandler.createHttpOkUrlFactory(Proxy.NO_PROXY).open(new URL("http", host, port, url.getFile()))
                            : new URL(https, url.toExternalForm()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // installed by an earlier test
        }
    }

    /** Stops the server and drops the app's singletons bound to this test's folders, as the process would end. */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "databaseHandler", null);
        ImageLoader.getInstance().destroy();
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
        long end = System.currentTimeMillis() + 30000;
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
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started = controller;
        idle();
        return controller.get();
    }

    /** The device recreates the activity (a rotation, say): its state saved, a new one made from it. */
    protected static MainActivity recreate(MainActivity main) {
        assertEquals(main, started.get());
        MainActivity recreated = (MainActivity) started.recreate().get();
        idle();
        return recreated;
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

    /** Runs the services the app started, as the device would (Robolectric only records startService). */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** A real JPEG of the given size: the top half in one colour, the bottom half in another. */
    protected static void writeJpeg(OutputStream out, int width, int height, int top, int bottom) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, y < height / 2 ? top : bottom);
            }
        }
        javax.imageio.ImageIO.write(image, "jpg", out);
    }

    /**
     * Adds a picture the way a user does with a camera app: the FAB, the chooser's camera row, then the
     * camera app (played here, as the device's would) writes a JPEG into the capture file and returns.
     * The device has one camera app, the FileProvider of the manifest, the user allows the permissions,
     * and GPS is on with the given fix (or off when it is null). Ends on the picture's details screen,
     * once the keyword suggestions have arrived; returns the picture's row.
     */
    protected static PictureToUploadModel addPictureWithCamera(MainActivity main, Location fix, int top, int bottom)
            throws IOException {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.activityInfo.nonLocalizedLabel = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        String authority = main.getPackageName() + ".provider";
        ContentProviderClient provider = main.getContentResolver().acquireContentProviderClient(authority);
        if (provider == null) {
            Robolectric.buildContentProvider(FileProvider.class)
                    .create(main.getPackageManager().resolveContentProvider(authority, 0));
        } else {
            provider.close();
        }
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
        if (fix != null) {
            shadowOf(locationManager).simulateLocation(fix);
        }

        chooseCameraApp(main);
        if (fix == null) {
            // GPS is off: the app offers the location settings; the user takes the photo without.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        return takePhoto(main, 800, 600, top, bottom);
    }

    /** The FAB, then the chooser's camera row. */
    protected static void chooseCameraApp(MainActivity main) {
        main.findViewById(R.id.main_view_fab).performClick();
        idle();
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view_1);
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.layout).performClick();
        idle();
    }

    /**
     * The camera app the app has started: it writes a JPEG into the capture file and returns. Waits
     * for the details screen and its keyword suggestions; returns the picture's row.
     */
    protected static PictureToUploadModel takePhoto(MainActivity main, int width, int height, int top, int bottom)
            throws IOException {
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            writeJpeg(out, width, height, top, bottom);
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        String fileName = output.getLastPathSegment();
        waitUntil("the details screen and its keyword suggestions", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.container_layout) instanceof UploadDetailsFragment
                && db.selectPictureToUploadModels().stream()
                .anyMatch(row -> row.getFilePath().endsWith(fileName) && row.getKeyWords() != null));
        idle();
        return db.selectPictureToUploadModels().stream().filter(row -> row.getFilePath().endsWith(fileName))
                .findFirst().get();
    }

    protected static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
    }

    /** Opens the drawer and taps the row that shows the given text. */
    protected static void tapDrawerItem(MainActivity main, int nameRes) {
        openDrawer(main);
        ListView list = main.findViewById(R.id.nav_list_view);
        String name = main.getString(nameRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.navigation_drawer_item_text)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                // The app starts the drawer's closing slide; its frames are never drawn here, so
                // the slide is ended as a device would end it.
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + name);
    }
}
