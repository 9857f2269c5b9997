package com.lorlezo.iSnap2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorlezo.iSnap2.api.ApiUtils;
import com.lorlezo.iSnap2.api.NetworkEngine;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.ApiPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseImageData;
import com.lorlezo.iSnap2.models.api.responses.ImageCategories;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.EnumTypes;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

/**
 * Refreshes the local copy of the server data for the logged user: the image categories and the
 * user's pictures (with a small Base64 thumbnail of each). Runs each intent on a worker thread
 * with blocking calls. Every run, whatever its outcome, ends with the UpdateAppData broadcast
 * (UpdatePhotos = true), which makes MainActivity reload the picture list and stops the
 * pull-to-refresh spinner.
 */
public class UpdateDataService extends IntentService {
    private static final String LOG_TAG = "UpdateDataService";
    public static final String ACTION_UPDATE_APP_DATA = "com.lorlezo.iSnap2.services.action.UpdateAppData";
    public static final String PARAM_UPDATE_PHOTOS = "com.lorlezo.iSnap2.services.extra.UpdatePhotos";
    /**
     * Pictures asked for per getImages call.
     */
    private static final int PAGE_LIMIT = 20;
    /**
     * Size of the stored thumbnail, the same as for pictures added on the device.
     */
    private static final int THUMBNAIL_SIZE = 100;
    private static final int TIMEOUT_MILLIS = 15000;

    private DatabaseHandler db;

