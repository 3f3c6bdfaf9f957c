/*
 * Counts the order items with status 40 that belong to an order, optionally narrowed by a
 * caller-supplied WHERE clause. Returns a one-row cursor whose single column is named by
 * ITEMS_COUNT.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class ShippingCountQuery extends CPQuery {

    public final static String CONTENT_PATH = "items_to_ship_count";
    public final static Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);
    public static String ITEMS_COUNT = "shpng_itms_cnt";

    // Counts order items with status 40, joined to their orders.
    private String buildQuery(String selection) {
        String[] columns = new String[]{"count(*) as " + ITEMS_COUNT};
        String table = "orders inner join ord_items on orders._id=ord_items.ord_items_order_id and ord_items_stat=40";
        // A null selection gives no WHERE clause, so every such item is counted. count(*) without
        // GROUP BY always yields exactly one row, holding 0 when nothing matches.
        return SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, null, null, null, null);
    }


    @Override
    public Cursor execute(Context context, DBHelper DBH, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Selection arguments are not bound here, so the selection must carry literal values;
        // projection and sortOrder are ignored.
        cursor = DBH.getReadableDatabase().rawQuery(
                buildQuery(selection), null);
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }

}
