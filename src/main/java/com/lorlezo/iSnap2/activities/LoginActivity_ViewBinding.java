/*
 * Connects LoginActivity's view fields to the views in its layout and releases them again. The
 * one-argument constructor uses the window's decor view as the search root. The two-argument
 * constructor finds each id under the given source view and checks its type, failing with the
 * quoted field name when a view is missing or has another type. unbind sets every field and the
 * stored target to null, so a second unbind throws.
 */
package com.lorlezo.iSnap2.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // The decor view spans the whole window, so every id in the content view can be found under
    // it.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // The description string names the field, so a lookup error points at the member that could
    // not be bound.
    target.contentLayout = Utils.findRequiredViewAsType(source, R.id.login_buffer_layout, "field 'contentLayout'", LinearLayout.class);
    target.progressBarLayout = Utils.findRequiredViewAsType(source, R.id.progress_bar_layout, "field 'progressBarLayout'", LinearLayout.class);
    target.loginEmailButton = Utils.findRequiredViewAsType(source, R.id.login_via_email_button, "field 'loginEmailButton'", Button.class);
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.login_connect_facebook, "field 'loginButton'", LoginButton.class);
    target.loginButtonActive = Utils.findRequiredViewAsType(source, R.id.login_button_active, "field 'loginButtonActive'", Button.class);
    target.textViewCreateAccount = Utils.findRequiredViewAsType(source, R.id.login_create_account, "field 'textViewCreateAccount'", TextView.class);
    target.editTextUsername = Utils.findRequiredViewAsType(source, R.id.login_edit_username, "field 'editTextUsername'", TextInputEditText.class);
    target.editTextPassword = Utils.findRequiredViewAsType(source, R.id.login_edit_password, "field 'editTextPassword'", TextInputEditText.class);
    target.inputLayoutUsername = Utils.findRequiredViewAsType(source, R.id.login_input_username, "field 'inputLayoutUsername'", TextInputLayout.class);
    target.inputLayoutPassword = Utils.findRequiredViewAsType(source, R.id.login_input_password, "field 'inputLayoutPassword'", TextInputLayout.class);
    target.tvForgotPassword = Utils.findRequiredViewAsType(source, R.id.login_forgot_password_label, "field 'tvForgotPassword'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // The target doubles as the bound flag: null means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentLayout = null;
    target.progressBarLayout = null;
    target.loginEmailButton = null;
    target.loginButton = null;
    target.loginButtonActive = null;
    target.textViewCreateAccount = null;
    target.editTextUsername = null;
    target.editTextPassword = null;
    target.inputLayoutUsername = null;
    target.inputLayoutPassword = null;
    target.tvForgotPassword = null;
  }
}
