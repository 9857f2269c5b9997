package com.lorlezo.iSnap2.models.api.responses;

import com.lorlezo.iSnap2.database.models.ApiPictureDetailsModel;

import java.util.List;

/**
 * Images response: {"total":int,"images":[...]}. Each image maps straight into an
 * ApiPictureDetailsModel.
 */
public class ApiResponseImageData {
    private int total;
    private List<ApiPictureDetailsModel> images;

    public int getTotal() {
        return total;
    }

    public List<ApiPictureDetailsModel> getImages() {
        return images;
    }
}
