/*
 * Mutable bean for one image category: a public no-argument constructor plus getters and setters
 * for id, name and description, all strings that stay null until set.
 */
package com.lorlezo.iSnap2.models.api.responses;

/**
 * An image category: {"id","name","description"}. Also one row of the ImageCategories table.
 */
public class ImageCategory {
    private String id, name, description;

    /**
     * Lets the class be created empty and then filled through the setters.
     */
    public ImageCategory() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
