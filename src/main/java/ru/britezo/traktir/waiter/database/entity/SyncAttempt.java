/*
 * Maps one row of the sync_attempt table to an object with a date, an order id and an attempt
 * number, each defaulting to 0. setBy fills the fields from a cursor row and getContentValues
 * turns them back into column values; both rely on the same column constants as getTableQuery.
 * CONTENT_URI is the provider authority URI with the table name appended.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

/**
 * Класс для хранения дат последних попыток синхронизации с сервером
 */
public class SyncAttempt extends Entity {

    public static final transient String TABLE = "sync_attempt";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public static final transient String DATE = "attempt_date";
    public static final transient String ORDER_ID = "order_id";
    public static final transient String ATTEMPT_NUMBER = "attempt_number";

    public static String getTableQuery() {
        // Declaring _id on conflict replace makes an insert with an existing _id replace the old
        // row instead of failing.
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                DATE + " long default 0," +
                ORDER_ID + " long default 0," +
                ATTEMPT_NUMBER + " integer default 0" +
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

    public SyncAttempt() {
        super();
    }

    public long date;
    public long orderId;
    public int attemptNumber;

    @Override
    public SyncAttempt setBy(SmartCursor cur) {
        // When cur.prepare() returns false, no field is read and the object is returned with its
        // earlier values.
        if (cur.prepare()) {
            super.setBy(cur);

            date = cur.getLong(DATE);
            orderId = cur.getLong(ORDER_ID);
            attemptNumber = cur.getInt(ATTEMPT_NUMBER);
        }

        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(DATE, date);
        cv.put(ORDER_ID, orderId);
        cv.put(ATTEMPT_NUMBER, attemptNumber);

        excludeColumns(cv, excludeColumns);

        return cv;
    }
}
