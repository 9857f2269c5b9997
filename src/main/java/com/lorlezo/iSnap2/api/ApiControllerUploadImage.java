package com.lorlezo.iSnap2.api;

import android.content.Context;

import com.google.gson.Gson;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.api.requests.PictureUploadModel;
import com.lorlezo.iSnap2.models.api.responses.PicturePostResponseModel;
import com.lorlezo.iSnap2.utils.Logging;

import org.apache.commons.lang3.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Singleton for the picture upload and picture update calls. It uses Retrofit 1, whose file part
 * ({@link CountingTypedFile}) reports the upload progress while the bytes go out. The results
 * arrive asynchronously in the given {@link Callback}.
 * {@link #init(Context)} must run once (ISnapApplication.onCreate) before {@link #getInstance()}.
 */
public class ApiControllerUploadImage {

    private static final String LOG_TAG = "ApiControllerUpload";
    private static ApiControllerUploadImage apiControllerUploadImage;

    private final UploadImageInterface uploadImageInterface;
    private final String apiKey;
    private final String apiToken;

    /**
     * Retrofit 1 service. Text parts and fields whose value is null are left out of the request.
     */
    private interface UploadImageInterface {

        @Multipart
        @POST("/edd-api/uploadImage")
        void upload(
                @Query("key") String key, @Query("token") String token,
                @PartMap Map<String, String> details,
                @Part("file_name") String fileName,
                @Part("file") TypedFile file,
                Callback<PicturePostResponseModel> callback
        );

        @FormUrlEncoded
        @POST("/edd-api/updateImageData")
        void update(
                @Query("key") String key, @Query("token") String token,
                @Field("picture_id") String pictureId,
                @FieldMap Map<String, String> details,
                Callback<PicturePostResponseModel> callback
        );
    }

    private ApiControllerUploadImage(Context context) {
        apiKey = context.getString(R.string.api_key);
        apiToken = context.getString(R.string.api_token);

        // Retrofit 1 appends the paths to the endpoint as they are, so a trailing "/" would double.
        String endpoint = StringUtils.removeEnd(context.getString(R.string.api_base_url), "/");

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(new UrlConnectionClient())
                .setConverter(new GsonConverter(new Gson()))
                // Any body logging would read the file before it is sent and spoil the progress.
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        uploadImageInterface = restAdapter.create(UploadImageInterface.class);
        Logging.info(LOG_TAG, "Upload controller ready for " + endpoint);
    }

    /**
     * Builds the instance from the settings (api_base_url, api_key, api_token). Calling it again
     * replaces the instance.
     *
     * @param context any context; only its resources are read
     */
    public static synchronized void init(Context context) {
        apiControllerUploadImage = new ApiControllerUploadImage(context);
    }

    /**
     * @return the instance built by {@link #init(Context)}
     * @throws IllegalStateException when init was not called
     */
    public static synchronized ApiControllerUploadImage getInstance() {
        if (apiControllerUploadImage == null) {
            throw new IllegalStateException("ApiControllerUploadImage.init(Context) must be called first.");
        }
        return apiControllerUploadImage;
    }

    /**
     * Sends the picture file with its details as a multipart request.
     *
     * @param picture  the details and the file (image/jpeg)
     * @param callback gets the server id of the new picture, or the failure
     */
    public void uploadPicture(PictureUploadModel picture, Callback<PicturePostResponseModel> callback) {
        uploadImageInterface.upload(apiKey, apiToken, getDetails(picture), picture.getFileName(), picture.getFile(),
                callback);
    }

    /**
     * Sends new details for a picture already on the server. No file is sent.
     *
     * @param picture  the details
     * @param apiId    the server id of the picture
     * @param callback gets the server id of the picture, or the failure
     */
    public void updateImageData(PictureUploadModel picture, String apiId,
                                Callback<PicturePostResponseModel> callback) {
        uploadImageInterface.update(apiKey, apiToken, apiId, getDetails(picture), callback);
    }

    /**
     * The picture's details by the names the server reads, in the upload and in the update.
     */
    private static Map<String, String> getDetails(PictureUploadModel picture) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("photographer_id", picture.getUserId());
        details.put("description", picture.getDescription());
        details.put("image_category", picture.getImageCategory());
        details.put("people_in_photo", picture.getPeopleInPhoto());
        details.put("people_permission", picture.getPeoplePermission());
        details.put("keywords", picture.getKeywords());
        details.put("image_id", picture.getImageId());
        details.put("location_latitude", picture.getLocationLatitude());
        details.put("location_longitude", picture.getLocationLongitude());
        details.put("model_release_name", picture.getModelReleaseName());
        details.put("model_release_signature", picture.getModelReleaseSignature());
        return details;
    }
}
