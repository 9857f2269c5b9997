/*
 * Converts five kinds of record (upload queue items, users, image categories, saved picture
 * details and API picture details) between rows of an Android SQLite cursor and ContentValues,
 * with one read method and one write method for each kind. Each pair uses the same column names,
 * so a value written by a ContentValues method comes back under the same key when the row is read
 * with the matching cursor method. Keyword lists have no columns of their own: they are serialized
 * to a string by StaticHelper.encodeToString on write and turned back into an ArrayList by
 * decodeFromString on read. Booleans are stored as the integers 1 or 0. The read methods work on
 * the row the caller has already moved the cursor to, and they never move or close the cursor.
 */
package com.lorlezo.iSnap2.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorlezo.iSnap2.database.models.ApiPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.database.models.SavedPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.models.api.responses.ImageCategory;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.StaticHelper;

import java.io.Serializable;
import java.util.ArrayList;

class DatabaseMethodsHelper {

    /**
     * Tag passed to Logging.error when encoding or decoding keywords fails.
     */
    private static final String LOG_TAG = "DatabaseMethodsHelper";

    /*
        Private constructor.
    */
    private DatabaseMethodsHelper() { }

    /*
        Methods for PictureToUploadModel
     */
    static PictureToUploadModel getUploadedItemModelFromCursor(Cursor cursor) {
        // Reads the cursor's current row into a new upload item. getColumnIndex returns -1 for a
        // column that is not in the result, so every name used here must be in the queried
        // columns. Outside the keyword step nothing is caught, so cursor errors reach the caller.
        PictureToUploadModel item = new PictureToUploadModel();

        // The keyword lists are decoded first, in their own try block, so a bad stored value is
        // only logged and the plain columns below are still read. Any list not yet set keeps the
        // default from the model's constructor.
        try {
            String itemKeywordsStr = cursor.getString(cursor.getColumnIndex("KeyWords"));
            String itemKeywordsSugStr = cursor.getString(cursor.getColumnIndex("KeyWordsSuggested"));

            // The unchecked cast expects a string produced by encodeToString from an ArrayList.
            // Any other decoded type throws ClassCastException, which the catch below handles.
            item.setKeyWords((ArrayList<String>) StaticHelper.decodeFromString(itemKeywordsStr));
            item.setKeyWordsSuggestions((ArrayList<String>) StaticHelper.decodeFromString(itemKeywordsSugStr));
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting uploaded item from cursor failed.", e);
        }

        item.setId(cursor.getString(cursor.getColumnIndex("Id")));
        item.setFileSize(cursor.getInt(cursor.getColumnIndex("Size")));
        item.setFilePath(cursor.getString(cursor.getColumnIndex("Path")));
        item.setUploadDate(cursor.getString(cursor.getColumnIndex("Date")));
        item.setUploadStatus(cursor.getInt(cursor.getColumnIndex("Status")));
        // Flags are stored as integers and only exactly 1 becomes true, so 0 or any other value,
        // for example 2, reads as false.
        item.setPeople(cursor.getInt(cursor.getColumnIndex("ArePeople")) == 1);
        item.setPermission(cursor.getInt(cursor.getColumnIndex("IsPermitted")) == 1);
        item.setReady(cursor.getInt(cursor.getColumnIndex("IsReady")) == 1);
        item.setActive(cursor.getInt(cursor.getColumnIndex("IsActive")) == 1);
        item.setBatchItem(cursor.getInt(cursor.getColumnIndex("IsBatchPart")) == 1);
        item.setNrOfTries(cursor.getInt(cursor.getColumnIndex("Tries")));
        item.setApiId(cursor.getString(cursor.getColumnIndex("PictureId")));
        item.setThumbnailEncoded(cursor.getString(cursor.getColumnIndex("Image")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
        item.setImageCategoryName(cursor.getString(cursor.getColumnIndex("ImageCategory")));
        item.setError(cursor.getString(cursor.getColumnIndex("Error")));

        String itemLatitude = cursor.getString(cursor.getColumnIndex("LocationLat"));
        String itemLongitude = cursor.getString(cursor.getColumnIndex("LocationLng"));

        // Both coordinates are read as strings and passed together to setLocation. The write side
        // stores them back from getLatitude and getLongitude under the same two columns.
        item.setLocation(itemLatitude, itemLongitude);
        item.setModelReleaseName(cursor.getString(cursor.getColumnIndex("ModelReleaseName")));
        item.setModelReleaseSignature(cursor.getString(cursor.getColumnIndex("ModelReleaseSignature")));
        item.setShouldAllowEdit(cursor.getInt(cursor.getColumnIndex("IsEditModeEnabled")) == 1);

        return item;
    }

    /**
     * Builds the column-to-value map used to insert or update an upload item. It is the inverse of
     * getUploadedItemModelFromCursor and uses the same column names.
     */
    static ContentValues getUploadedItemModelContentValues(PictureToUploadModel item) {
        ContentValues values = new ContentValues();
        values.put("Id", item.getId());
        values.put("Path", item.getFilePath());
        values.put("Size", item.getFileSize());
        values.put("Date", item.getUploadDate());
        values.put("Status", item.getUploadStatus());
        values.put("PictureId", item.getApiId());
        values.put("Tries", item.getNrOfTries());
        values.put("Image", item.getThumbnailEncoded());
        values.put("Description", item.getDescription());
        // Booleans become 1 or 0, so they read back correctly through the "== 1" checks in
        // getUploadedItemModelFromCursor.
        values.put("IsReady", item.isReady() ? 1 : 0);
        values.put("IsActive", item.isActive() ? 1 : 0);
        values.put("ArePeople", item.isPeople() ? 1 : 0);
        values.put("IsPermitted", item.isPermission() ? 1 : 0);
        values.put("IsBatchPart", item.isBatchItem() ? 1 : 0);
        values.put("LocationLat", item.getLatitude());
        values.put("LocationLng", item.getLongitude());
        values.put("ImageCategory", item.getImageCategoryName());
        values.put("Error", item.getError());
        values.put("ModelReleaseName", item.getModelReleaseName());
        values.put("ModelReleaseSignature", item.getModelReleaseSignature());
        values.put("IsEditModeEnabled", item.isShouldAllowEdit() ? 1 : 0);

        // Keyword lists are serialized last. Both puts come after both encodes, so the map holds
        // either both keyword columns or neither. If encoding fails, the map is still returned
        // without them: an update then leaves those stored columns as they were, and an insert
        // leaves them at their column defaults.
        try {
            // The cast to Serializable needs the list to be a serializable type such as ArrayList.
            // Otherwise it throws ClassCastException, which the catch below handles.
            String keywordsStr = StaticHelper.encodeToString((Serializable) item.getKeyWords());
            String keywordsSugStr = StaticHelper.encodeToString((Serializable) item.getKeyWordsSuggestions());

            values.put("KeyWords", keywordsStr);
            values.put("KeyWordsSuggested", keywordsSugStr);
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting uploaded item content values failed.", e);
        }

        return values;
    }

    /*
        Methods for UserModel
     */
    static UserModel getUserModelFromCursor(Cursor cursor) {
        // Copies eight string columns of the current row straight into a new user. There is no try
        // block, so a cursor error propagates to the caller; selectUserModel catches and logs it.
        UserModel user = new UserModel();

        user.setId(cursor.getString(cursor.getColumnIndex("Id")));
        user.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
        user.setUsername(cursor.getString(cursor.getColumnIndex("Username")));
        user.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
        user.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
        user.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
        user.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
        user.setPhoneNumber(cursor.getString(cursor.getColumnIndex("PhoneNumber")));

        return user;
    }

    static ContentValues getUserModelContentValues(UserModel user) {
        // Uses the same eight column names that getUserModelFromCursor reads, Id included, so an
        // update through this map also writes Id with its current value.
        ContentValues values = new ContentValues();
        values.put("Id", user.getId());
        values.put("Email", user.getEmail());
        values.put("Username", user.getUsername());
        values.put("Password", user.getPassword());
        values.put("LastName", user.getLastName());
        values.put("FirstName", user.getFirstName());
        values.put("Address", user.getAddress());
        values.put("PhoneNumber", user.getPhoneNumber());

        return values;
    }

    /*
        Methods for ImageCategory
     */
    static ImageCategory getImageCategoryFromCursor(Cursor cursor) {
        // Reads Id, Name and Description from the current row. No decoding is needed, so there is
        // no try block.
        ImageCategory imageCategory = new ImageCategory();

        imageCategory.setId(cursor.getString(cursor.getColumnIndex("Id")));
        imageCategory.setName(cursor.getString(cursor.getColumnIndex("Name")));
        imageCategory.setDescription(cursor.getString(cursor.getColumnIndex("Description")));

        return imageCategory;
    }

    static ContentValues getImageCategoryContentValues(ImageCategory imageCategory) {
        // Inverse of getImageCategoryFromCursor, using the same three columns.
        ContentValues values = new ContentValues();
        values.put("Id", imageCategory.getId());
        values.put("Name", imageCategory.getName());
        values.put("Description", imageCategory.getDescription());

        return values;
    }

    /*
        Methods for SavedPictureDetailsModel
     */
    static SavedPictureDetailsModel getSavedPictureDetailsModelFromCursor(Cursor cursor) {
        // Uses the same keyword handling as the upload item: both lists are decoded first in a try
        // block, so a bad value is logged and the four plain columns below are still read.
        SavedPictureDetailsModel model = new SavedPictureDetailsModel();

        try {
            String keywordsStr = cursor.getString(cursor.getColumnIndex("KeyWords"));
            String keywordsSugStr = cursor.getString(cursor.getColumnIndex("KeyWordsSuggested"));

            model.setKeyWords((ArrayList<String>) StaticHelper.decodeFromString(keywordsStr));
            model.setKeyWordsSuggestions((ArrayList<String>) StaticHelper.decodeFromString(keywordsSugStr));
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting saved picture details from cursor failed.", e);
        }

        model.setId(cursor.getString(cursor.getColumnIndex("Id")));
        model.setApiId(cursor.getString(cursor.getColumnIndex("PictureId")));
        model.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
        model.setImageCategoryName(cursor.getString(cursor.getColumnIndex("ImageCategory")));

        return model;
    }

    static ContentValues getSavedPictureDetailsModelContentValues(SavedPictureDetailsModel model) {
        // Encodes the keywords first. A failure drops only the two keyword columns, and the four
        // plain columns are still added after the catch.
        ContentValues values = new ContentValues();

        try {
            String keywordsStr = com.lorlezo.iSnap2.utils.StaticHelper.encodeToString((Serializable) model.getKeyWords());
            String keywordsSugStr = com.lorlezo.iSnap2.utils.StaticHelper.encodeToString((Serializable) model.getKeyWordsSuggestions());

            values.put("KeyWords", keywordsStr);
            values.put("KeyWordsSuggested", keywordsSugStr);
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting saved picture details content values failed.", e);
        }

        values.put("Id", model.getId());
        values.put("PictureId", model.getApiId());
        values.put("Description", model.getDescription());
        values.put("ImageCategory", model.getImageCategoryName());

        return values;
    }

    /*
        Methods for ApiPictureDetailsModel
     */
    static ApiPictureDetailsModel getApiPictureDetailsModelFromCursor(Cursor cursor) {
        // This table's single keyword column is spelled "Keywords", unlike "KeyWords" in the other
        // two. Read and write use the same spelling, so both must change together. There is no
        // suggestions list here.
        ApiPictureDetailsModel model = new ApiPictureDetailsModel();

        try {
            String keywordsStr = cursor.getString(cursor.getColumnIndex("Keywords"));
            model.setKeyWords((ArrayList<String>) StaticHelper.decodeFromString(keywordsStr));
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting Api picture details from cursor failed.", e);
        }

        model.setId(cursor.getString(cursor.getColumnIndex("Id")));
        model.setApiId(cursor.getString(cursor.getColumnIndex("ApiId")));
        model.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        model.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
        // The model's content is stored in the Description column, matching the key used in
        // getApiPictureDetailsModelContentValues.
        model.setContent(cursor.getString(cursor.getColumnIndex("Description")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        model.setModifiedDate(cursor.getString(cursor.getColumnIndex("ModifiedDate")));
        model.setImageCategoryName(cursor.getString(cursor.getColumnIndex("ImageCategory")));
        model.setLocationLatitude(cursor.getString(cursor.getColumnIndex("LocationLat")));
        model.setLocationLongitude(cursor.getString(cursor.getColumnIndex("LocationLng")));
        model.setLinkFull(cursor.getString(cursor.getColumnIndex("UrlFullSize")));
        model.setLinkThumb(cursor.getString(cursor.getColumnIndex("UrlThumb")));
        model.setThumbnail(cursor.getString(cursor.getColumnIndex("ThumbnailEncoded")));
        model.setModelReleaseName(cursor.getString(cursor.getColumnIndex("ModelReleaseName")));
        model.setModelReleaseSignature(cursor.getString(cursor.getColumnIndex("ModelReleaseSignature")));

        return model;
    }

    static ContentValues getApiPictureDetailsModelContentValues(ApiPictureDetailsModel model) {
        // Single-list version of the keyword handling: the "Keywords" key is added only if
        // encoding succeeds.
        ContentValues values = new ContentValues();

        try {
            String keywordsStr = com.lorlezo.iSnap2.utils.StaticHelper.encodeToString((Serializable) model.getKeyWords());
            values.put("Keywords", keywordsStr);
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Getting Api picture details content values failed.", e);
        }

        values.put("Id", model.getId());
        values.put("ApiId", model.getApiId());
        values.put("Title", model.getTitle());
        values.put("Status", model.getStatus());
        values.put("Description", model.getContent());
        values.put("CreateDate", model.getCreateDate());
        values.put("ModifiedDate", model.getModifiedDate());
        values.put("ImageCategory", model.getImageCategoryName());
        values.put("LocationLat", model.getLocationLatitude());
        values.put("LocationLng", model.getLocationLongitude());
        values.put("UrlFullSize", model.getLinkFull());
        values.put("UrlThumb", model.getLinkThumb());
        values.put("ThumbnailEncoded", model.getThumbnail());
        values.put("ModelReleaseName", model.getModelReleaseName());
        values.put("ModelReleaseSignature", model.getModelReleaseSignature());

        return values;
    }
}
