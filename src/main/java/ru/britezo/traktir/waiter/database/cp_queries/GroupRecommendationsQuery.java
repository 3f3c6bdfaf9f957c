/*
 * Checks for a recommendation tied to a group product: a fixed query joins recommendations to
 * products where tr_id equals prod_tr_id and prod_is_gr is above 0, limited to one row.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.DBHelper;

public class GroupRecommendationsQuery extends CPQuery {
    public static final String CONTENT_PATH = "group_recommendations";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, CONTENT_PATH);

    public static String getQueryText(){
        return "select recommendations._id from recommendations inner join products on tr_id=prod_tr_id and prod_is_gr > 0 limit 1";
    }

    @Override
    public Cursor execute(Context context, DBHelper dbHelper, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = getQueryText();
        // The caller's projection, selection, arguments and sort order play no part, so the cursor
        // holds either no rows or a single _id.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }
}
