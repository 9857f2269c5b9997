package com.lorlezo.iSnap2.models.app;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A keyword of the keywords screen, with the views of its row. Active words are the picture's
 * keywords, inactive ones stay as suggestions.
 */
public class KeyWordModel {
    private String text;
    /**
     * The key of the word in the screen's map.
     */
    private Integer number;
    private boolean active;
    private boolean deletable = false;
    private TextView textView;
    private ImageView imageView;
    private LinearLayout linearLayout;

    public KeyWordModel(String text, Integer number, boolean active) {
        this.text = text;
        this.number = number;
        this.active = active;
    }

    public String getText() {
        return text;
    }

    public Integer getNumber() {
        return number;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setLinearLayout(LinearLayout linearLayout) {
        this.linearLayout = linearLayout;
    }
}
