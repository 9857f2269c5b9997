package com.lorlezo.iSnap2.models.api.responses;

/**
 * One earning: {"amount":double,"date":"yyyy-MM-dd HH:mm:ss","thumbnailUrl","description"}. The
 * sales list sends a "status" as well.
 */
public class EarningCategoryData {
    private double amount;
    private String date, thumbnailUrl, description, status;

    public double getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }
}
