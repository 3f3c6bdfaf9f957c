/*
 * Holds one guest type (id, name, url) loaded from JSON and cached in guest_types.
 * setBy(SmartCursor) and getContentValues convert it to and from a row, and setBy(GuestType)
 * copies another instance, including its local id.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class GuestType extends Entity {
    public static final transient String TABLE = "guest_types";
    public static final transient String TYPE_ID = "guest_type_id";
    public static final transient String TYPE_NAME = "guest_type_name";
    public static final transient String TYPE_URL = "guest_type_url";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    /**
     * The server id goes to guestTypeId; the local _id stays separate and comes only from the
     * table.
     */
    public @SerializedName("id")
    long guestTypeId = 0;
    public @SerializedName("name")
    String name = "";
    public @SerializedName("url")
    String url = "";

    public static String getTableQuery() {
        return "create table " + TABLE + " ("
                + ID + " integer primary key on conflict replace autoincrement,"
                + TYPE_ID + " long default 0,"
                + TYPE_NAME + " text default '',"
                + TYPE_URL + " text ''" + ")";
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    /**
     * Leaves the fields as they are when cur.prepare() fails.
     */
    @Override
    public GuestType setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            guestTypeId = cur.getLong(TYPE_ID);
            name = cur.getString(TYPE_NAME);
            url = cur.getString(TYPE_URL);
        }
        return this;
    }

    /**
     * Base exclusions plus a second pass here, so any of the four column names, _id included, can
     * be left out.
     */
    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(TYPE_ID, guestTypeId);
        cv.put(TYPE_NAME, name);
        cv.put(TYPE_URL, url);

        return excludeColumns(cv, excludeColumns);
    }

    public GuestType setBy(GuestType gType) {
        super.setBy(gType);
        this.guestTypeId = gType.guestTypeId;
        this.name = gType.name;
        this.url = gType.url;
        return this;
    }
}
