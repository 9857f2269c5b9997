package com.lorlezo.iSnap2.models.app;

/**
 * Result of checking a selected picture: either its file path, or the message to show.
 */
public class PictureValidationModel {
    private final boolean valid;
    private final String filePath;
    private final Exception cause;
    private final String errorMessage;

    /**
     * A valid picture at the given path.
     */
    public PictureValidationModel(String filePath) {
        this.valid = true;
        this.filePath = filePath;
        this.cause = null;
        this.errorMessage = null;
    }

    /**
     * An invalid picture. The cause may be null.
     */
    public PictureValidationModel(Exception cause, String errorMessage) {
        this.valid = false;
        this.filePath = null;
        this.cause = cause;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
