/*
 * Mutable bean for one earnings-history row: the earning status as an EnumTypes value, the amount
 * as a double, and the upload date, image URL and description as plain strings. It is created
 * empty and filled through setters, so the unset strings and status stay null and the amount stays
 * 0.0.
 */
package com.lorlezo.iSnap2.models.app;

import com.lorlezo.iSnap2.utils.EnumTypes;

/**
 * One row of the earnings history.
 */
public class EarningsModel {
    /**
     * Null until set, so a switch on it must check for null first, or it throws.
     */
    private EnumTypes.EarningStatus earningStatus;
    private double amount;
    private String uploadDate, imageUrl, description;

    public EarningsModel() {
    }

    public EnumTypes.EarningStatus getEarningStatus() {
        return earningStatus;
    }

    public void setEarningStatus(EnumTypes.EarningStatus earningStatus) {
        this.earningStatus = earningStatus;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
