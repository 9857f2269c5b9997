/*
 * Binds the three view fields of FullPictureViewActivity to the views with their ids and clears
 * them again on unbind; ButterKnife.bind in that activity's onCreate creates it.
 */
package com.lorlezo.iSnap2.activities;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.utils.components.TouchImageView;

public class FullPictureViewActivity_ViewBinding implements Unbinder {
  private FullPictureViewActivity target;

  public FullPictureViewActivity_ViewBinding(FullPictureViewActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public FullPictureViewActivity_ViewBinding(FullPictureViewActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imgDisplay = Utils.findRequiredViewAsType(source, R.id.full_image_view, "field 'imgDisplay'", TouchImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.full_image_progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    FullPictureViewActivity target = this.target;
    // Unbinding twice throws, because the first call drops the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.imgDisplay = null;
    target.progressBar = null;
  }
}
