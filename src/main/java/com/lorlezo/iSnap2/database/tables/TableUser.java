/*
 * Defines the user table, stored under the name Login, holding account and contact details in one
 * row per text Id, with static hooks to create it and empty it.
 */
package com.lorlezo.iSnap2.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lorlezo.iSnap2.utils.Logging;

public class TableUser {

    /**
     * Differs from the class name, so raw SQL should use this constant rather than a name derived
     * from the class.
     */
    public static final String TABLE_NAME = "Login";
    public static final String KEY_ID = "Id", KEY_USERNAME = "Username", KEY_PASS = "Password",
            KEY_EMAIL = "Email", KEY_ADDRESS = "Address", KEY_PHONE_NUMBER = "PhoneNumber",
            KEY_FIRST_NAME = "FirstName", KEY_LAST_NAME = "LastName";

    private TableUser() {
    }

    private static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_USERNAME + " TEXT, "
            + KEY_PASS + " TEXT, "
            + KEY_EMAIL + " TEXT, "
            + KEY_ADDRESS + " TEXT, "
            + KEY_PHONE_NUMBER + " TEXT, "
            + KEY_FIRST_NAME + " TEXT, "
            + KEY_LAST_NAME + " TEXT)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Only logs; new columns in CREATE_TABLE would not reach existing databases.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.info("TableUser", "Has nothing to upgrade");
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

}
