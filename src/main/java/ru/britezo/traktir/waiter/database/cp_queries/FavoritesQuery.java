/*
 * Answers the provider's favorites path with a plain select on the favorites table, using the
 * caller's projection, selection, arguments and sort order without grouping.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class FavoritesQuery extends CPQuery {

    public static final String CONTENT_PATH = "favorites";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    @Override
    public Cursor execute(Context context, DBHelper dbHelper, String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query("favorites", projection, selection, selectionArgs, null, null, sortOrder);
        // Registering CONTENT_URI lets observers of this cursor reload when a change is notified
        // on that Uri.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
