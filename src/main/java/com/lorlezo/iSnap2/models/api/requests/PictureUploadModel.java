/*
 * Carries the fields of one picture upload or details update from the code that fills it to the
 * request that sends it. Each setter stores its value unchanged and each getter returns it, with
 * no checks, conversion or defaults, so a field never set reads as null. Beyond storage, the class
 * only adds toString for the log and the attached CountingTypedFile, which reports progress while
 * the request body is written.
 */
package com.lorlezo.iSnap2.models.api.requests;

import com.lorlezo.iSnap2.api.CountingTypedFile;

/**
 * The fields sent to the backend for a picture upload or a details update. The file is only set
 * for an upload.
 */
public class PictureUploadModel {
    /**
     * The photographer id.
     */
    private String userId;
    private String description;
    /**
     * The category name.
     */
    private String imageCategory;
    /**
     * "with_people" or "no_people".
     */
    private String peopleInPhoto;
    /**
     * "Yes" or "No".
     */
    private String peoplePermission;
    /**
     * The keywords as one string, for example "a", "b".
     */
    private String keywords;
    /**
     * The EXIF-derived local id of the picture, not the server id.
     */
    private String imageId;
    /**
     * Kept as text, so no number format or range is checked here; an unknown location simply stays
     * null.
     */
    private String locationLatitude, locationLongitude;
    /**
     * Both are stored as given and printed in full by toString.
     */
    private String modelReleaseName, modelReleaseSignature;
    /**
     * Held apart from file, so a name can be set and logged even when no file is attached.
     */
    private String fileName;
    /**
     * When set, writing the request streams the file in 4096-byte chunks and calls its listener
     * after each one; for a 10000-byte file where each read fills the buffer, the listener sees
     * 4096, 8192 and 10000 out of 10000.
     */
    private CountingTypedFile file;

    /**
     * Leaves every field null; callers fill it through the setters before building the request.
     */
    public PictureUploadModel() {
    }

    /**
     * For the log: every text field, and only whether a file is attached.
     */
    @Override
    public String toString() {
        // Concatenation turns a null field into the text null inside the quotes, for example
        // userId='null', so unset fields stay visible in the log.
        return "PictureUploadModel{" +
                "userId='" + userId + '\'' +
                ", description='" + description + '\'' +
                ", imageCategory='" + imageCategory + '\'' +
                ", peopleInPhoto='" + peopleInPhoto + '\'' +
                ", peoplePermission='" + peoplePermission + '\'' +
                ", keywords='" + keywords + '\'' +
                ", imageId='" + imageId + '\'' +
                ", locationLatitude='" + locationLatitude + '\'' +
                ", locationLongitude='" + locationLongitude + '\'' +
                ", modelReleaseName='" + modelReleaseName + '\'' +
                ", modelReleaseSignature='" + modelReleaseSignature + '\'' +
                ", fileName='" + fileName + '\'' +
                ", hasFile=" + (file != null) +
                '}';
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageCategory() {
        return imageCategory;
    }

    public void setImageCategory(String imageCategory) {
        this.imageCategory = imageCategory;
    }

    public String getPeopleInPhoto() {
        return peopleInPhoto;
    }

    public void setPeopleInPhoto(String peopleInPhoto) {
        this.peopleInPhoto = peopleInPhoto;
    }

    public String getPeoplePermission() {
        return peoplePermission;
    }

    public void setPeoplePermission(String peoplePermission) {
        this.peoplePermission = peoplePermission;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the instance that was set, so its progress listener is still attached when the
     * request writes the body.
     */
    public CountingTypedFile getFile() {
        return file;
    }

    public void setFile(CountingTypedFile file) {
        this.file = file;
    }
}
