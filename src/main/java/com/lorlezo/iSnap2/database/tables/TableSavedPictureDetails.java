/*
 * Defines the SavedPictureDetails table, which keeps keywords, suggested keywords, category and
 * description for a picture under a text Id, with static hooks to create it and empty it.
 */
package com.lorlezo.iSnap2.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lorlezo.iSnap2.utils.Logging;

public class TableSavedPictureDetails {

    public static final String TABLE_NAME = "SavedPictureDetails";

    public static final String KEY_ID = "Id", KEY_PICTURE_ID = "PictureId", KEY_WORDS = "KeyWords", KEY_WORDS_SUGGESTED = "KeyWordsSuggested",
            KEY_DESCRIPTION = "Description", KEY_IMAGE_CATEGORY = "ImageCategory";

    private TableSavedPictureDetails() {
    }

    /**
     * PictureId carries no constraint, so several rows may share the same PictureId.
     */
    private static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_WORDS + " TEXT, "
            + KEY_PICTURE_ID + " TEXT, "
            + KEY_WORDS_SUGGESTED + " TEXT, "
            + KEY_IMAGE_CATEGORY + " TEXT, "
            + KEY_DESCRIPTION + " TEXT)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Only logs; a column added to CREATE_TABLE would be missing from databases created earlier.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.info("TableSavedPictureDetails", "Has nothing to upgrade");
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

}
