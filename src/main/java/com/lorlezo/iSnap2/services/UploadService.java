/*
 * Uploads one queued picture, or resends the details of an already uploaded one, for each intent
 * it receives, and reports the outcome through broadcasts. onHandleIntent chooses the upload or
 * the update path from the model's edit flag. Each path first broadcasts InProgress, then builds a
 * request from the stored user and the model. It checks connectivity, saves the model to the
 * database and sends the request. The asynchronous Retrofit callback then records the result and
 * broadcasts the final status. Receivers get progress (0–100) and status broadcasts, and both
 * carry the picture model so they can match them to a picture.
 */
package com.lorlezo.iSnap2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lorlezo.iSnap2.api.ApiControllerUploadImage;
import com.lorlezo.iSnap2.api.ApiUtils;
import com.lorlezo.iSnap2.api.CountingTypedFile;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.database.models.SavedPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.models.api.requests.PictureUploadModel;
import com.lorlezo.iSnap2.models.api.responses.ApiErrorResponse;
import com.lorlezo.iSnap2.models.api.responses.PicturePostResponseModel;
import com.lorlezo.iSnap2.utils.EnumTypes;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.StaticHelper;

import java.io.File;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UploadService extends IntentService {
    private static final String LOG_TAG = "PictureUpload";
    /**
     * Intent actions and extra keys shared with senders and receivers; PARAM_SEND_MESSAGE carries
     * the serialized picture model in both broadcast types.
     */
    public static final String PARAM_PICTURE_MODEL = "com.lorlezo.iSnap2.services.extra.PictureModel";
    public static final String ACTION_SEND_PROGRESS = "com.lorlezo.iSnap2.services.action.ProgressBroadcast";
    public static final String ACTION_SEND_STATUS = "com.lorlezo.iSnap2.services.action.StatusBroadcast";
    public static final String PARAM_SEND_PROGRESS = "com.lorlezo.iSnap2.services.extra.Progress";
    public static final String PARAM_SEND_STATUS = "com.lorlezo.iSnap2.services.extra.Status";
    public static final String PARAM_SEND_MESSAGE = "com.lorlezo.iSnap2.services.extra.Message";
    /**
     * These three fields are reassigned at the start of every onHandleIntent, and the send and
     * response handlers rely on them being set there first.
     */
    private Context context;
    private DatabaseHandler db;
    private ApiControllerUploadImage apiController;

    public UploadService() {
        // IntentService runs onHandleIntent on a worker thread and handles queued intents one at a
        // time; the name given here labels that thread.
        super(UploadService.class.getName());
    }

    /**
     * The retry flag is read here and copied into every status broadcast, so receivers can tell a
     * retry started from a notification from a normal upload.
     */
    @Override
    protected void onHandleIntent(Intent intent) { //executed on background thread
        if (intent == null) return; //nothing to do here

        context = getApplicationContext();

        db = DatabaseHandler.getInstance(context);
        apiController = ApiControllerUploadImage.getInstance();

        boolean isFromNotification = intent.getBooleanExtra("com.lorlezo.iSnap2.NotificationRetry", false);
        PictureToUploadModel pictureModel = (PictureToUploadModel) intent.getSerializableExtra(PARAM_PICTURE_MODEL);
        // A missing model still produces a Failed status, with a null model and no progress
        // broadcast.
        if (pictureModel == null) {
            //there is no picture to upload
            publishStatus(EnumTypes.UploadStatus.Failed, isFromNotification, null);
        } else {
            // Update only sends the metadata and needs the server id stored on the model, while
            // upload also sends the file.
            if (pictureModel.isShouldAllowEdit()) //update data of an already uploaded picture
                handleUpdateFile(pictureModel, isFromNotification);
            else
                handleUploadFile(pictureModel, isFromNotification);
        }
    }

    private void handleUpdateFile(PictureToUploadModel pictureModel, final boolean isFromNotification) {
        publishStatus(EnumTypes.UploadStatus.InProgress, isFromNotification, pictureModel);
        PictureUploadModel pictureToUpdate = preparePictureUpdateModel(pictureModel);
        sendPictureDataUpdate(pictureToUpdate, isFromNotification, pictureModel);
    }

    private void handleUploadFile(PictureToUploadModel pictureModel, final boolean isFromNotification) {
        publishStatus(EnumTypes.UploadStatus.InProgress, isFromNotification, pictureModel);
        PictureUploadModel pictureToUpload = preparePictureUploadModel(pictureModel);
        sendFileToAPI(pictureToUpload, isFromNotification, pictureModel);
    }

    /**
     * Builds the metadata shared by both paths; if no current user is stored, getId on a null user
     * throws before any request is sent.
     */
    private PictureUploadModel preparePictureUpdateModel(PictureToUploadModel pictureModel){
        UserModel currentUser = db.selectCurrentUser();
        PictureUploadModel pictureToUpload = new PictureUploadModel();
        pictureToUpload.setUserId(currentUser.getId());
        pictureToUpload.setDescription(pictureModel.getDescription());
        pictureToUpload.setImageCategory(pictureModel.getImageCategoryName());
        // The booleans are sent as fixed strings: people true becomes "with_people", permission
        // false becomes "No".
        pictureToUpload.setPeopleInPhoto(pictureModel.isPeople() ? "with_people" : "no_people");
        pictureToUpload.setPeoplePermission(pictureModel.isPermission() ? "Yes" : "No");
        // Keywords are joined into one string with ", ", so a list of "sea" and "sun" is sent as
        // "sea, sun".
        pictureToUpload.setKeywords(StaticHelper.createArrayStringFromList(pictureModel.getKeyWords(), ", "));
        // The image id is the local model id; the server-side id is passed separately for updates.
        pictureToUpload.setImageId(pictureModel.getId());
        pictureToUpload.setLocationLatitude(pictureModel.getLatitude());
        pictureToUpload.setLocationLongitude(pictureModel.getLongitude());
        pictureToUpload.setModelReleaseName(pictureModel.getModelReleaseName());
        pictureToUpload.setModelReleaseSignature(pictureModel.getModelReleaseSignature());
        return pictureToUpload;
    }

    /**
     * Adds the file part on top of the update metadata, and the file name sent is only the last
     * path segment.
     */
    private PictureUploadModel preparePictureUploadModel(final PictureToUploadModel pictureModel) {
        PictureUploadModel pictureToUpload = preparePictureUpdateModel(pictureModel);

        File file = new File(pictureModel.getFilePath());
        pictureToUpload.setFileName(file.getName());

        //queued uploads overlap, so each file keeps its own progress, starting over at 0
        final int[] latestProgress = {0};

        // The listener receives cumulative bytes sent and the total size, and can be called many
        // times as the file is streamed.
        CountingTypedFile fileToUpload = new CountingTypedFile("image/jpeg", file, (long totalSent, long total) -> {
            // Example: 512 of 1024 bytes gives 0.5 × 99 = 49.5, which the cast truncates to 49.
            double percentage = ((double) totalSent)/total * 99; //we create progress from 0-99 (we don't want to send a 100% before uploading is complete)
            int progress = (int) percentage;
            // A broadcast goes out only when the integer percentage rises, so repeated callbacks
            // within the same percent are not broadcast.
            if(progress > latestProgress[0]) {
                latestProgress[0] = progress;
                publishProgress(progress, pictureModel);
                Logging.info(LOG_TAG, String.format(Locale.getDefault(), "Sent %d out of %d. Progress at %d ", totalSent, total, progress));
            }
        });
        pictureToUpload.setFile(fileToUpload);
        return pictureToUpload;
    }

    /**
     * With no connection it broadcasts 100 and then NoInternet, and returns without touching the
     * database or the try count.
     */
    private void sendFileToAPI(PictureUploadModel pictureToUpload, final boolean isFromNotification, final PictureToUploadModel pictureModel) {
        if (!NetworkUtils.isConnectingToInternet(context)) {
            publishProgress(100, pictureModel);
            publishStatus(EnumTypes.UploadStatus.NoInternet, isFromNotification, pictureModel);
            return;
        }

        //update nrOfTries
        pictureModel.setNrOfTries(pictureModel.getNrOfTries() + 1);
        // The try count, date and cleared error are saved before the request goes out, so the
        // stored row reflects this attempt even if no callback ever arrives.
        pictureModel.setUploadDate(StaticHelper.getCurrentDate());
        pictureModel.setError("");
        db.updatePictureToUploadModel(pictureModel); //don't wait for response to update db

        Logging.info(LOG_TAG, pictureToUpload.toString());
        // uploadPicture takes a callback, so this method returns before the server answers; one of
        // the two methods below reports the outcome.
        apiController.uploadPicture(pictureToUpload, new Callback<PicturePostResponseModel>() {
            @Override
            public void success(PicturePostResponseModel responseModel, Response response) {
                // A success with an empty body is treated as a failure, with a fixed message.
                if (responseModel != null) {
                    Logging.debug(LOG_TAG, "Successfully uploaded!\n" + responseModel.toString());
                    publishStatus(EnumTypes.UploadStatus.InProgress, isFromNotification, pictureModel);
                    publishProgress(100, pictureModel);
                    handleUploadSuccessfulResponse(isFromNotification, responseModel, pictureModel, pictureToUpload.getUserId());
                } else {
                    publishProgress(100, pictureModel);
                    // Progress 100 is broadcast before the failure handler sets the error, because
                    // publishProgress clears the model's error and would otherwise wipe the
                    // message.
                    handleUploadFailedResponse(isFromNotification, pictureModel, pictureToUpload.getUserId(), "Server error on uploading image.");
                    Logging.crashlytics("PictureUpload response is null.");
                }
            }

            @Override
            public void failure(RetrofitError e) {
                // getApiError turns the Retrofit error into a message, falling back to the given
                // text; that message is stored on the model.
                ApiErrorResponse apiError = ApiUtils.getApiError(e, "Server error on uploading image.", LOG_TAG);
                Logging.error(LOG_TAG, "Error uploading picture! " + e.getMessage() + apiError.getError());
                publishProgress(100, pictureModel);
                handleUploadFailedResponse(isFromNotification, pictureModel, pictureToUpload.getUserId(), apiError.getError());
                Logging.crashlytics(apiError.getError());
            }
        });
    }

    /**
     * Mirrors sendFileToAPI but leaves the try count unchanged and sends no file.
     */
    private void sendPictureDataUpdate(PictureUploadModel pictureToUpdate, final boolean isFromNotification, final PictureToUploadModel pictureModel) {
        if (!NetworkUtils.isConnectingToInternet(context)) {
            publishProgress(100, pictureModel);
            publishStatus(EnumTypes.UploadStatus.NoInternet, isFromNotification, pictureModel);
            return;
        }

        // Saved before the request, as in the upload path, so the row shows this attempt's date
        // with no error.
        pictureModel.setUploadDate(StaticHelper.getCurrentDate());
        pictureModel.setError("");
        db.updatePictureToUploadModel(pictureModel); //don't wait for response to update db

        Logging.info(LOG_TAG, pictureToUpdate.toString());
        // The server-side id stored by a previous successful upload picks which picture to change.
        apiController.updateImageData(pictureToUpdate, pictureModel.getApiId(), new Callback<PicturePostResponseModel>() {
            @Override
            public void success(PicturePostResponseModel responseModel, Response response) {
                if (responseModel != null) {
                    Logging.debug(LOG_TAG, "Successfully updated!\n" + responseModel.toString());
                    publishStatus(EnumTypes.UploadStatus.InProgress, isFromNotification, pictureModel);
                    publishProgress(100, pictureModel);
                    handleUpdateSuccessfulResponse(isFromNotification, responseModel, pictureModel, pictureToUpdate.getUserId());
                } else {
                    publishProgress(100, pictureModel);
                    handleUpdateFailedResponse(isFromNotification, pictureModel, pictureToUpdate.getUserId(), "Server error on updating image.");
                    Logging.crashlytics("PictureUpdate response is null.");
                }
            }

            @Override
            public void failure(RetrofitError e) {
                ApiErrorResponse apiError = ApiUtils.getApiError(e, "Server error on updating image.", LOG_TAG);
                Logging.error(LOG_TAG, "Error updating picture! " + e.getMessage() + apiError.getError());
                publishProgress(100, pictureModel);
                handleUpdateFailedResponse(isFromNotification, pictureModel, pictureToUpdate.getUserId(), apiError.getError());
                Logging.crashlytics(apiError.getError());
            }
        });
    }

    //region Network responses handlers

    private void handleUploadFailedResponse(boolean isFromNotification, PictureToUploadModel pictureModel, String userId, String message) {
        // The error is set on the model that the Failed broadcast carries; this path does not
        // write it to the database.
        pictureModel.setError(message);
        publishStatus(EnumTypes.UploadStatus.Failed, isFromNotification, pictureModel);
    }

    /**
     * Marks the model as Successful and ready, and stores the picture id from the server, which
     * later updates need.
     */
    private void handleUploadSuccessfulResponse(boolean isFromNotification, PicturePostResponseModel responseModel, PictureToUploadModel pictureModel, String userId) {
        //mark 'picture to upload' as uploaded
        //replace the stored 'saved picture details model'
        pictureModel.setUploadDate(StaticHelper.getCurrentDate());
        pictureModel.setUploadStatus(EnumTypes.UploadStatus.Successful.getCode());
        // This server id is what sendPictureDataUpdate passes when the picture is edited later.
        pictureModel.setApiId(responseModel.getPictureId());
        pictureModel.setReady(true);
        pictureModel.setError("");
        db.updatePictureToUploadModel(pictureModel); //don't wait for response to update db

        SavedPictureDetailsModel savedPictureDetailsModel = new SavedPictureDetailsModel();
        savedPictureDetailsModel.setId(pictureModel.getId());
        savedPictureDetailsModel.setApiId(responseModel.getPictureId());
        savedPictureDetailsModel.setDescription(pictureModel.getDescription());
        savedPictureDetailsModel.setImageCategoryName(pictureModel.getImageCategoryName());
        savedPictureDetailsModel.setKeyWords(pictureModel.getKeyWords());
        savedPictureDetailsModel.setKeyWordsSuggestions(pictureModel.getKeyWordsSuggestions());

        // The details table is emptied before the insert, so it holds only the most recently
        // uploaded picture's details.
        db.clearSavedPictureDetailsModels();
        db.insertSavedPictureDetailsModel(savedPictureDetailsModel);

        publishStatus(EnumTypes.UploadStatus.Successful, isFromNotification, pictureModel);
    }

    /**
     * Same handling as a failed upload: the message travels only in the Failed broadcast.
     */
    private void handleUpdateFailedResponse(boolean isFromNotification, PictureToUploadModel pictureModel, String userId, String message) {
        pictureModel.setError(message);
        publishStatus(EnumTypes.UploadStatus.Failed, isFromNotification, pictureModel);
    }

    /**
     * Unlike the upload path, this keeps the existing server id and does not touch the saved
     * details table.
     */
    private void handleUpdateSuccessfulResponse(boolean isFromNotification, PicturePostResponseModel responseModel, PictureToUploadModel pictureModel, String userId) {
        //mark 'picture to upload' as uploaded
        pictureModel.setUploadDate(StaticHelper.getCurrentDate());
        pictureModel.setUploadStatus(EnumTypes.UploadStatus.Successful.getCode());
        pictureModel.setReady(true);
        pictureModel.setError("");
        db.updatePictureToUploadModel(pictureModel); //don't wait for response to update db
        publishStatus(EnumTypes.UploadStatus.Successful, isFromNotification, pictureModel);
    }

    //endregion

    //region Broadcasting methods

    private void publishProgress(int progress, PictureToUploadModel pictureModel) {
        // Clearing the error here means every progress broadcast carries a model with no error
        // set.
        pictureModel.setError("");
        Intent localIntent = new Intent(ACTION_SEND_PROGRESS);
        localIntent.putExtra(PARAM_SEND_PROGRESS, progress);
        localIntent.putExtra(PARAM_SEND_MESSAGE, pictureModel);
        sendBroadcast(localIntent);
    }

    /**
     * Status codes come from the UploadStatus enum, and the model may be null when the intent
     * carried no picture.
     */
    private void publishStatus(EnumTypes.UploadStatus status, final boolean isFromNotification, PictureToUploadModel pictureModel) {
        Intent localIntent = new Intent(ACTION_SEND_STATUS);
        localIntent.putExtra(PARAM_SEND_STATUS, status.getCode());
        localIntent.putExtra(PARAM_SEND_MESSAGE, pictureModel);
        // The same key as the one read in onHandleIntent, so the retry flag is echoed back to
        // receivers.
        localIntent.putExtra("com.lorlezo.iSnap2.NotificationRetry", isFromNotification);
        sendBroadcast(localIntent);
    }

    //endregion

}
