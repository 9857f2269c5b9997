/*
 * Mutable pair of pixel dimensions, filled through setters after the no-argument constructor; both
 * stay 0 until set.
 */
package com.lorlezo.iSnap2.models.app;

/**
 * Screen width and height in pixels.
 */
public class ScreenSizeModel {
    private int width, height;

    public ScreenSizeModel() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
