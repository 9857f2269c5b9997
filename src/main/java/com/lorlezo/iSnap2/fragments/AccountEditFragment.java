package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.api.ApiUtils;
import com.lorlezo.iSnap2.api.NetworkEngine;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.interfaces.OnFragmentClosedListener;
import com.lorlezo.iSnap2.models.api.responses.ApiErrorResponse;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseUpdatePassword;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseUpdateUserData;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.InterfaceMissingException;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.StaticHelper;
import com.lorlezo.iSnap2.utils.ViewUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows a form to edit user details.
 */
public class AccountEditFragment extends Fragment {

	/**
	 * Tag used when logging.
	 */
	private static final String LOG_TAG = "AcountEditFragment";
	/**
	 * Instance of activity.
	 */
	private Activity activity;
	/**
	 * Listener used to inform hosting activity that the fragment has been closed.
	 */
	private OnFragmentClosedListener listener;
	/**
	 * Database used for storing data locally.
	 */
	private DatabaseHandler db;
	/**
	 * Instance of network engine.
	 */
	private NetworkEngine networkEngine;
	/**
	 * Model for the current user that is logged in.
	 */
	private UserModel currentUserModel;

	/**
	 * Main layout of the fragment.
	 */
	@BindView(R.id.main_layout)
	RelativeLayout mainLayout;

	/**
	 * Progress bar that is displayed when content is hidden.
	 */
	@BindView(R.id.progress_bar)
	ProgressBar progressBar;
	/**
	 * Layout containing the form elements of the fragment.
	 */
	@BindView(R.id.edit_account_content_layout)
	LinearLayout layoutContent;
	/**
	 * Edit text field for user email address.
	 */
	@BindView(R.id.edit_account_edit_email)
	TextInputEditText editTextEmail;
	/**
	 * Edit text field for user first name.
	 */
	@BindView(R.id.edit_account_edit_first_name)
	TextInputEditText editTextFirstName;
	/**
	 * Edit text field for user last name.
	 */
	@BindView(R.id.edit_account_edit_last_name)
	TextInputEditText editTextLastName;
	/**
	 * Edit text field for user address.
	 */
	@BindView(R.id.edit_account_edit_address)
	TextInputEditText editTextAddress;
	/**
	 * Edit text field for user phone number.
	 */
	@BindView(R.id.edit_account_edit_phone)
	TextInputEditText editTextPhoneNr;
	/**
	 * Input field for email address.
	 */
	@BindView(R.id.edit_account_input_email)
	TextInputLayout inputLayoutEmail;
	/**
	 * Edit text field for current user password.
	 */
	@BindView(R.id.edit_account_edit_password_current)
	TextInputEditText editTextPasswordCurrent;
	/**
	 * Input field for current password.
	 */
	@BindView(R.id.edit_account_input_password_current)
	TextInputLayout inputLayoutPasswordCurrent;
	/**
	 * Edit text field for new user password.
	 */
	@BindView(R.id.edit_account_edit_password_new_x1)
	TextInputEditText editTextPasswordNewX1;
	/**
	 * Input field for new password (1).
	 */
	@BindView(R.id.edit_account_input_password_new_x1)
	TextInputLayout inputLayoutPasswordNewX1;
	/**
	 * Edit text field for repeated new password.
	 */
	@BindView(R.id.edit_account_edit_password_new_x2)
	TextInputEditText editTextPasswordNewX2;
	/**
	 * Input field for repeated new password (2).
	 */
	@BindView(R.id.edit_account_input_password_new_x2)
	TextInputLayout inputLayoutPasswordNewX2;
	/**
	 * Text view for photographer id.
	 */
	@BindView(R.id.edit_account_edit_photographer_id_text)
	AppCompatTextView textViewPhotographerId;
	/**
	 * Button for saving user details.
	 */
	@BindView(R.id.edit_account_button)
	Button buttonSaveDetails;
	/**
	 * Button for saving user password.
	 */
	@BindView(R.id.edit_account_change_password_button)
	Button buttonSaveNewPassword;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		activity = getActivity();

