/*
 * Collects a model release name and signature for a picture waiting to upload, prefilling both
 * from its database row and writing them back when the view is destroyed or submit is pressed.
 * ButterKnife binds the input views in onCreateView, and a submit click runs submitPicture. That
 * method saves, checks both fields are filled, pops back, and notifies the listener from
 * newInstance once description, category and at least three keywords are also present. The row is
 * loaded once in onCreate and held in pictureToUploadModel, so every save writes that same object.
 */
package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.interfaces.ModelReleaseSigningListener;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UploadModelReleaseFragment extends Fragment {
    private static final String LOG_TAG = "UploadModelRelease";
    private static final String ARG_PICTURE = "UploadPicture";

    private DatabaseHandler db;
    private PictureToUploadModel pictureToUploadModel;
    /**
     * Set only through newInstance and not kept in the arguments bundle.
     */
    private ModelReleaseSigningListener modelReleaseSigningListener;
    private String pictureLocation;

    @BindView(R.id.upload_model_release_signature_input)
    TextInputLayout inputSignature;
    @BindView(R.id.upload_model_release_signature_edit)
    TextInputEditText editTextSignature;
    @BindView(R.id.upload_model_release_name_input)
    TextInputLayout inputName;
    @BindView(R.id.upload_model_release_name_edit)
    TextInputEditText editTextName;
    @BindView(R.id.upload_model_release_submit_button)
    Button submitButton;

    public static UploadModelReleaseFragment newInstance(String pictureLocation, ModelReleaseSigningListener modelReleaseSigningListener) {
        Logging.info(LOG_TAG, "New Fragment Instance");

        UploadModelReleaseFragment fragment = new UploadModelReleaseFragment();
        fragment.modelReleaseSigningListener = modelReleaseSigningListener;
        Bundle args = new Bundle();
        args.putString(ARG_PICTURE, pictureLocation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            pictureLocation = getArguments().getString(ARG_PICTURE);
        }

        db = DatabaseHandler.getInstance(getActivity());
        // Loaded once per fragment; later edits are copied into this object and written back with
        // updatePictureToUploadModel.
        pictureToUploadModel = db.selectPictureToUploadModel(pictureLocation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_upload_model_release, container, false);
        // Fills the annotated view fields, which initViewElements and the save methods rely on,
        // and wires the submit click.
        ButterKnife.bind(this, viewRoot);

        initViewElements();

        return viewRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.done:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        // Saves on every teardown, so text typed before leaving by back or done is kept even when
        // the fields would fail validation.
        saveModelReleaseValues();

        super.onDestroyView();
    }

    private void initViewElements() {
        // Prefills from the stored row so returning to this step shows earlier input.
        editTextName.setText(pictureToUploadModel.getModelReleaseName());
        editTextSignature.setText(pictureToUploadModel.getModelReleaseSignature());

        ViewUtils.changeButtonState(submitButton, R.drawable.background_gradient_rounded_corners, R.drawable.background_submit_button_disabled, true);
    }

    private void saveModelReleaseValues() {
        if (editTextName.getText() != null) {
            pictureToUploadModel.setModelReleaseName(editTextName.getText().toString());
        }
        if (editTextSignature.getText() != null) {
            pictureToUploadModel.setModelReleaseSignature(editTextSignature.getText().toString());
        }
        db.updatePictureToUploadModel(pictureToUploadModel);
    }

    /**
     * Requires both fields to be non-blank, showing an error on each blank layout and clearing it
     * otherwise; the signature is checked first, so when both are blank focus ends on the name
     * field.
     */
    private boolean isThisStepCompleted() {
        Editable modelReleaseNameEditable = editTextName.getText();
        Editable signatureEditable = editTextSignature.getText();

        String modelReleaseName = "";
        String modelReleaseSignature = "";

        if (modelReleaseNameEditable != null) {
            modelReleaseName = modelReleaseNameEditable.toString();
        }
        if (signatureEditable != null) {
            modelReleaseSignature = signatureEditable.toString();
        }

        boolean allTheValuesAreCorrect = true;

        if (StringUtils.isBlank(modelReleaseSignature)) {
            inputSignature.setErrorEnabled(true);
            inputSignature.setError(getString(R.string.error_field_empty));
            editTextSignature.requestFocus();
            allTheValuesAreCorrect = false;
        } else {
            inputSignature.setErrorEnabled(false);
        }

        if (StringUtils.isBlank(modelReleaseName)) {
            inputName.setErrorEnabled(true);
            inputName.setError(getString(R.string.error_field_empty));
            editTextName.requestFocus();
            allTheValuesAreCorrect = false;
        } else {
            inputName.setErrorEnabled(false);
        }

        Logging.info(LOG_TAG, "Model release name: " + modelReleaseName);
        Logging.info(LOG_TAG, "Model release signature: " + modelReleaseSignature);
        return allTheValuesAreCorrect;
    }

    @OnClick(R.id.upload_model_release_submit_button)
    protected void submitPicture() {
        Activity activity = getActivity();
        // Skips the click when the activity is missing, finishing or destroyed; isDestroyed only
        // exists from API 17, hence the version check.
        if (activity == null || activity.isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }

        // Saved before validation, so partial input is stored even when the step fails.
        saveModelReleaseValues();

        if (!isThisStepCompleted()) {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }

        // A fragment the system recreated has no listener: the details screen it goes back to
        // submits the picture from its own button.
        if (isReadyToSubmit() && modelReleaseSigningListener != null) {
            modelReleaseSigningListener.onReadyToSubmit();
        }
    }

    /**
     * True only with non-blank description and category, three or more keywords (two keep it
     * false) and this step passing, which runs the field checks again.
     */
    private boolean isReadyToSubmit() {
        String description = pictureToUploadModel.getDescription();
        String category = pictureToUploadModel.getImageCategoryName();
        List<String> keyWords = pictureToUploadModel.getKeyWords();
        boolean keyWordsFilled = keyWords != null && keyWords.size() >= 3;

        return StringUtils.isNoneBlank(description, category) &&
                keyWordsFilled &&
                isThisStepCompleted();
    }
}
