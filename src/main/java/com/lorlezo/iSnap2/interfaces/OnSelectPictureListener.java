package com.lorlezo.iSnap2.interfaces;

import androidx.fragment.app.Fragment;

import com.lorlezo.iSnap2.database.models.PictureToUploadModel;

/**
 * Implemented by the host activity of the pictures list.
 */
public interface OnSelectPictureListener {
    /**
     * The user wants to add a picture from a camera or a gallery app.
     */
    void onAddImageClick(Fragment caller);

    /**
     * A picture of the list was selected.
     *
     * @param listPosition The position of the picture in the list.
     * @param position     The position of the picture in the current batch.
     * @param totalImages  The size of the current batch, 0 for a single picture.
     */
    void onImageSelected(PictureToUploadModel pictureToUploadModel, int listPosition, int position, int totalImages);
}
