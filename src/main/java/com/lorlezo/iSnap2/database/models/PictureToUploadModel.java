/*
 * Holds the state of one picture queued for upload: its file path and size, an encoded thumbnail,
 * upload status, date, error text and attempt count, several boolean flags, an optional location
 * and a model release name and signature, on top of whatever the SavedPictureDetailsModel base
 * carries. The location lives in a LocationModel created on first use, which the string getters
 * and the two-argument setter read and write. The two model release checks combine flags and
 * strings: a release is required when both people and permission are set, and complete when name
 * and signature are both non-blank.
 */
package com.lorlezo.iSnap2.database.models;

import com.google.gson.Gson;
import com.lorlezo.iSnap2.models.api.LocationModel;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class PictureToUploadModel extends SavedPictureDetailsModel implements Serializable {
    /**
     * The constructor leaves these null, so each string stays null until its setter is called.
     */
    private String filePath, thumbnailEncoded, modelReleaseName, modelReleaseSignature, uploadDate, error;
    private long fileSize;
    /**
     * Boxed so it can be null before any status is set; unboxing getUploadStatus() into an int
     * before then throws NullPointerException.
     */
    private Integer uploadStatus;
    private boolean ready, active, batchItem, people, permission, shouldAllowEdit;
    private int nrOfTries;
    private LocationModel location;

    /**
     * Sets every flag false and the try count to zero explicitly; location, file size and the
     * strings keep their Java defaults of null and 0.
     */
    public PictureToUploadModel() {
        super();
        shouldAllowEdit = false;
        ready = false;
        active = false;
        batchItem = false;
        nrOfTries = 0;
        people = false;
        permission = false;
    }

    /**
     * Gson writes every non-null field, including those inherited from the base class, so the
     * output also carries the encoded thumbnail.
     */
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Returns null both when no location was set and when the stored latitude is null, empty or
     * whitespace, so a latitude of "  " reads back as null; getLongitude follows the same rule.
     */
    public String getLatitude() {
        String lat = null;
        if (location != null) {
            if (StringUtils.isNotBlank(location.getLatitude())) {
                lat = location.getLatitude();
            }
        }
        return lat;
    }

    public String getLongitude() {
        String lon = null;
        if (location != null) {
            if (StringUtils.isNotBlank(location.getLongitude())) {
                lon = location.getLongitude();
            }
        }
        return lon;
    }

    /**
     * Writes only when both values are non-blank, otherwise the call is ignored and any earlier
     * pair stays, so setLocation("45.1", "") keeps the old location. The LocationModel is created
     * on first use and reused afterwards.
     */
    public void setLocation(String latitude, String longitude) {
        if (StringUtils.isNoneBlank(latitude, longitude)) {
            if (location == null) {
                location = new LocationModel();
                location.setLatitude(latitude);
                location.setLongitude(longitude);
            } else {
                location.setLatitude(latitude);
                location.setLongitude(longitude);
            }
        }
    }

    public boolean isModelReleaseRequired() {
        return (people && permission);
    }

    public boolean isModelReleaseCompleted() {
        return StringUtils.isNoneBlank(modelReleaseName, modelReleaseSignature);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailEncoded() {
        return thumbnailEncoded;
    }

    public void setThumbnailEncoded(String thumbnailEncoded) {
        this.thumbnailEncoded = thumbnailEncoded;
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

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public Integer getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(Integer uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBatchItem() {
        return batchItem;
    }

    public void setBatchItem(boolean batchItem) {
        this.batchItem = batchItem;
    }

    public int getNrOfTries() {
        return nrOfTries;
    }

    public void setNrOfTries(int nrOfTries) {
        this.nrOfTries = nrOfTries;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isPeople() {
        return people;
    }

    public void setPeople(boolean people) {
        this.people = people;
    }

    public boolean isPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    public boolean isShouldAllowEdit() {
        return shouldAllowEdit;
    }

    public void setShouldAllowEdit(boolean shouldAllowEdit) {
        this.shouldAllowEdit = shouldAllowEdit;
    }
}
