/*
 * Returns order items joined with their product, deletion rows, specificity rows and spec details.
 * buildQuery copies the caller's columns, appends the _id of three of the joined tables under
 * fixed aliases and builds a five-table left-join statement. execute runs that statement raw with
 * the caller's arguments and registers the cursor for change notification.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.britezo.traktir.waiter.database.DBHelper;

public class OrderItemsExtendedQuery extends CPQuery {
    /**
     * Several joined tables have an _id column, so these aliases are the names readers use to
     * fetch each table's id from the cursor.
     */
    public static final String ORDER_ITEM_ID = "order_item_id_column";
    public static final String ITEM_SPECIFICITY_ID = "item_specificity_id_column";
    public static final String ITEM_DELETION_ID = "item_deletion_id_column";

    public static final String CONTENT_PATH = "ordr_itm_extnded";

    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    private String buildQuery(String[] columns, String condition, String orderBy) {
        List<String> columnsModified = new ArrayList<>();
        // With a null projection only the three alias columns are selected, not "*", because the
        // list is no longer empty once they are added.
        if (columns != null) {
            Collections.addAll(columnsModified, columns);
        }
        // The aliased ids come after the caller's columns, so their cursor indexes start at
        // projection.length.
        columnsModified.add("ord_items._id as " + ORDER_ITEM_ID);
        columnsModified.add("item_spec._id as "
                + ITEM_SPECIFICITY_ID);
        columnsModified.add("item_deletion._id as " + ITEM_DELETION_ID);

        // Every join is a left join on the item's unique id, so an item with no deletion or
        // specificity rows still appears, with null ids. An item with two item_spec rows and one
        // item_deletion row yields two result rows sharing the same deletion id.
        String sTables =
                "ord_items left join products on ord_items.ord_items_prod_id=products.prod_tr_id left join "
                        + "item_deletion on "
                        + "ord_items"
                        + ".ord_items_uniq_id=item_deletion.item_deletion_item_uniq_id" +
                        " left join item_spec on ord_items"
                        + ".ord_items_uniq_id"
                        + "=item_spec.item_spec_item_uniq_id left join spec on item_spec.item_spec_tr_id=spec.tr_id";

        return SQLiteQueryBuilder.buildQueryString(false, sTables, columnsModified.toArray(new String[columnsModified.size()]), condition, null, null, orderBy, null);
    }

    @Override
    public Cursor execute(Context context, DBHelper DBH,
                          String[] projection, String selection,
                          String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = DBH.getReadableDatabase();
        String query = buildQuery(projection, selection, sortOrder);
        Cursor c = db.rawQuery(query, selectionArgs);
        c.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return c;
    }
}
