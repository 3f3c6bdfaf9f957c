/*
 * Checks whether any order in a given id set, or any item of those orders, is in a sync-required
 * state, returning at most one row. getQueryText splices two caller-supplied SQL fragments into a
 * union query, and execute takes them from selectionArgs and ignores projection, selection and
 * sortOrder.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

public class OrdersSyncRequiredQuery extends CPQuery {

    public static final String CONTENT_PATH = "order_sync_required";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    /**
     * Both fragments are appended verbatim, so each must start with its operator. For example, "
     * in (4,9)" and "=2" produce "_id in (4,9) and … <status>=2".
     */
    public static  String getQueryText(String inOrdrersIdState, String inSyncRequiredStatuses){

        // Orders qualify only with a positive location id and a non-empty waiter pin hash; items
        // face no such check. The trailing limit applies to the whole union. The _id may come from
        // either table, so a returned row does not tell which.
        return "select orders._id as _id from orders where _id"+inOrdrersIdState +
                " and ord_loc_id>0 and ifnull(length(ord_waiter_pin_hash),0) != 0 and "+
                new Order().getColumnSyncStatus() + inSyncRequiredStatuses +
                " union select ord_items._id as _id from ord_items " +
                "where ord_items_order_id"+inOrdrersIdState +
                " and "+new OrderItem().getColumnSyncStatus()+inSyncRequiredStatuses + " limit 1";
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = DBH.getReadableDatabase();

        // selectionArgs[0] is the id fragment and [1] the status fragment; both are already in the
        // text, so no bind arguments follow.
        String rawQuery = getQueryText(selectionArgs[0], selectionArgs[1]);
        Cursor c = db.rawQuery(rawQuery, null);
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;
    }
}
