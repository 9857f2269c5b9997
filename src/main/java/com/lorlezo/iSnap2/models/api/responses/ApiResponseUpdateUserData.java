package com.lorlezo.iSnap2.models.api.responses;

/**
 * Profile update response: {"message":"..."}.
 */
public class ApiResponseUpdateUserData extends PostResponseBase {
}
