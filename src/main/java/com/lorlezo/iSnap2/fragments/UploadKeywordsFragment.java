/*
 * Shows keyword chips for one picture that is waiting to be uploaded, and saves the user's choice
 * of keywords and suggestions to the database. onCreate reads the picture path from the arguments
 * and loads the matching PictureToUploadModel. onViewCreated then starts PictureLoadExecutor: it
 * first restores any saved words, then decodes the picture off the main thread. If nothing was
 * restored, the picture is sent to Clarifai for predictions; otherwise the chip grid is built at
 * once. keyWordsAll, keyed by the running counter keyWordsEnumerator, is the shared state: active
 * words are the keywords and inactive words are the suggestions. Each user change, and
 * onDestroyView, goes through updateStepValues, which refreshes the title and writes both lists
 * back.
 */
package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.models.app.KeyWordModel;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.ClarifaiUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.StaticHelper;
import com.lorlezo.iSnap2.utils.components.FlowLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UploadKeywordsFragment extends Fragment {

    private static final String LOG_TAG = "UploadKeywords";

    /**
     * Bundle key under which newInstance stores the picture path and onCreate reads it back.
     */
    private static final String ARG_PICTURE = "UploadPicture";

    /**
     * Serves both as the database lookup key and as the file path decoded by PictureLoadExecutor.
     */
    private String pictureLocation;

    private View viewRoot;

    private TextView stepTitle;
    private EditText editWords;
    private ScrollView tagsScroll;
    private ProgressBar progressBar;
    private LinearLayout wordsContainer;
    private AppCompatImageButton addKeywordButton;

    /**
     * Insertion order decides the chip order. Keys come from keyWordsEnumerator, which only grows,
     * so deleting a word leaves a gap: with keys 0, 1, 2, removing 1 leaves 0 and 2, and the next
     * word gets 3.
     */
    private LinkedHashMap<Integer, KeyWordModel> keyWordsAll;
    /**
     * Next unused key; reset to 0 each time the view is created.
     */
    private Integer keyWordsEnumerator;

    /**
     * Stays null until getKeyWordsGrid first runs, which addFlowLayoutView checks before adding a
     * chip.
     */
    private FlowLayout wordsLayout;

    private DatabaseHandler db;
    private Activity activity;
    private PictureToUploadModel pictureToUploadModel;

    /**
     * The path travels in the arguments Bundle and is read again in onCreate.
     */
    public static UploadKeywordsFragment newInstance(String imageLocation) {

        Logging.info("Step2", "New Fragment Instance");

        UploadKeywordsFragment fragment = new UploadKeywordsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PICTURE, imageLocation);
        fragment.setArguments(args);

        return fragment;
    }

    // Fragment initialization parameters

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu is called and the Done item appears.
        setHasOptionsMenu(true);

        if (getArguments() != null) {

            pictureLocation = getArguments().getString(ARG_PICTURE);
        }

        activity = getActivity();
        db = DatabaseHandler.getInstance(activity);

        // Loaded once; every later save mutates and writes back this same instance.
        pictureToUploadModel = db.selectPictureToUploadModel(pictureLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewRoot = inflater.inflate(R.layout.fragment_upload_keywords, container, false);

        // Elements must be found before listeners are attached to them; this also empties
        // keyWordsAll, so a re-created view is rebuilt from what onDestroyView saved.
        initViewElements();
        initViewListeners();

        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started only once the view exists, because onPreExecute fills keyWordsAll and
        // onPostExecute touches views.
        new PictureLoadExecutor().execute(pictureLocation);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu drops items added by others, so only the Done item remains.
        menu.clear();
        inflater.inflate(R.menu.menu_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done only leaves the screen; the words are saved by onDestroyView during the pop.
        if (item.getItemId() == R.id.done) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Saves before super so that stepTitle and the model are still set while the title is
        // refreshed.
        updateStepValues();
        super.onDestroyView();
    }

    //--------------------------------------------------
    //                  INIT
    //--------------------------------------------------

    private void initViewElements() {

        editWords = viewRoot.findViewById(R.id.step2_edit_words);
        stepTitle = viewRoot.findViewById(R.id.upload_step2_title);
        tagsScroll = viewRoot.findViewById(R.id.step2_tags_scroll);
        progressBar = viewRoot.findViewById(R.id.step2_progressbar);
        addKeywordButton = viewRoot.findViewById(R.id.upload_step2_add_keyword_button);
        wordsContainer = viewRoot.findViewById(R.id.step2_words_layout);

        keyWordsEnumerator = 0;
        keyWordsAll = new LinkedHashMap<>();
    }

    private void initViewListeners() {

        // Blank or whitespace-only input is ignored and the text field keeps its content.
        addKeywordButton.setOnClickListener(v -> {
            String newWord = StringUtils.trim(editWords.getText().toString());
            if (StringUtils.isNotBlank(newWord)) {
                addNewKeyWord(newWord);
            }
        });

        // Each touch schedules, 500 ms later, a request that the parent of the tags scroll not
        // intercept touch events; returning false leaves the touch to the ScrollView's own
        // handling.
        tagsScroll.setOnTouchListener((v, event) -> {
            tagsScroll.postDelayed(() ->
                    v.getParent().requestDisallowInterceptTouchEvent(true), 500);
            return false;
        });
    }

    //--------------------------------------------------
    //                  TASKS
    //--------------------------------------------------

    private class PictureLoadExecutor extends AsyncTask<String, Integer, Bitmap> {

        /**
         * Written in onPreExecute and read in onPostExecute, both on the main thread.
         */
        private boolean isRestored;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the saved words are in keyWordsAll
            // before the picture loads.
            isRestored = restoreKeywords();
        }

        @Override
        protected final Bitmap doInBackground(String... params) {

            Bitmap pictureBitmap;

            if (ArrayUtils.isEmpty(params)) {
                return null;
            }

            String imageLocation = params[0];

            Logging.info(LOG_TAG, "Image: " + imageLocation);

            try {
                // Asks for a bitmap bounded at 320 by 320; if reading the file throws, the
                // thumbnail stored in the model is decoded instead.
                pictureBitmap = BitmapUtils.getBitmapFromPath(imageLocation, 320, 320);
            } catch (Exception e) {
                Logging.error(LOG_TAG, "Error getting picture: " + e);
                pictureBitmap = BitmapUtils.decodeBitmap(
                        pictureToUploadModel.getThumbnailEncoded());
            }

            return pictureBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The screen may have been closed (done, back) before the picture loaded.
            if (!isAdded()) {
                return;
            }

            // A null bitmap means neither the file nor the stored thumbnail gave a picture.
            if (result != null) {
                // Predict key words from picture
                // using Clarifai API
                // -------------------------------------
                if (isRestored) {
                    // Saved words skip prediction so the user's earlier choices are kept;
                    // updateStepValues refreshes the title and re-saves them.
                    updateStepValues();
                    getKeyWordsGrid();
                } else {
                    // isRestored == false
                    recognizeKeyWords(result);
                }
            } else {
                // Picture File error
                Toast.makeText(activity, R.string.toast_picture_file_error, Toast.LENGTH_LONG).show();
                // Without a picture the step closes itself.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Callback for the Clarifai request. Each predicted word is added as an active keyword under
     * the next key, so three predictions on an empty map give keys 0, 1 and 2.
     */
    private void updateUIForResult(List<String> result) {
        // The screen may have been closed (done, back) before the words came.
        if (!isAdded()) {
            return;
        }

        // A null result means the prediction failed; the grid is still built from the map, so the
        // user can type words by hand.
        if (result != null) {
            for (String word : result) {
                keyWordsAll.put(keyWordsEnumerator, new KeyWordModel(word, keyWordsEnumerator, true));
                keyWordsEnumerator = keyWordsEnumerator + 1;
            }
        } else {
            Logging.error("ClarifaiAPI", "Error getting picture prediction results.");
            Toast.makeText(activity, R.string.toast_keywords_no_predictions, Toast.LENGTH_LONG).show();
        }

        updateStepValues();
        getKeyWordsGrid();

        // Reverses the visibility swap that recognizeKeyWords made before the request.
        progressBar.setVisibility(View.GONE);
        tagsScroll.setVisibility(View.VISIBLE);
    }

    //--------------------------------------------------
    //                  AI
    //--------------------------------------------------

    private void recognizeKeyWords(Bitmap bmp) {

        // Reached only when nothing was restored, so offline the map is empty and the grid is
        // built with no chips, leaving the user to add words.
        if (!NetworkUtils.isConnectingToInternet(activity)) {
            Toast.makeText(activity, R.string.toast_keywords_no_internet, Toast.LENGTH_LONG).show();
            updateStepValues();
            getKeyWordsGrid();
            return;
        }

        // The chip list is hidden and the progress bar shown until updateUIForResult swaps them
        // back.
        tagsScroll.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ClarifaiUtils.getKeyWordsFromImageByClarifai(ClarifaiUtils.getClient(activity), getActivity(),
                bmp, this::updateUIForResult);
    }

    //--------------------------------------------------
    //               LOGIC FUNCTIONS
    //--------------------------------------------------

    private boolean restoreKeywords() {

        List<String> keyWordsFromDb = pictureToUploadModel.getKeyWords();
        List<String> keyWordsSuggestionsFromDb = pictureToUploadModel.getKeyWordsSuggestions();

        boolean isRestored = false;

        if (keyWordsFromDb != null && !keyWordsFromDb.isEmpty()) {
            for (String word : keyWordsFromDb) {
                keyWordsAll.put(keyWordsEnumerator, new KeyWordModel(word, keyWordsEnumerator, true));
                keyWordsEnumerator = keyWordsEnumerator + 1;
            }
            isRestored = true;
        }

        if (keyWordsSuggestionsFromDb != null && !keyWordsSuggestionsFromDb.isEmpty()) {
            for (String word : keyWordsSuggestionsFromDb) {
                keyWordsAll.put(keyWordsEnumerator, new KeyWordModel(word, keyWordsEnumerator, false));
                keyWordsEnumerator = keyWordsEnumerator + 1;
            }
            isRestored = true;
        }

        return isRestored;
    }

    private void getKeyWordsGrid() {

        // Rebuilds the whole grid: the old FlowLayout is discarded and one chip is added per map
        // entry, in insertion order.
        wordsContainer.removeAllViews();
        wordsLayout = new FlowLayout(activity);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wordsLayout.setLayoutParams(param);
        wordsContainer.addView(wordsLayout);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (KeyWordModel word : keyWordsAll.values()) {
            addFlowLayoutView(inflater, word);
        }
    }

    /**
     * Inflates one chip, links its views to the model, and wires its delete and toggle taps.
     */
    private void addFlowLayoutView(LayoutInflater inflater, KeyWordModel word) {

        // Before the grid is first built (the picture or its suggestions still loading) there is
        // no layout yet: the word is kept and shown when the grid is built.
        if (inflater == null || wordsLayout == null) {
            return;
        }

        // With a null parent, the item's root layout attributes from XML are not applied; addView
        // supplies default parameters instead.
        View view = inflater.inflate(R.layout.key_word_item, null);
        ImageView icondelete = view.findViewById(R.id.key_word_item_delete);
        LinearLayout wordContent = view.findViewById(R.id.key_word_item_content);
        TextView wordtext = view.findViewById(R.id.key_word_item_text);

        wordContent.setActivated(word.isActive());
        wordtext.setText(word.getText());

        //-------------------------

        word.setTextView(wordtext);
        word.setImageView(icondelete);
        word.setLinearLayout(wordContent);

        // Putting the same key again keeps the entry's place in the LinkedHashMap, so the chip
        // order does not change.
        keyWordsAll.put(word.getNumber(), word);

        //-------------------------

        wordsLayout.addView(view);

        //-------------------------

        icondelete.setOnClickListener(v -> {
            // getValidKeyWords marks every active word deletable and nothing here clears the flag,
            // so a word that was once counted as active stays deletable after it is deactivated.
            if (word.isDeletable()) {
                keyWordsAll.remove(word.getNumber());
                updateStepValues();
                // Only this chip is removed; the rest of the grid is not rebuilt.
                wordsLayout.removeView(view);
            }
        });

        // Deactivating is always allowed; activating is refused with a toast once 50 words are
        // active. Every tap saves through updateStepValues.
        wordContent.setOnClickListener(v -> {
            if (word.isActive()) {
                word.setActive(false);
                wordContent.setActivated(false);
            } else {
                if (isNotKeyWordsLimit()) {
                    word.setActive(true);
                    wordContent.setActivated(true);
                } else {
                    Toast.makeText(activity, R.string.toast_max_keywords_warning, Toast.LENGTH_SHORT).show();
                }
            }
            updateStepValues();
        });
    }

    //--------------------------------------------------
    //               KEYWORDS CHECK
    //--------------------------------------------------

    private boolean isNotKeyWordsLimit() {

        // Only active words count toward the limit: with 49 active this is true, and one more
        // activation reaches 50 and makes it false.
        return (getValidKeyWords().size() < 50);
    }

    private String getWordsRemaining() {

        // With 1 active word this yields "add 2 more keywords."; with 7 it yields just "7".
        int kWSize = getValidKeyWords().size();

        if (kWSize < 3) {
            return String.format(Locale.getDefault(), "add %d more keywords.", 3 - kWSize);
        } else {
            return String.valueOf(kWSize);
        }
    }

    /**
     * Also marks each active word deletable, a side effect every caller triggers.
     */
    private List<KeyWordModel> getValidKeyWords() {

        List<KeyWordModel> keyWordsValid = new ArrayList<>();

        for (KeyWordModel model : keyWordsAll.values()) {
            if (model.isActive()) {
                model.setDeletable(true);
                keyWordsValid.add(model);
            }
        }

        return keyWordsValid;
    }

    /**
     * Inactive words, which are saved as suggestions.
     */
    private List<KeyWordModel> getKeyWordsSuggested() {

        List<KeyWordModel> keyWordsInvalid = new ArrayList<>();

        for (KeyWordModel model : keyWordsAll.values()) {
            if (!model.isActive()) {
                keyWordsInvalid.add(model);
            }
        }

        return keyWordsInvalid;
    }

    /**
     * Compares against all words, active or not, ignoring case, so typing "cat" matches an
     * existing "Cat".
     */
    private boolean isDuplicateKeyWord(String newWord) {

        for (KeyWordModel model : keyWordsAll.values()) {
            if (StringUtils.equalsIgnoreCase(model.getText(), newWord)) {
                return true;
            }
        }

        return false;
    }

    //--------------------------------------------------
    //               STEP VALIDATION
    //--------------------------------------------------

    private boolean isStep2Completed(int kWSize) {

        // Set Title
        // -------------------------------------

        String kwTitle = getString(R.string.upload_keywords_label_text) + " " + getWordsRemaining();

        // The title shows either how many words are still missing or the current count.
        stepTitle.setText(kwTitle);

        // Minimum keywords needed
        // -------------------------------------

        boolean isValid = kWSize >= 3;

        StaticHelper.completeStep(activity, stepTitle, isValid);

        return isValid;
    }

    //--------------------------------------------------
    //               MODEL FUNCTIONS
    //--------------------------------------------------

    private void updateStepValues() {

        // Active words are gathered first, which also sets their deletable flag before the chips
        // are next tapped.
        List<KeyWordModel> keyWordModels = getValidKeyWords();
        ArrayList<String> keyWords = new ArrayList<>();
        for (KeyWordModel model : keyWordModels) {
            keyWords.add(model.getText());
        }

        List<KeyWordModel> keyWordModelsSuggested = getKeyWordsSuggested();
        ArrayList<String> keyWordsSuggested = new ArrayList<>();
        for (KeyWordModel model : keyWordModelsSuggested) {
            keyWordsSuggested.add(model.getText());
        }

        isStep2Completed(keyWordModels.size());

        // Save keywords to database
        // -------------------------------------
        saveKeywords(keyWords, keyWordsSuggested);
    }

    //--------------------------------------------------
    //               DATABASE FUNCTIONS
    //--------------------------------------------------

    private void saveKeywords(ArrayList<String> keywords, ArrayList<String> keywordsSuggestions) {

        // Both lists are replaced on the shared model and written at once, so every toggle or
        // delete costs a database update.
        pictureToUploadModel.setKeyWords(keywords);
        pictureToUploadModel.setKeyWordsSuggestions(keywordsSuggestions);
        db.updatePictureToUploadModel(pictureToUploadModel);
    }

    //--------------------------------------------------
    //               INTERACTION
    //--------------------------------------------------

    private void addNewKeyWord(String newWord) {
        // The limit is checked before the duplicate test, so at 50 active words even re-activating
        // an existing word is refused, and the typed text is kept.
        KeyWordModel model;

        if (isNotKeyWordsLimit()) {
            if (!isDuplicateKeyWord(newWord)) {
                // A new word enters as active under the next key; its chip is appended directly
                // and the list scrolls to the end to show it.
                model = new KeyWordModel(newWord, keyWordsEnumerator, true);
                keyWordsAll.put(keyWordsEnumerator, model);
                keyWordsEnumerator = keyWordsEnumerator + 1;

                LayoutInflater layoutInflater = (LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                addFlowLayoutView(layoutInflater, model);

                tagsScroll.fullScroll(ScrollView.FOCUS_DOWN);
            } else {
                // For a duplicate, the stored spelling wins. Typing "cat" while "Cat" is a
                // suggestion activates "Cat", and the whole grid is rebuilt so that its chip shows
                // as active.
                model = getKeyWordFromMap(newWord);
                if (model != null) {
                    model.setActive(true);
                    getKeyWordsGrid();
                }
            }
            updateStepValues();
            // The input is cleared whether the word was new or a duplicate.
            editWords.setText("");
        } else {
            Toast.makeText(activity, R.string.toast_max_keywords_warning, Toast.LENGTH_SHORT).show();
        }
    }

    private KeyWordModel getKeyWordFromMap(String kWText) {

        // Returns the first match in insertion order, or null when no word matches, ignoring case.
        for (KeyWordModel kwModel : keyWordsAll.values()) {
            if (StringUtils.equalsIgnoreCase(kWText, kwModel.getText())) {
                return kwModel;
            }
        }

        return null;
    }
}
