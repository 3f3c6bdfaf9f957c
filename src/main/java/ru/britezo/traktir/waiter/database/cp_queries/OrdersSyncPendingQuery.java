/*
 * Lists orders needing sync, either because the order row is flagged or because one of its items
 * is. getQueryText builds that condition from a subquery on ord_items, ANDs in any caller
 * selection, and execute runs the result raw with the caller's arguments.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ru.britezo.traktir.waiter.database.DBHelper;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

public class OrdersSyncPendingQuery extends CPQuery {

    public static final String CONTENT_PATH = "orders_sync_pending";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    private String getQueryText(String[] columns, String condition, String orderBy){
        // The subquery returns the order id of each item whose sync status is 2. Entity instances
        // are created only for their column names.
        String orderItemsCondition = new OrderItem().getColumnSyncStatus() +"=2";
        String orderItemIdsQuery = SQLiteQueryBuilder.buildQueryString(false,
                "ord_items",
                new String[]{"ord_items_order_id"},
                orderItemsCondition, null, null, null, null);
        // An order matches when its own status is 2 or when any of its items is pending. For
        // example, order 7 with status 0 and one item at status 2 is included.
        String sSyncCondition = new Order().getColumnSyncStatus() +"=2 or "+
                "orders._id in ("+orderItemIdsQuery+")";
        // The parentheses matter here, because the OR in the sync condition would otherwise bind
        // looser than the caller's AND terms.
        if(!TextUtils.isEmpty(condition)){
            sSyncCondition = "("+sSyncCondition+") and ("+condition+")";
        }
        return SQLiteQueryBuilder.buildQueryString(false, "orders", columns,
                sSyncCondition, null, null, orderBy, null);
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = DBH.getReadableDatabase();
        String query = getQueryText(projection, selection, sortOrder);
        Cursor c = db.rawQuery(query, selectionArgs);
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;
    }
}
