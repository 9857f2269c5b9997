/*
 * Pairs a display string with a tag and an arbitrary model; toString returns only the string, so
 * views that render items through toString show that text.
 */
package com.lorlezo.iSnap2.utils;

import java.io.Serializable;

/**
 * String with object and tag
 */
public class StringWithObjectAndTag<T> implements Serializable {
    private T model;
    private String string;
    private String tag;

    public StringWithObjectAndTag(String string, String tag, T model) {
        this.string = string;
        this.model = model;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return this.string;
    }

    public String getTag() {
        return this.tag;
    }

    public T getModel() {
        return this.model;
    }
}
