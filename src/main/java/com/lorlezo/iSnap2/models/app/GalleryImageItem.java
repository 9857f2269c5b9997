package com.lorlezo.iSnap2.models.app;

import android.net.Uri;

/**
 * A picture of the in-app gallery and whether it is selected.
 */
public class GalleryImageItem {
    private Uri path;
    private boolean selected = false;

    public GalleryImageItem(Uri path) {
        this.path = path;
    }

    public Uri getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
