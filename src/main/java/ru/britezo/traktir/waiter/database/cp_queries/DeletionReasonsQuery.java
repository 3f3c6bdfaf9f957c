/*
 * Serves the provider's del_reasons path as a plain select on the del_reasons table, passing the
 * caller's projection, selection, arguments and sort order through with no grouping or having.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class DeletionReasonsQuery extends CPQuery {

    public static final String CONTENT_PATH = "del_reasons";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    @Override
    public Cursor execute(Context context, DBHelper dbHelper, String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query("del_reasons", projection, selection, selectionArgs,
                null, null, sortOrder);
        // Watching CONTENT_URI means a notifyChange on that Uri prompts observers of this cursor
        // to reload.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
