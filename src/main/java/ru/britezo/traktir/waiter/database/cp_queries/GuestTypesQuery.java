/*
 * Serves the guest_types path by selecting from the guest_types table with the caller's
 * projection, selection, arguments and sort order, and no grouping or having clause.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

/**
 * таблица /guest_types
 */
public class GuestTypesQuery extends CPQuery {

    public static final String CONTENT_PATH = "guest_types";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    @Override
    public Cursor execute(Context context, DBHelper dbHelper, String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                "guest_types", projection, selection, selectionArgs,
                null, null, sortOrder);
        // Watching CONTENT_URI lets a notifyChange on that Uri prompt observers of this cursor to
        // reload.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
