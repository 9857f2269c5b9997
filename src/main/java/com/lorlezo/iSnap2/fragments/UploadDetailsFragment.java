/*
 * Shows and edits the upload details of one picture, keyed by its file path: description,
 * keywords, image category, location label and the people and permission switches, all stored in a
 * PictureToUploadModel row in the database. onCreateView loads the categories and that row, binds
 * the views, fills them and starts PictureLoadExecutor, which decodes the picture off the main
 * thread and then either runs face detection with keyword recognition or picks a category. UI
 * listeners write changes back through savePictureValues, and checkSubmitButtonState recomputes
 * whether the submit button looks enabled. Submission validates the row, marks it in progress,
 * pops this screen and passes the path to the host activity through UploadValidationsListener.
 */
package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.database.models.SavedPictureDetailsModel;
import com.lorlezo.iSnap2.events.RefreshPicturesEvent;
import com.lorlezo.iSnap2.interfaces.BusProvider;
import com.lorlezo.iSnap2.interfaces.UploadValidationsListener;
import com.lorlezo.iSnap2.models.api.responses.ImageCategory;
import com.lorlezo.iSnap2.models.app.ScreenSizeModel;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.ClarifaiUtils;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.EnumTypes;
import com.lorlezo.iSnap2.utils.InterfaceMissingException;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.SharedPrefsManager;
import com.lorlezo.iSnap2.utils.StringWithObjectAndTag;
import com.lorlezo.iSnap2.utils.UploadDetailsUtils;
import com.lorlezo.iSnap2.utils.ViewUtils;
import com.lorlezo.iSnap2.utils.adapters.ImageCategoriesAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The host activity must implement UploadValidationsListener; onAttach throws
 * InterfaceMissingException for any other context.
 */
public class UploadDetailsFragment extends Fragment {
    private static final String LOG_TAG = "UploadDetails";
    private static final String LOG_TAG_CATEGORY = "ImageCategory";

    /**
     * Bundle keys for the newInstance arguments; the picture path and edit flag are read in
     * onCreate, the two batch values only in setUploadBatchNumbers.
     */
    private static final String ARG_PICTURE = "com.lorlezo.iSnap2.UploadDetailsFragment.args.UploadPicture";
    private static final String ARG_BATCH_CURRENT_ITEM = "com.lorlezo.iSnap2.UploadDetailsFragment.args.BatchItemNumber";
    private static final String ARG_BATCH_SIZE = "com.lorlezo.iSnap2.UploadDetailsFragment.args.BatchSize";
    private static final String ARG_EDIT_MODE = "com.lorlezo.iSnap2.UploadDetailsFragment.args.IsInEditMode";

    @BindView(R.id.upload_details_background_image)
    ImageView backgroundImageView;
    @BindView(R.id.upload_details_text_input)
    TextInputLayout inputDescription;
    @BindView(R.id.upload_details_edit_description)
    TextInputEditText editTextDescription;
    @BindView(R.id.upload_details_picture_number)
    TextView textViewBatchImageNumbers;
    @BindView(R.id.upload_keywords_label)
    TextView textViewKeywords;
    @BindView(R.id.upload_keywords_layout)
    LinearLayout layoutKeywords;
    @BindView(R.id.upload_image_categories_spinner)
    Spinner spinnerImageCategories;
    @BindView(R.id.upload_image_categories_label)
    TextView textViewImageCategories;
    @BindView(R.id.upload_map_label)
    TextView textViewLocation;
    @BindView(R.id.upload_map_layout)
    LinearLayout layoutMap;
    @BindView(R.id.upload_q1_switch)
    Switch swPeople;
    @BindView(R.id.upload_q2_switch)
    Switch swPermission;
    @BindView(R.id.upload_q1_layout)
    LinearLayout layoutPermission1;
    @BindView(R.id.upload_q2_layout)
    LinearLayout layoutPermission2;
    @BindView(R.id.upload_submit_button)
    Button submitButton;

    private Activity activity;
    private DatabaseHandler db;
    private SharedPrefsManager prefsManager;
    private Bus eventBus;
    /**
     * Cached copy of the picture's database row. Methods that write it first re-select it from the
     * database and reassign this field, so fields written by other screens, such as keywords or
     * location, are not overwritten with stale values.
     */
    private PictureToUploadModel pictureToUploadModel;
    private UploadValidationsListener uploadValidationsListener;

