package com.lorlezo.iSnap2.database.models;

import java.util.List;

/**
 * A picture already on the server, kept as one row of the ApiPicture table. Gson maps the backend
 * image JSON straight into it, so the field names are the JSON names. Only thumbnail is not sent
 * by the backend: it is a local Base64 copy of the linkThumb image.
 */
public class ApiPictureDetailsModel {
    /**
     * The EXIF identifier sent as image id at upload; apiId is the server's own id.
     */
    private String id, apiId;
    private String title, status, content, createDate, modifiedDate, imageCategoryName;
    private String locationLatitude, locationLongitude, linkThumb, linkFull, thumbnail;
    private String modelReleaseName, modelReleaseSignature;
    private List<String> keyWords;

    public ApiPictureDetailsModel() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The server status, for example "Pending", "Published" or "Denied".
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The picture description, stored in the Description column.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Format "yyyy-MM-dd HH:mm:ss".
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * Format "yyyy-MM-dd HH:mm:ss".
     */
    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getImageCategoryName() {
        return imageCategoryName;
    }

    public void setImageCategoryName(String imageCategoryName) {
        this.imageCategoryName = imageCategoryName;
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

    public String getLinkThumb() {
        return linkThumb;
    }

    public void setLinkThumb(String linkThumb) {
        this.linkThumb = linkThumb;
    }

    public String getLinkFull() {
        return linkFull;
    }

    public void setLinkFull(String linkFull) {
        this.linkFull = linkFull;
    }

    /**
     * Base64 encoded thumbnail, stored in the ThumbnailEncoded column.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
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

    /**
     * Gson and the database both give an ArrayList here, which the database serializes as is.
     */
    public List<String> getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(List<String> keyWords) {
        this.keyWords = keyWords;
    }
}
