/*
 * Shows a sign-up form, checks its five fields locally and sends a registration request through
 * the shared NetworkEngine. The register button and the Done key on the password field both read
 * the form into a UserAccountModel and run validateUserData, and they call registerUser only when
 * every field passes. While the request runs, hideContent swaps the form for a progress layout,
 * and each callback path calls showContent before it shows a dialog. After a successful request,
 * the success dialog's callback returns the username and password with RESULT_OK and finishes. The
 * back button and onDestroy set RESULT_CANCELED.
 */
package com.lorlezo.iSnap2.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.api.ApiUtils;
import com.lorlezo.iSnap2.api.NetworkEngine;
import com.lorlezo.iSnap2.models.api.responses.ApiErrorResponse;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseRegister;
import com.lorlezo.iSnap2.models.app.UserAccountModel;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.StaticHelper;
import com.lorlezo.iSnap2.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateAccountActivity extends AppCompatActivity {

    // region ** VARIABLES **
    private final static String LOG_TAG = "RegisterAccount";

    /**
     * Root layout handed to ViewUtils.setupKeyboardControl in onCreate.
     */
    @BindView(R.id.create_account_content_layout)
    RelativeLayout mainLayout;

    /**
     * Shown in place of contentLayout while a registration request is pending.
     */
    @BindView(R.id.progress_bar_layout)
    LinearLayout progressBarLayout;

    /**
     * Form container, hidden during a request and given focus at the end of initViewElements.
     */
    @BindView(R.id.login_buffer_layout)
    LinearLayout contentLayout;

    /**
     * Disabled together with hiding the form, so this button cannot start a second request while
     * one is pending.
     */
    @BindView(R.id.create_account_button)
    Button buttonRegister;

    /**
     * Only the password is read untrimmed; the other four text fields go through the trimmed
     * getter before validation.
     */
    @BindView(R.id.create_account_edit_email)
    TextInputEditText editTextEMail;

    @BindView(R.id.create_account_edit_username)
    TextInputEditText editTextUsername;

    @BindView(R.id.create_account_edit_password)
    TextInputEditText editTextPassword;

    @BindView(R.id.create_account_edit_last_name)
    TextInputEditText editTextLastName;

    @BindView(R.id.create_account_edit_first_name)
    TextInputEditText editTextFirstName;

    /**
     * Each input layout shows the error text for its matching edit text, and its validator turns
     * that error on or off on every attempt.
     */
    @BindView(R.id.create_account_input_email)
    TextInputLayout inputLayoutEmail;

    @BindView(R.id.create_account_input_username)
    TextInputLayout inputLayoutUsername;

    @BindView(R.id.create_account_input_password)
    TextInputLayout inputLayoutPassword;

    @BindView(R.id.create_account_input_last_name)
    TextInputLayout inputLayoutLastName;

    @BindView(R.id.create_account_input_first_name)
    TextInputLayout inputLayoutFirstName;

    /**
     * Clicks reach onBackButtonPressed through the listener that the binding class attaches.
     */
    @BindView(R.id.back_button)
    AppCompatImageButton backButton;

    /**
     * Taken from NetworkEngine.getInstance in onCreate and used to build the register call.
     */
    private NetworkEngine networkEngine;
    // endregion

    // region ** OVERRIDDEN METHODS **
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, which looks up every annotated view
        // inside it.
        setContentView(R.layout.activity_create_account);

        networkEngine = NetworkEngine.getInstance();
        // Must run before initViewElements and the ViewUtils calls, because they use the bound
        // fields.
        ButterKnife.bind(this);

        initViewElements();

        ViewUtils.setStatusBarTranslucent(this, true);
        ViewUtils.setupKeyboardControl(mainLayout);

        // Status and navigation bar colours and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from
        // API 21, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        ViewUtils.disableAutoFill(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(Activity.RESULT_CANCELED);
    }
    // endregion

    // region ** METHODS **
    private void initViewElements() {
        // Same pipeline as the Done key below: read the form, validate every field, and register
        // only if all of them pass.
        buttonRegister.setOnClickListener(view -> {
            UserAccountModel userAccountModel = getCreateAccountModelData();
            if (validateUserData(userAccountModel)) {
                registerUser(userAccountModel);
            }
        });

        editTextPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action triggers registration, and any other editor action is ignored.
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                UserAccountModel userAccountModel = getCreateAccountModelData();
                if (validateUserData(userAccountModel)) {
                    registerUser(userAccountModel);
                }
            }
            // Returning false leaves the action unconsumed, so the system's default handling for
            // it still runs.
            return false;
        });

        contentLayout.requestFocus();
    }

    /**
     * Inverse of hideContent, and every callback path calls it so the form comes back whatever the
     * outcome.
     */
    private void showContent() {
        buttonRegister.setEnabled(true);
        contentLayout.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
    }

    private void hideContent() {
        buttonRegister.setEnabled(false);
        contentLayout.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The password keeps any leading or trailing spaces because it is read untrimmed, and the
     * photographer status is always sent as "Yes".
     */
    private UserAccountModel getCreateAccountModelData() {
        UserAccountModel userAccountModel = new UserAccountModel();
        userAccountModel.setEmail(ViewUtils.getEditTextTrimmedString(editTextEMail));
        userAccountModel.setUsername(ViewUtils.getEditTextTrimmedString(editTextUsername));
        userAccountModel.setPassword(ViewUtils.getEditTextString(editTextPassword));
        userAccountModel.setLastName(ViewUtils.getEditTextTrimmedString(editTextLastName));
        userAccountModel.setFirstName(ViewUtils.getEditTextTrimmedString(editTextFirstName));
        userAccountModel.setPhotographerStatus("Yes");
        return userAccountModel;
    }

    // Every field is validated so that all error messages are shown at once
    private boolean validateUserData(UserAccountModel userAccountModel) {
        // Each validator is called before the && so that none is skipped. Because every failing
        // validator calls requestFocus, the last failing field in this order gets focus; with a
        // bad first name and a bad email, the email field ends up focused.
        boolean valid = validateFirstName(userAccountModel.getFirstName());
        valid = validateLastName(userAccountModel.getLastName()) && valid;
        valid = validateEmail(userAccountModel.getEmail()) && valid;
        valid = validateUsername(userAccountModel.getUsername()) && valid;
        valid = validatePassword(userAccountModel.getPassword()) && valid;
        return valid;
    }

    /**
     * isNotBlank rejects null, empty and whitespace-only input, and length counts characters, so
     * "Al" passes and "A" fails. A passing value turns off any error left from an earlier attempt.
     */
    private boolean validateLastName(String lastName) {
        boolean lastNameValid = StringUtils.isNotBlank(lastName) && lastName.length() >= 2;
        if (lastNameValid) {
            inputLayoutLastName.setErrorEnabled(false);
        } else {
            inputLayoutLastName.setErrorEnabled(true);
            inputLayoutLastName.setError("Last name must be at least 2 characters long.");
            requestFocus(editTextLastName);
        }
        return lastNameValid;
    }

    private boolean validateFirstName(String firstName) {
        // Same rule and the same clearing of stale errors as validateLastName, applied to the
        // first-name field.
        boolean firstNameValid = StringUtils.isNotBlank(firstName) && firstName.length() >= 2;
        if (firstNameValid) {
            inputLayoutFirstName.setErrorEnabled(false);
        } else {
            inputLayoutFirstName.setErrorEnabled(true);
            inputLayoutFirstName.setError("First name must be at least 2 characters long.");
            requestFocus(editTextFirstName);
        }
        return firstNameValid;
    }

    /**
     * The pattern check is delegated to StaticHelper.validateEmail; this method only maps the
     * result onto the email layout's error text and the focus.
     */
    private boolean validateEmail(String email) {
        boolean emailValid = StaticHelper.validateEmail(email);
        if (emailValid) {
            inputLayoutEmail.setErrorEnabled(false);
        } else {
            inputLayoutEmail.setErrorEnabled(true);
            inputLayoutEmail.setError(getString(R.string.error_email_invalid_pattern));
            requestFocus(editTextEMail);
        }
        return emailValid;
    }

    private boolean validateUsername(String username) {
        // Username rules live in StaticHelper.validateUsername, and the rule itself is shown to
        // the user only through the error string resource.
        boolean usernameValid = StaticHelper.validateUsername(username);
        if (usernameValid) {
            inputLayoutUsername.setErrorEnabled(false);
        } else {
            inputLayoutUsername.setErrorEnabled(true);
            inputLayoutUsername.setError(getString(R.string.error_username_invalid_pattern));
            requestFocus(editTextUsername);
        }
        return usernameValid;
    }

    private boolean validatePassword(String password) {
        // The untrimmed password is checked by StaticHelper.validatePassword, so surrounding
        // spaces count toward whatever pattern it applies.
        boolean passwordValid = StaticHelper.validatePassword(password);
        if (passwordValid) {
            inputLayoutPassword.setErrorEnabled(false);
        } else {
            inputLayoutPassword.setErrorEnabled(true);
            inputLayoutPassword.setError(getString(R.string.error_password_invalid_pattern));
            requestFocus(editTextPassword);
        }
        return passwordValid;
    }

    private void requestFocus(View view) {
        // If the view takes focus the soft keyboard is forced visible; if it refuses focus the
        // keyboard is forced hidden.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void registerUser(UserAccountModel userAccountModel) {
        // The connection check comes before hideContent, so without a connection the user stays on
        // the editable form and sees a dialog.
        if (!NetworkUtils.isConnectingToInternet(this)) {
            NetworkUtils.showNoInternetConnectionDialog(this);
            return;
        }

        // Restored by showContent in each callback; if a callback skipped that call, the button
        // would stay disabled and the progress layout would stay visible.
        hideContent();

        Call<ApiResponseRegister> registerCall = networkEngine.requestRegisterEmail(userAccountModel);
        // enqueue runs the request asynchronously, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views directly.
        registerCall.enqueue(new Callback<ApiResponseRegister>() {
            @Override
            public void onResponse(final Call<ApiResponseRegister> call, final Response<ApiResponseRegister> response) {
                // Only a 2xx status counts as success; any other HTTP code goes to the error
                // branch.
                if (response.isSuccessful()) {
                    Logging.info(LOG_TAG, "Successfully registered new user.");
                    showContent();
                    // finalizeRegisterAndSendResult runs from the dialog's callback, not right
                    // away, so the result is sent only through that dialog.
                    DialogUtils.showMessageDialog(
                            CreateAccountActivity.this,
                            getString(R.string.dialog_title_register_success),
                            getString(R.string.dialog_message_register_success),
                            () -> finalizeRegisterAndSendResult(userAccountModel));
                } else {
                    // getApiError receives the response, the generic register message and a
                    // "CreateAccount" tag; the text it returns through getError is both logged and
                    // shown to the user.
                    ApiErrorResponse errorResponse = ApiUtils.getApiError(response, getString(R.string.error_register_generic), "CreateAccount");
                    Logging.error(LOG_TAG, "Problems while registering user. Error: " + errorResponse.getError());
                    showContent();
                    DialogUtils.showMessageDialog(CreateAccountActivity.this,
                            getString(R.string.dialog_title_error_generic),
                            errorResponse.getError());
                }
            }

            @Override
            public void onFailure(Call<ApiResponseRegister> call, Throwable throwable) {
                Logging.error(LOG_TAG, "Problems while registering user. Error: " + throwable.getMessage());
                showContent();

                Logging.crashlytics(throwable);
                DialogUtils.showMessageDialog(CreateAccountActivity.this,
                        getString(R.string.dialog_title_error_generic),
                        getString(R.string.error_register_generic));
            }
        });
    }

    private void finalizeRegisterAndSendResult(UserAccountModel userAccountModel) {
        // The caller must read these exact extra key strings to get back the registered username
        // and the untrimmed password.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.lorlezo.iSnap2.extras.RegAccUsername", userAccountModel.getUsername());
        resultIntent.putExtra("com.lorlezo.iSnap2.extras.RegAccPassword", userAccountModel.getPassword());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
    // endregion

    // region ** CALL BACKS **
    @OnClick(R.id.back_button)
    public void onBackButtonPressed() {
        // Bound to back_button through @OnClick; the binding class calls this method from a
        // debouncing click listener.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    // endregion
}
