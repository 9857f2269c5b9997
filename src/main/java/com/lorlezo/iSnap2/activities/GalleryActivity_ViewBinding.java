/*
 * Binds GalleryActivity's toolbar, progress layout, selection layout, selection label and grid to
 * the views with their ids, and nulls all five fields on unbind. ButterKnife.bind in the
 * activity's onCreate creates it, and the activity uses these fields only after that call.
 */
package com.lorlezo.iSnap2.activities;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorlezo.iSnap2.R;

public class GalleryActivity_ViewBinding implements Unbinder {
  private GalleryActivity target;

  public GalleryActivity_ViewBinding(GalleryActivity target) {
    // With only the activity given, lookups start from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public GalleryActivity_ViewBinding(GalleryActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when the view is missing or of another
    // type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.progressBarLayout = Utils.findRequiredViewAsType(source, R.id.progress_bar_layout, "field 'progressBarLayout'", LinearLayout.class);
    target.layoutGallerySelectionStatus = Utils.findRequiredViewAsType(source, R.id.gallery_selection_layout, "field 'layoutGallerySelectionStatus'", LinearLayout.class);
    target.textViewGallerySelectionStatus = Utils.findRequiredViewAsType(source, R.id.gallery_selection_label, "field 'textViewGallerySelectionStatus'", TextView.class);
    target.gridView = Utils.findRequiredViewAsType(source, R.id.grid_view, "field 'gridView'", GridView.class);
  }

  @Override
  public void unbind() {
    GalleryActivity target = this.target;
    // A second unbind throws, since the first one drops the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.progressBarLayout = null;
    target.layoutGallerySelectionStatus = null;
    target.textViewGallerySelectionStatus = null;
    target.gridView = null;
  }
}