    public UpdateDataService() {
        super(UpdateDataService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) { //executed on background thread
        try {
            updateAppData();
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Updating app data failed.", e);
        } finally {
            publishUpdateFinished();
        }
    }

    private void updateAppData() throws IOException {
        Context context = getApplicationContext();
        db = DatabaseHandler.getInstance(context);

        UserModel currentUser = db.selectCurrentUser();
        if (currentUser == null || StringUtils.isBlank(currentUser.getId())) {
            Logging.info(LOG_TAG, "No logged user, nothing to update.");
            return;
        }

        if (!NetworkUtils.isConnectingToInternet(context)) {
            Logging.info(LOG_TAG, "No internet connection, nothing to update.");
            return;
        }

        NetworkEngine networkEngine = NetworkEngine.getInstance();

        updateImageCategories(networkEngine);

        List<ApiPictureDetailsModel> serverPictures = getAllPictures(networkEngine, currentUser.getId());
        // Without the complete list the local pictures are left as they are.
        if (serverPictures != null) {
            updatePictures(serverPictures);
        }
    }

    /**
     * A failure is only logged, so the pictures are still updated.
     */
    private void updateImageCategories(NetworkEngine networkEngine) {
        try {
            Response<ImageCategories> response = networkEngine.getImageCategories().execute();
            ImageCategories imageCategories = response.body();
            if (response.isSuccessful() && imageCategories != null && imageCategories.getCategories() != null) {
                db.updateImageCategories(imageCategories);
            } else {
                ApiUtils.getApiError(response, "Could not get the image categories.", LOG_TAG);
            }
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting image categories failed.", e);
        }
    }

    /**
     * Reads the pictures block by block until a block comes back short or the total is reached.
     *
     * @return every picture of the user on the server, by server id; null when any call failed
     */
    private List<ApiPictureDetailsModel> getAllPictures(NetworkEngine networkEngine, String userId) throws IOException {
        // Keyed by server id, so a picture that moves to the next block while reading is kept once.
        Map<String, ApiPictureDetailsModel> pictures = new LinkedHashMap<>();
        int offset = 0;

        while (true) {
            Response<ApiResponseImageData> response = networkEngine.getImages(userId, offset, PAGE_LIMIT).execute();
            if (!response.isSuccessful()) {
                ApiUtils.getApiError(response, "Could not get the pictures.", LOG_TAG);
                return null;
            }

            ApiResponseImageData imageData = response.body();
            List<ApiPictureDetailsModel> images = imageData != null ? imageData.getImages() : null;
            if (images == null || images.isEmpty()) {
                break;
            }

            for (ApiPictureDetailsModel image : images) {
                // ApiId is required by the ApiPicture table.
                if (image != null && StringUtils.isNotBlank(image.getApiId())) {
                    pictures.put(image.getApiId(), image);
                }
            }

            offset += images.size();
            Integer total = imageData.getTotal();
            if (images.size() < PAGE_LIMIT || (total != null && offset >= total)) {
                break;
            }
        }

        Logging.info(LOG_TAG, String.format(Locale.getDefault(), "Got %d pictures from the server.", pictures.size()));
        return new ArrayList<>(pictures.values());
    }

    /**
     * Makes the ApiPicture table match the server and removes the local upload rows that the
     * server now shows, so no picture appears twice in the list.
     */
    private void updatePictures(List<ApiPictureDetailsModel> serverPictures) {
        Set<String> serverApiIds = new HashSet<>();
        Set<String> serverIds = new HashSet<>();
        for (ApiPictureDetailsModel serverPicture : serverPictures) {
            serverApiIds.add(serverPicture.getApiId());
            if (StringUtils.isNotBlank(serverPicture.getId())) {
                serverIds.add(serverPicture.getId());
            }
        }

        // Pictures removed from the server.
        for (ApiPictureDetailsModel localPicture : db.selectPicturesFromAPI()) {
            if (!serverApiIds.contains(localPicture.getApiId())) {
                db.deleteApiPictureById(localPicture.getApiId());
            }
        }

        // Local rows of pictures the server has. A successful upload or edit is dropped, because
        // the server copy replaces it. A row still being edited or uploaded is kept, and the server
        // copy is not stored until it is done (the edit flow removed that copy on purpose).
        Set<String> keptApiIds = new HashSet<>();
        Set<String> keptIds = new HashSet<>();
        List<String> uploadedIds = new ArrayList<>();
        for (PictureToUploadModel localUpload : db.selectPictureToUploadModels()) {
            boolean isOnServer = (StringUtils.isNotBlank(localUpload.getApiId()) && serverApiIds.contains(localUpload.getApiId()))
                    || (StringUtils.isNotBlank(localUpload.getId()) && serverIds.contains(localUpload.getId()));
            if (!isOnServer) {
                continue;
            }

            Integer uploadStatus = localUpload.getUploadStatus();
            boolean isUploaded = uploadStatus != null
                    && uploadStatus.intValue() == EnumTypes.UploadStatus.Successful.getCode();

            if (isUploaded && StringUtils.isNotBlank(localUpload.getId())) {
                uploadedIds.add(localUpload.getId());
            } else if (isUploaded && StringUtils.startsWith(localUpload.getFilePath(), "http")) {
                // An edited server picture without an id: its path is the thumbnail URL, which
                // deletePictureToUploadModelByPath matches directly.
                db.deletePictureToUploadModelByPath(localUpload.getFilePath());
            } else {
                if (StringUtils.isNotBlank(localUpload.getApiId())) {
                    keptApiIds.add(localUpload.getApiId());
                }
                if (StringUtils.isNotBlank(localUpload.getId())) {
                    keptIds.add(localUpload.getId());
                }
            }
        }
        if (!uploadedIds.isEmpty()) {
            db.deletePicturesToUploadModelByIds(uploadedIds);
        }

        List<ApiPictureDetailsModel> picturesToSave = new ArrayList<>();
        for (ApiPictureDetailsModel serverPicture : serverPictures) {
            if (keptApiIds.contains(serverPicture.getApiId())
                    || (StringUtils.isNotBlank(serverPicture.getId()) && keptIds.contains(serverPicture.getId()))) {
                continue;
            }

            ApiPictureDetailsModel storedPicture = db.getPictureFromAPIByApiId(serverPicture.getApiId());

            // insertOrUpdatePicturesFromAPI finds the stored row by ApiId but updates it by Id. When
            // the ids differ (or are missing) the stored row is removed, so the picture is inserted.
            if (storedPicture != null && !(StringUtils.isNotBlank(storedPicture.getId())
                    && StringUtils.equals(storedPicture.getId(), serverPicture.getId()))) {
                db.deleteApiPictureById(serverPicture.getApiId());
            }

            // The thumbnail file of a server picture does not change, so a stored copy is reused.
            if (storedPicture != null && StringUtils.isNotBlank(storedPicture.getThumbnail())
                    && StringUtils.equals(storedPicture.getLinkThumb(), serverPicture.getLinkThumb())) {
                serverPicture.setThumbnail(storedPicture.getThumbnail());
            } else {
                serverPicture.setThumbnail(downloadThumbnail(serverPicture.getLinkThumb()));
            }

            picturesToSave.add(serverPicture);
        }

        db.insertOrUpdatePicturesFromAPI(picturesToSave);

        Logging.info(LOG_TAG, String.format(Locale.getDefault(),
                "Saved %d pictures, removed %d uploaded items.", picturesToSave.size(), uploadedIds.size()));
    }

    /**
     * @return the picture at the URL as a Base64 thumbnail, or null when it cannot be loaded
     */
    private String downloadThumbnail(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logging.error(LOG_TAG, "Getting thumbnail failed with HTTP " + connection.getResponseCode() + ": " + url);
                return null;
            }

            Bitmap bitmap;
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                Logging.error(LOG_TAG, "Decoding thumbnail failed: " + url);
                return null;
            }

            return BitmapUtils.encodeBitmap(BitmapUtils.getThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting thumbnail failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void publishUpdateFinished() {
        // Only receivers of this app get it (MainActivity registers RECEIVER_NOT_EXPORTED).
        sendBroadcast(new Intent(ACTION_UPDATE_APP_DATA)
                .setPackage(getPackageName())
                .putExtra(PARAM_UPDATE_PHOTOS, true));
    }
}
