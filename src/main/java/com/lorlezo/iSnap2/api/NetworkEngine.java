package com.lorlezo.iSnap2.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseEarningsData;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseForgotPassword;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseImageData;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseLogin;
import com.lorlezo.iSnap2.models.api.responses.ApiResponsePaymentTickets;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseRegister;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseUpdatePassword;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseUpdateUserData;
import com.lorlezo.iSnap2.models.api.responses.ImageCategories;
import com.lorlezo.iSnap2.models.api.responses.PostResponseBase;
import com.lorlezo.iSnap2.models.api.responses.UserData;
import com.lorlezo.iSnap2.models.app.UserAccountModel;
import com.lorlezo.iSnap2.utils.Logging;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton over the store API ({@link NetworkInterface}). Every method only builds the Retrofit
 * call, with the key and token added; the caller decides between enqueue and execute.
 * {@link #init(Context)} must run once (ISnapApplication.onCreate) before {@link #getInstance()}.
 */
public class NetworkEngine {

    private static final String LOG_TAG = "NetworkEngine";
    private static NetworkEngine networkEngine;

    private final NetworkInterface networkInterface;
    private final String apiKey;
    private final String apiToken;

    private NetworkEngine(Context context) {
        apiKey = context.getString(R.string.api_key);
        apiToken = context.getString(R.string.api_token);

        // The paths of NetworkInterface start with "/", so they resolve against the host root.
        // Retrofit still needs the base URL to end with "/".
        String baseUrl = context.getString(R.string.api_base_url);
        if (!StringUtils.endsWith(baseUrl, "/")) {
            baseUrl = baseUrl + "/";
        }

        // Callbacks run on the main thread, as Retrofit does by itself only on Dalvik/ART.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        networkInterface = retrofit.create(NetworkInterface.class);
        Logging.info(LOG_TAG, "Network engine ready for " + baseUrl);
    }

    /**
     * Builds the instance from the settings (api_base_url, api_key, api_token). Calling it again
     * replaces the instance.
     *
     * @param context any context; only its resources are read
     */
    public static synchronized void init(Context context) {
        networkEngine = new NetworkEngine(context);
    }

    /**
     * @return the instance built by {@link #init(Context)}
     * @throws IllegalStateException when init was not called
     */
    public static synchronized NetworkEngine getInstance() {
        if (networkEngine == null) {
            throw new IllegalStateException("NetworkEngine.init(Context) must be called first.");
        }
        return networkEngine;
    }

    //region Account

    /**
     * The username goes to user_login and the e-mail to user_email; the app logs in with the
     * username right after the registration.
     */
    public Call<ApiResponseRegister> requestRegisterEmail(UserAccountModel userAccountModel) {
        return networkInterface.registerEmail(
                apiKey, apiToken,
                userAccountModel.getPhotographerStatus(),
                userAccountModel.getUsername(),
                userAccountModel.getPassword(),
                userAccountModel.getEmail(),
                userAccountModel.getFirstName(),
                userAccountModel.getLastName()
        );
    }

    /**
     * user_login takes the username, or the e-mail when no username is set. The server accepts
     * either.
     */
    public Call<ApiResponseLogin> requestEmailLogin(UserAccountModel userAccountModel) {
        String login = StringUtils.isNotBlank(userAccountModel.getUsername())
                ? userAccountModel.getUsername() : userAccountModel.getEmail();
        return networkInterface.loginEmail(apiKey, apiToken, login, userAccountModel.getPassword());
    }

    public Call<ApiResponseForgotPassword> forgotPassword(String usernameOrEmail) {
        return networkInterface.forgotPassword(apiKey, apiToken, usernameOrEmail);
    }

    public Call<ApiResponseLogin> requestFacebookLogin(UserAccountModel userAccountModel) {
        return networkInterface.registerOrLoginFaceBook(
                apiKey, apiToken,
                userAccountModel.getEmail(),
                userAccountModel.getFbUserId(),
                userAccountModel.getFbAccessToken(),
                userAccountModel.getPhotographerStatus()
        );
    }

    public Call<UserData> getUserData(String userId) {
        return networkInterface.getUserData(apiKey, apiToken, userId);
    }

    /**
     * Sends the e-mail, address and phone number of the given user.
     */
    public Call<ApiResponseUpdateUserData> updateProfile(UserModel userModel) {
        return networkInterface.updateProfile(
                apiKey, apiToken,
                userModel.getId(),
                userModel.getEmail(),
                userModel.getAddress(),
                userModel.getPhoneNumber()
        );
    }

    /**
     * @param userModel       the user, already holding the NEW password
     * @param currentPassword the password being replaced
     */
    public Call<ApiResponseUpdatePassword> changePassword(UserModel userModel, String currentPassword) {
        return networkInterface.changePassword(
                apiKey, apiToken,
                userModel.getId(),
                userModel.getPassword(),
                currentPassword
        );
    }
    //endregion

    //region Earnings

    /**
     * The payment tickets of the user (endpoint getPaymentTickets).
     */
    public Call<ApiResponsePaymentTickets> getPaymentRequestsActive(String userId) {
        return networkInterface.getEarningsTickets(apiKey, apiToken, userId);
    }

    public Call<ApiResponseEarningsData> getEarnings(String userId) {
        return networkInterface.getEarnings(apiKey, apiToken, userId);
    }

    public Call<PostResponseBase> requestPayment(String userId, double amount) {
        return networkInterface.requestPayment(apiKey, apiToken, userId, amount);
    }
    //endregion

    //region Pictures

    public Call<ImageCategories> getImageCategories() {
        return networkInterface.getImageCategories(apiKey, apiToken);
    }

    /**
     * One block of the user's pictures on the server, for example offset 20 with limit 20 gives
     * the second block of 20.
     */
    public Call<ApiResponseImageData> getImages(String photographerId, int offset, int limit) {
        return networkInterface.getImages(apiKey, apiToken, photographerId, offset, limit);
    }
    //endregion
}
