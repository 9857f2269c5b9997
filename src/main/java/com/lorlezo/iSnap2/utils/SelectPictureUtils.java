/*
 * Prepares a camera capture target and lets the user choose where a picture comes from. A caller
 * creates a temporary JPEG with createImageFileForCaptureIntent, turns it into a content Uri with
 * getUriForCaptureFile, and passes that Uri to listPictureChooser. listPictureChooser shows a
 * dialog listing each installed camera activity plus a gallery entry. The chosen intent is not
 * started here but handed to the caller's OnAppSelectedListener. The static mDialog holds the last
 * dialog shown so the click handlers can dismiss it before calling the listener.
 */
package com.lorlezo.iSnap2.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.activities.GalleryActivity;
import com.lorlezo.iSnap2.utils.adapters.IntentChooserListViewAdapter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Lets the user pick a camera app or the gallery to provide pictures
 */

public class SelectPictureUtils {
    private static final String LOG_TAG = "SelectPictureUtils";

    /**
     * Overwritten by each listPictureChooser call, so the click handlers dismiss the most recently
     * shown dialog.
     */
    private static AlertDialog mDialog = null;

    public static boolean checkGPS(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean result = false;
        if (manager != null) {
            result = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return result;
    }

    public static String getUniqueFileName() {
        // The timestamp has one-second resolution, so two calls in the same second return the same
        // name; createTempFile below still adds its own random part to the file name.
        String date = StaticHelper.getAdjustedDate("yyyy_MM_dd_HH_mm_ss", 0);
        return "iSnap2_" + date;
    }

    public static File createImageFileForCaptureIntent(Context context, String fileName) {

        // This is the app-specific external pictures directory; if it is unavailable the value is
        // null and createTempFile falls back to the system temporary directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try {
            return File.createTempFile(fileName, ".jpg", storageDir);
        } catch (IOException e) {
            Logging.error(LOG_TAG, "Creating temp file for capturing image failed.", e);
            // Callers must handle a null result when the file cannot be created.
            return null;
        }

    }

    public static Uri getUriForCaptureFile(Context context, File imageFile) {
        // The authority is the application package name plus ".provider" and must match a
        // FileProvider declared with that authority, otherwise getUriForFile throws.
        return FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", imageFile);
    }

    public static void listPictureChooser(final Context context, final Uri pictureFileUri,
                                          final OnAppSelectedListener listener) {
        // Camera
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each activity that can handle an image capture request becomes one row in the chooser
        // list.
        final List<ResolveInfo> cameraList = context.getPackageManager().queryIntentActivities(cameraIntent, 0);

        // Storage
        final Intent storageIntent = new Intent(context, GalleryActivity.class);
        storageIntent.setAction(GalleryActivity.ACTION_SELECT_PICTURE);
        storageIntent.putExtra(GalleryActivity.EXTRAS_MULTI_SELECT, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.chooser_pictures_text));
        builder.setView(getListDialogView(context, pictureFileUri, listener, cameraIntent, cameraList, storageIntent));
        mDialog = builder.create();
        mDialog.show();

    }

    private static View getListDialogView(final Context context, final Uri pictureFileUri,
                                          final OnAppSelectedListener listener, final Intent cameraIntent,
                                          List<ResolveInfo> cameraList, final Intent storageIntent) {
        View view = LayoutInflater.from(context).inflate(R.layout.picture_chooser_view, null);

        ListView pictureSpotLv = view.findViewById(R.id.list_view_1);
        LinearLayout galleryContainer = view.findViewById(R.id.layout_gallery);

        // Set camera apps list to its list view
        pictureSpotLv.setAdapter(new IntentChooserListViewAdapter(context, cameraList,
                new IntentChooserListViewAdapter.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(ResolveInfo resolveInfo) {
                        final String packageName = resolveInfo.activityInfo.packageName;
                        final String className = resolveInfo.activityInfo.name;

                        // Copies the shared base intent so each selection gets its own component,
                        // package and output extra.
                        final Intent intent = new Intent(cameraIntent);
                        intent.setComponent(new ComponentName(packageName, className));
                        intent.setPackage(packageName);
                        // Tells the camera app to write the full picture into the caller's
                        // prepared Uri.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureFileUri);

                        // setFlags replaces any earlier flags; the grants let the camera app read
                        // and write the content Uri.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        listener.onCameraAppSelected(intent);
                    }
                }));

        ViewUtils.setListViewHeightBasedOnItems(pictureSpotLv, context.getResources()
                .getDimensionPixelSize(R.dimen.picture_chooser_list_size));

        // Gallery
        galleryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                listener.onStorageAppSelected(storageIntent);
            }
        });

        return view;
    }

    public interface OnAppSelectedListener {
        void onCameraAppSelected(Intent intent);

        void onStorageAppSelected(Intent intent);
    }


}
