/*
 * Lists the user's pictures in a pull-to-refresh list and starts the details-entry flow for
 * pictures the user picks. The list holds two kinds of card: local upload drafts, and pictures
 * read back from the API, both loaded from the database. Picked picture URIs arrive as bus events.
 * Each URI is resolved to a file path and validated, then gets a thumbnail and a draft row, a card
 * is put at the top of the list, and UploadDetailsFragment replaces the container. For a
 * multi-selection, selectedPicturesFilePathsBatch acts as a queue whose head is the picture in
 * progress, and selectedPicturesBatchSize keeps the number of valid pictures, so the current
 * position is that size minus the queue length.
 */
package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.ApiPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.events.DownloadPicturesEvent;
import com.lorlezo.iSnap2.events.PictureSelectedEvent;
import com.lorlezo.iSnap2.events.PicturesBatchProcessEvent;
import com.lorlezo.iSnap2.events.PicturesSelectedEvent;
import com.lorlezo.iSnap2.events.RefreshPicturesEvent;
import com.lorlezo.iSnap2.events.UpdatePictureProgressEvent;
import com.lorlezo.iSnap2.interfaces.BusProvider;
import com.lorlezo.iSnap2.interfaces.OnSelectPictureListener;
import com.lorlezo.iSnap2.models.api.LocationModel;
import com.lorlezo.iSnap2.models.app.PictureCardModel;
import com.lorlezo.iSnap2.models.app.PictureValidationModel;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.EnumTypes;
import com.lorlezo.iSnap2.utils.FileUtils;
import com.lorlezo.iSnap2.utils.InterfaceMissingException;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.RecyclerViewDivider;
import com.lorlezo.iSnap2.utils.SharedPrefsManager;
import com.lorlezo.iSnap2.utils.StaticHelper;
import com.lorlezo.iSnap2.utils.ViewUtils;
import com.lorlezo.iSnap2.utils.adapters.UploadedPicturesRecyclerViewAdapter;
import com.lorlezo.iSnap2.utils.adapters.WrapContentLinearLayoutManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MainViewFragment extends Fragment {

    private final static String LOG_TAG = "MainViewFragment";

    private Bus eventBus = null;
    private View viewRoot = null;
    /**
     * Set in onAttach and cleared in onDetach; every bus handler and the deferred swipe-distance
     * task check it, so they do no work while the fragment has no activity.
     */
    private boolean attached;
    private Activity activity = null;
    private DatabaseHandler db = null;
    private UserModel userModel = null;
    private TextView textViewNotice = null;
    private SharedPrefsManager prefsManager = null;
    /**
     * The host activity, cast in onAttach; it receives add-picture clicks and the drafts to open
     * for editing. It is null after onDetach.
     */
    private OnSelectPictureListener mListener = null;
    /**
     * Holds the latest reload task so onDestroyView can cancel it; each refresh replaces the
     * reference with a new task.
     */
    private PicturesDataExecutor picturesDataExecutor;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private UploadedPicturesRecyclerViewAdapter recyclerViewAdapter = null;


    /**
     * Count of pictures in the current multi-selection that passed validation; 0 means
     * single-picture mode, and onSelectedPicture resets it to 0.
     */
    private int selectedPicturesBatchSize = 0;
    /**
     * True while the picture being entered came from a batch; processNextFileInBatch only advances
     * the queue when this is set.
     */
    private boolean processingBatchFile = false;
    /**
     * URIs still to handle; the head is the current picture until startUploadDetailsEntry or
     * showAlert removes it.
     */
    private ArrayList<Uri> selectedPicturesFilePathsBatch = new ArrayList<>();

    /**
     * Resolves the activity and the shared database and preferences instances once; onCreateView
     * and all bus handlers rely on db and prefsManager being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        db = DatabaseHandler.getInstance(activity);
        prefsManager = SharedPrefsManager.getInstance(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewRoot = inflater.inflate(R.layout.fragment_main_view, container, false);
        setHasOptionsMenu(true);

        userModel = db.selectCurrentUser();

        // Must run before the isEmpty check below, because initViewElements creates the adapter.
        initViewElements();

        verifyLastScreenActive();

        // Loads cards when the adapter holds none; refreshPictures does nothing unless the
        // fragment is attached and the activity is alive.
        if (recyclerViewAdapter.isEmpty()) refreshPictures(null);

        ViewUtils.setupKeyboardControl(viewRoot.findViewById(R.id.root_view));

        return viewRoot;
    }


    /**
     * Cancelling with interruption means AsyncTask calls onCancelled instead of onPostExecute, so
     * a late result never touches the views of a destroyed layout.
     */
    @Override
    public void onDestroyView() {
        if (picturesDataExecutor != null && !picturesDataExecutor.isCancelled())
            picturesDataExecutor.cancel(true);

        super.onDestroyView();
    }


    /**
     * The host must implement OnSelectPictureListener, otherwise InterfaceMissingException is
     * thrown. Bus registration lasts from attach to detach, so events can reach the handlers
     * whenever attached is true.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;

        if (context instanceof OnSelectPictureListener)
            mListener = (OnSelectPictureListener) context;

        else
            throw new InterfaceMissingException(context.toString() + " must implement OnSelectPictureListener");

        eventBus = BusProvider.getInstance();
        eventBus.register(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
        mListener = null;
        // Pairs with the register call in onAttach, so the bus holds no reference to a detached
        // fragment.
        eventBus.unregister(this);
    }


    private void initViewElements() {
        swipeRefreshLayout = viewRoot.findViewById(R.id.swipeRefreshLayout);
        // The pull gesture only posts a DownloadPicturesEvent. The list itself reloads when a
        // RefreshPicturesEvent, or an UpdatePictureProgressEvent with progress -1, reaches this
        // fragment.
        swipeRefreshLayout.setOnRefreshListener(() -> eventBus.post(new DownloadPicturesEvent()));

        // Posted so it runs after layout, when the parent's height has been measured; the attached
        // check guards getResources, which needs an attached fragment.
        swipeRefreshLayout.post(() -> {
            if (attached) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // Uses the smaller of 60% of the parent height and 120 dp. For example, a 1000 px
                // parent at density 2 gives min(600, 240) = 240 px, and a 300 px parent at density
                // 3 gives min(180, 360) = 180 px.
                int targetDistanceToTriggerSwipe = (int) Math.min(
                        ((View) swipeRefreshLayout.getParent()).getHeight() * 0.6F,
                        120.0F * metrics.density);

                swipeRefreshLayout.setDistanceToTriggerSync(targetDistanceToTriggerSwipe);
            }
        });


        textViewNotice = viewRoot.findViewById(R.id.main_no_pictures_notice);

        RecyclerView recyclerView = viewRoot.findViewById(R.id.main_recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter works on this list; addFirst puts new cards in front.
        List<PictureCardModel> pictureCardModelList = new LinkedList<>();
        recyclerViewAdapter = new UploadedPicturesRecyclerViewAdapter(activity, pictureCardModelList, this::handleSelectedPictureFromList);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addItemDecoration(new RecyclerViewDivider(activity));

        FloatingActionButton fab = viewRoot.findViewById(R.id.main_view_fab);
        // Passes this fragment to the host, which starts picking pictures.
        fab.setOnClickListener(v -> mListener.onAddImageClick(this));
    }


    /**
     * Chooses one of three paths. A card that allows edit is copied into a new local draft and
     * reopened. A card with a blank path, or one that is finalized or in progress, is ignored. Any
     * other card is an unfinished draft that is reloaded by file path and reopened.
     */
    private void handleSelectedPictureFromList(PictureCardModel pictureCardModel, int listPosition) {
        Logging.debug(LOG_TAG, "Selected picture " + pictureCardModel.getId());

        if (pictureCardModel.isShouldAllowEdit()) {
            Logging.debug(LOG_TAG, "Entered in edit mode for picture.");

            PictureToUploadModel pictureToUploadModel = new PictureToUploadModel();
            pictureToUploadModel.setBatchItem(false);
            pictureToUploadModel.setFilePath(pictureCardModel.getFilePath());
            pictureToUploadModel.setId(pictureCardModel.getId());
            pictureToUploadModel.setApiId(pictureCardModel.getApiId());
            pictureToUploadModel.setUploadDate(pictureCardModel.getCreatedAt());
            pictureToUploadModel.setDescription(pictureCardModel.getTitle());
            pictureToUploadModel.setImageCategoryName(pictureCardModel.getImageCategory());
            pictureToUploadModel.setKeyWords(pictureCardModel.getKeyWords());
            pictureToUploadModel.setLocation(pictureCardModel.getLocationLatitude(), pictureCardModel.getLocationLongitude());
            // The draft's thumbnail is re-encoded from the bitmap already decoded into the card.
            pictureToUploadModel.setThumbnailEncoded(BitmapUtils.encodeBitmap(pictureCardModel.getImage()));
            pictureToUploadModel.setModelReleaseName(pictureCardModel.getModelReleaseName());
            pictureToUploadModel.setModelReleaseSignature(pictureCardModel.getModelReleaseSignature());
            pictureToUploadModel.setShouldAllowEdit(true);

            // The picture moves from the API table to the drafts table, under the same ids, before
            // the upload screen opens.
            db.insertUploadedItemModel(pictureToUploadModel);
            db.deleteApiPictureById(pictureCardModel.getApiId());
            // This goes ahead only if the adapter still holds a card with the same file path.
            startUploadActivity(pictureToUploadModel, listPosition, true);

        } else if (StringUtils.isBlank(pictureCardModel.getFilePath()) || pictureCardModel.isFinalized() || pictureCardModel.isInProgress()) {
            Logging.debug(LOG_TAG, "Not allowed to edit picture.");

        } else {
            Logging.debug(LOG_TAG, "Continuing adding details for picture.");
            PictureToUploadModel pictureToUploadModel = db.selectPictureToUploadModel(pictureCardModel.getFilePath());
            startUploadActivity(pictureToUploadModel, listPosition, false);
        }
    }


    /**
     * Finds the first card whose file path matches the draft and opens the draft only when that
     * card's progress is -1; any other progress value shows a toast. If no card matches, nothing
     * happens. For a single picture, with size 0 and an empty queue, the position and total passed
     * are both 0.
     */
    private void startUploadActivity(PictureToUploadModel pictureToUploadModel, int listPosition, boolean shouldAllowEdit) {
        for (PictureCardModel pictureCard : recyclerViewAdapter.getItems()) {
            if (StringUtils.equals(pictureCard.getFilePath(), pictureToUploadModel.getFilePath())) {
                if (pictureCard.getProgress() == -1) {
                    int currentBatchPosition = selectedPicturesBatchSize - selectedPicturesFilePathsBatch.size();

                    // Records whether this draft is a batch item, so a later
                    // PicturesBatchProcessEvent resumes the queue only for batch pictures.
                    processingBatchFile = pictureToUploadModel.isBatchItem();
                    mListener.onImageSelected(pictureToUploadModel, listPosition, currentBatchPosition, selectedPicturesBatchSize);

                } else {
                    Toast.makeText(activity, "Picture is already uploading.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * Inverted on purpose: showing content stops the refresh spinner, and hiding it starts the
     * spinner.
     */
    private void setContentShown(boolean show) {
        if (show) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
    }


    /**
     * Builds and saves the draft row for a newly picked picture. The id comes from the file's
     * EXIF, and the location is set only when one is known. An IOException reaches
     * startUploadDetailsEntry, which shows the general error.
     */
    private void addNewUploadItem(Bitmap bitmap, String pictureFilePath, LocationModel locationModel, boolean isBatchItem) throws IOException {
        PictureToUploadModel uploadItemModel = new PictureToUploadModel();
        uploadItemModel.setBatchItem(isBatchItem);
        uploadItemModel.setId(BitmapUtils.createIdentifierFromExif(pictureFilePath));
        uploadItemModel.setFilePath(pictureFilePath);
        uploadItemModel.setFileSize(BitmapUtils.getFileSize(pictureFilePath));
        uploadItemModel.setThumbnailEncoded(BitmapUtils.encodeBitmap(bitmap));
        uploadItemModel.setUploadDate(StaticHelper.getCurrentDate());

        if (locationModel != null)
            uploadItemModel.setLocation(locationModel.getLatitude(), locationModel.getLongitude());

        db.insertUploadedItemModel(uploadItemModel);
    }


    /**
     * In batch mode it passes the position and total to the details screen. For example, with 3
     * valid pictures and the first head already removed, it passes 3 - 2 = 1 of 3. Otherwise it
     * uses the single-picture overload. The transaction is added to the back stack so Back returns
     * to this list, and it is skipped when getFragmentManager returns null.
     */
    public void startUploadDetailsEntryProcess(String pictureFilePath) {
        Fragment fragment;

        if (selectedPicturesBatchSize > 0)
            fragment = UploadDetailsFragment.newInstance(
                    pictureFilePath,
                    selectedPicturesBatchSize - selectedPicturesFilePathsBatch.size(),
                    selectedPicturesBatchSize, false);

        else
            fragment = UploadDetailsFragment.newInstance(pictureFilePath, false);

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.beginTransaction()
                    .replace(R.id.container_layout, fragment, "UploadFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }


    /**
     * Stores FragmentMainView as the last screen only when the stored screen's code is below 201;
     * any other stored value is kept.
     */
    private void verifyLastScreenActive() {
        EnumTypes.LastScreen activeScreen = prefsManager.getLastScreenPosition();

        if (activeScreen.getCode() < 201)
            prefsManager.setLastScreenPosition(EnumTypes.LastScreen.FragmentMainView);
    }


    @Subscribe
    public void updateProgress(UpdatePictureProgressEvent event) {
        // The isDestroyed check only runs from API 17, where the method exists. The same guard
        // opens every bus handler below.
        if (attached && activity != null && !activity.isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            // A progress of -1 reloads the whole list; any other value only updates the matching
            // card through the adapter.
            if (event.getProgress() == -1) {
                refreshPictures(null);
            } else {
                recyclerViewAdapter.updateItemProgress(event.getPictureToUploadModel(), event.getProgress());
            }
        }
    }


    /**
     * Also called directly with a null event. Each call runs a new task instance, and a failure to
     * start it is logged while the list stays as it is.
     */
    @Subscribe
    public void refreshPictures(RefreshPicturesEvent event) {
        if (attached && activity != null && !activity.isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            try {
                picturesDataExecutor = new PicturesDataExecutor();
                picturesDataExecutor.execute();
            } catch (Exception exc) {
                Logging.error("MainView", "Error refreshing pictures for main view.", exc);
            }
        }
    }


    /**
     * A single pick first clears any batch state, so selectedPicturesBatchSize 0 later selects the
     * single-picture overload of UploadDetailsFragment.newInstance. The picture gets the full
     * validation, including the size check. The location from the event is kept unless the EXIF
     * holds a usable GPS position.
     */
    @Subscribe
    public void onSelectedPicture(PictureSelectedEvent event) {
        if (attached && activity != null && !activity.isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {

            selectedPicturesBatchSize = 0;
            selectedPicturesFilePathsBatch.clear();
            db.updateUploadedItemModelsBatchProcessing();

            PictureValidationModel pictureValidationModel = getAndValidatePictureFilePath(event.getUri(), false);

            if (pictureValidationModel.isValid())
                startUploadDetailsEntry(event.getLocationModel(), pictureValidationModel.getFilePath(), false);

            else
                showAlert(pictureValidationModel.getErrorMessage());
        }
    }


    /**
     * Replaces the queue with the event's URIs and validates each one fully. The iterator's remove
     * drops invalid entries while the loop runs. For example, with 5 URIs of which 2 fail, the
     * dialog lists "1. …" and "2. …", the batch size becomes 3, and the text built from the "some"
     * string is formatted with 3.
     */
    @Subscribe
    public void onSelectedPictures(PicturesSelectedEvent event) {
        if (attached && activity != null && !activity.isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {

            selectedPicturesFilePathsBatch.clear();
            selectedPicturesFilePathsBatch.addAll(event.getLocations());
            db.updateUploadedItemModelsBatchProcessing();

            StringBuilder additionalMessageBuilder = new StringBuilder();
            additionalMessageBuilder.append(getString(R.string.dialog_message_pictures_batch_issues));
            additionalMessageBuilder.append('\n');

            int errorsCount = 0;

            for (Iterator<Uri> iterator = selectedPicturesFilePathsBatch.iterator(); iterator.hasNext(); ) {
                PictureValidationModel pictureValidationModel = getAndValidatePictureFilePath(iterator.next(), false);
                if (!pictureValidationModel.isValid()) {
                    iterator.remove();

                    errorsCount++;
                    additionalMessageBuilder.append('\n');
                    additionalMessageBuilder.append(errorsCount).append(". ").append(pictureValidationModel.getErrorMessage());
                }
            }

            selectedPicturesBatchSize = selectedPicturesFilePathsBatch.size();

            if (errorsCount > 0) {
                additionalMessageBuilder.append("\n\n");
                if (selectedPicturesBatchSize > 0) {
                    additionalMessageBuilder.append(String.format(Locale.getDefault(), getString(R.string.dialog_message_pictures_batch_processing_some), selectedPicturesBatchSize));

                } else {
                    additionalMessageBuilder.append(getString(R.string.dialog_message_pictures_batch_processing_none));
                }

                // Processing starts only when the dialog's callback fires. If no picture survived,
                // processPicturesBatch returns at once because the queue is empty.
                DialogUtils.showMessageDialog(activity, "", additionalMessageBuilder.toString(), this::processPicturesBatch);

            } else {
                processPicturesBatch();
            }
        }
    }


    /**
     * Advances only when the event asks for it, the current picture was a batch item and pictures
     * remain. The finished picture's head was already removed in startUploadDetailsEntry, so the
     * new head is the next picture.
     */
    @Subscribe
    public void processNextFileInBatch(PicturesBatchProcessEvent event) {
        if (attached && activity != null && !activity.isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            if (event.isProcessNext() && processingBatchFile && !CollectionUtils.isEmpty(selectedPicturesFilePathsBatch))
                processPicturesBatch();
        }
    }


    /**
     * Takes the head without removing it; startUploadDetailsEntry or showAlert removes it. Batch
     * mode skips the size check, which onSelectedPictures has already done, but the path and
     * duplicate checks run again, so a picture saved earlier in the same batch is caught here.
     */
    private void processPicturesBatch() {
        if (CollectionUtils.isEmpty(selectedPicturesFilePathsBatch))
            return;

        Logging.info("SelectPictures", String.format(Locale.getDefault(), "Added %d new pictures.", selectedPicturesFilePathsBatch.size()));
        PictureValidationModel pictureValidationModel = getAndValidatePictureFilePath(selectedPicturesFilePathsBatch.get(0), true);

        if (pictureValidationModel.isValid())
            startUploadDetailsEntry(null, pictureValidationModel.getFilePath(), true);

        else
            showAlert(pictureValidationModel.getErrorMessage());
    }


    /**
     * Runs the checks in order. A path that cannot be resolved gives the general error. A path
     * containing an http or https scheme gives the external-file error, as does a blank path. An
     * existing draft gives "already exists". In batch mode a valid path is returned without a size
     * check; otherwise the size check runs.
     */
    private PictureValidationModel getAndValidatePictureFilePath(Uri filePathUri, boolean isProcessingBatch) {
        String pictureFilePath;

        try {
            pictureFilePath = FileUtils.getPath(activity, filePathUri);

        } catch (Exception exc) {
            Logging.error(LOG_TAG, "Error getting file path.", exc);

            return new PictureValidationModel(null, getString(R.string.dialog_message_general_error));
        }

        // Runs before the blank check; a null path skips it and reaches the external-file error
        // below.
        if (pictureFilePath != null && (pictureFilePath.contains("http:/") || pictureFilePath.contains("https:/"))) {
            Logging.error(LOG_TAG, "File path is url.");
            return new PictureValidationModel(null, getString(R.string.dialog_message_external_file_error));
        }

        if (StringUtils.isNotBlank(pictureFilePath)) {

            if (db.checkPictureToUploadModelAlreadyExisting(pictureFilePath)) {
                return new PictureValidationModel(null, getString(R.string.dialog_message_file_already_exists));
            }

            if (isProcessingBatch)
                return new PictureValidationModel(pictureFilePath);

            else {
                try {
                    // The size limit here is 40 × 1024 × 1024 = 41,943,040 bytes; the 750 is
                    // passed as given.
                    if (!BitmapUtils.isImageFileSizeValid(pictureFilePath, 750, 40d * 1024d * 1024d))
                        return new PictureValidationModel(null, getString(R.string.dialog_message_picture_size_fail));

                } catch (Exception exc) {
                    Logging.error(LOG_TAG, "Error getting file. ", exc);
                    // Unlike the other failures, this result carries the exception.
                    return new PictureValidationModel(exc, getString(R.string.dialog_message_general_error));
                }

                return new PictureValidationModel(pictureFilePath);
            }

        } else {
            Logging.error(LOG_TAG, "Null file path.");

            return new PictureValidationModel(null, getString(R.string.dialog_message_external_file_error));
        }
    }


    /**
     * Decodes the picture at 200×200, then scales it to a 100×100 thumbnail. It replaces the
     * location with the EXIF one if present, saves the draft, puts a card first in the list,
     * removes the queue head and opens the details screen. A decoding, EXIF or save failure stops
     * before the card is added; showAlert then drops the head.
     */
    private void startUploadDetailsEntry(LocationModel locationModel, String pictureFilePath, boolean isBatchItem) {
        Bitmap resizedBitmap;
        try {
            resizedBitmap = BitmapUtils.getThumbnail(BitmapUtils.getBitmapFromPath(pictureFilePath, 200, 200), 100, 100);

        } catch (Exception exc) {
            Logging.error(LOG_TAG, "Error decoding picture bitmap.", exc);
            showAlert(getString(R.string.dialog_message_general_error));

            return;
        }

        try {
            locationModel = setExifLocationOnPictureModel(locationModel, pictureFilePath);
            addNewUploadItem(resizedBitmap, pictureFilePath, locationModel, isBatchItem);

        } catch (Exception exc) {
            Logging.error(LOG_TAG, "Error retrieving picture exif.", exc);
            showAlert(getString(R.string.dialog_message_general_error));

            return;
        }

        PictureCardModel pictureCardModel = new PictureCardModel();
        pictureCardModel.setFilePath(pictureFilePath);
        pictureCardModel.setImage(resizedBitmap);
        pictureCardModel.setCreatedAt(StaticHelper.getCurrentDate());

        // The card appears at once, without waiting for a reload; it carries only the path,
        // thumbnail and date.
        recyclerViewAdapter.addFirst(pictureCardModel);

        // Removed before startUploadDetailsEntryProcess so that size minus remaining counts the
        // current picture. For example, 3 queued becomes 2, which gives position 1. For a single
        // pick the queue is already empty.
        if (!selectedPicturesFilePathsBatch.isEmpty())
            selectedPicturesFilePathsBatch.remove(0);

        processingBatchFile = isBatchItem;
        startUploadDetailsEntryProcess(pictureFilePath);

        Logging.info(LOG_TAG, String.format(Locale.getDefault(), "Started upload process for picture at: %s", pictureFilePath));
    }


    /**
     * Replaces the given location only when the EXIF GPSLatitude and GPSLongitude values are both
     * non-blank and parse as numbers under NumberUtils.isCreatable; a value such as "45.5" passes.
     * Otherwise the argument is returned unchanged, possibly null.
     */
    private LocationModel setExifLocationOnPictureModel(LocationModel locationModel, String pictureFilePath) throws IOException {
        Map<String, String> exifData = BitmapUtils.getPictureExif(pictureFilePath);

        if (!exifData.isEmpty()) {
            String latitude = exifData.get("GPSLatitude");
            String longitude = exifData.get("GPSLongitude");

            if (StringUtils.isNoneBlank(latitude, longitude) && NumberUtils.isCreatable(latitude) && NumberUtils.isCreatable(longitude)) {
                locationModel = new LocationModel();
                locationModel.setLatitude(latitude);
                locationModel.setLongitude(longitude);
            }
        }

        return locationModel;
    }


    /**
     * Reached from validation and decoding failures. With one picture or none queued, it empties
     * the queue, shows the message in a dialog and sends it to the crash log.
     */
    private void showAlert(String message) {

        // With more than one picture queued, a failure drops the head and moves on to the next
        // picture without showing the message.
        if (selectedPicturesFilePathsBatch.size() > 1) {
            // Skip the failed picture and continue with the next one in the batch
            selectedPicturesFilePathsBatch.remove(0);
            // This may call showAlert again, so failures chain through the queue. For example, if
            // A, B and C all fail, A and B are dropped silently and only C's message appears.
            processPicturesBatch();

        } else {
            if (!selectedPicturesFilePathsBatch.isEmpty())
                selectedPicturesFilePathsBatch.remove(0);

            DialogUtils.showMessageDialog(activity, "", message);
            Logging.crashlytics("SelectPicture: " + message);
        }
    }


    /**
     * onPreExecute and onPostExecute run on the main thread and drive the spinner, notice and
     * adapter; doInBackground reads both tables away from the main thread.
     */
    private class PicturesDataExecutor extends AsyncTask<String, Void, List<PictureCardModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setContentShown(false);
        }


        @Override
        protected final List<PictureCardModel> doInBackground(String... values) {
            List<PictureCardModel> pictureCardModels = new ArrayList<>();

            // Drafts are added first, then API pictures; the sort then decides the final order.
            List<PictureToUploadModel> uploadedPicturesList = db.selectPictureToUploadModels();
            List<ApiPictureDetailsModel> apiPictureDetailsModels = db.selectPicturesFromAPI();

            for (PictureToUploadModel pictureToUploadModel : uploadedPicturesList)
                pictureCardModels.add(mapPictureToUploadModelToCardModel(pictureToUploadModel));

            for (ApiPictureDetailsModel apiPictureDetailsModel : apiPictureDetailsModels) {
                pictureCardModels.add(mapApiPictureModelToCardModel(apiPictureDetailsModel));
            }

            // The arguments are swapped, so a card modified later sorts before one modified
            // earlier. Drafts use their upload date as the modified date.
            Collections.sort(pictureCardModels, (pictureOne, pictureTwo) ->
                    StaticHelper.compareDatesString(pictureTwo.getModifiedAt(), pictureOne.getModifiedAt(), "yyyy-MM-dd HH:mm:ss"));

            return pictureCardModels;
        }


        /**
         * API pictures are always finalized and always show their API id; the file path holds the
         * thumbnail link. Editing is allowed only when the status appears in the
         * picture_status_allowed_to_edit array.
         */
        private PictureCardModel mapApiPictureModelToCardModel(ApiPictureDetailsModel apiPictureDetailsModel) {
            PictureCardModel pictureCardModel = new PictureCardModel();

            pictureCardModel.setId(apiPictureDetailsModel.getId());
            pictureCardModel.setApiId(apiPictureDetailsModel.getApiId());
            pictureCardModel.setFilePath(apiPictureDetailsModel.getLinkThumb());
            pictureCardModel.setImage(BitmapUtils.decodeBitmap(apiPictureDetailsModel.getThumbnail()));
            pictureCardModel.setTitle(apiPictureDetailsModel.getTitle());
            pictureCardModel.setStatus(apiPictureDetailsModel.getStatus());
            pictureCardModel.setCreatedAt(apiPictureDetailsModel.getCreateDate());
            pictureCardModel.setModifiedAt(apiPictureDetailsModel.getModifiedDate());
            pictureCardModel.setDescription(apiPictureDetailsModel.getContent());
            pictureCardModel.setFinalized(true);
            pictureCardModel.setShouldShowApiId(true);

            pictureCardModel.setShouldAllowEdit(shouldEnablePictureEdit(apiPictureDetailsModel.getStatus()));
            pictureCardModel.setImageCategory(apiPictureDetailsModel.getImageCategoryName());
            pictureCardModel.setLocationLatitude(apiPictureDetailsModel.getLocationLatitude());
            pictureCardModel.setLocationLongitude(apiPictureDetailsModel.getLocationLongitude());
            pictureCardModel.setKeyWords(apiPictureDetailsModel.getKeyWords());
            pictureCardModel.setModelReleaseName(apiPictureDetailsModel.getModelReleaseName());
            pictureCardModel.setModelReleaseSignature(apiPictureDetailsModel.getModelReleaseSignature());

            return pictureCardModel;
        }


        /**
         * Both title and description come from the draft description. Finalized follows isReady,
         * and the displayed status text comes from the upload status code.
         */
        private PictureCardModel mapPictureToUploadModelToCardModel(PictureToUploadModel pictureToUploadModel) {
            PictureCardModel pictureCardModel = new PictureCardModel();

            pictureCardModel.setId(pictureToUploadModel.getId());
            pictureCardModel.setApiId(pictureToUploadModel.getApiId());
            pictureCardModel.setFilePath(pictureToUploadModel.getFilePath());
            pictureCardModel.setImage(BitmapUtils.decodeBitmap(pictureToUploadModel.getThumbnailEncoded()));
            pictureCardModel.setTitle(pictureToUploadModel.getDescription());
            pictureCardModel.setCreatedAt(pictureToUploadModel.getUploadDate());
            pictureCardModel.setDescription(pictureToUploadModel.getDescription());
            pictureCardModel.setModifiedAt(pictureToUploadModel.getUploadDate());
            pictureCardModel.setError(pictureToUploadModel.getError());

            pictureCardModel.setImageCategory(pictureToUploadModel.getImageCategoryName());
            pictureCardModel.setLocationLatitude(pictureToUploadModel.getLatitude());
            pictureCardModel.setLocationLongitude(pictureToUploadModel.getLongitude());
            pictureCardModel.setKeyWords(pictureToUploadModel.getKeyWords());
            pictureCardModel.setModelReleaseName(pictureToUploadModel.getModelReleaseName());
            pictureCardModel.setModelReleaseSignature(pictureToUploadModel.getModelReleaseSignature());

            String pictureStatus = getLocalPictureUploadStatus(pictureToUploadModel);

            pictureCardModel.setStatus(pictureStatus);
            pictureCardModel.setShouldShowApiId(shouldShowPictureApiId(pictureStatus));
            pictureCardModel.setFinalized(pictureToUploadModel.isReady());
            pictureCardModel.setShouldAllowEdit(pictureToUploadModel.isShouldAllowEdit());

            return pictureCardModel;
        }


        /**
         * Any code other than Successful, Failed or Published, unknown codes included, shows the
         * unfinished text.
         */
        private String getLocalPictureUploadStatus(PictureToUploadModel pictureToUploadModel) {
            switch (EnumTypes.UploadStatus.getUploadStatusByCode(pictureToUploadModel.getUploadStatus())) {
                case Successful:
                    return activity.getString(R.string.picture_status_upload_success);

                case Failed:
                    return activity.getString(R.string.picture_status_upload_failed);

                case Published:
                    return activity.getString(R.string.picture_status_upload_published);

                default:
                    return activity.getString(R.string.picture_status_unfinished);
            }
        }


        /**
         * Compares the status text against the unfinished and failed strings, ignoring case. For
         * local drafts this shows the API id only for Successful and Published.
         */
        private boolean shouldShowPictureApiId(String pictureStatus) {
            return !StringUtils.equalsAnyIgnoreCase(pictureStatus, activity.getString(R.string.picture_status_unfinished), activity.getString(R.string.picture_status_upload_failed));
        }


        /**
         * The API status is compared against each entry of the resource array, ignoring case.
         */
        private boolean shouldEnablePictureEdit(String pictureStatus) {
            String[] allowedPictureStatuses = activity.getResources().getStringArray(R.array.picture_status_allowed_to_edit);
            return StringUtils.equalsAnyIgnoreCase(pictureStatus, allowedPictureStatuses);
        }


        /**
         * Not called after the task is cancelled. The notice shows only when no cards came back,
         * and the cards are handed to the adapter through addAll before the spinner stops.
         */
        @Override
        protected void onPostExecute(List<PictureCardModel> pictureCardModels) {
            super.onPostExecute(pictureCardModels);

            if (pictureCardModels.isEmpty())
                textViewNotice.setVisibility(View.VISIBLE);

            else
                textViewNotice.setVisibility(View.GONE);

            recyclerViewAdapter.addAll(pictureCardModels);
            setContentShown(true);
        }
    }
}
