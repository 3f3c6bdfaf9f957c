/*
 * Reads the pay_types table with the caller's projection, selection, arguments and sort order. It
 * returns a cursor set to reload on notifications for CONTENT_URI.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class PaymentTypesQuery extends CPQuery {

    public static final String CONTENT_PATH = "pay_types";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = DBH.getReadableDatabase();
        Cursor cursor = db.query("pay_types", projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registering on CONTENT_URI ties this cursor's refresh to notifications for payment
        // types, independent of other tables served here.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
