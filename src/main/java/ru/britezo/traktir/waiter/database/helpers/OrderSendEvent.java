/*
 * Records one event of the order-sending log as a row of the app_event table. A new instance
 * starts as a START_BUTTON event stamped with the current time, with zero counts and empty
 * strings. Callers fill in the rest, then getContentValues turns it into column values, and setBy
 * rebuilds it from a cursor row. Both must list the same seven columns next to whatever the base
 * class handles.
 */
package ru.britezo.traktir.waiter.database.helpers;

import android.content.ContentValues;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.database.entity.Entity;

/**
 * Журнал событий сдачи заказов
 */
public class OrderSendEvent extends Entity {

    public static final transient String TABLE = "app_event";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public static final transient String TYPE = "event_type";
    public static final transient String DATE = "event_date";
    public static final transient String VOLUME = "event_data_volume";
    public static final transient String ORDERS_QUANTITY = "event_orders_quantity";
    public static final transient String IS_WS_ACTIVE = "event_is_ws_active";
    public static final transient String INFO = "event_info";
    public static final transient String ORDERS = "event_orders";


    public static String getTableQuery() {
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                TYPE + " interger," +
                DATE + " long default 0," +
                VOLUME + " integer default 0," +
                ORDERS_QUANTITY + " integer default 0," +
                IS_WS_ACTIVE + " integer default 0," +
                ORDERS + " text ''," +
                INFO + " text ''" +
                ")";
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
     * Tagged with OrderSendEventType, whose int constants are the expected values; stored as a
     * plain int in the TYPE column.
     */
    @OrderSendEventType
    public int eventType;
    public long date;
    public int volume;
    public int ordersQuantity;
    /**
     * isWSActive is kept as 1 or 0: getContentValues writes 1 for true, and setBy treats any value
     * above 0 as true, so 1 reads back as true and 0 as false.
     */
    public boolean isWSActive;
    public String info;
    public String orders;

    public OrderSendEvent() {

        eventType = OrderSendEventType.START_BUTTON;
        // The time is taken in milliseconds since the epoch at construction, so an event is
        // stamped when it is created, not when it is saved.
        date = System.currentTimeMillis();
        volume = 0;
        ordersQuantity = 0;
        isWSActive = false;
        info = "";
        orders = "";
    }


    @Override
    public OrderSendEvent setBy(SmartCursor cur) {

        // On a false cur.prepare(), the fields keep their constructor or earlier values.
        if (cur.prepare()) {
            super.setBy(cur);

            eventType = cur.getInt(TYPE);
            date = cur.getLong(DATE);
            volume = cur.getInt(VOLUME);
            ordersQuantity = cur.getInt(ORDERS_QUANTITY);
            isWSActive = cur.getInt(IS_WS_ACTIVE) > 0;
            info = cur.getString(INFO);
            orders = cur.getString(ORDERS);
        }

        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(TYPE, eventType);
        cv.put(DATE, date);
        cv.put(VOLUME, volume);
        cv.put(ORDERS_QUANTITY, ordersQuantity);
        cv.put(IS_WS_ACTIVE, isWSActive ? 1 : 0);
        cv.put(INFO, info);
        cv.put(ORDERS, orders);

        excludeColumns(cv, excludeColumns);

        return cv;
    }
}
