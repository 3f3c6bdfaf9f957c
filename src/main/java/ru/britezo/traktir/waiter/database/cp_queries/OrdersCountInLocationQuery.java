/*
 * Counts the orders open at one location and how many of them belong to another waiter.
 * getQueryText builds the SQL with both inputs embedded as escaped literals, and execute takes
 * those inputs from selectionArgs and ignores projection, selection and sortOrder.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class OrdersCountInLocationQuery extends CPQuery {

    public static final String CONTENT_PATH = "order_in_location";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    /**
     * These aliases name the result columns, so readers fetch values by these names.
     */
    public static final String ORDER_COUNTS ="orders_count";
    public static final String ONE_ORDER ="loc_one_ord";
    public static final String ORDER_COUNTS_ANOTHER_WAITER ="orders_count_another_waiter";

    /**
     * The inner join with group by yields at most one row per location and loc_one_ord value, and
     * no row when the location has no order with ord_stat other than 1. A null argument becomes
     * the literal 'null' through String.valueOf. Example: three such orders, two with the given
     * hash, give orders_count 3 and orders_count_another_waiter 1. An order whose hash is NULL
     * counts as another waiter's, because CASE never matches NULL.
     */
    public static String getQueryText(String sWaiterHash, String sLocId){

        return " select ord_loc_id,loc_one_ord as "+ONE_ORDER + "," +
                "count(orders._id) as "+ORDER_COUNTS+"," +
                "sum(case ord_waiter_pin_hash when "+DatabaseUtils.sqlEscapeString(String.valueOf(sWaiterHash))+
                " then 0 else 1 end)" +
                " as "+ORDER_COUNTS_ANOTHER_WAITER+" " +
                "from locations " +
                "inner join orders on loc_tr_id=ord_loc_id" +
                " and ord_loc_id="+DatabaseUtils.sqlEscapeString(String.valueOf(sLocId)) + " and ord_stat != 1" +
                " group by ord_loc_id,loc_one_ord";
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = DBH.getReadableDatabase();

        // selectionArgs[0] is the waiter hash and [1] is the location id; fewer than two elements
        // throw ArrayIndexOutOfBoundsException. No bind arguments are passed, because both values
        // are already in the text.
        String rawQuery = getQueryText(selectionArgs[0], selectionArgs[1]);
        Cursor c = db.rawQuery(rawQuery, null);
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;
    }
}
