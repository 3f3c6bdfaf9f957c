/*
 * Describes one guest of an order: its number within the order (guestId, starting at DEFAULT_ID),
 * its guest type and type name, and the order id. The same four values map to JSON keys, to
 * columns of the guests table and between instances. isEmpty compares them with the defaults a new
 * Guest gets.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Guest extends Entity {

    public static final transient String TABLE = "guests";
    public static final transient String GUEST_ID = TABLE + "_id";
    public static final transient String TYPE_ID = TABLE + "_type_id";
    public static final transient String TYPE_NAME = TABLE + "_name";
    public static final transient String ORDER_ID = TABLE + "_order_id";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    /**
     * Numbering starts at 1, both for new objects and as the column default in the create
     * statement, so the two agree.
     */
    public static final transient int DEFAULT_ID = 1;

    public @SerializedName("id")
    long guestId = DEFAULT_ID;
    public @SerializedName("guest_type_id")
    long typeId = 0;
    public @SerializedName("name")
    String name = "";
    public @SerializedName("order_id")
    long orderId = 0;

    public Guest() {
        super();
    }

    /**
     * Leaves the local id at 0, so the object counts as not stored until it is written and read
     * back.
     */
    public Guest(long guestId, long typeId, String typeName, long orderId) {
        this.guestId = guestId;
        this.typeId = typeId;
        this.name = typeName;
        this.orderId = orderId;
    }

    public static String getTableQuery() {
        return "create table " + TABLE + " ("
                + ID + " integer primary key on conflict replace autoincrement,"
                + GUEST_ID + " long default " + DEFAULT_ID + ","
                + TYPE_ID + " long default 0,"
                + ORDER_ID + " long default 0,"
                + TYPE_NAME + " text ''" + ")";
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Guest setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            guestId = cur.getLong(GUEST_ID);
            typeId = cur.getLong(TYPE_ID);
            orderId = cur.getLong(ORDER_ID);
            name = cur.getString(TYPE_NAME);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(GUEST_ID, guestId);
        cv.put(TYPE_ID, typeId);
        cv.put(ORDER_ID, orderId);
        cv.put(TYPE_NAME, name);

        return excludeColumns(cv, excludeColumns);
    }

    /**
     * Copies the local id as well.
     */
    public Guest setBy(Guest guest) {
        super.setBy(guest);
        this.guestId = guest.guestId;
        this.typeId = guest.typeId;
        this.orderId = guest.orderId;
        this.name = guest.name;
        return this;
    }

    /**
     * True only for an untouched default guest, e.g. id 0, guestId 1, typeId 0 and orderId 0. name
     * is not checked, so a guest with only a name set still counts as empty.
     */
    public boolean isEmpty() {
        return id == 0 && guestId == Guest.DEFAULT_ID && typeId == 0 && orderId == 0;
    }
}
