/*
 * Lists the device's images from the media store on a background task and shows them in a grid
 * through GalleryAdapter. When launched with ACTION_SELECT_PICTURE it turns on selection and reads
 * the multi-select flag and the selection limit from extras; with any other action, items can only
 * be opened. Tapping an item opens FullPictureViewActivity without the skip action, selection
 * changes update a status label, and Done returns the adapter's selected items. The adapter is
 * created in the task's onPostExecute and is the shared state that Done and the selection callback
 * read.
 */
package com.lorlezo.iSnap2.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.app.GalleryImageItem;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.adapters.GalleryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Intent action that enables picture selection; any other action leaves the gallery
     * browse-only.
     */
    public static final String ACTION_SELECT_PICTURE = "com.lorlezo.iSnap2.GalleryActivity.intent.actions.SelectPicture";
    /**
     * Result extra key under which Done puts the selected items as a parcelable list.
     */
    public static final String RESULT_SELECTED_URIS = "com.lorlezo.iSnap2.GalleryActivity.intent.results.SelectedPictures";
    public static final String EXTRAS_MULTI_SELECT = "com.lorlezo.iSnap2.GalleryActivity.intent.extras.MultiSelect";
    /**
     * Int extra for the selection limit; when it is absent, or the action is not the select
     * action, the limit stays at 5.
     */
    public static final String MAX_SELECTION_ALLOWED = "com.lorlezo.iSnap2.GalleryActivity.intent.extras.MaxPicturesSelected";
    private static final String LOG_TAG = "GalleryActivity";
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.progress_bar_layout)
    LinearLayout progressBarLayout;
    @BindView(R.id.gallery_selection_label)
    TextView textViewGallerySelectionStatus;
    @BindView(R.id.gallery_selection_layout)
    LinearLayout layoutGallerySelectionStatus;
    @BindView(R.id.grid_view)
    GridView gridView;
    private int maxPicturesSelected = 5;
    private boolean canMultiSelect = false;
    private boolean canSelectPictures = false;
    private GalleryAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        // StringUtils.equals accepts a null action, which simply counts as not selecting.
        if (StringUtils.equals(ACTION_SELECT_PICTURE, getIntent().getAction())) {
            canSelectPictures = true;
            canMultiSelect = getIntent().getBooleanExtra(EXTRAS_MULTI_SELECT, false);
            maxPicturesSelected = getIntent().getIntExtra(MAX_SELECTION_ALLOWED, 5);
        }

        PicturesDataExecutor picturesDataExecutor = new PicturesDataExecutor();
        // Loading runs off the main thread, and the grid stays hidden behind the progress layout
        // until onPostExecute installs the adapter.
        picturesDataExecutor.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (itemId == R.id.done) {
            Intent intent = new Intent();
            // If Done is pressed before loading has finished, there is no adapter yet, and the
            // result is RESULT_CANCELED with an empty intent.
            if (galleryAdapter != null) {
                intent.putParcelableArrayListExtra(RESULT_SELECTED_URIS, galleryAdapter.getSelectedItems());
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the status label after each selection change; the label layout is made visible on
     * the first call and stays visible.
     */
    private void notifyPictureSelection(List<Uri> selectedItems) {
        layoutGallerySelectionStatus.setVisibility(View.VISIBLE);
        // Single selection only shows the help text, without counts.
        if (!canMultiSelect) {
            textViewGallerySelectionStatus.setText(getString(R.string.gallery_label_help_select));
        } else {
            int currentSelectionCount = selectedItems.size();
            if (currentSelectionCount == 0) {
                // The two strings are joined with "%n" before formatting, so String.format turns
                // it into a line break and fills the limit into the joined pattern; the count
                // label instead takes the current count and the limit, for example 2 and 5.
                String helpSelectMessage = getString(R.string.gallery_label_help_select)
                        + "%n" + getString(R.string.gallery_label_max_select);
                textViewGallerySelectionStatus.setText(String.format(Locale.getDefault(), helpSelectMessage, maxPicturesSelected));
            } else {
                textViewGallerySelectionStatus.setText(String.format(Locale.getDefault(),
                        getString(R.string.gallery_selected_number_label), currentSelectionCount, maxPicturesSelected));
            }
        }
    }

    /**
     * Asynchronous class to get all pictures url from local directory.
     */
    private class PicturesDataExecutor extends AsyncTask<Object, Object, List<GalleryImageItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideContent();
        }

        @Override
        protected final List<GalleryImageItem> doInBackground(Object... params) {
            return getData();
        }

        private List<GalleryImageItem> getData(){

            List<GalleryImageItem> galleryItems = new ArrayList<>();

            // Store all the images on External content URI..
            List<Uri> imageUrlList = new ArrayList<>();

            // External images are listed only while external storage is in the MEDIA_MOUNTED
            // state.
            if (isSDCardMounted())
                imageUrlList.addAll(getImagePaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

            // Some devices may store images in InternalContentURI..
            imageUrlList.addAll(getImagePaths(MediaStore.Images.Media.INTERNAL_CONTENT_URI));

            // External images come first and internal ones after them, each group newest
            // DATE_TAKEN first; no duplicates are removed.
            for(Uri uri : imageUrlList){
                galleryItems.add(new GalleryImageItem(uri));
            }

            return galleryItems;
        }

        /**
         * Queries one media table for file paths, newest DATE_TAKEN first, and turns each
         * non-blank path into a URI through getImageContentUri. An empty table or a null cursor
         * gives an empty list.
         */
        private ArrayList<Uri> getImagePaths(Uri content) {
            ArrayList<Uri> listOfAllImages = new ArrayList<>();
            Logging.info("Gallery", "Getting all images from your device...");

            String imagePath;

            String[] projection = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media._ID
            };

            // Each row found here leads to a second query in getImageContentUri, so there is one
            // extra query per image.
            Cursor cursor = getContentResolver().query(content, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // DATA holds the plain file path. A row that throws is logged and skipped,
                        // and blank paths are dropped.
                        imagePath = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.MediaColumns.DATA));

                        if (StringUtils.isNotBlank(imagePath)) {
                            Uri imageUri = getImageContentUri(imagePath);
                            listOfAllImages.add(imageUri);

                            Logging.info("Gallery", "Got path: " + imageUri.toString());
                        }
                    } catch(Exception exp) {
                        Logging.error(LOG_TAG, "Error getting image path.", exp);
                    }

                } while (cursor.moveToNext());
            }
            // The cursor is closed after the loop whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }
            return listOfAllImages;
        }

        private Uri getImageContentUri(String imagePath) {
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Images.Media._ID
                    }, MediaStore.Images.Media.DATA + "=? ",
                    new String[]{imagePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                cursor.close();
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                // A picture the external table doesn't hold (an internal one, say) is shown from
                // its file; browsing adds no rows to the media store.
                if (cursor != null) {
                    cursor.close();
                }
                return Uri.fromFile(new File(imagePath));
            }
        }

        private boolean isSDCardMounted() {
            String status = Environment.getExternalStorageState();
            // Storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) does not count as mounted.
            return status.equals(Environment.MEDIA_MOUNTED);
        }

        private void showContent(){
            gridView.setVisibility(View.VISIBLE);
            progressBarLayout.setVisibility(View.GONE);
        }

        private void hideContent(){
            gridView.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the adapter with the multi-select and selection flags read in onCreate and routes
         * clicks and selections back to this activity.
         */
        private void setupGallery(List<GalleryImageItem> items){
            GalleryAdapter.Options options = new GalleryAdapter.Options(canMultiSelect, canSelectPictures);

            galleryAdapter = new GalleryAdapter(GalleryActivity.this,
                    items, options, new GalleryAdapter.ItemInteractionListener() {
                @Override
                public void onItemClick(GalleryImageItem item) {
                    Intent intent = new Intent(GalleryActivity.this, FullPictureViewActivity.class);
                    // When opened from the gallery, the full view never offers skip.
                    intent.putExtra(FullPictureViewActivity.INTENT_EXTRA_CAN_SKIP, false);
                    intent.putExtra("ImgPth", item.getPath());
                    startActivity(intent);
                }

                @Override
                public void onItemSelection(GalleryImageItem item, int selectedItemsCount) {
                    // The limit blocks only new selections: with a limit of 5 and 5 already
                    // selected, tapping an unselected item does nothing, while tapping a selected
                    // one deselects it and leaves 4.
                    if (selectedItemsCount >= maxPicturesSelected && !item.isSelected()) {
                        // reached max picture, do nothing..
                        return;
                    }

                    // Selection state lives on the item; notifyDataSetChanged redraws the grid,
                    // and the label is refreshed from the adapter's new selection list.
                    item.setSelected(!item.isSelected());
                    galleryAdapter.notifyDataSetChanged();

                    notifyPictureSelection(galleryAdapter.getSelectedItems());
                }
            });
            gridView.setAdapter(galleryAdapter);
        }

        @Override
        protected void onPostExecute(List<GalleryImageItem> galleryItems) {
            super.onPostExecute(galleryItems);

            // Sets the adapter field that Done and the selection callback depend on, then swaps
            // the progress layout for the grid.
            setupGallery(galleryItems);
            showContent();
        }
    }

}
