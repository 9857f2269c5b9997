/*
 * Wires UploadModelReleaseFragment's annotated fields to views of an inflated layout and sends
 * submit button clicks to submitPicture. The constructor finds each view by id and fails if one is
 * absent or of another type. unbind clears those fields and the click listener, and may run only
 * once.
 */
package com.lorlezo.iSnap2.fragments;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.R;

public class UploadModelReleaseFragment_ViewBinding implements Unbinder {
    private UploadModelReleaseFragment target;

    /**
     * Kept so unbind can remove the click listener from the submit button.
     */
    private View view7f0901c5;

    @UiThread
    public UploadModelReleaseFragment_ViewBinding(final UploadModelReleaseFragment target, View source) {
        this.target = target;

        View view;
        target.inputName = Utils.findRequiredViewAsType(source, R.id.upload_model_release_name_input, "field 'inputName'", TextInputLayout.class);
        target.editTextName = Utils.findRequiredViewAsType(source, R.id.upload_model_release_name_edit, "field 'editTextName'", TextInputEditText.class);
        target.inputSignature = Utils.findRequiredViewAsType(source, R.id.upload_model_release_signature_input, "field 'inputSignature'", TextInputLayout.class);
        target.editTextSignature = Utils.findRequiredViewAsType(source, R.id.upload_model_release_signature_edit, "field 'editTextSignature'", TextInputEditText.class);
        view = Utils.findRequiredView(source, R.id.upload_model_release_submit_button, "field 'submitButton' and method 'submitPicture'");
        target.submitButton = Utils.castView(view, R.id.upload_model_release_submit_button, "field 'submitButton'", Button.class);
        view7f0901c5 = view;
        // DebouncingOnClickListener ignores clicks that come right after one it has just handled,
        // so a quick double tap runs submitPicture once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.submitPicture();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        UploadModelReleaseFragment target = this.target;
        // A second unbind throws instead of touching views that were already released.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.inputName = null;
        target.editTextName = null;
        target.inputSignature = null;
        target.editTextSignature = null;
        target.submitButton = null;

        view7f0901c5.setOnClickListener(null);
        view7f0901c5 = null;
    }
}
