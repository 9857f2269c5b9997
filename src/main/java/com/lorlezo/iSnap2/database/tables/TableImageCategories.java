/*
 * Defines the ImageCategories table, keyed by a text Id with a name and description, with static
 * hooks to create it and empty it.
 */
package com.lorlezo.iSnap2.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lorlezo.iSnap2.utils.Logging;

public class TableImageCategories {

    public static final String TABLE_NAME = "ImageCategories";
    public static final String KEY_ID = "Id", KEY_NAME = "Name", KEY_DESCRIPTION = "Description";

    private TableImageCategories() {
    }

    private static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_NAME + " TEXT, "
            + KEY_DESCRIPTION + " TEXT)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Only logs, so columns added to CREATE_TABLE reach newly created databases but not existing
     * ones.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.info("TableImageCategories", "Has nothing to upgrade");
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

}
