/*
 * Writes and reads user rows in the SQLite table named by TableUser.TABLE_NAME.
 * DatabaseMethodsHelper turns a UserModel into ContentValues and a cursor row back into a
 * UserModel. The caller supplies an open database. Errors from insert and update are logged, not
 * thrown.
 */
package com.lorlezo.iSnap2.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.database.tables.TableUser;
import com.lorlezo.iSnap2.utils.Logging;

class DatabaseObjectsHelper {

    private final static String LOG_TAG = "DatabaseObjectsHelper";

    /*
        Private constructor.
     */
    private DatabaseObjectsHelper() { }

    /*
        Methods for UserModel
     */
    static void insertUserModel(SQLiteDatabase db, UserModel user) {
        // A null user is logged and ignored instead of being inserted.
        if (user == null) {
            Logging.error("Database", "Error inserting UserModel! Null object.");
            return;
        }

        try {
            db.insert(TableUser.TABLE_NAME, null,
                    DatabaseMethodsHelper.getUserModelContentValues(user));
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Insert user failed.", e);
        }
    }

    static void updateUserModel(SQLiteDatabase db, UserModel user) {
        if (user == null) {
            Logging.error("Database", "Error updating UserModel! Null object.");
            return;
        }

        // Only the row whose Id matches the user's id is rewritten. If no row matches, nothing
        // changes and nothing is logged.
        String whereStr = "Id=?";
        String[] contentValuesWhereArray = new String[] { user.getId() };

        try {
            db.update(TableUser.TABLE_NAME, DatabaseMethodsHelper.getUserModelContentValues(user),
                    whereStr, contentValuesWhereArray);
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Update user failed.", e);
        }
    }

    /**
     * Returns the first matching row as a user, or null when nothing matches or mapping the row
     * throws. The query runs outside the try block, so its errors reach the caller.
     */
    static UserModel selectUserModel(SQLiteDatabase db, String selection, String[] selectionArgs) {
        UserModel user = null;
        Cursor cursor = db.query(TableUser.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                user = DatabaseMethodsHelper.getUserModelFromCursor(cursor);
            } catch (Exception e) {
                Logging.error(LOG_TAG, "Select user failed.", e);
            }
        }
        // Closes the cursor whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }

        return user;
    }
}
