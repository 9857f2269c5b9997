/*
 * Binds the views of the upload details layout onto the fields of an UploadDetailsFragment and
 * forwards widget events to that fragment's handler methods, following ButterKnife's Unbinder
 * contract. The constructor looks up each required view in the source view, casts it and stores it
 * on the target, then attaches a listener that calls back into the target. Every view that gets a
 * listener is also kept in a private field so that unbind can detach exactly those listeners.
 * unbind may run only once: it nulls the target's view fields and listeners, and a second call
 * throws.
 */
package com.lorlezo.iSnap2.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;

public class UploadDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Set back to null by unbind, which is how a repeated unbind call is detected.
   */
  private UploadDetailsFragment target;

  /**
   * Holds the people switch so unbind can clear its check-change listener; the other view fields
   * below play the same role for their own listeners.
   */
  private View view7f0901c8;

  private View view7f0901cb;

  private View view7f0901af;

  /**
   * The watcher instance is kept because a TextWatcher can only be removed by passing the same
   * object, unlike the single-slot listeners that are cleared by setting null.
   */
  private TextWatcher view7f0901afTextWatcher;

  private View view7f0901b6;

  private View view7f0901d0;

  private View view7f0901b2;

  /**
   * Each Utils lookup fails with the quoted description when a required id is missing from the
   * source or the view has the wrong type, so a layout mismatch surfaces here, at bind time.
   */
  public UploadDetailsFragment_ViewBinding(final UploadDetailsFragment target, View source) {
    this.target = target;

    View view;
    target.layoutKeywords = Utils.findRequiredViewAsType(source, R.id.upload_keywords_layout, "field 'layoutKeywords'", LinearLayout.class);
    target.layoutMap = Utils.findRequiredViewAsType(source, R.id.upload_map_layout, "field 'layoutMap'", LinearLayout.class);
    target.layoutPermission1 = Utils.findRequiredViewAsType(source, R.id.upload_q1_layout, "field 'layoutPermission1'", LinearLayout.class);
    target.layoutPermission2 = Utils.findRequiredViewAsType(source, R.id.upload_q2_layout, "field 'layoutPermission2'", LinearLayout.class);
    // One lookup serves both the field and the listener, so both refer to the same Switch
    // instance.
    view = Utils.findRequiredView(source, R.id.upload_q1_switch, "field 'swPeople' and method 'onPeopleSwitchCheckChanged'");
    target.swPeople = Utils.castView(view, R.id.upload_q1_switch, "field 'swPeople'", Switch.class);
    view7f0901c8 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onPeopleSwitchCheckChanged(p0, p1);
      }
    });
    // This switch reacts to clicks, not to check changes, so a programmatic setChecked on it does
    // not reach onSwitchClicked.
    view = Utils.findRequiredView(source, R.id.upload_q2_switch, "field 'swPermission' and method 'onSwitchClicked'");
    target.swPermission = Utils.castView(view, R.id.upload_q2_switch, "field 'swPermission'", Switch.class);
    view7f0901cb = view;
    // The debouncing listener collapses rapid repeated clicks so that the handler runs once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchClicked();
      }
    });
    target.textViewBatchImageNumbers = Utils.findRequiredViewAsType(source, R.id.upload_details_picture_number, "field 'textViewBatchImageNumbers'", TextView.class);
    target.inputDescription = Utils.findRequiredViewAsType(source, R.id.upload_details_text_input, "field 'inputDescription'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.upload_details_edit_description, "field 'editTextDescription' and method 'onPictureDescriptionEdit'");
    target.editTextDescription = Utils.castView(view, R.id.upload_details_edit_description, "field 'editTextDescription'", TextInputEditText.class);
    view7f0901af = view;
    view7f0901afTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Only onTextChanged is forwarded; castParam narrows the CharSequence to Editable, which
        // is the text type an EditText reports.
        target.onPictureDescriptionEdit(Utils.castParam(p0, "onTextChanged", 0, "onPictureDescriptionEdit", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0901afTextWatcher);
    target.textViewLocation = Utils.findRequiredViewAsType(source, R.id.upload_map_label, "field 'textViewLocation'", TextView.class);
    target.textViewKeywords = Utils.findRequiredViewAsType(source, R.id.upload_keywords_label, "field 'textViewKeywords'", TextView.class);
    target.textViewImageCategories = Utils.findRequiredViewAsType(source, R.id.upload_image_categories_label, "field 'textViewImageCategories'", TextView.class);
    view = Utils.findRequiredView(source, R.id.upload_image_categories_spinner, "field 'spinnerImageCategories' and method 'onImageCategorySelected'");
    target.spinnerImageCategories = Utils.castView(view, R.id.upload_image_categories_spinner, "field 'spinnerImageCategories'", Spinner.class);
    view7f0901b6 = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // Only a real selection is forwarded; onNothingSelected is left empty.
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onImageCategorySelected(p0, p1, p2, p3);
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    view = Utils.findRequiredView(source, R.id.upload_submit_button, "field 'submitButton' and method 'submitPicture'");
    target.submitButton = Utils.castView(view, R.id.upload_submit_button, "field 'submitButton'", Button.class);
    view7f0901d0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitPicture();
      }
    });
    target.backgroundImageView = Utils.findRequiredViewAsType(source, R.id.upload_details_background_image, "field 'backgroundImageView'", ImageView.class);
    // The scroll view gets no field, only a touch listener, and the boolean returned by
    // onBackgroundTouch decides whether the touch is consumed.
    view = Utils.findRequiredView(source, R.id.upload_details_scrollview, "method 'onBackgroundTouch'");
    view7f0901b2 = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onBackgroundTouch(p0, p1);
      }
    });
  }

  @Override
  public void unbind() {
    UploadDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields are nulled, so a second unbind fails at the guard
    // above.
    this.target = null;

    target.layoutKeywords = null;
    target.layoutMap = null;
    target.layoutPermission1 = null;
    target.layoutPermission2 = null;
    target.swPeople = null;
    target.swPermission = null;
    target.textViewBatchImageNumbers = null;
    target.inputDescription = null;
    target.editTextDescription = null;
    target.textViewLocation = null;
    target.textViewKeywords = null;
    target.textViewImageCategories = null;
    target.spinnerImageCategories = null;
    target.submitButton = null;
    target.backgroundImageView = null;

    ((CompoundButton) view7f0901c8).setOnCheckedChangeListener(null);
    view7f0901c8 = null;
    view7f0901cb.setOnClickListener(null);
    view7f0901cb = null;
    ((TextView) view7f0901af).removeTextChangedListener(view7f0901afTextWatcher);
    // The watcher reference is dropped only after removeTextChangedListener has used it, because
    // removal needs the same instance.
    view7f0901afTextWatcher = null;
    view7f0901af = null;
    ((AdapterView<?>) view7f0901b6).setOnItemSelectedListener(null);
    view7f0901b6 = null;
    view7f0901d0.setOnClickListener(null);
    view7f0901d0 = null;
    view7f0901b2.setOnTouchListener(null);
    view7f0901b2 = null;
  }
}
