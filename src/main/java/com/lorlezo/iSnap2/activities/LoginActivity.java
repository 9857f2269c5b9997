/*
 * Runs the sign-in screen, offering login by username or email plus password, login through
 * Facebook, account creation and a password-recovery dialog. On creation it logs out of Facebook
 * and clears local data before binding views, so an earlier session is not reused. Email login
 * validates the fields, hides the form behind a progress layout and posts the credentials.
 * Facebook login turns an access token into a Graph request for the email, then posts a Facebook
 * login. Both paths meet in handleSuccessfulLogin, which fetches and saves user data and opens
 * MainActivity; failures restore the form and show a dialog.
 */
package com.lorlezo.iSnap2.activities;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.api.ApiUtils;
import com.lorlezo.iSnap2.api.NetworkEngine;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.models.api.responses.ApiErrorResponse;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseForgotPassword;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseLogin;
import com.lorlezo.iSnap2.models.api.responses.UserData;
import com.lorlezo.iSnap2.models.app.UserAccountModel;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.StaticHelper;
import com.lorlezo.iSnap2.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String LOG_TAG = "LoginActivity";

    /**
     * Permission names requested from Facebook; the email one is also the Graph field asked for,
     * and its refusal stops the Facebook login.
     */
    public static final String FB_PERMISSION_PUBLIC_PROFILE = "public_profile";
    public static final String FB_PERMISSION_EMAIL = "email";

    /**
     * Form container; showContent and hideContent swap it with progressBarLayout, and it also gets
     * keyboard control and the initial focus.
     */
    @BindView(R.id.login_buffer_layout)
    LinearLayout contentLayout;
    @BindView(R.id.progress_bar_layout)
    LinearLayout progressBarLayout;
    @BindView(R.id.login_via_email_button)
    Button loginEmailButton;
    /**
     * Facebook SDK button that actually runs the login; loginButtonActive forwards taps to it, and
     * it is disabled while a request is pending.
     */
    @BindView(R.id.login_connect_facebook)
    LoginButton loginButton;
    /**
     * Visible button whose clicks are passed to the Facebook LoginButton.
     */
    @BindView(R.id.login_button_active)
    Button loginButtonActive;
    @BindView(R.id.login_create_account)
    TextView textViewCreateAccount;

    /**
     * The username field accepts either a username or an email address and is trimmed before use;
     * the password is used untrimmed.
     */
    @BindView(R.id.login_edit_username)
    TextInputEditText editTextUsername;
    @BindView(R.id.login_edit_password)
    TextInputEditText editTextPassword;

    /**
     * Layouts that carry the validation and server error messages for the two fields.
     */
    @BindView(R.id.login_input_username)
    TextInputLayout inputLayoutUsername;
    @BindView(R.id.login_input_password)
    TextInputLayout inputLayoutPassword;

    @BindView(R.id.login_forgot_password_label)
    TextView tvForgotPassword;

    /**
     * Routes Facebook login results to the callback registered in initFacebookContent;
     * onActivityResult feeds it every result except account creation.
     */
    private CallbackManager callbackManager;
    /**
     * Passes Facebook token changes to updateWithToken; stopped in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker;

    private NetworkEngine networkEngine;

    /**
     * Set when a Facebook login request is sent and cleared only in handleFacebookLoginError;
     * while it is true, handleFacebookLoggedUser ignores further tokens.
     */
    private boolean isLoggingIntoFB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        networkEngine = NetworkEngine.getInstance();

        // Logging out and clearing stored data before anything else means the token check at the
        // end of initFacebookContent sees no earlier session.
        LoginManager.getInstance().logOut();
        DatabaseHandler.getInstance(this).clearDataForLogout();

        // Binding must come before initViewElements and initFacebookContent, which both use the
        // bound views.
        ButterKnife.bind(this);

        initViewElements();
        initFacebookContent();

        ViewUtils.setStatusBarTranslucent(this, true);
        ViewUtils.setupKeyboardControl(contentLayout);

        // Transparent system bars need API 21 or later; older devices keep only the settings
        // applied through ViewUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        ViewUtils.disableAutoFill(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker was started in initFacebookContent; stopping it keeps token changes from
        // reaching this destroyed activity.
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4567 is the request code used to launch CreateAccountActivity. On RESULT_OK the new
        // credentials fill the fields and login is attempted at once, so a new account signs
        // straight in. Any other request code belongs to the Facebook flow.
        if (requestCode == 4567) {
            if (resultCode == RESULT_OK) {
                String username = data.getStringExtra("com.lorlezo.iSnap2.extras.RegAccUsername");
                String password = data.getStringExtra("com.lorlezo.iSnap2.extras.RegAccPassword");
                editTextUsername.setText(username);
                editTextPassword.setText(password);
                handleLoginAttempt();
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViewElements() {
        tvForgotPassword.setText(StaticHelper.getHtmlText(getString(R.string.label_forgot_password)));

        loginEmailButton.setOnClickListener((view -> {
            handleLoginAttempt();
        }));

        textViewCreateAccount.setOnClickListener((view -> {
            Intent intent = new Intent(this, CreateAccountActivity.class);
            startActivityForResult(intent, 4567);
        }));

        tvForgotPassword.setOnClickListener((view) -> {
            if (NetworkUtils.isConnectingToInternet(this)) {
                showForgotPasswordDialog();
            } else {
                NetworkUtils.showNoInternetConnectionDialog(this);
            }
        });

        // Pressing Done in the password field submits the form; returning false lets the default
        // editor action still run.
        editTextPassword.setOnEditorActionListener((view, actionId, event) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                handleLoginAttempt();
            }
            return false;
        });

        // Clicking the SDK button starts the Facebook flow, which reports back through
        // callbackManager.
        loginButtonActive.setOnClickListener((view -> {
            loginButton.performClick();
        }));

        contentLayout.requestFocus();
    }

    /**
     * Creates the callback manager, registers the login callback and starts the token tracker; the
     * last call handles a token that is already present.
     */
    private void initFacebookContent() {
        callbackManager = CallbackManager.Factory.create();

        // public profile and email permissions
        loginButton.setReadPermissions(FB_PERMISSION_PUBLIC_PROFILE, FB_PERMISSION_EMAIL);
        // Success hands the token to updateWithToken; errors show the Facebook error dialog and
        // reset the Facebook state.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Logging.info(LOG_TAG, "FB Login Success!");
                updateWithToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // App code -> executed when cancel happens
                Logging.info(LOG_TAG, "FB Login  Canceled!");
            }

            @Override
            public void onError(FacebookException exception) {
                String errorMessage = getString(R.string.dialog_message_facebook_error);
                Logging.error(LOG_TAG, "FB Login  Failed! " + exception);

                handleFacebookLoginError(errorMessage);
                Logging.crashlytics(exception);
            }
        });

        // Creating the tracker starts tracking, so one successful login can reach updateWithToken
        // both here and through onSuccess; isLoggingIntoFB keeps the backend login from being sent
        // twice.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                updateWithToken(currentAccessToken);
            }
        };

        updateWithToken(AccessToken.getCurrentAccessToken());
    }

    /**
     * A null token means no Facebook session, so nothing is requested.
     */
    private void updateWithToken(AccessToken currentAccessToken) {
        if(currentAccessToken != null) {
            handleFacebookUserDetails(currentAccessToken);
        }
    }

    private void handleFacebookUserDetails(AccessToken accessToken) {
        // A refused email permission ends the flow with an explanatory dialog, and no Graph or
        // backend request is made.
        if (accessToken.getDeclinedPermissions().contains(FB_PERMISSION_EMAIL)) {
            DialogUtils.showMessageDialog(this,
                    getString(R.string.dialog_title_facebook_error),
                    getString(R.string.dialog_message_facebook_permissions_denied));
        } else {
            // The /me request runs asynchronously; its callback extracts the email and continues
            // to the backend login, and a JSONException shows the Facebook error dialog instead.
            GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken,
                    (jsonObject, response) -> {
                        try {
                            handleFacebookLoggedUser(accessToken, getFacebookData(jsonObject));
                        } catch (JSONException e) {
                            String errorMessage = getString(R.string.dialog_message_facebook_error);
                            handleFacebookLoginError(errorMessage);
                            Logging.crashlytics(e);
                            Logging.error(LOG_TAG, "Comparing dates failed.", e);
                        }
                    });

            Bundle parameters = new Bundle();
            // Only the email field is asked for, reusing the permission constant as the field
            // name.
            parameters.putString("fields", FB_PERMISSION_EMAIL);
            graphRequest.setParameters(parameters);
            graphRequest.executeAsync();
        }
    }

    /**
     * Returns a Bundle holding the email under "email" when the response has one, and an empty
     * Bundle otherwise; either is passed on to the account model.
     */
    private Bundle getFacebookData(JSONObject object) throws JSONException {
        Bundle bundle = new Bundle();

        if (object.has("email"))
            bundle.putString("email", object.getString("email"));

        return bundle;
    }

    /**
     * Undoes hideContent: brings the form back and re-enables the Facebook button.
     */
    private void showContent() {
        loginButton.setEnabled(true);
        contentLayout.setVisibility(VISIBLE);
        progressBarLayout.setVisibility(GONE);
    }

    /**
     * Swaps the form for the progress layout and disables the Facebook button while a request is
     * pending.
     */
    private void hideContent() {
        loginButton.setEnabled(false);
        contentLayout.setVisibility(GONE);
        progressBarLayout.setVisibility(VISIBLE);
    }

    /**
     * Both fields are always checked, so both errors can show at once, and each error is cleared
     * when its field passes. The username must be a valid username or a valid email. The password
     * only has to be non-blank: "   " fails, while " a " passes and is sent with its spaces.
     */
    private boolean isValidToLogin() {
        String emailOrUsername = ViewUtils.getEditTextTrimmedString(editTextUsername);
        String password = ViewUtils.getEditTextString(editTextPassword);

        boolean isLoginAttemptPossible = true;

        if (!StaticHelper.validateUsername(emailOrUsername) && !StaticHelper.validateEmail(emailOrUsername)) {
            inputLayoutUsername.setError(getString(R.string.error_username_generic));
            inputLayoutUsername.setErrorEnabled(true);
            isLoginAttemptPossible = false;
        } else {
            inputLayoutUsername.setErrorEnabled(false);
        }

        if (StringUtils.isBlank(password)) {
            inputLayoutPassword.setError(getString(R.string.error_field_empty));
            inputLayoutPassword.setErrorEnabled(true);
            isLoginAttemptPossible = false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }
        return isLoginAttemptPossible;
    }

    /**
     * Validation runs first and then connectivity. Only after both pass is the form hidden and the
     * request queued, and every failure path reaches handleLoginWithEmailError, which shows the
     * form again.
     */
    private void handleLoginAttempt() {
        if (!isValidToLogin()) {
            return;
        }

        if (!NetworkUtils.isConnectingToInternet(this)) {
            NetworkUtils.showNoInternetConnectionDialog(this);
        } else {
            hideContent();

            UserAccountModel userAccount = ApiUtils.getUserAccountModelForEmailLogin(
                    ViewUtils.getEditTextTrimmedString(editTextUsername),
                    ViewUtils.getEditTextString(editTextPassword));

            Call<ApiResponseLogin> responseCall = networkEngine.requestEmailLogin(userAccount);
            responseCall.enqueue(new Callback<ApiResponseLogin>() {
                @Override
                public void onResponse(Call<ApiResponseLogin> call, Response<ApiResponseLogin> response) {
                    if (response.isSuccessful()) {
                        Logging.info(LOG_TAG, "Successfully logged in using credentials.");
                        // A 2xx response with no body or a blank id counts as a failure, with the
                        // generic login message passed as the fallback error text.
                        if (response.body() != null && StringUtils.isNotBlank(response.body().getId())) {
                            handleSuccessfulLogin(response.body().getId(), false);
                        } else {
                            ApiErrorResponse apiError = ApiUtils.getApiError(response, getString(R.string.error_login_generic), "EmailLogin");
                            handleLoginWithEmailError(apiError.getError());
                        }
                    } else {
                        ApiErrorResponse apiError = ApiUtils.getApiError(response, getString(R.string.error_login_generic), "EmailLogin");
                        handleLoginWithEmailError(apiError.getError());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponseLogin> call, Throwable t) {
                    Logging.crashlytics(t);
                    String errorMessage = getString(R.string.error_login_generic);
                    handleLoginWithEmailError(errorMessage);
                }
            });
        }
    }

    /**
     * The form is restored before the dialog appears so the user can retry.
     */
    private void handleLoginWithEmailError(String error) {
        Logging.error(LOG_TAG, "Failed to login using credentials. Error: " + error);
        showContent();
        DialogUtils.showMessageDialog(this,
                getString(R.string.dialog_title_error_generic),
                error);
    }

    /**
     * Builds the recovery dialog from its layout. Submit and the keyboard Done action both go
     * through forgotPasswordTapped, and the views found here are passed along so the request
     * callbacks can switch the dialog between form, spinner and confirmation.
     */
    private void showForgotPasswordDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.popup_dialog_forgot_password, null);
        alertDialogBuilder.setView(view);

        TextInputLayout textInputLayout = view.findViewById(R.id.text_input_layout);
        TextInputEditText textInputEditText = view.findViewById(R.id.text_input_edit_text);
        Button buttonCancel = view.findViewById(R.id.cancel_button);
        Button buttonSubmit = view.findViewById(R.id.submit_button);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        LinearLayout layoutRecoveryMessage = view.findViewById(R.id.layout_recovery_message);

        LinearLayout mainLayout = view.findViewById(R.id.main_layout);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // This overrides the builder's setCancelable(false), so the built dialog can be dismissed
        // with back or an outside tap.
        alertDialog.setCancelable(true);
        alertDialog.show();

        textInputEditText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                forgotPasswordTapped(textInputEditText, textInputLayout, alertDialog, mainLayout, progressBar,
                        layoutRecoveryMessage);
            }
            return false;
        });

        buttonSubmit.setOnClickListener(v -> forgotPasswordTapped(textInputEditText, textInputLayout, alertDialog, mainLayout, progressBar,
                layoutRecoveryMessage));

        buttonCancel.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Null editor text becomes an empty string, so validation always gets a non-null value.
     */
    private void forgotPasswordTapped(TextInputEditText textInputEditText, TextInputLayout textInputLayout,
                                      AlertDialog alertDialog, LinearLayout mainLayout,
                                      ProgressBar progressBar, LinearLayout layoutMessage) {
        Editable text = textInputEditText.getText();
        String usernameOrEmail = text == null ? "" : text.toString();
        if (isForgotPasswordRequestValid(textInputLayout, usernameOrEmail)) {
            handleForgotPasswordRequest(alertDialog, mainLayout, progressBar, layoutMessage, textInputLayout, usernameOrEmail);
        }
    }

    /**
     * Applies the same username-or-email rule as the login form, clearing the error when the input
     * passes.
     */
    private boolean isForgotPasswordRequestValid(TextInputLayout textInputLayout, String usernameOrEmail) {
        if (!StaticHelper.validateUsername(usernameOrEmail) && !StaticHelper.validateEmail(usernameOrEmail)) {
            textInputLayout.setError(getString(R.string.error_username_generic));
            textInputLayout.setErrorEnabled(true);
            return false;
        }

        textInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Hides the form behind the spinner. On success it shows the message layout, whose OK button
     * dismisses the dialog. On an error response or a failed call it restores the form, puts the
     * error on the field and reopens the keyboard for another try.
     */
    private void handleForgotPasswordRequest(AlertDialog alertDialog, LinearLayout mainLayout,
                                             ProgressBar progressBar, LinearLayout layoutMessage,
                                             TextInputLayout textInputLayout, String username) {
        mainLayout.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);

        Call<ApiResponseForgotPassword> call = networkEngine.forgotPassword(username);
        call.enqueue(new Callback<ApiResponseForgotPassword>() {
            @Override
            public void onResponse(Call<ApiResponseForgotPassword> call,
                                   Response<ApiResponseForgotPassword> response) {
                if (response.isSuccessful()) {
                    Logging.info(LOG_TAG, "Sent email for recovering password.");
                    progressBar.setVisibility(GONE);
                    layoutMessage.setVisibility(VISIBLE);

                    layoutMessage.findViewById(R.id.button_ok).setOnClickListener(v -> {
                        alertDialog.dismiss();
                    });
                } else {
                    // "unknown error." is the fallback text passed to getApiError for this error
                    // response.
                    ApiErrorResponse apiError = ApiUtils.getApiError(response, "unknown error.", "ForgotPassword");
                    Logging.info(LOG_TAG, "Failed to send email for recovering password. Error: " + apiError.getError());
                    textInputLayout.setError(apiError.getError());
                    textInputLayout.setErrorEnabled(true);
                    progressBar.setVisibility(GONE);
                    mainLayout.setVisibility(VISIBLE);
                    ViewUtils.showKeyboard(LoginActivity.this, mainLayout);
                }
            }

            @Override
            public void onFailure(Call<ApiResponseForgotPassword> call, Throwable t) {
                Logging.info(LOG_TAG, "Failed to send email for recovering password. Error: " + t.getMessage());
                Logging.crashlytics(t);
                textInputLayout.setError("There was a problem with the request.");
                textInputLayout.setErrorEnabled(true);
                progressBar.setVisibility(GONE);
                mainLayout.setVisibility(VISIBLE);
                ViewUtils.showKeyboard(LoginActivity.this, mainLayout);
            }
        });
    }

    /**
     * Connectivity is checked before the flag, so with no connection the flag and form stay as
     * they were. Otherwise the flag is set before the request is sent, so a second delivery of the
     * token is ignored; every failure path clears it again through handleFacebookLoginError.
     */
    private void handleFacebookLoggedUser(AccessToken accessToken, Bundle user) {

        if (!NetworkUtils.isConnectingToInternet(this)) {
            NetworkUtils.showNoInternetConnectionDialog(this);
        } else if (!isLoggingIntoFB) {
            isLoggingIntoFB = true;
            hideContent();

            // The account model is built from the token and the Bundle that may hold the email.
            UserAccountModel userAccountModel = ApiUtils.getUserAccountModelForFBLogin(accessToken, user);

            Call<ApiResponseLogin> responseCall = networkEngine.requestFacebookLogin(userAccountModel);

            responseCall.enqueue(new Callback<ApiResponseLogin>() {
                @Override
                public void onResponse(Call<ApiResponseLogin> call, Response<ApiResponseLogin> response) {
                    if (response.isSuccessful()) {
                        Logging.info(LOG_TAG, "FB LOGIN: Successfully logged in using FB account.");
                        if (response.body() != null && StringUtils.isNotBlank(response.body().getId())) {
                            handleSuccessfulLogin(response.body().getId(), true);
                        } else {
                            ApiErrorResponse apiError = ApiUtils.getApiError(response, getString(R.string.dialog_message_facebook_error), "FacebookLogin");
                            Logging.crashlytics(apiError.getError());
                            handleFacebookLoginError(apiError.getError());
                        }
                    } else {
                        ApiErrorResponse apiError = ApiUtils.getApiError(response, getString(R.string.dialog_message_facebook_error), "FacebookLogin");
                        Logging.crashlytics(apiError.getError());
                        handleFacebookLoginError(apiError.getError());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponseLogin> call, Throwable t) {
                    Logging.crashlytics(t);
                    handleFacebookLoginError(getString(R.string.dialog_message_facebook_error));
                }
            });
        }
    }

    /**
     * Second step of both logins: fetches the user data for the id, saves it with the password
     * read from the form, then opens MainActivity and finishes this activity so back does not
     * return here. The password is read before the call is queued. Errors go to the Facebook or
     * email error handler according to isFacebook.
     */
    private void handleSuccessfulLogin(String userId, boolean isFacebook) {
        String password = ViewUtils.getEditTextString(editTextPassword);

        networkEngine.getUserData(userId).enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                if (response.isSuccessful()) {
                    ApiUtils.saveUserData(LoginActivity.this, response.body(), password);

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();
                } else if (isFacebook) {
                    ApiErrorResponse apiError = ApiUtils.getApiError(response, getString(R.string.dialog_message_facebook_error), "FacebookLogin");
                    Logging.crashlytics(apiError.getError());
                    handleFacebookLoginError(apiError.getError());
                } else {
                    ApiErrorResponse apiError = ApiUtils.getApiError(response, getString(R.string.error_login_generic), "EmailLogin");
                    handleLoginWithEmailError(apiError.getError());
                }
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                if (isFacebook) {
                    Logging.crashlytics(t);
                    handleFacebookLoginError(getString(R.string.dialog_message_facebook_error));
                } else {
                    Logging.crashlytics(t);
                    handleLoginWithEmailError(getString(R.string.error_login_generic));
                }
            }
        });
    }

    /**
     * Shared Facebook failure path: shows the dialog, logs out of Facebook, clears isLoggingIntoFB
     * so a later token can start a new login, and restores the form.
     */
    private void handleFacebookLoginError(String error) {
        Logging.error("FB LOGIN", "Problems while logging in using FB. Error: " + error);
        DialogUtils.showMessageDialog(this,
                getString(R.string.dialog_title_facebook_error),
                error);

        LoginManager.getInstance().logOut();
        isLoggingIntoFB = false;
        showContent();
    }
}
