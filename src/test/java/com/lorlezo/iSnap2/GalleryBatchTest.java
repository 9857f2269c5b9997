package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorlezo.iSnap2.activities.GalleryActivity;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pictures from the in-app gallery (MediaStore rows of the device) and their details screens,
 * opened one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryBatchTest extends AppTestBase {

    private Intent galleryIntent;

    @Before
    public void device() throws Exception {
        DeviceMediaStore.internalPictures.clear();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void selectedGalleryPicturesOpenOneAfterAnother() throws Exception {
        // Seven pictures on the device, taken one minute apart: the gallery shows the newest first.
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            paths.add(0, addDevicePicture(i, 160));
        }
        MainActivity main = launchLoggedIn();
        GalleryActivity gallery = openGallery(main, 7);

        // Six taps: the sixth is over the limit of five and ignored.
        tap(gallery, 0, 1, 2, 3, 4, 5);
        assertEquals("5 of 5 pictures selected",
                ((TextView) gallery.findViewById(R.id.gallery_selection_label)).getText().toString());
        GridView grid = gallery.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getChildAt(4).findViewById(R.id.tick).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(5).findViewById(R.id.tick).getVisibility());

        ArrayList<Uri> selected = done(main, gallery);
        assertEquals(5, selected.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(paths.get(i), dataOf(selected.get(i)));
        }

        // The details of the newest picture open first, as picture 1 of 5.
        assertDetailsOf(main, paths.get(0), "Picture 1 of 5");

        // Skipping it drops its row and opens the next picture.
        shadowOf(main).clickMenuItem(R.id.menu_upload_skip_picture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertDetailsOf(main, paths.get(1), "Picture 2 of 5");
    }

    @Test
    public void picturesThatCannotBeUploadedAreLeftOutOfTheBatch() throws Exception {
        String newest = addDevicePicture(2, 160);
        addDevicePicture(1, 4);
        addDevicePicture(0, 160);
        MainActivity main = launchLoggedIn();
        GalleryActivity gallery = openGallery(main, 3);
        tap(gallery, 0, 1, 2);
        done(main, gallery);

        // The small picture is named in a dialog; the other two make the batch once it is closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Some pictures cannot be uploaded:\n\n1. This picture cannot be uploaded: it is too small or larger "
                        + "than 40 MB.\n\n2 of the selected pictures will be processed now.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertDetailsOf(main, newest, "Picture 1 of 2");
    }

    @Test
    public void browsingAddsNoMediaRowsAndADeletedPictureIsPassedOver() throws Exception {
        addDevicePicture(0, 4);
        String odd = addDevicePicture("IMG_#2 100%.jpg", 2, 160);
        String gone = addDevicePicture(3, 160);
        DeviceMediaStore.internalPictures.add("/system/media/wallpaper.jpg");
        int rows = mediaRows();
        MainActivity main = launchLoggedIn();
        GalleryActivity gallery = openGallery(main, 4);
        assertEquals(rows, mediaRows());

        // Another app deletes the newest picture while the dialog on the tiny one is open: the batch
        // goes on with the next picture.
        tap(gallery, 0, 1, 2);
        done(main, gallery);
        assertTrue(new File(gone).delete());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertDetailsOf(main, odd, "Picture 2 of 2");
    }

    /**
     * FAB → chooser → in-app gallery, started by MainActivity for result 1000 and run here as the
     * device would, until its grid shows the given number of pictures.
     */
    private GalleryActivity openGallery(MainActivity main, int pictures) {
        // The user allows the camera and the pictures when asked.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.main_view_fab).performClick();
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.findViewById(R.id.layout_gallery).performClick();
        idle();
        assertFalse(chooser.isShowing());

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
        galleryIntent = started.intent;

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.grid_view);
        waitUntil("the gallery grid", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == pictures);
        return gallery;
    }

    private static void tap(GalleryActivity gallery, int... cells) {
        GridView grid = gallery.findViewById(R.id.grid_view);
        for (int cell : cells) {
            grid.getChildAt(cell).performClick();
            idle();
        }
    }

    /** Done in the gallery; its result goes back to MainActivity. Returns the selected pictures. */
    private ArrayList<Uri> done(MainActivity main, GalleryActivity gallery) {
        shadowOf(gallery).clickMenuItem(R.id.done);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        shadowOf(main).receiveResult(galleryIntent, Activity.RESULT_OK, result);
        idle();
        return result.getParcelableArrayListExtra(GalleryActivity.RESULT_SELECTED_URIS);
    }

    /** The details screen shows the picture with its batch counter; its row is a batch part. */
    private static void assertDetailsOf(MainActivity main, String path, String counter) {
        waitUntil("the details of " + path, () -> main.getSupportFragmentManager().findFragmentByTag("UploadFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("UploadFragment").getView() != null);
        View details = main.getSupportFragmentManager().findFragmentByTag("UploadFragment").getView();
        assertEquals(counter, ((TextView) details.findViewById(R.id.upload_details_picture_number)).getText().toString());
        // Only the open picture has a row yet (a skipped one has none).
        List<PictureToUploadModel> rows = DatabaseHandler.getInstance(main).selectPictureToUploadModels();
        assertEquals(1, rows.size());
        assertEquals(path, rows.get(0).getFilePath());
        assertTrue(rows.get(0).isBatchItem());
    }

    /**
     * Puts a picture into the device's MediaStore as a camera app would: a row with its name and
     * the time taken, then a JPEG written through the row's URI, with its own EXIF DateTimeOriginal.
     * A tiny picture (width 4, an icon say) has no EXIF and less than the 750 bytes an upload needs.
     *
     * @return the file path that MediaStore keeps for the row
     */
    private static String addDevicePicture(int number, int width) throws Exception {
        return addDevicePicture("IMG_" + number + ".jpg", number, width);
    }

    /** A picture of the given file name. */
    private static String addDevicePicture(String name, int number, int width) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L + number * 60000L);
        Uri uri = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context().getContentResolver().openOutputStream(uri)) {
            writeJpeg(out, width, width * 3 / 4, 0x102030 * number, 0x3c8d2f);
        }

        String path = dataOf(uri);
        if (width > 4) {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, String.format(Locale.ROOT, "2024:06:01 10:%02d:00", number));
            exif.saveAttributes();
        }
        assertEquals(width > 4, new File(path).length() >= 750);
        return path;
    }

    private static int mediaRows() {
        try (Cursor cursor = context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static String dataOf(Uri uri) {
        try (Cursor cursor = context().getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * The device's media store: Robolectric's own (which keeps the file path of each row), except
     * that it answers every volume from one table, while a device keeps the pictures taken on the
     * external volume only, and the system's own pictures (the paths of internalPictures) on the
     * internal one.
     */
    public static class DeviceMediaStore extends ContentProvider {
        static final List<String> internalPictures = new ArrayList<>();
        private final FakeMediaProvider media = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            media.attachInfo(getContext(), info);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!MediaStore.VOLUME_INTERNAL.equals(uri.getPathSegments().get(0))) {
                return media.query(uri, projection, selection, args, order);
            }
            MatrixCursor internal = new MatrixCursor(projection);
            for (String path : internalPictures) {
                internal.addRow(new Object[] {path, internalPictures.indexOf(path) + 1});
            }
            return internal;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return media.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return media.delete(uri, selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }
    }
}
