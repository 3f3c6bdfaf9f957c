/*
 * Holds one link between a specificity and an order item, with its count and the server-given sort
 * index, and converts it between the item_spec SQLite table, a database cursor, ContentValues for
 * writes and an Android Parcel. getTableQuery builds the schema, setBy fills the fields from a
 * cursor row, and getContentValues produces the row to store. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, each after the Entity base part.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

/**
 * Класс для хранения связи спецификаций к позициям заказа.
 */

public class ItemSpecificity extends Entity {
    public static final transient String TABLE = "item_spec";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
    public static final transient String SPEC_TR_ID = "item_spec_tr_id";
    public static final transient String COUNT = "item_spec_count";
    public static final transient String ITEM_UNIQ_ID = "item_spec_item_uniq_id";
    public static final transient String ORDER_INDEX = "item_spec_order_index";

    /**
     * Gson maps this from the JSON key fo_code, and it is stored in the item_spec_tr_id text
     * column.
     */
    @SerializedName("fo_code")
    public String specTrId = "";

    @SerializedName("spec_count")
    public int count;

    /**
     * Gson with default settings neither reads nor writes this transient field, so it only travels
     * through the database and the Parcel.
     */
    public transient String itemUniqId = "";

    @SerializedName("sort")
    public long orderIndex = 0;//порядковый номер спецификации - от сервера

    public ItemSpecificity() {}

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public static String getTableQuery() {
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                SPEC_TR_ID + " text default ''," +
                COUNT + " integer default 0," +
                ITEM_UNIQ_ID + " text default ''," +
                ORDER_INDEX + " long default 0)";
    }

    /**
     * The reads must follow writeToParcel's order (base part, specTrId, count, itemUniqId,
     * orderIndex); swapping either side shifts every later value.
     */
    public ItemSpecificity(Parcel in) {
        super(in);
        specTrId = in.readString();
        count = in.readInt();
        itemUniqId = in.readString();
        orderIndex = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(specTrId);
        parcel.writeInt(count);
        parcel.writeString(itemUniqId);
        parcel.writeLong(orderIndex);
    }

    public static final transient Parcelable.Creator<ItemSpecificity> CREATOR = new Parcelable.Creator<ItemSpecificity>() {

        @Override
        public ItemSpecificity createFromParcel(Parcel in) {
            return new ItemSpecificity(in);
        }

        @Override
        public ItemSpecificity[] newArray(int size) {
            return new ItemSpecificity[size];
        }
    };

    @Override
    public ItemSpecificity setBy(SmartCursor cur) {
        // Fields are overwritten only when cur.prepare() returns true; otherwise the object comes
        // back unchanged.
        if(cur.prepare()) {
            super.setBy(cur);
            specTrId = cur.getString(SPEC_TR_ID);
            count = cur.getInt(COUNT);
            itemUniqId = cur.getString(ITEM_UNIQ_ID);
            orderIndex = cur.getLong(ORDER_INDEX);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(SPEC_TR_ID, specTrId);
        cv.put(COUNT, count);
        cv.put(ITEM_UNIQ_ID, itemUniqId);
        cv.put(ORDER_INDEX, orderIndex);

        // Removal runs after all puts, so a listed column is dropped whether the base class or
        // this class added it.
        excludeColumns(cv, excludeColumns);

        return cv;
    }
}
