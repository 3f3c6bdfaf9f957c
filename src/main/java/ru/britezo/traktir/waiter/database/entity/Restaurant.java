/*
 * Stores the restaurant's address, name, description and currency in the restaurant table. setBy
 * fills the object from a cursor row, and getContentValues turns it back into column values, with
 * excluded names removed last.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Restaurant extends Entity {
    public static final transient String TABLE = "restaurant";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public static final transient String ADDRESS = "restaurant_addr";
    public static final transient String NAME = "restaurant_name";
    public static final transient String DESCRIPTION = "restaurant_description";
    public static final transient String CURRENCY = "restaurant_currency";

    public String address;
    public String name;
    public String description;
    public String currency;

    /**
     * Starts with empty texts and the currency "p", so a fresh object writes no null text into the
     * table.
     */
    public Restaurant(){
        address = "";
        name = "";
        description = "";
        currency = "p";
    }


    /**
     * A row with an existing _ID replaces the old one on conflict. The text columns default to an
     * empty string when an insert omits them.
     */
    public static String getTableQuery(){
        return "create table "+ TABLE +" ("+ BaseColumns._ID +" integer primary key on conflict replace autoincrement,"
                + ADDRESS +" text default '',"+ NAME +" text default '',"+ DESCRIPTION +" text default '',"+ CURRENCY
                +" text default '')";
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public String getName() { return name; }

    public String getAddress() { return address; }

    @Override
    public Restaurant setBy(SmartCursor cur) {
        if(cur.prepare()){
            super.setBy(cur);
            address = cur.getString(ADDRESS);
            name = cur.getString(NAME);
            description = cur.getString(DESCRIPTION);
            currency = cur.getString(CURRENCY);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        final ContentValues cv = super.getContentValues(excludeColumns);
        cv.put(ADDRESS, address);
        cv.put(NAME, name);
        cv.put(DESCRIPTION, description);
        cv.put(CURRENCY, currency);
        excludeColumns(cv, excludeColumns);
        return cv;
    }
}
