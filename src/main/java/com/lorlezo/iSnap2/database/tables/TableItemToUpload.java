/*
 * Defines the ItemToUpload table, one row per queued file: its path, size, status, error,
 * keywords, location, model release data, attempt count and boolean flags. Static hooks create it,
 * bring an older schema forward column by column, and delete all rows.
 */
package com.lorlezo.iSnap2.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lorlezo.iSnap2.utils.Logging;

public class TableItemToUpload {

    public static final String TABLE_NAME = "ItemToUpload";

    public static final String KEY_ID = "Id", KEY_PICTURE_ID = "PictureId", KEY_PATH = "Path", KEY_SIZE = "Size", KEY_DATE = "Date", KEY_ERROR = "Error",
            KEY_STATUS = "Status", KEY_DESCRIPTION = "Description", KEY_WORDS = "KeyWords", KEY_WORDS_SUGGESTED = "KeyWordsSuggested",
            KEY_IMAGE = "Image", KEY_LOCATION_LATITUDE = "LocationLat", KEY_LOCATION_LONGITUDE = "LocationLng",KEY_MODEL_RELEASE_NAME = "ModelReleaseName",
            KEY_MODEL_RELEASE_SIGNATURE = "ModelReleaseSignature", KEY_NR_OF_TRIES = "Tries", KEY_PEOPLE = "ArePeople", KEY_PERMISSION = "IsPermitted",
            KEY_IS_READY = "IsReady", KEY_IS_ACTIVE = "IsActive", KEY_PROCESSED_IN_BATCH = "IsBatchPart", KEY_IMAGE_CATEGORY = "ImageCategory",
            KEY_IS_IN_EDIT_MODE = "IsEditModeEnabled";

    private TableItemToUpload() {
    }

    /**
     * Inserts without a Path fail. The flag columns are INTEGER defaulting to 0, as is the tries
     * count.
     */
    private static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_PICTURE_ID + " TEXT, "
            + KEY_PATH + " TEXT NOT NULL, "
            + KEY_SIZE + " INTEGER, "
            + KEY_DATE + " TEXT, "
            + KEY_IMAGE + " TEXT, "
            + KEY_ERROR + " TEXT, "
            + KEY_STATUS + " INTEGER, "
            + KEY_WORDS + " TEXT, "
            + KEY_WORDS_SUGGESTED + " TEXT, "
            + KEY_NR_OF_TRIES + " INTEGER DEFAULT 0, "
            + KEY_IMAGE_CATEGORY + " TEXT, "
            + KEY_LOCATION_LATITUDE + " TEXT, "
            + KEY_LOCATION_LONGITUDE + " TEXT, "
            + KEY_MODEL_RELEASE_NAME + " TEXT, "
            + KEY_MODEL_RELEASE_SIGNATURE + " TEXT, "
            + KEY_PEOPLE + " INTEGER DEFAULT 0, "
            + KEY_PERMISSION + " INTEGER DEFAULT 0, "
            + KEY_IS_READY + " INTEGER DEFAULT 0, "
            + KEY_IS_ACTIVE + " INTEGER DEFAULT 0, "
            + KEY_PROCESSED_IN_BATCH + " INTEGER DEFAULT 0, "
            + KEY_IS_IN_EDIT_MODE + " INTEGER DEFAULT 0, "
            + KEY_DESCRIPTION + " TEXT)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The three checks are independent rather than else-if, so migrations accumulate: from version
     * 1 or 2 all four columns are added, from 3 or 4 the release columns and edit flag, from 5 or
     * 6 only the edit flag; version 0 or 7 and later change nothing.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.info("TableItemToUpload", "Has nothing to upgrade");
        if (oldVersion > 0 && oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + KEY_ERROR + " TEXT");
        }
        if (oldVersion > 0 && oldVersion < 5) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + KEY_MODEL_RELEASE_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + KEY_MODEL_RELEASE_SIGNATURE + " TEXT");
        }
        if (oldVersion > 0 && oldVersion < 7) {
            // SQLite fills the new column with 0 for existing rows, so items queued before the
            // upgrade read as not in edit mode.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + KEY_IS_IN_EDIT_MODE + " INTEGER DEFAULT 0");
        }
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

}
