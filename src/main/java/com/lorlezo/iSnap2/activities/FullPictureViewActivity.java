/*
 * Shows one picture full screen, taking its path from the "ImgPth" extra. onCreate binds the views
 * and starts an asynchronous load through the shared Universal Image Loader, sized to about 1920
 * by 1080 with no memory or disk caching. If that load fails, a PictureLoadExecutor decodes the
 * same URI again on a background thread through BitmapUtils. A second failure shows an error
 * dialog that closes the screen, while a success from either path may show a one-time notice. The
 * toolbar offers back and, when the caller allows it, a skip action that returns the path to the
 * caller.
 */
package com.lorlezo.iSnap2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.SharedPrefsManager;
import com.lorlezo.iSnap2.utils.components.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Activity for showing a picture in full size.
 */
public class FullPictureViewActivity extends AppCompatActivity {

    /**
     * Boolean extra that decides whether the skip menu is inflated; when it is absent it reads as
     * false.
     */
    public static final String INTENT_EXTRA_CAN_SKIP = "full_picture_view_extra_can_skip";
    private static final String LOG_TAG = "FullPictureView";
    private String pictureLocation;
    private boolean canSkipPicture;

    /**
     * Holds the fallback decoder after a failed load, or a fresh instance used only for its
     * success handler after a good one; onDestroy cancels it.
     */
    private PictureLoadExecutor executor;
    /**
     * The loader's request. onDestroy cancels it, so its callbacks can't start the fallback or
     * open a dialog after the activity is gone.
     */
    private NonViewAware imageLoaderRequest;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.full_image_view)
    TouchImageView imgDisplay;
    @BindView(R.id.full_image_progress_bar)
    ProgressBar progressBar;

    /**
     * Standard ButterknifeActivity Functionality.
     *
     * @param savedInstanceState activity saved instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_picture_view);
        // Binding must run before initViewElements, which uses the toolbar and, through the load
        // callbacks, the image view and progress bar.
        ButterKnife.bind(this);
        initViewElements();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops a running fallback decode, and a cancelled AsyncTask
        // skips onPostExecute, so no dialog opens for a finished activity.
        if(executor != null && !executor.isCancelled()){
            executor.cancel(true);
        }
        ImageLoader.getInstance().cancelDisplayTask(imageLoaderRequest);
        super.onDestroy();
    }

    /**
     * Perform initialization of all view elements.
     */
    private void initViewElements() {
        // Toolbar Setup
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        // Read from extras..
        pictureLocation = getIntent().getStringExtra("ImgPth");
        canSkipPicture = getIntent().getBooleanExtra(INTENT_EXTRA_CAN_SKIP, false);
        tryToLoadFullImage();
    }

    private String getFileLocation(String originalLocation) {
        if(StringUtils.startsWith(originalLocation, "http")) {
            return originalLocation;
        }else {
            return "file://" + originalLocation;
        }
    }

    private void tryToLoadFullImage() {
        // Failed loads are set to show the app logo drawable, EXIF orientation is applied, and
        // neither cache is used, so each opening decodes the picture again in ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.img_logo)
                .considerExifParams(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        String location = getFileLocation(pictureLocation);
        // 1080p
        ImageSize targetImageSize = new ImageSize(1920, 1080);

        // The load is asynchronous, and the callbacks switch between the progress bar and the
        // image.
        // Made without the URI, the request has an id of its own: cancelling it leaves the loads of
        // other screens that show the same picture running.
        imageLoaderRequest = new NonViewAware(targetImageSize, ViewScaleType.CROP);
        // The listener methods switch between the progress bar and the image; a failure hands over
        // to PictureLoadExecutor, and a success shows the bitmap directly.
        ImageLoader.getInstance().displayImage(location, imageLoaderRequest, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Hides the image and shows the progress bar while the loader works.
                imgDisplay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The cause may be absent, and then the log reads "Failed to load image: null".
                String failureReason = failReason.getCause() != null ? failReason.getCause().getMessage() : null;
                Logging.error(LOG_TAG, "Failed to load image: " + failureReason);
                progressBar.setVisibility(View.GONE);
                imgDisplay.setVisibility(View.VISIBLE);
                // The fallback gets the loader's reason so that its error dialog can quote the
                // first failure's cause even when its own decode only returns null; it receives
                // imageUri, the prefixed location.
                executor = new PictureLoadExecutor();
                executor.failReason = failReason;
                executor.execute(imageUri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Logging.info(LOG_TAG, "Loaded image: " + imageUri);
                progressBar.setVisibility(View.GONE);
                imgDisplay.setVisibility(View.VISIBLE);
                imgDisplay.setImageBitmap(bitmap);
                // A new executor is created here only to reach handlePictureLoadSuccessful; it is
                // not executed.
                executor = new PictureLoadExecutor();
                executor.handlePictureLoadSuccessful();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // On cancellation neither view stays visible, and no fallback or dialog follows.
                progressBar.setVisibility(View.GONE);
                imgDisplay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The skip item is added only when the caller passed the skip extra as true; otherwise
        // only the navigation icon remains.
        if(canSkipPicture) {
            getMenuInflater().inflate(R.menu.menu_full_picture, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.picture_menu_skip_image) {
            Intent intent = new Intent();
            intent.putExtra("ImgPth", pictureLocation);
            // Hands the shown path back under the same "ImgPth" key with result code 2001.
            setResult(2001, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fallback decoder: it takes one location string, decodes it off the main thread and reports
     * the outcome through the shared dialogs; failReason must be set before execute for the error
     * text to carry a cause.
     */
    private class PictureLoadExecutor extends AsyncTask<String, Integer, Bitmap> {
        private FailReason failReason;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // We hide image and show progress bar..
            imgDisplay.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Bitmap doInBackground(String... imageLocation) {

            // With no argument there is nothing to decode, and the null result leads to the error
            // dialog.
            if (ArrayUtils.isEmpty(imageLocation)) {
                return null;
            }

            String path = imageLocation[0];

            Logging.info(LOG_TAG, "Image: " + path);

            try {
                // Decodes with the same 1920 by 1080 bounds as the loader; any exception is logged
                // and turns into a null result.
                return BitmapUtils.getBitmapFromPath(path, 1920, 1080);
            } catch (Exception e) {
                Logging.error(LOG_TAG, "Error decoding picture bitmap.", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            progressBar.setVisibility(View.GONE);
            imgDisplay.setVisibility(View.VISIBLE);

            // Set bitmap in the imgDisplay view
            if (bitmap == null) {
                // A null bitmap, from either empty input or a decode error, takes the failure
                // path.
                handlePictureLoadFailed(failReason);
            } else {
                handlePictureLoadSuccessful();
            }

            // Runs after the handlers, so on failure the view is cleared to null behind the error
            // dialog.
            imgDisplay.setImageBitmap(bitmap);
        }

        private void handlePictureLoadSuccessful() {
            SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(FullPictureViewActivity.this);

            // The flag is set only in the dialog's callback, so until that callback runs the
            // notice shows again on every successful load.
            if (!sharedPrefsManager.getFlag(SharedPrefsManager.FULL_IMAGE_VIEW_NOTICE)) {
                // Not showed, show full image message dialog..
                DialogUtils.showMessageDialog(FullPictureViewActivity.this,
                        "",
                        getString(R.string.dialog_message_full_image_view_loaded),
                        () -> sharedPrefsManager.setFlag(SharedPrefsManager.FULL_IMAGE_VIEW_NOTICE, true));
            }
        }

        private void handlePictureLoadFailed(FailReason failReason) {
            // This default is used when the reason, its cause or the cause's message is missing or
            // blank; for a cause message "Connection reset" the dialog carries that message
            // instead.
            String causeMessage = " unknown.";
            if(failReason != null && failReason.getCause() != null &&
                    StringUtils.isNotBlank(failReason.getCause().getMessage())) {
                causeMessage = failReason.getCause().getMessage();
            }

            // The string resource is a format pattern that receives the cause message as its
            // argument.
            String fullImageViewDialogErrorText = String.format(Locale.getDefault(),
                    getString(R.string.dialog_message_full_image_view_error), causeMessage);

            // The dialog's callback finishes the activity.
            DialogUtils.showMessageDialog(FullPictureViewActivity.this,
                    "", fullImageViewDialogErrorText, FullPictureViewActivity.this::finish);

            // The same cause text is also passed to Logging.crashlytics.
            Logging.crashlytics("FullPictureViewActivity: " + causeMessage);
        }
    }

}
