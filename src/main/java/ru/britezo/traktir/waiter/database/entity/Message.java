/*
 * Stores a message (time, title, body, type, read status and an order id) in the messages table
 * and converts it to and from a cursor and ContentValues. As a SyncEntity, its table also has sync
 * info, sync status and sync date columns, whose names come from SyncEntity methods, and
 * getEntityPrefix supplies the mes_ prefix to the base class. setStatus marks the row for
 * synchronisation whenever the status actually changes.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;

public class Message extends SyncEntity {
    /**
     * New instances start at STATUS_NEW, which equals the column default of 0.
     */
    public static final transient int
            STATUS_NEW = 0,
            STATUS_UNREAD = 1,
            STATUS_READ = 2,
            STATUS_HIDE = 3;

    /**
     * Type codes run from 1 to 8, with -1 for an internal order error, so the type column default
     * of 0 matches none of them.
     */
    public static final transient int
            TYPE_OTHER = 1,
            TYPE_READY = 2,
            TYPE_STAFF = 3,
            TYPE_ORDER_ADD = 4,
            TYPE_CALL = 5,
            TYPE_BILL = 6,
            TYPE_STOP_LIST_PLUS = 7,
            TYPE_STOP_LIST_MINUS = 8,
            TYPE_INTERNAL_ORDER_ERROR = -1;

    public static final transient String TABLE = "messages";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public static final String COLUMN_PREFIX = "mes_";
    public static final transient String DATE = "mes_date";
    public static final transient String TITLE = "mes_title";
    public static final transient String BODY = "mes_body";
    public static final transient String TYPE = "mes_type";
    public static final transient String STATUS = "mes_stat";
    public static final transient String ORDER_ID = "mes_order_id";

    /**
     * Gson maps this from the JSON key time.
     */
    @SerializedName("time")
    public long date;
    public String title = "";
    public String body = "";
    public int type;
    public int status = STATUS_NEW;
    /**
     * Gson maps this from fo_id, the same JSON key that Order uses for its trId.
     */
    @SerializedName("fo_id")
    public long orderId = 0;

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    protected String getEntityPrefix() {
        return COLUMN_PREFIX;
    }

    public static String getTableQuery() {
        // A throwaway instance is created because the sync column names come from instance methods
        // of SyncEntity.
        Message entity = new Message();
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                DATE + " long default 0," +
                TITLE + " text default \'\'," +
                BODY + " text default \'\'," +
                TYPE + " integer default 0," +
                STATUS + " integer default 0," +
                ORDER_ID + " integer default 0," +
                entity.getColumnSyncInfo() + " text default \'\',"+
                entity.getColumnSyncStatus() + " int default 0," +
                entity.getColumnSyncDate() + " long default 0 )";
    }

    @Override
    public Message setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            date = cur.getLong(DATE);
            title = cur.getString(TITLE);
            body = cur.getString(BODY);
            type = cur.getInt(TYPE);
            orderId = cur.getLong(ORDER_ID);

            status = cur.getInt(STATUS);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(DATE, date);
        cv.put(TITLE, title);
        cv.put(BODY, body);
        cv.put(TYPE, type);
        cv.put(ORDER_ID, orderId);

        cv.put(STATUS, status);

        excludeColumns(cv, excludeColumns);

        return cv;
    }

    /**
     * Only a real change sets the field, marks the row STATUS_SYNC_REQUIRED and returns true.
     * Passing the current value leaves the sync state alone and returns false.
     */
    public boolean setStatus(int status) {
        boolean changed = false;
        if(this.status != status) {
            changed = true;
            this.status = status;
            setSyncStatus(STATUS_SYNC_REQUIRED);
        }
        return changed;
    }
}
