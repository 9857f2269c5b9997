/*
 * Mutable card state for the pictures list, created empty and filled through setters. Besides the
 * display text, it carries two ids (id and apiId), the upload progress and error, flags for
 * whether editing is allowed and whether apiId is shown, and the picture's category, location,
 * keywords and model-release data. isInProgress reads only progress, so progress must be set back
 * to -1 once an upload ends, or the card keeps showing as in progress.
 */
package com.lorlezo.iSnap2.models.app;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One card of the pictures list, built either from a local picture or from a picture on the
 * server.
 */
public class PictureCardModel {
    private String id, apiId;
    /**
     * A local file path, or the thumbnail URL of a picture on the server.
     */
    private String filePath;
    /**
     * The decoded picture kept in memory alongside filePath; it stays null until setImage is
     * called.
     */
    private Bitmap image;
    /**
     * All text, dates included; no setter checks them, so a caller that parses a date must handle
     * null and other formats.
     */
    private String title, description, status, createdAt, modifiedAt, error;
    /**
     * The upload progress 0-100 while the picture uploads, -1 otherwise.
     */
    private int progress = -1;
    /**
     * All three flags are false until set.
     */
    private boolean finalized, shouldAllowEdit, shouldShowApiId;
    /**
     * Kept as strings, so a caller must parse them before using them as numbers.
     */
    private String imageCategory, locationLatitude, locationLongitude;
    private List<String> keyWords;
    private String modelReleaseName, modelReleaseSignature;

    public PictureCardModel() {
    }

    /**
     * A picture is in progress while it has an upload progress, that is from 0 until the upload
     * has finished and the card is rebuilt.
     */
    public boolean isInProgress() {
        // For example, 0 and 100 count as in progress; -1, or any other negative value, does not.
        return progress >= 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        // Stored as given; nothing here tells a local path apart from a URL.
        this.filePath = filePath;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Format "yyyy-MM-dd HH:mm:ss".
     */
    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Accepts any int: a value from 0 to 100 marks the card as uploading, and -1 clears that
     * state.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    public boolean isShouldAllowEdit() {
        return shouldAllowEdit;
    }

    public void setShouldAllowEdit(boolean shouldAllowEdit) {
        this.shouldAllowEdit = shouldAllowEdit;
    }

    public boolean isShouldShowApiId() {
        return shouldShowApiId;
    }

    public void setShouldShowApiId(boolean shouldShowApiId) {
        this.shouldShowApiId = shouldShowApiId;
    }

    public String getImageCategory() {
        return imageCategory;
    }

    public void setImageCategory(String imageCategory) {
        this.imageCategory = imageCategory;
    }

    public String getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public String getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(List<String> keyWords) {
        // Java assigns the reference, so later changes to the caller's list show up in this card.
        this.keyWords = keyWords;
    }

    public String getModelReleaseName() {
        return modelReleaseName;
    }

    public void setModelReleaseName(String modelReleaseName) {
        this.modelReleaseName = modelReleaseName;
    }

    public String getModelReleaseSignature() {
        return modelReleaseSignature;
    }

    public void setModelReleaseSignature(String modelReleaseSignature) {
        this.modelReleaseSignature = modelReleaseSignature;
    }
}
