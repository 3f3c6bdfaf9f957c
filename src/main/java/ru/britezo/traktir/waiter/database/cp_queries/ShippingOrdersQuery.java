/*
 * Lists order items in status 40 or 30 with their orders and with location, product and
 * specificity data, newest orders first. buildQuery adds fixed columns to the caller's projection,
 * joins the tables and sets a fixed ordering. execute binds the caller's selection arguments to
 * the caller's WHERE clause and ignores sortOrder.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.britezo.traktir.waiter.database.DBHelper;

public class ShippingOrdersQuery extends CPQuery {

    public final static String STATUS_ORDERING = "ord_item_status_ordering";
    public final static String CONTENT_PATH = "orders_to_ship";
    /**
     * Alias for orders._id in the result, kept apart from the _id columns that the joined tables
     * also carry.
     */
    public final static String ORDER_ID = "order_id_special";
    public final static Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);


    private String buildQuery(String[] columns, String selection) {
        List<String> columnsModified = new ArrayList<>();
        // A null projection is allowed and yields only the columns added below.
        if (columns != null) Collections.addAll(columnsModified, columns);
        columnsModified.add("orders._id as " + ORDER_ID);
        // Items with status 40 are sorted before the others
        String toSortColumn = "spec.spec_name, case when ord_items_stat=40 then 0 else 1 end as " + STATUS_ORDERING;
        columnsModified.add(toSortColumn);
        // The left joins keep an item even when it has no location, product or specificity row,
        // filling those columns with null. An item with several item_spec rows appears once for
        // each of them.
        String table = "orders inner join ord_items on orders._id=ord_items.ord_items_order_id and ord_items.ord_items_stat in (40,30)"
                + " left join locations on orders.ord_loc_id=locations.loc_tr_id"

                + " left join products on ord_items.ord_items_prod_id=products.prod_tr_id"
                + " left join item_spec on ord_items.ord_items_uniq_id=item_spec.item_spec_item_uniq_id"
                + " left join spec on item_spec.item_spec_tr_id=spec.tr_id";

        // Example: an order holding one item in status 40 and one in status 30 lists the 40 item
        // first (ordering value 0 before 1). Within one status, items follow
        // ord_items_order_index, then ascending item_spec._id.
        String orderBy = "orders.ord_date desc," +
                STATUS_ORDERING
                        + ",ord_items.ord_items_order_index"
                        + ","
                        + "item_spec._id";

        return SQLiteQueryBuilder.buildQueryString(false, table, columnsModified.toArray(new String[0]), selection, null, null, orderBy, null);
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Unlike ShippingCountQuery, selection arguments are bound here, so the selection may use
        // ? placeholders.
        cursor = DBH.getReadableDatabase().rawQuery(buildQuery(projection, selection), selectionArgs);
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }

}
