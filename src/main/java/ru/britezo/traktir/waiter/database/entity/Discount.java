/*
 * Represents a discount as three text columns in the discounts table. trId, name and value are
 * strings both in JSON and in SQL, so no number parsing happens here. Rows are read with
 * setBy(SmartCursor) and written with getContentValues, and setBy(OrderDiscount) turns a discount
 * attached to an order back into this shape.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Discount extends Entity {

    public static final transient String TABLE = "discounts";
    public static final transient String TR_ID = "disc_tr_id";
    public static final transient String NAME = "disc_name";
    public static final transient String VALUE = "disc_value";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public @SerializedName("fo_code")
    String trId = "";
    public @SerializedName("name")
    String name = "";
    public @SerializedName("value")
    String value = "";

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
                + Discount.ID + " integer primary key on conflict replace autoincrement,"
                + Discount.TR_ID + " text default '',"
                + Discount.NAME + " text default '',"
                + Discount.VALUE + " text default '')";
    }

    @Override
    public Discount setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            trId = cur.getString(Discount.TR_ID);
            name = cur.getString(Discount.NAME);
            value = cur.getString(Discount.VALUE);
        }
        return this;
    }

    /**
     * Takes the local id through Entity.setBy, fills trId from the order discount's manual field,
     * and copies name and value unchanged.
     */
    public Discount setBy(OrderDiscount orderDiscount) {
        super.setBy(orderDiscount);
        this.trId = orderDiscount.manual;
        this.name = orderDiscount.name;
        this.value = orderDiscount.value;
        return this;
    }

    /**
     * Exclusion runs in the base and again at the end, so an excluded name drops out whether it is
     * _id or one of the three columns here.
     */
    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(Discount.TR_ID, trId);
        cv.put(Discount.NAME, name);
        cv.put(Discount.VALUE, value);

        return excludeColumns(cv, excludeColumns);
    }
}
