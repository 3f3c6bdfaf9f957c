/*
 * Common shape for a read behind the content provider: given the helper and the standard query
 * arguments, a subclass returns a cursor.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;

import ru.britezo.traktir.waiter.database.DBHelper;

public abstract class CPQuery {
    public abstract Cursor execute(Context context, DBHelper dbHelper, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder);
}