    private ImageCategoriesAdapter imageCategoriesAdapter;
    /**
     * Name of the chosen category, or null when the hint row is chosen. It is set by
     * onImageCategorySelected, by a match in getImageCategoryIndex and by loadSavedPictureDetails,
     * and it is the value savePictureValues stores and checkSubmitButtonState checks.
     */
    private String imageCategorySelected;
    /**
     * File path of the picture; it is the database key for the row and is passed to every child
     * screen.
     */
    private String pictureLocation;
    /**
     * When true, keyword recognition reuses the stored keywords and does not request new ones.
     */
    private boolean isInEditMode = false;
    /**
     * Categories in spinner order; spinner position i holds element i - 1, because position 0 is
     * the hint row.
     */
    private List<ImageCategory> imageCategories = new ArrayList<>();

    /**
     * Sets no batch arguments, so setUploadBatchNumbers reads 0 for both and hides the counter.
     */
    public static UploadDetailsFragment newInstance(String picturePath, boolean isInEditMode) {
        UploadDetailsFragment fragment = new UploadDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PICTURE, picturePath);
        args.putBoolean(ARG_EDIT_MODE, isInEditMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * batchItemNumber is shown as given next to batchSize, so the first item is 1; passing 0 for
     * either value hides the counter.
     */
    public static UploadDetailsFragment newInstance(String picturePath, int batchItemNumber, int batchSize,
                                                    boolean isInEditMode) {
        UploadDetailsFragment fragment = new UploadDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PICTURE, picturePath);
        args.putInt(ARG_BATCH_CURRENT_ITEM, batchItemNumber);
        args.putInt(ARG_BATCH_SIZE, batchSize);
        args.putBoolean(ARG_EDIT_MODE, isInEditMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreateView, so pictureLocation and isInEditMode are set by the time the view
     * loads the row.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        db = DatabaseHandler.getInstance(activity);
        prefsManager = SharedPrefsManager.getInstance(activity);

        Bundle args = getArguments();
        if (args != null) {
            pictureLocation = args.getString(ARG_PICTURE);
            isInEditMode = args.getBoolean(ARG_EDIT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_details, container, false);

        // Categories must be loaded before initViewElements, because setupImageCategories and
        // getImageCategoryIndex both read this list.
        imageCategories = db.selectImageCategories();
        pictureToUploadModel = db.selectPictureToUploadModel(pictureLocation);

        // Views are bound before any of the calls below touch them, and checkSubmitButtonState
        // reads the model loaded just above.
        ButterKnife.bind(this, view);
        initViewElements(pictureToUploadModel);
        setUploadBatchNumbers();
        checkSubmitButtonState();

        // Set hiding soft input by touching outside of the edit text controls.
        ViewUtils.setupKeyboardControl(view);

        // Records this screen as the last active one when the stored position is an earlier
        // screen.
        verifyLastScreenActive();

        // The bitmap is decoded on a background thread; keyword and category handling continues in
        // onPostExecute on the main thread.
        new PictureLoadExecutor().execute(pictureLocation);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Save current data in database.
        savePictureValues();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The event bus is registered here and unregistered in onDetach, so the registration spans
        // the whole attachment.
        if (context instanceof UploadValidationsListener) {
            uploadValidationsListener = (UploadValidationsListener) context;
            eventBus = BusProvider.getInstance();
            eventBus.register(this);
        } else {
            throw new InterfaceMissingException(context.toString() + " must implement UploadValidationsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventBus.unregister(this);
        uploadValidationsListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or other fragments, so only the
        // upload menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_upload, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_upload_skip_picture:
                showSkipPictureDialog();
                return true;
            case R.id.menu_upload_load_details:
                showExtractSavedPictureDetailsDialog();
                return true;
            case R.id.menu_upload_show_picture:
                // Asks the host activity to show the picture at pictureLocation, passing this
                // fragment as the caller.
                uploadValidationsListener.onShowImageClick(this, pictureLocation, 2000);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button acts: UploadDetailsUtils.skipImage receives the database, the bus,
     * the fragment manager and the path. The negative button does nothing.
     */
    private void showSkipPictureDialog() {
        DialogUtils.showMessageDialog(activity, getString(R.string.dialog_message_skip_picture),
                new DialogUtils.DialogInteractionListener() {
                    @Override
                    public void onPositiveButton() {
                        UploadDetailsUtils.skipImage(db, eventBus, getFragmentManager(), pictureLocation);
                    }

                    @Override
                    public void onNegativeButton() {}
                });
    }

    /**
     * A saved-details record counts only if it exists and has a non-blank id. Otherwise an
     * informational dialog is shown, and only confirming the other dialog applies the record.
     */
    private void showExtractSavedPictureDetailsDialog() {
        final SavedPictureDetailsModel savedPictureDetails = db.selectCurrentSavedPictureDetailsModel();
        if (savedPictureDetails == null || StringUtils.isBlank(savedPictureDetails.getId())) {
            DialogUtils.showMessageDialog(activity, "", getString(R.string.dialog_message_no_saved_picture_details));
        } else {
            DialogUtils.showMessageDialog(activity, getString(R.string.dialog_message_load_picture_details),
                    new DialogUtils.DialogInteractionListener() {
                        @Override
                        public void onPositiveButton() {
                            loadSavedPictureDetails(savedPictureDetails);
                        }

                        @Override
                        public void onNegativeButton() {}
                    });
        }
    }

    private void initViewElements(PictureToUploadModel pictureToUploadModel) {
        // Starts with the zero-length hint; setting a saved description below fires
        // onPictureDescriptionEdit, which replaces it with the length-based hint.
        setDescriptionHint(0);

        // The map and keywords screens replace this one on the back stack. onDestroyView saves the
        // input first, and returning rebuilds the view from the updated row.
        layoutMap.setOnClickListener(v -> showAdditionalFragment(UploadMapFragment.newInstance(pictureLocation)));

        layoutKeywords.setOnClickListener(v -> showAdditionalFragment(UploadKeywordsFragment.newInstance(pictureLocation)));

        // A blank saved description leaves the field empty, so the hint stays visible.
        if (StringUtils.isNotBlank(pictureToUploadModel.getDescription())) {
            editTextDescription.setText(pictureToUploadModel.getDescription());
        }

        // The label gets the keyword count, such as "<label> 5" for five keywords, or the missing
        // text when there are fewer than three.
        textViewKeywords.setText(getString(R.string.upload_keywords_label_text)
                + " " + getWordsRemaining(pictureToUploadModel));

        // getLocationStatus may do a Geocoder lookup here, while the view is being created.
        textViewLocation.setText(getString(R.string.upload_map_label_text)
                + " " + getLocationStatus(pictureToUploadModel));

        setupImageCategories();
        // Start on the saved category: the spinner's first layout reports its item as selected, and
        // the hint would clear the saved category before the picture has loaded.
        spinnerImageCategories.setSelection(getImageCategoryIndex(pictureToUploadModel.getImageCategoryName(), imageCategories));

        // setChecked calls onPeopleSwitchCheckChanged only when the state changes, which also
        // locks the people categories. The explicit visibility below covers the case where the
        // switch keeps its state.
        swPeople.setChecked(pictureToUploadModel.isPeople());
        if (swPeople.isChecked()) {
            layoutPermission2.setVisibility(View.VISIBLE);
            // The permission value is restored only when people is on; otherwise the switch keeps
            // its layout default.
            swPermission.setChecked(pictureToUploadModel.isPermission());
        }
        else {
            layoutPermission2.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the fragment has no manager. Otherwise it replaces the contents of
     * container_layout and adds the change to the back stack, so Back returns to this screen.
     */
    private void showAdditionalFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.container_layout, fragment, "UploadFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Needs both coordinates to be non-blank. It parses them as doubles and asks Geocoder for at
     * most one address, returning that address's first line. Any exception, including a parse
     * failure or an empty result list, is logged and leaves the empty string.
     */
    private String getMapLocationDetails() {
        String locationAddress = "";

        // Check if Geocoder location is needed
        if (StringUtils.isNoneBlank(pictureToUploadModel.getLongitude(), pictureToUploadModel.getLatitude())) {
            try {
                double latitude = Double.parseDouble(pictureToUploadModel.getLatitude());
                double longitude = Double.parseDouble(pictureToUploadModel.getLongitude());

                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if(addresses != null) {
                    Address returnedAddress = addresses.get(0);
                    locationAddress = returnedAddress.getAddressLine(0);
                    Logging.debug(LOG_TAG, "Location address: " + locationAddress);
                } else {
                    Logging.debug(LOG_TAG, "No Address returned!");
                }
            } catch (Exception e) {
                Logging.error(LOG_TAG, "Failed to get location address.", e);
            }
        }

        return locationAddress;
    }

    /**
     * For example, item 2 of 5 formats the batch string with 2 and 5. A missing value reads as 0
     * and hides the view, and with no arguments at all the view keeps its layout state.
     */
    private void setUploadBatchNumbers() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        int totalUploads = args.getInt(ARG_BATCH_SIZE, 0);
        int currentUpload = args.getInt(ARG_BATCH_CURRENT_ITEM, 0);
        if (currentUpload == 0 || totalUploads == 0) {
            textViewBatchImageNumbers.setVisibility(View.GONE);
        } else {
            String imageNumbersText = String.format(Locale.getDefault(),
                    getString(R.string.upload_batch_picture_numbers), currentUpload, totalUploads);
            textViewBatchImageNumbers.setText(imageNumbersText);
        }
    }

    /**
     * A length of 0 uses the zero-length hint. A length of 42 formats the other hint with
     * "42/100"; 100 is the cap that onPictureDescriptionEdit enforces.
     */
    private void setDescriptionHint(int descriptionLength) {
        if (descriptionLength == 0) {
            inputDescription.setHint(getString(R.string.hint_add_picture_description_zero_length));
        } else {
            String hintText = String.format(Locale.getDefault(),
                    getString(R.string.hint_add_picture_description), descriptionLength + "/100");
            inputDescription.setHint(hintText);
        }
    }

    /**
     * The hint row is built with no category object, so onImageCategorySelected treats it as no
     * selection. Every other row carries its ImageCategory from the database list.
     */
    private void setupImageCategories() {
        ArrayList<StringWithObjectAndTag> categoryItems = new ArrayList<>();
        categoryItems.add(new StringWithObjectAndTag(getString(R.string.hint_select_a_category), null, null));
        for (ImageCategory category : imageCategories) {
            categoryItems.add(new StringWithObjectAndTag(category.getName(), null, category));
        }
        imageCategoriesAdapter = new ImageCategoriesAdapter(activity, categoryItems);
        spinnerImageCategories.setAdapter(imageCategoriesAdapter);

        textViewImageCategories.setText(getString(R.string.upload_image_category_label));
    }

    /**
     * Setting the people switch fires its listener, which may lock categories. The face result is
     * then passed on, so category inference knows whether people are present.
     */
    private void requestFaceDetection(Bitmap picture) {
        boolean foundFaces = UploadDetailsUtils.detectFacesInPhoto(activity, picture);
        swPeople.setChecked(foundFaces);
        recognizeKeyWords(picture, foundFaces);
    }

    /**
     * With no connection it shows a toast and stops. In edit mode the stored keywords are reused;
     * otherwise keywords are requested asynchronously. In both cases a category is inferred only
     * when none is saved.
     */
    private void recognizeKeyWords(Bitmap picture, boolean hasPeople) {
        if (!NetworkUtils.isConnectingToInternet(activity)) {
            Toast.makeText(activity, R.string.toast_keywords_no_internet, Toast.LENGTH_LONG).show();
            return;
        }
        if (isInEditMode) {
            if (StringUtils.isBlank(pictureToUploadModel.getImageCategoryName())) {
                handleAutomatedImageCategory(pictureToUploadModel.getKeyWords(), hasPeople);
            }
            updatePictureKeywordsResult(pictureToUploadModel.getKeyWords());
        } else {
            // The callback can arrive after the screen has closed, so the check uses the current
            // getActivity() and not the cached activity field.
            ClarifaiUtils.getKeyWordsFromImageByClarifai(ClarifaiUtils.getClient(activity), activity, picture, words -> {
                // The screen may have been closed (skipped, submitted) before the words came.
                if (isActivityDone(getActivity())) {
                    return;
                }
                if (StringUtils.isBlank(pictureToUploadModel.getImageCategoryName())) {
                    handleAutomatedImageCategory(words, hasPeople);
                }
                updatePictureKeywordsResult(words);
            });
        }
    }

    /**
     * A blank inferred name leaves the spinner as it is. An unknown name, which gives index 0,
     * falls back to CATEGORY_DEFAULT. If that is also absent, index 0 selects the hint row. The
     * selection reaches onImageCategorySelected, which records and saves it.
     */
    private void handleAutomatedImageCategory(List<String> keyWords, boolean hasPeople) {
        String imageCategoryName = UploadDetailsUtils.getImageCategoryFromKeywords(activity, keyWords, hasPeople);
        if (StringUtils.isBlank(imageCategoryName)) return;
        int categoryIndex = getImageCategoryIndex(imageCategoryName, imageCategories);
        if (categoryIndex == 0) {
            categoryIndex = getImageCategoryIndex(UploadDetailsUtils.CATEGORY_DEFAULT, imageCategories);
        }
        spinnerImageCategories.setSelection(categoryIndex);
    }

    /**
     * Returns a spinner position counted from 1, because position 0 is the hint. For example, with
     * [Nature, People, City] and "city", the loop reaches 3, sets imageCategorySelected to "City"
     * with the list's casing and returns 3. A blank name or no match returns 0 and leaves
     * imageCategorySelected unchanged.
     */
    private int getImageCategoryIndex(String categoryName, List<ImageCategory> imageCategories) {
        if (StringUtils.isBlank(categoryName)) {
            return 0;
        }
        int itemIndex = 0;
        for (ImageCategory imageCategory : imageCategories) {
            itemIndex++;
            if (StringUtils.equalsIgnoreCase(imageCategory.getName(), categoryName)) {
                imageCategorySelected = imageCategory.getName();
                return itemIndex;
            }
        }
        return 0;
    }

    /**
     * A null or empty result only shows a toast; stored keywords are left untouched.
     */
    private void updatePictureKeywordsResult(List<String> keyWordsResult) {
        if (keyWordsResult == null || keyWordsResult.isEmpty()) {
            Logging.error("ClarifaiAPI","Error getting picture prediction results.");
            Toast.makeText(activity, R.string.toast_keywords_no_predictions, Toast.LENGTH_LONG).show();
        } else {
            saveKeywords(keyWordsResult);
        }
    }

    private void saveKeywords(List<String> generatedKeywords) {
        // Save keywords to database.
        pictureToUploadModel = db.selectPictureToUploadModel(pictureLocation);
        // Stores a copy, so later changes to the caller's list do not reach the model.
        pictureToUploadModel.setKeyWords(new ArrayList<>(generatedKeywords));
        db.updatePictureToUploadModel(pictureToUploadModel);

        // Update text in keywords button.
        String keywordsText = getString(R.string.upload_keywords_label_text)
                + " " + getWordsRemaining(pictureToUploadModel);
        textViewKeywords.setText(keywordsText);

        checkSubmitButtonState();
    }

    /**
     * Gives the missing text if either coordinate is blank, the address line if Geocoder finds
     * one, and the "location OK" text when coordinates exist but no address is found.
     */
    private String getLocationStatus(PictureToUploadModel pictureToUploadModel) {
        String locationStatusText;
        if (StringUtils.isAnyBlank(pictureToUploadModel.getLatitude(), pictureToUploadModel.getLongitude())) {
            // Set missing location text.
            locationStatusText = getString(R.string.upload_map_location_missing);
        } else {
            locationStatusText = getMapLocationDetails();
            if (StringUtils.isBlank(locationStatusText)) {
                // Set text that we have location but no address.
                locationStatusText = getString(R.string.upload_map_location_ok);
            }
        }
        return locationStatusText;
    }

    /**
     * The threshold of three matches checkSubmitButtonState and checkPictureValidation: two
     * keywords give the missing text, seven give "7".
     */
    private String getWordsRemaining(PictureToUploadModel pictureToUploadModel) {
        String statusText;
        int wordsNumber = getValidKeyWordsNumber(pictureToUploadModel);
        if (wordsNumber < 3) {
            statusText = getString(R.string.upload_keywords_missing);
        } else {
            statusText = String.valueOf(wordsNumber);
        }
        return statusText;
    }

    /**
     * A null list counts as zero keywords.
     */
    private int getValidKeyWordsNumber(PictureToUploadModel pictureToUploadModel) {
        List<String> keyWords = pictureToUploadModel.getKeyWords();
        if (keyWords == null || keyWords.isEmpty()) {
            return 0;
        }
        return keyWords.size();
    }

    // Updating additional upload data relevant fields by saved picture details.
    public void loadSavedPictureDetails(SavedPictureDetailsModel savedPictureDetails) {
        pictureToUploadModel = db.selectPictureToUploadModel(pictureLocation);

        pictureToUploadModel.setKeyWords(savedPictureDetails.getKeyWords());
        pictureToUploadModel.setDescription(savedPictureDetails.getDescription());
        pictureToUploadModel.setImageCategoryName(savedPictureDetails.getImageCategoryName());
        pictureToUploadModel.setKeyWordsSuggestions(savedPictureDetails.getKeyWordsSuggestions());
        db.updatePictureToUploadModel(pictureToUploadModel);
        // The pop below runs onDestroyView, which saves this screen's values: show the loaded ones first.
        editTextDescription.setText(savedPictureDetails.getDescription());
        // The pop below runs onDestroyView, which saves imageCategorySelected, so it must already
        // hold the loaded category and not the old spinner choice. The people and permission
        // values are not copied and are saved from the current switches.
        imageCategorySelected = savedPictureDetails.getImageCategoryName();

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }

        // The host activity is told the picture's file path after this screen has been popped.
        uploadValidationsListener.onLoadSavedDetails(pictureToUploadModel.getFilePath());
    }

    /**
     * Raises the stored position only when its code is below 301; later screens keep their
     * position, so revisiting this screen does not move it back.
     */
    public void verifyLastScreenActive() {
        EnumTypes.LastScreen lastActiveScreen = prefsManager.getLastScreenPosition();
        if (lastActiveScreen.getCode() < 301) {
            prefsManager.setLastScreenPosition(EnumTypes.LastScreen.FragmentUploadPicture);
        }
    }

    /**
     * Check updated details for uploading picture.
     *
     * @param pictureToUploadModel - instance of PictureToUploadModel.
     * @return true if picture is validated successfully, false otherwise.
     */
    private boolean checkPictureValidation(PictureToUploadModel pictureToUploadModel) {
        // The description check runs first and marks its field error even when the row later turns
        // out to be processed already.
        boolean allDataIsOk = isThisStepCompleted(pictureToUploadModel);

        // Verify that picture was not processed yet.
        if (pictureToUploadModel.isReady()) {
            Toast.makeText(activity, R.string.dialog_message_upload_already_processed, Toast.LENGTH_LONG).show();

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }

            eventBus.post(new RefreshPicturesEvent());
            return false;
        }

        // Check that keywords exist if applicable.
        List<String> keyWords = pictureToUploadModel.getKeyWords();
        // The keywords label turns to the alert color when there are fewer than three keywords and
        // back to white otherwise; the category label works the same way below.
        if (keyWords != null && keyWords.size() >= 3) {
            textViewKeywords.setTextColor(ContextCompat.getColor(activity, R.color.colorPureWhite));
        } else {
            textViewKeywords.setTextColor(ContextCompat.getColor(activity, R.color.alertColor));
            allDataIsOk = false;
        }

        // Check whether image category is selected.
        if (StringUtils.isBlank(pictureToUploadModel.getImageCategoryName())) {
            textViewImageCategories.setTextColor(ContextCompat.getColor(activity, R.color.alertColor));
            allDataIsOk = false;
        } else {
            textViewImageCategories.setTextColor(ContextCompat.getColor(activity, R.color.colorPureWhite));
        }

        return allDataIsOk;
    }

    /**
     * The trimmed description must be 15 to 100 characters inclusive: 14 fails and 15 passes. On
     * failure the error is shown and the field takes focus.
     */
    private boolean isThisStepCompleted(PictureToUploadModel pictureToUploadModel) {
        boolean allDataIsOk = true;

        String description = StringUtils.trim(pictureToUploadModel.getDescription());

        if (description.length() < 15
                || description.length() > 100) {
            inputDescription.setErrorEnabled(true);
            inputDescription.setError(getString(R.string.alert_add_picture_description));
            editTextDescription.requestFocus();
            allDataIsOk = false;
        } else {
            inputDescription.setErrorEnabled(false);
        }

        Logging.info("Upload", String.format(Locale.getDefault(),"Updated " +
                "[description: %s]", description));

        return allDataIsOk;
    }

    private PictureToUploadModel savePictureValues() {
        // Re-selects the row so that only this screen's fields are overwritten; keywords and
        // location keep their stored values.
        pictureToUploadModel = db.selectPictureToUploadModel(pictureLocation);
        pictureToUploadModel.setDescription(ViewUtils.getEditTextTrimmedString(editTextDescription));

        pictureToUploadModel.setPeople(swPeople.isChecked());
        pictureToUploadModel.setPermission(swPermission.isChecked());

        pictureToUploadModel.setImageCategoryName(imageCategorySelected);
        // Each save marks the row Unfinished; submitPicture sets InProgress only after validation
        // passes.
        pictureToUploadModel.setUploadStatus(EnumTypes.UploadStatus.Unfinished.getCode());

        // Update picture details in DB.
        db.updatePictureToUploadModel(pictureToUploadModel);
        return pictureToUploadModel;
    }

    /**
     * The button looks enabled when the trimmed description and the selected category are
     * non-blank and there are at least three keywords. Description length is checked only at
     * submit, so "hello" plus a category and three keywords enables the button but fails
     * validation.
     */
    private void checkSubmitButtonState() {
        String description = ViewUtils.getEditTextTrimmedString(editTextDescription);

        List<String> keyWords = pictureToUploadModel.getKeyWords();
        boolean hasMinKeyWordsRequired = keyWords != null
                && keyWords.size() >= 3;
        boolean readyForSubmit = StringUtils.isNoneBlank(description, imageCategorySelected)
                && hasMinKeyWordsRequired;

        ViewUtils.changeButtonState(submitButton, R.drawable.background_gradient_rounded_corners,
                R.drawable.background_submit_button_disabled, readyForSubmit);
    }

    /**
     * Runs for user choices and also for programmatic setSelection calls, so every selection path
     * passes through the locking check and the save below.
     */
    @OnItemSelected(R.id.upload_image_categories_spinner)
    protected void onImageCategorySelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        if (isActivityDone(activity)) {
            return;
        }

        // The selected view can be null, so the background change is guarded.
        if (selectedItemView != null) {
            selectedItemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparency));
        }
        StringWithObjectAndTag itemTag = (StringWithObjectAndTag) parentView.getItemAtPosition(position);
        String previousImageCategory = imageCategorySelected;

        // Set current image category.
        if (itemTag.getModel() == null || StringUtils.isBlank(itemTag.toString())) {
            Logging.warn(LOG_TAG_CATEGORY, "Selected image category: empty");
            imageCategorySelected = null;
        } else {
            Logging.info(LOG_TAG_CATEGORY, "Selected image category: " + itemTag.getModel().toString());
            imageCategorySelected = itemTag.toString();
        }

        // Verify that user is not selecting image category for humans, without adding people.
        String tempChosenCategory = imageCategorySelected;
        if (imageCategoriesAdapter.isOfLockedCategory(tempChosenCategory)) {
            Logging.warn(LOG_TAG_CATEGORY, "Selected image category that is not allowed.");

            imageCategorySelected = null;
            int categoryIndex = getImageCategoryIndex(previousImageCategory, imageCategories);
            spinnerImageCategories.setSelection(categoryIndex);

            // The explanation dialog is shown only when the rejected category is the default one.
            if (imageCategoriesAdapter.isDefaultCategory(tempChosenCategory)) {
                DialogUtils.showMessageDialog(activity, "",
                        getString(R.string.dialog_message_category_selected_not_allowed_for_people));
            }
        }

        // Save changes.
        savePictureValues();

        // Check for submit button updated state.
        checkSubmitButtonState();
    }

    /**
     * Treats a missing, finishing or destroyed activity as done; isDestroyed exists only from API
     * 17, hence the version check.
     */
    private boolean isActivityDone(Activity activity) {
        return activity == null
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Pasting 120 characters, for example, cuts the text to its first 100, and the cursor moves to
     * the end.
     */
    @OnTextChanged(R.id.upload_details_edit_description)
    protected void onPictureDescriptionEdit(Editable editedText) {
        if (isActivityDone(activity)) {
            return;
        }

        int descriptionLength = editedText.length();
        setDescriptionHint(descriptionLength);

        // Any edit clears an error shown by an earlier failed submit.
        inputDescription.setErrorEnabled(false);
        // Past 100 characters the text is cut to 100. setText fires this listener again with the
        // shorter text, so the hint and button state are refreshed for the new length.
        if (descriptionLength > 100) {
            editTextDescription.setText(StringUtils.substring(editedText.toString(), 0, 100));
            editTextDescription.setSelection(editTextDescription.length());
        }

        // Check for submit button updated state.
        checkSubmitButtonState();
    }

    /**
     * The adapter's lock follows the switch. Turning it on also shows the permission question, and
     * a category that becomes locked is replaced by one inferred from the stored keywords with
     * people present.
     */
    @OnCheckedChanged(R.id.upload_q1_switch)
    protected void onPeopleSwitchCheckChanged(CompoundButton button, boolean isChecked) {
        if (isActivityDone(activity)) {
            return;
        }

        imageCategoriesAdapter.setCategoriesForPeopleLocked(isChecked);
        if (isChecked) {
            layoutPermission2.setVisibility(View.VISIBLE);
            if (imageCategoriesAdapter.isOfLockedCategory(imageCategorySelected)) {
                handleAutomatedImageCategory(pictureToUploadModel.getKeyWords(), true);
            }
        } else {
            // Turning people off only hides the permission switch; its checked value stays and is
            // still saved by savePictureValues.
            layoutPermission2.setVisibility(View.GONE);
        }
    }

    /**
     * Clicking the permission switch may open the model release screen straight away.
     */
    @OnClick(R.id.upload_q2_switch)
    protected void onSwitchClicked() {
        showModelReleaseFragmentIfNeeded();
    }

    /**
     * The order matters: save the input, then require a completed model release, then validate,
     * and only then mark the row in progress and leave.
     */
    @OnClick(R.id.upload_submit_button)
    protected void submitPicture() {
        if (isActivityDone(getActivity())) {
            return;
        }

        PictureToUploadModel updatedPicture = savePictureValues();
        // The release screen gets submitPicture as its callback, so submission runs again once the
        // release is handled.
        if (pictureToUploadModel.isModelReleaseRequired() && !updatedPicture.isModelReleaseCompleted()) {
            showModelReleaseFragmentIfNeeded();
            return;
        }

        // Verify that description length is within range, etc.
        if (!checkPictureValidation(updatedPicture)) {
            return;
        }

        // Picture is valid, switch upload status.
        updatedPicture.setUploadStatus(EnumTypes.UploadStatus.InProgress.getCode());
        db.updatePictureToUploadModel(updatedPicture);

        // The screen is popped before the host activity starts the upload for this path.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }

        uploadValidationsListener.startUploadProcess(pictureLocation);
    }

    /**
     * Copies the current switch values onto the cached model without saving it, so
     * isModelReleaseRequired sees the user's latest answers.
     */
    private void showModelReleaseFragmentIfNeeded() {
        pictureToUploadModel.setPeople(swPeople.isChecked());
        pictureToUploadModel.setPermission(swPermission.isChecked());
        if (pictureToUploadModel.isModelReleaseRequired()) {
            showAdditionalFragment(UploadModelReleaseFragment.newInstance(pictureLocation,
                    this::submitPicture));
        }
    }

    @OnTouch(R.id.upload_details_background_image)
    protected boolean onBackgroundTouch(View v, MotionEvent e) {
        // Do nothing - consume the event.
        return true;
    }

    /**
     * Defining custom AsyncTask, in order to perform heavy lifting in background
     * for picture preparations/scaling and handling labeling.
     */
    private class PictureLoadExecutor extends AsyncTask<String, Integer, Bitmap> {
        /**
         * Measured on the main thread in onPreExecute and read in doInBackground.
         */
        private ScreenSizeModel screenSizeModel;
        /**
         * The screen-sized thumbnail is shown as the background, while the returned 320 by 320
         * thumbnail is used for face and keyword analysis.
         */
        private Bitmap backgroundImage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            screenSizeModel = UploadDetailsUtils.getScreenSizes(activity);
        }

        @Override
        protected Bitmap doInBackground(String... imagePaths) {
            // With no path the result is null, and onPostExecute still runs with it.
            if (ArrayUtils.isEmpty(imagePaths)) return null;

            String imagePath = imagePaths[0];
            Logging.info(LOG_TAG, "Image: " + imagePath);

            int width = screenSizeModel.getWidth();
            int height = screenSizeModel.getHeight();

            // Prepare bitmap.
            try {
                // Decodes the fragment's pictureLocation, the same path that onCreateView passes
                // to execute.
                Bitmap originalImage = BitmapUtils.getBitmapFromPath(pictureLocation, width,
                        height);
                backgroundImage = BitmapUtils.getThumbnail(originalImage, width, height);

                return BitmapUtils.getThumbnail(originalImage, 320, 320);
            } catch (Exception e) {
                Logging.error(LOG_TAG, "Error getting picture: " + e);

                // Recover by getting smaller picture version.
                return BitmapUtils.decodeBitmap(pictureToUploadModel.getThumbnailEncoded());
            }
        }

        @Override
        protected void onPostExecute(Bitmap pictureBitmap) {
            super.onPostExecute(pictureBitmap);
            // The background is set before the analysis steps below, which may take longer.
            UploadDetailsUtils.setBackgroundImage(activity, backgroundImageView, backgroundImage);

            // Request face detection and keywords recognition (if Internet is available).
            if (NetworkUtils.isConnectingToInternet(activity)
                    && (pictureToUploadModel.getKeyWords() == null || pictureToUploadModel.getKeyWords().isEmpty())) {
                // Keywords haven't been retrieved yet - get them based on image.
                requestFaceDetection(pictureBitmap);
            } else if (StringUtils.isBlank(pictureToUploadModel.getImageCategoryName())) {
                // Category name empty - request new one to set.
                handleAutomatedImageCategory(pictureToUploadModel.getKeyWords(),
                        pictureToUploadModel.isPeople());
            } else {
                // Category name exists - set to existing saved category.
                int categoryIndex = getImageCategoryIndex(pictureToUploadModel.getImageCategoryName(), imageCategories);
                spinnerImageCategories.setSelection(categoryIndex);
            }
        }
    }
}
