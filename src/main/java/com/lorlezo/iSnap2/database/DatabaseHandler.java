/*
 * Owns the app's single SQLite database file and gives typed reads and writes over its tables: the
 * current user, image categories, pictures waiting to upload, pictures known from the API, and
 * saved picture details. Creation and upgrades are handed to each table class in a fixed order.
 * Methods get the database from the inherited helper on each call and convert between rows and
 * models with DatabaseMethodsHelper or DatabaseObjectsHelper. Lookups on the upload and
 * saved-details tables return new empty models instead of null, and many row failures are logged
 * and skipped rather than thrown.
 */
package com.lorlezo.iSnap2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlezo.iSnap2.database.models.ApiPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.database.models.SavedPictureDetailsModel;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.database.tables.TableApiPicture;
import com.lorlezo.iSnap2.database.tables.TableImageCategories;
import com.lorlezo.iSnap2.database.tables.TableItemToUpload;
import com.lorlezo.iSnap2.database.tables.TableSavedPictureDetails;
import com.lorlezo.iSnap2.database.tables.TableUser;
import com.lorlezo.iSnap2.models.api.responses.ImageCategories;
import com.lorlezo.iSnap2.models.api.responses.ImageCategory;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.StaticHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class DatabaseHandler extends SQLiteOpenHelper {

  private static final String LOG_TAG = "DatabaseHandler";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values when it
   * opens an existing file.
   */
  private static final int DATABASE_VERSION = 7;
  private static final String DATABASE_NAME = "_iSnap2.db";
  private static DatabaseHandler databaseHandler;

  /**
   * Only the context from the first call builds the instance; later calls return that instance and
   * ignore their context.
   */
  public static DatabaseHandler getInstance(final Context context) {
    if (databaseHandler == null) {
      databaseHandler = new DatabaseHandler(context);
    }
    return databaseHandler;
  }

  private DatabaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // SQLiteOpenHelper calls this only when the file has no database yet, and each table class
    // creates its own table.
    TableUser.onCreate(db);
    TableApiPicture.onCreate(db);
    TableItemToUpload.onCreate(db);
    TableImageCategories.onCreate(db);
    TableSavedPictureDetails.onCreate(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each table class receives both versions, for example 6 and 7, and decides on its own what to
    // change.
    TableUser.onUpgrade(db, oldVersion, newVersion);
    TableApiPicture.onUpgrade(db, oldVersion, newVersion);
    TableItemToUpload.onUpgrade(db, oldVersion, newVersion);
    TableImageCategories.onUpgrade(db, oldVersion, newVersion);
    TableSavedPictureDetails.onUpgrade(db, oldVersion, newVersion);
  }

  private int getCount(final String table, final String whereClause, final String[] whereArgs) {

    Cursor cursor = getReadableDatabase()
        .query(table, null, whereClause, whereArgs, null, null, null);

    int res = cursor != null && cursor.moveToFirst() ? cursor.getCount() : 0;

    if (cursor != null) {
      cursor.close();
    }

    return res;
  }

  //region User model
  public void insertCurrentUser(final UserModel userModel) {
    SQLiteDatabase database = getWritableDatabase();
    // Clearing first removes any earlier user before the new one is written, so a later
    // selectCurrentUser does not find a previous account.
    TableUser.clear(database);
    DatabaseObjectsHelper.insertUserModel(database, userModel);
  }

  public void updateCurrentUser(final UserModel userModel) {
    SQLiteDatabase database = getWritableDatabase();
    DatabaseObjectsHelper.updateUserModel(database, userModel);
  }

  public UserModel selectCurrentUser() {
    SQLiteDatabase database = getReadableDatabase();
    // Null selection and arguments apply no filter, so which row becomes the model is left to the
    // helper.
    return DatabaseObjectsHelper.selectUserModel(database, null, null);
  }
  //endregion

  //region Image Category model
  public void updateImageCategories(final ImageCategories imageCategories) {
    if (imageCategories == null) {
      return;
    }
    final SQLiteDatabase database = getWritableDatabase();
    // Each category is written inside its own try, so a failing one is logged and the rest are
    // still stored.
    for (final ImageCategory imageCategory : imageCategories.getCategories()) {
      try {
        // Only "&amp;" is decoded, for example "Food &amp; Drink" becomes "Food & Drink". The name
        // is also changed on the caller's object.
        imageCategory.setName(StringUtils.replace(imageCategory.getName(), "&amp;", "&"));
        // CONFLICT_REPLACE makes a category whose key already exists overwrite the stored row
        // instead of failing.
        database.insertWithOnConflict(
            TableImageCategories.TABLE_NAME,
            null,
            DatabaseMethodsHelper
                .getImageCategoryContentValues(imageCategory),
            SQLiteDatabase.CONFLICT_REPLACE
        );
      } catch (final Exception e) {
        Logging.error(
            LOG_TAG, "Update image categories failed.", e
        );
      }
    }

    // The logged count is the size of the input list and includes any categories whose write
    // failed.
    Logging.info(
        "ImageCategories",
        "Updated " + imageCategories.getCategories().size() + " categories."
    );
  }

  public List<ImageCategory> selectImageCategories() {
    final Cursor cursor = getReadableDatabase().query(
        TableImageCategories.TABLE_NAME, null, null, null, null,
        null,
        null
    );
    final List<ImageCategory> imageCategories = new ArrayList<>();
    // moveToFirst is false on an empty table, which gives an empty list; a row that fails to
    // convert is logged and left out.
    if (cursor != null && cursor.moveToFirst()) {
      do {
        try {
          imageCategories.add(DatabaseMethodsHelper.getImageCategoryFromCursor(cursor));
        } catch (final Exception e) {
          Logging.error(
              LOG_TAG, "Select image categories failed.", e
          );
        }
      } while (cursor.moveToNext());
    }

    if (cursor != null) {
      cursor.close();
    }

    return imageCategories;
  }
  //endregion

  //region PictureToUpload model
  public void insertUploadedItemModel(final PictureToUploadModel uploadedItemModel) {

    if (uploadedItemModel == null) {
      Logging.error(LOG_TAG,
          "Error Inserting PictureToUploadModel! Null object."
      );
      return;
    }
    final SQLiteDatabase database = getReadableDatabase();
    try {
      database.insert(TableItemToUpload.TABLE_NAME, null,
          DatabaseMethodsHelper.getUploadedItemModelContentValues(uploadedItemModel)
      );
      Logging.info(
          LOG_TAG,
          "Inserted PictureToUploadModel: " + uploadedItemModel.toString()
      );
    } catch (final Exception e) {
      Logging.error(
          LOG_TAG,
          "Insert image categories failed.",
          e
      );
    }
  }

  /**
   * With no where clause, every row of the upload table gets IsBatchPart set to false.
   */
  public void updateUploadedItemModelsBatchProcessing() {
    final SQLiteDatabase database = getWritableDatabase();
    try {
      ContentValues values = new ContentValues();
      values.put("IsBatchPart", false);
      database.update(TableItemToUpload.TABLE_NAME, values, null, null);
    } catch (final Exception e) {
      Logging.error(
          LOG_TAG,
          "Updating uploaded item batch processing failed.",
          e
      );
    }
  }

  private List<PictureToUploadModel> selectPictureToUploadModels(final String whereClause,
      final String[] whereArgs, final String orderBy) {

    final Cursor cursor = getReadableDatabase().query(
        TableItemToUpload.TABLE_NAME, null, whereClause, whereArgs,
        null, null, orderBy
    );

    final List<PictureToUploadModel> pictureToUploadModels = new ArrayList<>();

    if (cursor != null && cursor.moveToFirst()) {
      do {
        try {
          pictureToUploadModels.add(
              DatabaseMethodsHelper.getUploadedItemModelFromCursor(cursor)
          );
        } catch (final Exception e) {
          Logging.error(
              LOG_TAG, "Select picture to upload models failed.", e
          );
        }
      } while (cursor.moveToNext());
    }

    if (cursor != null) {
      cursor.close();
    }

    return pictureToUploadModels;
  }

  /**
   * True when the picture's EXIF-derived identifier is already in the upload table or in the API
   * picture table; blank input or an unreadable file gives false.
   */
  public boolean checkPictureToUploadModelAlreadyExisting(final String pictureIdentifier) {
    if (StringUtils.isBlank(pictureIdentifier)) {
      return false;
    }

    final String id;
    try {
      id = BitmapUtils.createIdentifierFromExif(pictureIdentifier);
    } catch (IOException e) {
      return false;
    }

    final PictureToUploadModel pictureToUploadModel = selectPictureToUploadModelById(id);

    // The lookup above returns an empty model rather than null when no row matches, so the id
    // comparison is what decides a match.
    if (pictureToUploadModel != null && StringUtils.equals(pictureToUploadModel.getId(), id)) {
      return true;
    }

    // Checked only when the upload table had no match; this lookup returns null for no row.
    final ApiPictureDetailsModel pictureFromAPI = getPictureFromAPIByUniqueId(id);

    return pictureFromAPI != null && StringUtils.equals(pictureFromAPI.getId(), id);
  }

  public PictureToUploadModel selectPictureToUploadModel(final String pictureIdentifier) {

    if (StringUtils.isBlank(pictureIdentifier)) {
      return new PictureToUploadModel();
    }

    // An identifier starting with http is matched against the Path column; anything else goes to
    // createIdentifierFromExif, and a read failure there gives an empty model.
    if (StringUtils.startsWith(pictureIdentifier, "http")) {
      return selectPictureToUploadModelByPath(pictureIdentifier);
    }

    try {
      return selectPictureToUploadModelById(BitmapUtils.createIdentifierFromExif(pictureIdentifier));
    } catch (IOException e) {
      return new PictureToUploadModel();
    }
  }

  private PictureToUploadModel selectPictureToUploadModelById(final String id) {
    if (StringUtils.isBlank(id)) {
      return new PictureToUploadModel();
    }
    return selectPictureToUploadModel("Id=?", new String[]{id});
  }

  private PictureToUploadModel selectPictureToUploadModelByPath(final String path) {
    if (StringUtils.isBlank(path)) {
      return new PictureToUploadModel();
    }
    return selectPictureToUploadModel("Path=?", new String[]{path});
  }

  /**
   * Only the first matching row is used; with no row, or a failed conversion, the caller gets a
   * new empty model.
   */
  private PictureToUploadModel selectPictureToUploadModel(final String whereClause,
      final String[] whereArgs) {

    final Cursor cursor = getReadableDatabase().query(
        TableItemToUpload.TABLE_NAME, null, whereClause, whereArgs,
        null, null, null
    );

    PictureToUploadModel pictureToUploadModel = new PictureToUploadModel();

    if (cursor != null && cursor.moveToFirst()) {
      try {
        pictureToUploadModel = DatabaseMethodsHelper.getUploadedItemModelFromCursor(cursor);
      } catch (final Exception e) {
        Logging.error(
            LOG_TAG, "Select picture to upload model failed.", e
        );
      }
    }

    if (cursor != null) {
      cursor.close();
    }

    return pictureToUploadModel;
  }

  public void updatePictureToUploadModel(final PictureToUploadModel pictureToUploadModel) {

    if (pictureToUploadModel == null) {
      return;
    }
    final SQLiteDatabase database = getReadableDatabase();

    // Rows are matched on the model's id, so a model whose id is not stored changes nothing.
    final String[] args = {pictureToUploadModel.getId()};
    try {
      database.update(
          TableItemToUpload.TABLE_NAME, DatabaseMethodsHelper
              .getUploadedItemModelContentValues(pictureToUploadModel), "Id=?",
          args
      );
    } catch (final Exception e) {
      Logging.error(
          LOG_TAG, "Update picture to upload model failed.", e
      );
    }
  }

  public List<PictureToUploadModel> selectPictureToUploadModels() {
    // Date ascending puts the oldest queued picture first.
    return selectPictureToUploadModels(null, null,
        "Date ASC");
  }

  public void deletePictureToUploadModelByPath(final String path) {
    // Deletion first tries the EXIF identifier; any exception on that route, including an
    // unreadable file, falls back to deleting rows whose Path equals the given string.
    try {
      final String identifier = BitmapUtils.createIdentifierFromExif(path);

      final List<String> ids = new ArrayList<>();
      ids.add(identifier);
      deletePicturesToUploadModelByIds(ids);
    } catch (Exception e) {
      deletePictureToUploadModels("Path =? ",
          new String[]{path}
      );
      Logging.error(
          LOG_TAG,
          String.format(Locale.getDefault(), "Deleted picture based on path: %s", path)
      );
    }
  }

  public void deletePicturesToUploadModelByIds(final List<String> ids) {

    // StaticHelper builds the placeholder part of the IN clause from the list, and the ids array
    // supplies the values in list order.
    final int numberOfItemsRemoved = deletePictureToUploadModels(
        "Id IN " + StaticHelper
            .getQueryPlaceholdersForInQuery(ids),
        ids.toArray(new String[0])
    );

    Logging.error(
        LOG_TAG,
        String.format(
            Locale.getDefault(), "Deleted %d picture based on ids: %s",
            numberOfItemsRemoved, ids
        )
    );
  }

  private int deletePictureToUploadModels(final String whereClause, final String[] whereArgs) {
    final SQLiteDatabase database = getReadableDatabase();
    return database.delete(TableItemToUpload.TABLE_NAME, whereClause, whereArgs);
  }
  //endregion

  //region Picture Details Images Model
  public List<ApiPictureDetailsModel> selectPicturesFromAPI() {

    // CreateDate descending puts the newest API picture first.
    final Cursor cursor = getReadableDatabase().query(
        TableApiPicture.TABLE_NAME, null, null, null,
        null, null, "CreateDate DESC"
    );

    List<ApiPictureDetailsModel> apiPictureDetailsModels = new ArrayList<>();

    if (cursor != null && cursor.moveToFirst()) {
      do {
        try {
          apiPictureDetailsModels.add(
              DatabaseMethodsHelper.getApiPictureDetailsModelFromCursor(cursor)
          );
        } catch (final Exception e) {
          Logging.error(
              LOG_TAG, "Select pictures from API failed.", e
          );
        }
      } while (cursor.moveToNext());
    }

    if (cursor != null) {
      cursor.close();
    }

    return apiPictureDetailsModels;
  }

  public void insertOrUpdatePicturesFromAPI(
      final List<ApiPictureDetailsModel> pictureDetailsModels) {

    if (pictureDetailsModels == null || pictureDetailsModels.isEmpty()) {
      return;
    }

    final SQLiteDatabase database = getWritableDatabase();

    for (final ApiPictureDetailsModel apiPictureDetailsModel : pictureDetailsModels) {
      // Whether a row exists is decided by ApiId: with no match the model is inserted, otherwise
      // the row whose Id equals the model's Id is overwritten with all its values.
      final ApiPictureDetailsModel pictureFromAPI = getPictureFromAPIByApiId(
          apiPictureDetailsModel.getApiId());

      if (pictureFromAPI == null) {
        database.insert(
            TableApiPicture.TABLE_NAME,
            null,
            DatabaseMethodsHelper
                .getApiPictureDetailsModelContentValues(apiPictureDetailsModel)
        );
      } else {
        final String[] args = {apiPictureDetailsModel.getId()};

        database.update(
            TableApiPicture.TABLE_NAME, DatabaseMethodsHelper
                .getApiPictureDetailsModelContentValues(apiPictureDetailsModel), "Id=?",
            args
        );
      }
    }
  }

  /**
   * Both API-picture lookups return null when no row matches, unlike the upload-table lookups.
   */
  public ApiPictureDetailsModel getPictureFromAPIByUniqueId(final String id) {
    return getPictureFromAPI(
        getWritableDatabase(),
        "Id=?",
        new String[]{id}
    );
  }

  public ApiPictureDetailsModel getPictureFromAPIByApiId(final String id) {
    return getPictureFromAPI(
        getWritableDatabase(),
        "ApiId=?",
        new String[]{id}
    );
  }

  private ApiPictureDetailsModel getPictureFromAPI(final SQLiteDatabase dbWritable,
      final String whereClause, final String[] whereArgs) {

    final Cursor cursor = dbWritable.query(
        TableApiPicture.TABLE_NAME,
        null, whereClause, whereArgs, null, null, null
    );

    // Only the first row is read, and unlike the upload-table lookups a conversion error is not
    // caught here.
    ApiPictureDetailsModel apiPictureDetailsModel = cursor != null && cursor.moveToFirst()
        ? DatabaseMethodsHelper.getApiPictureDetailsModelFromCursor(
        cursor) : null;

    if (cursor != null) {
      cursor.close();
    }

    return apiPictureDetailsModel;
  }

  public void deleteApiPictures() {
    TableApiPicture.clear(getWritableDatabase());
  }

  public void deleteApiPictureById(final String id) {
    final SQLiteDatabase dbWritable = getWritableDatabase();
    // Matches on the ApiId column, not on the local Id.
    dbWritable.delete(
        TableApiPicture.TABLE_NAME,
        "ApiId =? ",
        new String[]{id}
    );
  }
  //endregion

  //region Saved PictureDetails Model
  public void insertSavedPictureDetailsModel(
      final SavedPictureDetailsModel savedPictureDetailsModel) {

    if (savedPictureDetailsModel == null) {
      Logging.error(
          "Database", "Error Inserting SavedPictureDetailsModel! Null object."
      );
      return;
    }

    final SQLiteDatabase database = getReadableDatabase();

    try {
      database.insert(
          TableSavedPictureDetails.TABLE_NAME,
          null,
          DatabaseMethodsHelper.getSavedPictureDetailsModelContentValues(
              savedPictureDetailsModel)
      );
    } catch (final Exception e) {
      Logging.error(
          LOG_TAG, "Insert saved picture details model failed.", e
      );
    }
  }

  private SavedPictureDetailsModel selectSavedPictureDetailsModel(final String whereClause,
      final String[] whereArgs) {

    final Cursor cursor = getReadableDatabase().query(
        TableSavedPictureDetails.TABLE_NAME, null, whereClause,
        whereArgs, null, null, null
    );

    SavedPictureDetailsModel savedPictureDetailsModel = new SavedPictureDetailsModel();

    // Only the first row found is converted; the new model made above is returned when there is no
    // row or the conversion throws.
    if (cursor != null && cursor.moveToFirst()) {
      try {
        savedPictureDetailsModel = DatabaseMethodsHelper.getSavedPictureDetailsModelFromCursor(
            cursor);
      } catch (final Exception e) {
        Logging.error(
            LOG_TAG,
            "Select saved picture details model failed.",
            e
        );
      }
    }

    if (cursor != null) {
      cursor.close();
    }

    return savedPictureDetailsModel;
  }

  public SavedPictureDetailsModel selectCurrentSavedPictureDetailsModel() {
    // No filter: the first row of the table, or a new empty model when the table is empty.
    return selectSavedPictureDetailsModel(null, null);
  }

  public int clearSavedPictureDetailsModels() {
    SQLiteDatabase database = getReadableDatabase();
    // Removes every saved picture details row and returns whatever count delete reports.
    return database.delete(TableSavedPictureDetails.TABLE_NAME, null, null);
  }
  //endregion

  //region Clearing
  public void clearDataForLogout() {
    final SQLiteDatabase database = getWritableDatabase();

    // Only the user, API picture and upload tables are cleared; image categories and saved picture
    // details survive a logout.
    TableUser.clear(database);
    TableApiPicture.clear(database);
    TableItemToUpload.clear(database);
  }

  //endregion
}
