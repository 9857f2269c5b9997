package com.lorlezo.iSnap2.models.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Places autocomplete response: {"status","predictions":[...]}.
 */
public class PlaceAutocomplete {
    private List<Prediction> predictions = new ArrayList<>();

    /**
     * Never null, because callers iterate it without a check.
     */
    public List<Prediction> getPredictions() {
        if (predictions == null) {
            predictions = new ArrayList<>();
        }
        return predictions;
    }
}
