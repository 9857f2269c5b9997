package com.lorlezo.iSnap2.models.api.responses;

/**
 * Forgot password response: {"message":"..."}.
 */
public class ApiResponseForgotPassword extends PostResponseBase {
}
