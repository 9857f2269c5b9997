package com.lorlezo.iSnap2.interfaces;

/**
 * Called when the model release has been filled in and the picture can be submitted.
 */
@FunctionalInterface
public interface ModelReleaseSigningListener {
    void onReadyToSubmit();
}
