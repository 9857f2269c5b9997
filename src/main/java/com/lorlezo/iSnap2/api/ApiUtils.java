package com.lorlezo.iSnap2.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.models.api.responses.ApiErrorResponse;
import com.lorlezo.iSnap2.models.api.responses.UserData;
import com.lorlezo.iSnap2.models.app.UserAccountModel;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.StaticHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;
import okio.Okio;
import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static helpers around the API calls: error bodies, request models and storing the logged user.
 */
public class ApiUtils {

    private static final String LOG_TAG = "ApiUtils";
    /**
     * Used only when the caller's default message is blank as well.
     */
    private static final String UNKNOWN_ERROR = "Unknown error.";

    private ApiUtils() {
    }

    //region Errors

    /**
     * A Retrofit 2 client with the Gson converter. The call paths start with "/", so they resolve
     * against the host root; Retrofit still needs the base URL to end with "/". Callbacks run on
     * the main thread, as Retrofit does by itself only on Dalvik/ART.
     */
    static Retrofit createRetrofit(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(StringUtils.endsWith(baseUrl, "/") ? baseUrl : baseUrl + "/")
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
    }

    /**
     * Reads {"error": "..."} from the error body of a Retrofit 2 response. Never returns null, and
     * the error text is never blank: a missing body (for example a successful response without the
     * expected data), an unreadable body or a body without the error text gives defaultMessage.
     * The error body can be read only once, so call this once per response.
     *
     * @param response       the response, may be null
     * @param defaultMessage text to use when the body has none
     * @param tag            log tag of the caller
     */
    public static ApiErrorResponse getApiError(retrofit2.Response<?> response, String defaultMessage, String tag) {
        String message = null;
        int code = -1;

        if (response != null) {
            code = response.code();
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                try {
                    message = parseErrorMessage(errorBody.string());
                } catch (IOException | RuntimeException e) {
                    Logging.error(tag, "Reading the error body failed.", e);
                } finally {
                    errorBody.close();
                }
            }
        }

        return createApiError(message, defaultMessage, tag, code);
    }

    /**
     * Retrofit 1 version of {@link #getApiError(retrofit2.Response, String, String)}. A network
     * failure has no response and gives defaultMessage.
     *
     * @param error          the failure from a Retrofit 1 callback, may be null
     * @param defaultMessage text to use when the body has none
     * @param tag            log tag of the caller
     */
    public static ApiErrorResponse getApiError(RetrofitError error, String defaultMessage, String tag) {
        String message = null;
        int code = -1;

        if (error != null && error.getResponse() != null) {
            code = error.getResponse().getStatus();
            TypedInput body = error.getResponse().getBody();
            if (body != null) {
                try {
                    message = parseErrorMessage(readBody(body));
                } catch (IOException | RuntimeException e) {
                    Logging.error(tag, "Reading the error body failed.", e);
                }
            }
        }

        return createApiError(message, defaultMessage, tag, code);
    }

    private static ApiErrorResponse createApiError(String message, String defaultMessage, String tag, int code) {
        if (StringUtils.isBlank(message)) {
            message = StringUtils.isNotBlank(defaultMessage) ? defaultMessage : UNKNOWN_ERROR;
        }
        Logging.error(tag, "API error (HTTP " + code + "): " + message);
        return new ApiErrorResponse(message);
    }

    private static String readBody(TypedInput body) throws IOException {
        // Retrofit 1 keeps the body of an error response in memory.
        if (body instanceof TypedByteArray) {
            return new String(((TypedByteArray) body).getBytes(), StandardCharsets.UTF_8);
        }

        try (InputStream in = body.in()) {
            return Okio.buffer(Okio.source(in)).readUtf8();
        }
    }

    /**
     * @return the "error" text of a JSON object body, or null when the body is blank, not a JSON
     * object or has no such text
     */
    private static String parseErrorMessage(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }

        JsonElement element = new JsonParser().parse(body);
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        JsonElement error = object.get("error");
        if (error == null || !error.isJsonPrimitive()) {
            return null;
        }
        return error.getAsString();
    }
    //endregion

    //region Request models

    /**
     * @param usernameOrEmail the trimmed username or e-mail typed by the user
     * @param password        the password as typed
     */
    public static UserAccountModel getUserAccountModelForEmailLogin(String usernameOrEmail, String password) {
        UserAccountModel userAccountModel = new UserAccountModel();
        // The login endpoint takes either value in the same field.
        userAccountModel.setUsername(usernameOrEmail);
        if (StaticHelper.validateEmail(usernameOrEmail)) {
            userAccountModel.setEmail(usernameOrEmail);
        }
        userAccountModel.setPassword(password);
        return userAccountModel;
    }

    /**
     * @param accessToken the Facebook token; it gives the Facebook user id and the token text
     * @param user        the Graph data, with the e-mail under "email" when Facebook returned one
     */
    public static UserAccountModel getUserAccountModelForFBLogin(AccessToken accessToken, Bundle user) {
        UserAccountModel userAccountModel = new UserAccountModel();
        if (user != null) {
            userAccountModel.setEmail(user.getString("email"));
        }
        if (accessToken != null) {
            userAccountModel.setFbUserId(accessToken.getUserId());
            userAccountModel.setFbAccessToken(accessToken.getToken());
        }
        userAccountModel.setPhotographerStatus("Yes");
        return userAccountModel;
    }
    //endregion

    //region User

    /**
     * Stores the logged user as the only user row. The password is kept because the account
     * screen compares the current password locally.
     *
     * @param context  any context
     * @param userData the user from getUserData; null stores nothing
     * @param password the password used to log in ("" for Facebook)
     */
    public static void saveUserData(Context context, UserData userData, String password) {
        if (userData == null) {
            Logging.error(LOG_TAG, "No user data to save.");
            return;
        }

        UserModel userModel = new UserModel();
        userModel.setId(userData.getId());
        userModel.setUsername(userData.getUsername());
        userModel.setEmail(userData.getEmail());
        userModel.setFirstName(userData.getFirstName());
        userModel.setLastName(userData.getLastName());
        userModel.setAddress(userData.getAddress());
        userModel.setPhoneNumber(userData.getPhoneNumber());
        userModel.setPassword(password);

        DatabaseHandler.getInstance(context).insertCurrentUser(userModel);
        Logging.crashlyticsUserSetup(userModel);
        Logging.info(LOG_TAG, "Saved user " + userModel.getId());
    }
    //endregion
}
