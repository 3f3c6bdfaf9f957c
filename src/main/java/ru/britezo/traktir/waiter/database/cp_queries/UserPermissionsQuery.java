/*
 * Reads the user_permis table, passing the caller's projection, selection, arguments and sort
 * order straight to SQLiteDatabase.query with no grouping.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class UserPermissionsQuery extends CPQuery {
    public final static String CONTENT_PATH = "user_permis";
    public final static Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);


    @Override
    public Cursor execute(Context context, DBHelper DBH, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        cursor = DBH.getReadableDatabase().query("user_permis", projection, selection, selectionArgs, null, null, sortOrder);
        // A notifyChange on CONTENT_URI then reaches the observers of this cursor.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
