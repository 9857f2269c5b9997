/*
 * Ties the activity's view fields and its back-button handler to the views of a layout, and clears
 * them again. The constructor looks up each view by id in the source view, casts it to the field's
 * type and attaches a click listener that forwards to onBackButtonPressed. unbind nulls every
 * field and detaches that listener, and it can succeed only once per binding.
 */
package com.lorlezo.iSnap2.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;

public class CreateAccountActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind, which uses it to detect a second unbind call.
   */
  private CreateAccountActivity target;

  /**
   * Holds the back button view so that unbind can remove the click listener it received.
   */
  private View view7f090046;

  @UiThread
  public CreateAccountActivity_ViewBinding(CreateAccountActivity target) {
    // Uses the activity window's decor view as the root, so the ids are searched across the whole
    // window content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateAccountActivity_ViewBinding(final CreateAccountActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup finds the view by id and casts it to the field type; the quoted description
    // names the field in the error raised when a view is missing or has the wrong type.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.create_account_content_layout, "field 'mainLayout'", RelativeLayout.class);
    target.progressBarLayout = Utils.findRequiredViewAsType(source, R.id.progress_bar_layout, "field 'progressBarLayout'", LinearLayout.class);
    target.contentLayout = Utils.findRequiredViewAsType(source, R.id.login_buffer_layout, "field 'contentLayout'", LinearLayout.class);
    target.buttonRegister = Utils.findRequiredViewAsType(source, R.id.create_account_button, "field 'buttonRegister'", Button.class);
    target.editTextEMail = Utils.findRequiredViewAsType(source, R.id.create_account_edit_email, "field 'editTextEMail'", TextInputEditText.class);
    target.editTextUsername = Utils.findRequiredViewAsType(source, R.id.create_account_edit_username, "field 'editTextUsername'", TextInputEditText.class);
    target.editTextPassword = Utils.findRequiredViewAsType(source, R.id.create_account_edit_password, "field 'editTextPassword'", TextInputEditText.class);
    target.editTextLastName = Utils.findRequiredViewAsType(source, R.id.create_account_edit_last_name, "field 'editTextLastName'", TextInputEditText.class);
    target.editTextFirstName = Utils.findRequiredViewAsType(source, R.id.create_account_edit_first_name, "field 'editTextFirstName'", TextInputEditText.class);
    target.inputLayoutEmail = Utils.findRequiredViewAsType(source, R.id.create_account_input_email, "field 'inputLayoutEmail'", TextInputLayout.class);
    target.inputLayoutUsername = Utils.findRequiredViewAsType(source, R.id.create_account_input_username, "field 'inputLayoutUsername'", TextInputLayout.class);
    target.inputLayoutPassword = Utils.findRequiredViewAsType(source, R.id.create_account_input_password, "field 'inputLayoutPassword'", TextInputLayout.class);
    target.inputLayoutLastName = Utils.findRequiredViewAsType(source, R.id.create_account_input_last_name, "field 'inputLayoutLastName'", TextInputLayout.class);
    target.inputLayoutFirstName = Utils.findRequiredViewAsType(source, R.id.create_account_input_first_name, "field 'inputLayoutFirstName'", TextInputLayout.class);
    // The back button is found untyped first because the same view is needed both for the typed
    // field and for attaching the click listener.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackButtonPressed'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", AppCompatImageButton.class);
    view7f090046 = view;
    // A debouncing listener drops rapid repeat taps, so one burst of clicks calls
    // onBackButtonPressed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateAccountActivity target = this.target;
    // A second unbind finds target already null and throws instead of failing on the null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.progressBarLayout = null;
    target.contentLayout = null;
    target.buttonRegister = null;
    target.editTextEMail = null;
    target.editTextUsername = null;
    target.editTextPassword = null;
    target.editTextLastName = null;
    target.editTextFirstName = null;
    target.inputLayoutEmail = null;
    target.inputLayoutUsername = null;
    target.inputLayoutPassword = null;
    target.inputLayoutLastName = null;
    target.inputLayoutFirstName = null;
    target.backButton = null;

    // Detaching the listener drops its reference to the activity, and the view field is nulled
    // afterwards for the same reason.
    view7f090046.setOnClickListener(null);
    view7f090046 = null;
  }
}
