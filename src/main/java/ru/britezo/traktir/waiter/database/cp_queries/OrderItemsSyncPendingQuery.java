/*
 * Lists order items waiting for sync: getQueryText fixes a filter on the item sync-status column
 * and merges any caller selection into it. execute runs the text raw with the caller's arguments
 * and registers the cursor on CONTENT_URI.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ru.britezo.traktir.waiter.database.DBHelper;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

public class OrderItemsSyncPendingQuery extends CPQuery {

    public static final String CONTENT_PATH = "order_items_sync_pending";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    private String getQueryText(String[] columns, String condition, String orderBy){
        // An OrderItem instance is created only to obtain the sync-status column name. Rows are
        // kept only when that column equals 2.
        String sSyncCondition = new OrderItem().getColumnSyncStatus() +"=2";
        // Parenthesising both sides keeps an OR in the caller's selection from widening the
        // result. For example, "a=1 or b=2" becomes "(status=2) and (a=1 or b=2)". A null or empty
        // selection leaves just the status filter.
        if(!TextUtils.isEmpty(condition)){
            sSyncCondition = "("+sSyncCondition+") and ("+condition+")";
        }
        return SQLiteQueryBuilder.buildQueryString(false, "ord_items", columns, sSyncCondition, null, null, orderBy, null);
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = DBH.getReadableDatabase();
        String query = getQueryText(projection, selection, sortOrder);
        Cursor c = db.rawQuery(query, selectionArgs);
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;
    }
}
