/*
 * Wires AccountEditFragment's view fields to the inflated fragment_account_edit layout and later
 * releases them. ButterKnife.bind(this, view) in the fragment's onCreateView constructs this
 * binder, which fills every field before initViewElements and setSavedUserDetails touch them.
 * unbind() reverses that exactly once, nulling the same fields, after which the fragment's view
 * references are unusable.
 */
package com.lorlezo.iSnap2.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;

public class AccountEditFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment while bindings are live; a null value is the marker that unbind() already
   * ran.
   */
  private AccountEditFragment target;

  /**
   * Each lookup searches the given root view by resource id and casts to the declared class; a
   * missing id or a mismatched type fails here with an exception that quotes the field
   * description, so layout and field declarations must be changed together.
   */
  public AccountEditFragment_ViewBinding(AccountEditFragment target, View source) {
    this.target = target;

    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mainLayout'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.layoutContent = Utils.findRequiredViewAsType(source, R.id.edit_account_content_layout, "field 'layoutContent'", LinearLayout.class);
    target.editTextEmail = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_email, "field 'editTextEmail'", TextInputEditText.class);
    target.editTextFirstName = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_first_name, "field 'editTextFirstName'", TextInputEditText.class);
    target.editTextLastName = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_last_name, "field 'editTextLastName'", TextInputEditText.class);
    target.editTextAddress = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_address, "field 'editTextAddress'", TextInputEditText.class);
    target.editTextPhoneNr = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_phone, "field 'editTextPhoneNr'", TextInputEditText.class);
    target.inputLayoutEmail = Utils.findRequiredViewAsType(source, R.id.edit_account_input_email, "field 'inputLayoutEmail'", TextInputLayout.class);
    target.editTextPasswordCurrent = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_password_current, "field 'editTextPasswordCurrent'", TextInputEditText.class);
    target.inputLayoutPasswordCurrent = Utils.findRequiredViewAsType(source, R.id.edit_account_input_password_current, "field 'inputLayoutPasswordCurrent'", TextInputLayout.class);
    target.editTextPasswordNewX1 = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_password_new_x1, "field 'editTextPasswordNewX1'", TextInputEditText.class);
    target.inputLayoutPasswordNewX1 = Utils.findRequiredViewAsType(source, R.id.edit_account_input_password_new_x1, "field 'inputLayoutPasswordNewX1'", TextInputLayout.class);
    target.editTextPasswordNewX2 = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_password_new_x2, "field 'editTextPasswordNewX2'", TextInputEditText.class);
    target.inputLayoutPasswordNewX2 = Utils.findRequiredViewAsType(source, R.id.edit_account_input_password_new_x2, "field 'inputLayoutPasswordNewX2'", TextInputLayout.class);
    target.textViewPhotographerId = Utils.findRequiredViewAsType(source, R.id.edit_account_edit_photographer_id_text, "field 'textViewPhotographerId'", AppCompatTextView.class);
    // Both save buttons are bound here, but their click listeners are attached later by the
    // fragment's initViewElements, so binding order does not matter.
    target.buttonSaveDetails = Utils.findRequiredViewAsType(source, R.id.edit_account_button, "field 'buttonSaveDetails'", Button.class);
    target.buttonSaveNewPassword = Utils.findRequiredViewAsType(source, R.id.edit_account_change_password_button, "field 'buttonSaveNewPassword'", Button.class);
  }

  @Override
  public void unbind() {
    AccountEditFragment target = this.target;
    // A second unbind() on the same binder hits this check and throws rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so the guard above trips on any repeat call, even if
    // nulling a field were interrupted.
    this.target = null;

    // Setting each view field to null drops the fragment's references to the old view hierarchy,
    // so it can be garbage collected while the fragment instance lives on; any later access to
    // these fields from callbacks would then see null.
    target.mainLayout = null;
    target.progressBar = null;
    target.layoutContent = null;
    target.editTextEmail = null;
    target.editTextFirstName = null;
    target.editTextLastName = null;
    target.editTextAddress = null;
    target.editTextPhoneNr = null;
    target.inputLayoutEmail = null;
    target.editTextPasswordCurrent = null;
    target.inputLayoutPasswordCurrent = null;
    target.editTextPasswordNewX1 = null;
    target.inputLayoutPasswordNewX1 = null;
    target.editTextPasswordNewX2 = null;
    target.inputLayoutPasswordNewX2 = null;
    target.textViewPhotographerId = null;
    target.buttonSaveDetails = null;
    target.buttonSaveNewPassword = null;
  }
}
