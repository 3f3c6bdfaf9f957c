/*
 * Reads order items joined to their products: buildQuery assembles the SELECT text and execute
 * runs it raw with the caller's selection arguments. The resulting cursor is watched on
 * CONTENT_URI.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class OrderItemJoinProductQuery extends CPQuery {

    public static final String CONTENT_PATH = "find_same_item";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    /**
     * The left join keeps an order item whose product id matches no products row, with the product
     * columns null. A null columns array selects "*". Column names present in both tables must be
     * table-qualified by the caller.
     */
    public static String buildQuery(String[] columns, String condition, String orderBy) {
        String tables = "ord_items" +
                " left join products on ord_items.ord_items_prod_id=products.prod_tr_id";
        return SQLiteQueryBuilder.buildQueryString(
                false, tables, columns, condition, null, null, orderBy, null);
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = DBH.getReadableDatabase();
        String mQuery = buildQuery(projection, selection, sortOrder);
        // The selectionArgs bind, in order, to the ? placeholders in selection, since only the
        // condition text went into the query string.
        Cursor cursor = db.rawQuery(mQuery, selectionArgs);

        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
