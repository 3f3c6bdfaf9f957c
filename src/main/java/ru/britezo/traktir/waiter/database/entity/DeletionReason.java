/*
 * Stores one deletion reason. Gson fills trId from the JSON "id" and name from "title", and the
 * same two values move to and from the del_reasons table through setBy and getContentValues.
 * Column names are built from TABLE, giving del_reasons_tr_id and del_reasons_name.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class DeletionReason extends Entity {

    public static final transient String TABLE = "del_reasons";
    public static final transient String TR_ID = TABLE + "_tr_id";
    public static final transient String NAME = TABLE + "_name";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    /**
     * The server's id lands in trId, not in the local _id, which is transient and is set only from
     * the database side.
     */
    public @SerializedName("id")
    long trId = 0;
    public @SerializedName("title")
    String name = "";

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public static String getTableQuery() {
        return "create table " + TABLE + " ("
                + Entity.ID + " integer primary key on conflict replace autoincrement,"
                + TR_ID + " long default 0,"
                + NAME + " text default '')";
    }

    /**
     * Nothing is read unless cur.prepare() succeeds.
     */
    @Override
    public DeletionReason setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            trId = cur.getLong(TR_ID);
            name = cur.getString(NAME);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(TR_ID, trId);
        cv.put(NAME, name);

        return excludeColumns(cv, excludeColumns);
    }
}
