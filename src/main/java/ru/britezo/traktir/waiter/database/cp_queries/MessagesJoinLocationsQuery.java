/*
 * Reads messages together with their order and that order's location in one left-joined query,
 * built as SQL text from the caller's projection, selection and sort order.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class MessagesJoinLocationsQuery extends CPQuery {

    public static final String CONTENT_PATH = "messages_join_locations";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    private String buildQuery(String[] projection, String selection, String sortOrder) {
        // Left joins keep every message. One with mes_order_id of 0 or below, or with no order
        // whose ord_tr_id matches, still comes back with null order and location columns. A
        // mes_order_id of 7 picks the order with ord_tr_id 7, then the location whose _id equals
        // its ord_loc_id.
        String tables = "messages left join orders on messages.mes_order_id>0 and messages.mes_order_id=orders.ord_tr_id "
                + "left join locations on orders.ord_loc_id=locations._id";
        return SQLiteQueryBuilder.buildQueryString(false, tables, projection, selection, null, null, sortOrder, null);
    }

    @Override
    public Cursor execute(Context context, DBHelper dbHelper, String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        // The selection is written into the SQL text and no bind arguments are passed, so it must
        // be complete without ? placeholders.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(buildQuery(projection, selection, sortOrder), null);
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