		// initialize data
		db = DatabaseHandler.getInstance(activity);
		networkEngine = NetworkEngine.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_edit, container, false);

		ButterKnife.bind(this, view);

		initViewElements();
		setSavedUserDetails();
		ViewUtils.setupKeyboardControl(mainLayout);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof OnFragmentClosedListener) {
			listener = (OnFragmentClosedListener) context;
		} else {
			throw new InterfaceMissingException(context.toString()
					+ " must implement OnFragmentClosedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_done, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done) {
			listener.onCloseFragment();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Load user details from the database and set values.
	 */
	private void setSavedUserDetails() {
		// retrieve current user details
		currentUserModel = db.selectCurrentUser();

		// set user details fields
		editTextEmail.setText(currentUserModel.getEmail());
		editTextEmail.setEnabled(false);
		editTextLastName.setText(currentUserModel.getLastName());
		editTextLastName.setEnabled(false);
		editTextFirstName.setText(currentUserModel.getFirstName());
		editTextFirstName.setEnabled(false);
		editTextAddress.setText(currentUserModel.getAddress());
		editTextPhoneNr.setText(currentUserModel.getPhoneNumber());
		// set photographer id text
		textViewPhotographerId.setText(
				String.format(Locale.getDefault(), getString(R.string.label_photographer_id),
						currentUserModel.getId()));
	}

	/**
	 * Initialize the UI elements of the fragment.
	 */
	private void initViewElements() {
		// add 'Done' keyboard action and save button listeners
		editTextPhoneNr.setOnEditorActionListener((TextView view, int actionId, KeyEvent keyEvent) -> {
			if (EditorInfo.IME_ACTION_DONE == actionId) {
				tryToChangeUserDetails();
			}
			return false;
		});
		buttonSaveDetails.setOnClickListener(view -> tryToChangeUserDetails());
		editTextPasswordNewX2.setOnEditorActionListener((TextView view, int actionId, KeyEvent keyEvent) -> {
			if (EditorInfo.IME_ACTION_DONE == actionId) {
				tryToChangeUserPassword();
			}
			return false;
		});
		buttonSaveNewPassword.setOnClickListener(view -> tryToChangeUserPassword());
	}

	/**
	 * User tries to change user data.
	 */
	private void tryToChangeUserDetails() {
		// check if internet connection is available
		if (!NetworkUtils.isConnectingToInternet(activity)) {
			NetworkUtils.showNoInternetConnectionDialog(activity);
			return;
		}

		// retrieve current user details
		currentUserModel = db.selectCurrentUser();

		// validate input
		boolean isValid = true;
		if (!validateEmail(ViewUtils.getEditTextString(editTextEmail))) {
			isValid = false;
		}

		// update user details
		if (isValid) {
			handleChangeUserData();
		}
	}

	/**
	 * User tries to change user password.
	 */
	private void tryToChangeUserPassword() {
		// check if internet connection is available
		if (!NetworkUtils.isConnectingToInternet(activity)) {
			NetworkUtils.showNoInternetConnectionDialog(activity);
			return;
		}

		// retrieve current user details
		currentUserModel = db.selectCurrentUser();

		// validate input
		boolean isValid = true;
		if (!validatePasswords()) {
			isValid = false;
		}

		// update user password
		if (isValid) {
			handleChangeUserPassword();
		}
	}

	/**
	 * Show content of the fragment.
	 */
	private void showContent() {
		buttonSaveDetails.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		layoutContent.setVisibility(View.VISIBLE);
		layoutContent.requestFocus();
		ViewUtils.hideKeyboard(activity, layoutContent);
	}

	/**
	 * Hide content of the fragment - show progress bar instead.
	 */
	private void hideContent() {
		buttonSaveDetails.setEnabled(false);
		layoutContent.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Validate input of one of the password text fields.
	 *
	 * @param editTextPassword Edit text field of the password input.
	 * @param inputLayoutPassword Layout of the password input.
	 * @return true - the entered password is valid
	 *          false - the entered password is not valid
	 */
	private boolean validatePasswordPattern(TextInputEditText editTextPassword,
	                                        TextInputLayout inputLayoutPassword) {
		boolean result;
		String text = ViewUtils.getEditTextString(editTextPassword);
		result = StaticHelper.validatePassword(text);

		if (result) {
			// disable error message
			inputLayoutPassword.setErrorEnabled(false);
		} else {
			// show error message
			inputLayoutPassword.setErrorEnabled(true);
			inputLayoutPassword.setError(getString(R.string.error_password_invalid_pattern));
			requestFocus(editTextPassword);
		}

		return result;
	}

	/**
	 * Validate input of the password text field.
	 *
	 * @return true - the entered passwords are valid
	 *          false - the entered passwords are not valid
	 */
	private boolean validatePasswords() {
		String passwordCurrent = ViewUtils.getEditTextString(editTextPasswordCurrent);
		String passwordNewX1 = ViewUtils.getEditTextString(editTextPasswordNewX1);
		String passwordNewX2 = ViewUtils.getEditTextString(editTextPasswordNewX2);

		boolean isPasswordNewXEquals = StringUtils.isNoneBlank(passwordNewX1, passwordNewX2)
				&& StringUtils.equals(passwordNewX1, passwordNewX2);
		boolean isPasswordCurrentEquals = StringUtils.isNotBlank(passwordCurrent)
				&& StringUtils.equals(currentUserModel.getPassword(), passwordCurrent);

		// check if the new passwords input is the equal
		if (isPasswordNewXEquals) {
			// disable error message for password input
			inputLayoutPasswordNewX1.setErrorEnabled(false);
			inputLayoutPasswordNewX2.setErrorEnabled(false);
		} else {
			// show error message for password input
			inputLayoutPasswordNewX1.setErrorEnabled(true);
			inputLayoutPasswordNewX2.setErrorEnabled(true);
			inputLayoutPasswordNewX1.setError(getString(R.string.error_passwords_not_matching));
			inputLayoutPasswordNewX2.setError(getString(R.string.error_passwords_not_matching));
			requestFocus(editTextPasswordNewX1);
		}

		// check if the current password is the same as saved password
		if (isPasswordCurrentEquals) {
			// disable error message for password input
			inputLayoutPasswordCurrent.setErrorEnabled(false);
		} else {
			// show error message for password input
			inputLayoutPasswordCurrent.setErrorEnabled(true);
			inputLayoutPasswordCurrent.setError(getString(R.string.error_password_not_matching));
			requestFocus(editTextPasswordCurrent);
		}

		// the second field is only checked when the first one fails the pattern
		boolean isPasswordNewXValid = validatePasswordPattern(
				editTextPasswordNewX1, inputLayoutPasswordNewX1)
				|| validatePasswordPattern(editTextPasswordNewX2, inputLayoutPasswordNewX2);

		return isPasswordCurrentEquals && isPasswordNewXEquals && isPasswordNewXValid;
	}

	/**
	 * Validate input and equality of email address field (that the email address has been confirmed
	 * correctly.
	 *
	 * @param email Input email address matching the saved one.
	 * @return true - the entered email addresses are equal
	 *          false - the entered email addresses are not equal
	 */
	private boolean validateEmail(String email) {
		boolean isValid = StringUtils.equals(currentUserModel.getEmail(), email);

		if (isValid) {
			// disable error message
			inputLayoutEmail.setErrorEnabled(false);
		} else {
			// show error message
			inputLayoutEmail.setErrorEnabled(true);
			inputLayoutEmail.setError(getString(R.string.error_email_not_matching));

			requestFocus(editTextEmail);
		}

		return isValid;
	}

	/**
	 * Request focus for form element and show keyboard if focus request was successful.
	 *
	 * @param view The element that will be focused.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus()) {
			ViewUtils.showKeyboard(activity, view);
		} else {
			ViewUtils.hideKeyboard(activity, view);
		}
	}

	/**
	 * Send API request for user details change.
	 */
	private void handleChangeUserData() {
		hideContent();

		// set changed user details
		currentUserModel.setAddress(ViewUtils.getEditTextTrimmedString(editTextAddress));
		currentUserModel.setPhoneNumber(ViewUtils.getEditTextTrimmedString(editTextPhoneNr));

		// send API change request
		networkEngine.updateProfile(currentUserModel)
			.enqueue(new Callback<ApiResponseUpdateUserData>() {
				@Override
				public void onResponse(Call<ApiResponseUpdateUserData> call,
				                       Response<ApiResponseUpdateUserData> response) {
					if (response.isSuccessful()) {
						Logging.info(LOG_TAG, "Successfully changed account details.");

						// show fragment content
						showContent();

						// save user details to device
						db.updateCurrentUser(currentUserModel);

						DialogUtils.showMessageDialog(activity,
								activity.getString(R.string.dialog_title_account_edit_success),
								activity.getString(R.string.dialog_message_account_edit_success));
					} else {
						// handle API error
						ApiErrorResponse errorResponse = ApiUtils.getApiError(
								response, activity.getString(R.string.error_account_edit_generic),
								"EditAccount");
						handleApiError(errorResponse.getError());
					}
				}

				@Override
				public void onFailure(Call<ApiResponseUpdateUserData> call, Throwable t) {
					Logging.crashlytics(t);
					handleApiError(activity.getString(R.string.error_account_edit_generic));
				}
			});
	}

	/**
	 * Send API request for password change.
	 */
	private void handleChangeUserPassword() {
		hideContent();

		// set changed user password
		currentUserModel.setPassword(ViewUtils.getEditTextString(editTextPasswordNewX1));

		String password = ViewUtils.getEditTextString(editTextPasswordCurrent);

		// send API change request
		networkEngine.changePassword(currentUserModel, password)
			.enqueue(new Callback<ApiResponseUpdatePassword>() {
				@Override
				public void onResponse(Call<ApiResponseUpdatePassword> call,
				                       Response<ApiResponseUpdatePassword> response) {
					if (response.isSuccessful()) {
						Logging.info(LOG_TAG, "Successfully changed account password.");

						// show fragment content
						showContent();
						editTextPasswordNewX1.setText("");
						editTextPasswordNewX2.setText("");
						editTextPasswordCurrent.setText("");

						// save user details to device
						db.updateCurrentUser(currentUserModel);

						DialogUtils.showMessageDialog(activity,
								activity.getString(R.string.dialog_title_account_edit_success),
								activity.getString(R.string.dialog_message_password_edit_success));
					} else {
						// handle API error
						ApiErrorResponse errorResponse = ApiUtils.getApiError(
								response, activity.getString(R.string.error_account_edit_generic),
								"ChangePassword");
						handleApiError(errorResponse.getError());
					}
				}

				@Override
				public void onFailure(Call<ApiResponseUpdatePassword> call, Throwable t) {
					Logging.crashlytics(t);
					handleApiError(activity.getString(R.string.error_account_edit_generic));
				}
			});
	}

	/**
	 * Process error response from API.
	 *
	 * @param error Error message to log and display to the user.
	 */
	private void handleApiError(String error) {
		Logging.error(LOG_TAG, error);

		// show fragment content
		showContent();

		// show error to user
		DialogUtils.showMessageDialog(activity,
				activity.getString(R.string.dialog_title_error_generic), error);
	}
}
