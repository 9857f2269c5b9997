package com.lorlezo.iSnap2.events;

import com.lorlezo.iSnap2.database.models.PictureToUploadModel;

/**
 * Event that is used when the upload progress of a picture changes. A progress of -1 means the
 * upload has finished and the list of pictures should be reloaded.
 */
public class UpdatePictureProgressEvent {
    private PictureToUploadModel pictureToUploadModel;
    private int progress;

    public UpdatePictureProgressEvent(PictureToUploadModel pictureToUploadModel, int progress) {
        this.pictureToUploadModel = pictureToUploadModel;
        this.progress = progress;
    }

    public PictureToUploadModel getPictureToUploadModel() {
        return pictureToUploadModel;
    }

    public int getProgress() {
        return progress;
    }
}
