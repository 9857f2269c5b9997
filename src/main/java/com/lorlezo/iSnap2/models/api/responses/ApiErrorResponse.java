package com.lorlezo.iSnap2.models.api.responses;

/**
 * Error body of the backend: {"error":"message shown to the user"}.
 */
public class ApiErrorResponse {
    private String error;

    /**
     * Used by Gson.
     */
    public ApiErrorResponse() {
    }

    /**
     * Used when the message does not come from a response body, for example a default message.
     */
    public ApiErrorResponse(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
