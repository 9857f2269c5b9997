package com.lorlezo.iSnap2.database.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Details of a picture that can be reused for the next upload. It is also the base of
 * PictureToUploadModel, so it must stay Serializable for the intent extras that carry it.
 */
public class SavedPictureDetailsModel implements Serializable {
    private String id, apiId, description, imageCategoryName;
    private List<String> keyWords, keyWordsSuggestions;

    public SavedPictureDetailsModel() {
    }

    /**
     * The keyword lists are written to the database with Java serialization and read back with an
     * ArrayList cast, so any other list type is copied into an ArrayList here.
     */
    private static List<String> asArrayList(List<String> list) {
        if (list == null || list instanceof ArrayList) {
            return list;
        }
        return new ArrayList<>(list);
    }

    /**
     * The EXIF-derived identifier, stored as the Id column.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The server id, stored in the PictureId column.
     */
    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageCategoryName() {
        return imageCategoryName;
    }

    public void setImageCategoryName(String imageCategoryName) {
        this.imageCategoryName = imageCategoryName;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(List<String> keyWords) {
        this.keyWords = asArrayList(keyWords);
    }

    public List<String> getKeyWordsSuggestions() {
        return keyWordsSuggestions;
    }

    public void setKeyWordsSuggestions(List<String> keyWordsSuggestions) {
        this.keyWordsSuggestions = asArrayList(keyWordsSuggestions);
    }
}
