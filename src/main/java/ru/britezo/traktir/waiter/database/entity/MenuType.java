/*
 * Holds a menu type, made of a server code and a name, and converts it between the menu_types
 * table, a cursor, ContentValues and a Parcel. getMenuTypeId separately derives a menu type code
 * from a numeric product id by integer division.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class MenuType extends Entity {

    public static final transient String TABLE = "menu_types";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
    public static final transient String TR_ID = "menu_type_tr_id";
    public static final transient String NAME = "menu_type_name";

    @SerializedName("fo_code")
    public long trId = 0;
    /**
     * With no annotation, Gson maps this from the JSON key name.
     */
    public String name = "";

    public MenuType() {}

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public static String getTableQuery() {
        return "create table "+TABLE+" ("+
                "_id integer primary key on conflict replace autoincrement,"+
                TR_ID +" long default 0,"+
                NAME +" text default \'\')";
    }

    /**
     * Reads the base part, then trId and name, in the order writeToParcel writes them.
     */
    public MenuType(Parcel in) {
        super(in);
        trId = in.readLong();
        name = in.readString();
    }

    public static final transient Parcelable.Creator<MenuType> CREATOR = new Parcelable.Creator<MenuType>() {
        @Override
        public MenuType createFromParcel(Parcel in) {
            return new MenuType(in);
        }

        @Override
        public MenuType[] newArray(int size) {
            return new MenuType[size];
        }
    };

    @Override
    public MenuType setBy(SmartCursor cur) {
        if(cur.prepare()){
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

        excludeColumns(cv, excludeColumns);

        return cv;
    }

    /**
     * Drops the last five decimal digits of the id: "1234567" gives 1234567 / 100000 = 12, and any
     * id below 100000 gives 0. A null, empty or non-numeric id fails parsing, is logged, and 0 is
     * returned.
     */
    public static long getMenuTypeId(String fullProductId) {
        long menuTypeId = 0;
        try {
            menuTypeId = Long.parseLong(fullProductId) /
                    100000;
        } catch (NumberFormatException e) {
            Log.e("Traktir_Waiter", "Product id '" + fullProductId + "' " +
                    "is string type, cannot get menu type.");
            e.printStackTrace();
        }
        return menuTypeId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must stay base part, trId, name to match the Parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeLong(trId);
        parcel.writeString(name);
    }
}
