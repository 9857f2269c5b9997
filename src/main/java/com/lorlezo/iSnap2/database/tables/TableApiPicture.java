/*
 * Defines the ApiPicture table: its column names as constants for building queries, the CREATE
 * statement, and static hooks called with an open SQLiteDatabase to create it, migrate it from an
 * older schema version, and empty it.
 */
package com.lorlezo.iSnap2.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lorlezo.iSnap2.utils.Logging;

public class TableApiPicture {

    public static final String TABLE_NAME = "ApiPicture";
    public static final String KEY_ID = "Id",
            KEY_API_ID = "ApiId", KEY_TITLE = "Title", KEY_STATUS = "Status", KEY_DESCRIPTION = "Description",
            KEY_CREATE_DATE = "CreateDate", KEY_MODIFIED_DATE = "ModifiedDate", KEY_KEYWORDS = "Keywords",
            KEY_URL_THUMBNAIL = "UrlThumb", KEY_URL_NORMAL = "UrlFullSize", KEY_IMAGE_CATEGORY = "ImageCategory",
            KEY_LOCATION_LATITUDE = "LocationLat", KEY_LOCATION_LONGITUDE = "LocationLng", KEY_MODEL_RELEASE_NAME = "ModelReleaseName",
            KEY_MODEL_RELEASE_SIGNATURE = "ModelReleaseSignature", KEY_THUMBNAIL_ENCODED = "ThumbnailEncoded";

    private TableApiPicture() {
    }

    /**
     * Id has no PRIMARY KEY or UNIQUE constraint, so several rows may share an Id; only ApiId
     * rejects null.
     */
    private static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
            + KEY_ID + " TEXT, "
            + KEY_API_ID + " TEXT NOT NULL, "
            + KEY_TITLE + " TEXT, "
            + KEY_STATUS + " TEXT, "
            + KEY_DESCRIPTION + " TEXT, "
            + KEY_CREATE_DATE + " TEXT, "
            + KEY_MODIFIED_DATE + " TEXT, "
            + KEY_KEYWORDS + " TEXT, "
            + KEY_URL_THUMBNAIL + " TEXT, "
            + KEY_URL_NORMAL + " TEXT, "
            + KEY_IMAGE_CATEGORY + " TEXT, "
            + KEY_LOCATION_LATITUDE + " TEXT, "
            + KEY_LOCATION_LONGITUDE + " TEXT, "
            + KEY_MODEL_RELEASE_NAME + " TEXT, "
            + KEY_MODEL_RELEASE_SIGNATURE + " TEXT, "
            + KEY_THUMBNAIL_ENCODED + " TEXT)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Migration depends only on oldVersion: 1 to 3 drop and rebuild the table, losing its rows; 4
     * adds just the two model release columns; 0 and 5 or later change nothing.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.info("TableApiPicture", "Has nothing to upgrade");
        if (oldVersion > 0 && oldVersion < 4) {
            db.execSQL("DROP TABLE " + TABLE_NAME);
            onCreate(db);
        } else if (oldVersion > 0 && oldVersion < 5) {
            // a recreated table already has the model release columns
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + KEY_MODEL_RELEASE_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + KEY_MODEL_RELEASE_SIGNATURE + " TEXT");
        }
    }

    /**
     * Null where arguments make delete remove every row while keeping the table and its columns.
     */
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

}
