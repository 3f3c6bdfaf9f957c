/*
 * Answers queries on the ord_disc table with the caller's arguments passed straight through, and
 * returns a cursor watching CONTENT_URI.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class OrderDiscountsQuery extends CPQuery {

    public static final String CONTENT_PATH = "ord_disc";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {

        Cursor c = DBH.getReadableDatabase().query("ord_disc", projection, selection,
                selectionArgs, null, null, sortOrder);
        // Without this registration, loaders holding the cursor would not requery after a change
        // to order discounts is notified.
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;}
}
