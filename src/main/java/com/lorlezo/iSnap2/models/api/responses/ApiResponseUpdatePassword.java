package com.lorlezo.iSnap2.models.api.responses;

/**
 * Password change response: {"message":"..."}.
 */
public class ApiResponseUpdatePassword extends PostResponseBase {
}
