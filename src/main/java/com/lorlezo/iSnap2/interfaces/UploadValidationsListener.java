package com.lorlezo.iSnap2.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity of the upload details screen.
 */
public interface UploadValidationsListener {
    /**
     * Shows the picture at the given path full screen; the result comes back under requestCode.
     */
    void onShowImageClick(Fragment caller, String filePath, int requestCode);

    /**
     * The saved details were copied to the picture at the given path, which is opened again.
     */
    void onLoadSavedDetails(String filePath);

    /**
     * Validates and uploads the picture at the given path.
     */
    void startUploadProcess(String filePath);
}
