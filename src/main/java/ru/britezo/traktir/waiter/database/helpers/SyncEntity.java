/*
 * Base for entities that track their synchronization with the server through a status, a date and
 * an info text. Each subclass supplies a column prefix, and the three column names are built from
 * it, so one base class can serve tables with differently named sync columns. The fields move
 * through cursors, ContentValues and Parcels. The Parcel constructor must read them in the order
 * writeToParcel writes them: info, status, date.
 */
package ru.britezo.traktir.waiter.database.helpers;

import android.content.ContentValues;
import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.entity.Entity;

public abstract class SyncEntity extends Entity {

    public static final transient int STATUS_SYNC_OK = 0;
    public static final transient int STATUS_SYNC_REQUIRED = 1;
    public static final transient int STATUS_SYNC_PENDING = 2;
    public static final transient int STATUS_SYNC_ERROR = 3;

    protected SyncEntity() {

    }

    protected abstract String getEntityPrefix();
    public static final transient String SYNC_STATUS = "sync_stat";
    public static final transient String SYNC_DATE = "sync_date";
    public static final transient String SYNC_INFO = "sync_info";


    /**
     * With a prefix of "ord_" this returns "ord_sync_stat"; the name is rebuilt on each call, so
     * getEntityPrefix must return the same value every time.
     */
    public String getColumnSyncStatus() {
        return getEntityPrefix() + SYNC_STATUS;
    }

    public String getColumnSyncDate() {
        return getEntityPrefix() + SYNC_DATE;
    }

    public String getColumnSyncInfo() {
        return getEntityPrefix() + SYNC_INFO;
    }


    /**
     * New objects start as STATUS_SYNC_REQUIRED with syncDate 0, since the field initializer
     * bypasses setSyncStatus and its time stamp.
     */
    @SerializedName("sync_status")
    public int syncStatus = STATUS_SYNC_REQUIRED;

    @SerializedName("sync_date")
    public long syncDate = 0;

    @SerializedName("info")
    public String syncInfo = "";


    /**
     * Puts the required status and the current time into cv for a caller building its own update,
     * without changing this object's fields.
     */
    public void appendContentValuesReguiredStatus(ContentValues cv) {
        cv.put(getColumnSyncStatus(), STATUS_SYNC_REQUIRED);
        cv.put(getColumnSyncDate(), AppManager.getCurrentTime());
    }

    protected SyncEntity(Parcel in) {
        super(in);

        syncInfo = in.readString();
        syncStatus = in.readInt();
        syncDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeString(syncInfo);
        parcel.writeInt(syncStatus);
        parcel.writeLong(syncDate);
    }

    public void setSyncStatus(int newSyncStatus) {
        syncStatus = newSyncStatus;

        // STATUS_SYNC_OK clears syncDate to 0 and STATUS_SYNC_REQUIRED stamps the current time;
        // PENDING, ERROR and any other value keep the previous date.
        switch (syncStatus) {
            case STATUS_SYNC_OK:
                syncDate = 0;
                break;

            case STATUS_SYNC_REQUIRED:
                syncDate = System.currentTimeMillis();
                break;
        }
    }

    @Override
    public Entity setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);

            syncInfo = cur.getString(getColumnSyncInfo());
            syncStatus = cur.getInt(getColumnSyncStatus());
            syncDate = cur.getLong(getColumnSyncDate());
        }

        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(getColumnSyncInfo(), syncInfo);
        cv.put(getColumnSyncStatus(), syncStatus);
        cv.put(getColumnSyncDate(), syncDate);

        return cv;

    }


    public int getSyncStatus() {
        return syncStatus;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public String getSyncInfo() {
        return syncInfo;
    }
}
