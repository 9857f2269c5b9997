package com.lorlezo.iSnap2.models.api.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * Image categories response: {"categories":[...]}.
 */
public class ImageCategories {
    private List<ImageCategory> categories = new ArrayList<>();

    /**
     * Never null, because the database iterates it without a check.
     */
    public List<ImageCategory> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }
}
