package com.lorlezo.iSnap2.models.app;

/**
 * One row of the navigation drawer: icon, label and the code that decides what a click does.
 */
public class MenuItemModel {
    private int imageResource, stringResource;
    private String itemCode;

    public MenuItemModel() {
    }

    /**
     * A drawable resource id.
     */
    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    /**
     * A string resource id.
     */
    public int getStringResource() {
        return stringResource;
    }

    public void setStringResource(int stringResource) {
        this.stringResource = stringResource;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }
}
