package com.lorlezo.iSnap2.api;

import android.content.Context;

import com.google.gson.Gson;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.api.requests.PictureUploadModel;
import com.lorlezo.iSnap2.models.api.responses.PicturePostResponseModel;
import com.lorlezo.iSnap2.utils.Logging;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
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
                @Part("photographer_id") String photographerId,
                @Part("description") String description,
                @Part("image_category") String imageCategory,
                @Part("people_in_photo") String peopleInPhoto,
                @Part("people_permission") String peoplePermission,
                @Part("keywords") String keywords,
                @Part("image_id") String imageId,
                @Part("location_latitude") String locationLatitude,
                @Part("location_longitude") String locationLongitude,
                @Part("model_release_name") String modelReleaseName,
                @Part("model_release_signature") String modelReleaseSignature,
                @Part("file_name") String fileName,
                @Part("file") TypedFile file,
                Callback<PicturePostResponseModel> callback
        );

        @FormUrlEncoded
        @POST("/edd-api/updateImageData")
        void update(
                @Query("key") String key, @Query("token") String token,
                @Field("picture_id") String pictureId,
                @Field("photographer_id") String photographerId,
                @Field("description") String description,
                @Field("image_category") String imageCategory,
                @Field("people_in_photo") String peopleInPhoto,
                @Field("people_permission") String peoplePermission,
                @Field("keywords") String keywords,
                @Field("image_id") String imageId,
                @Field("location_latitude") String locationLatitude,
                @Field("location_longitude") String locationLongitude,
                @Field("model_release_name") String modelReleaseName,
                @Field("model_release_signature") String modelReleaseSignature,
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
        uploadImageInterface.upload(
                apiKey, apiToken,
                picture.getUserId(),
                picture.getDescription(),
                picture.getImageCategory(),
                picture.getPeopleInPhoto(),
                picture.getPeoplePermission(),
                picture.getKeywords(),
                picture.getImageId(),
                picture.getLocationLatitude(),
                picture.getLocationLongitude(),
                picture.getModelReleaseName(),
                picture.getModelReleaseSignature(),
                picture.getFileName(),
                picture.getFile(),
                callback
        );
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
        uploadImageInterface.update(
                apiKey, apiToken,
                apiId,
                picture.getUserId(),
                picture.getDescription(),
                picture.getImageCategory(),
                picture.getPeopleInPhoto(),
                picture.getPeoplePermission(),
                picture.getKeywords(),
                picture.getImageId(),
                picture.getLocationLatitude(),
                picture.getLocationLongitude(),
                picture.getModelReleaseName(),
                picture.getModelReleaseSignature(),
                callback
        );
    }
}
