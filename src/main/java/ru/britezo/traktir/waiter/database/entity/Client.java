/*
 * Maps one client record between Gson JSON, the clients SQLite table and its content Uri.
 * setBy(SmartCursor) reads a row, getContentValues builds one, and setBy(Client) copies another
 * instance. The create statement and both conversion methods share the column constants, so
 * renaming a column means changing all three.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Client extends Entity {

    public static final transient String TABLE = "clients";
    public static final transient String TR_ID = "client_tr_id";
    public static final transient String NAME = "client_name";
    public static final transient String MARKER_ID = "client_marker_id";
    public static final transient String MARKER_TYPE = "client_marker_type";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    @SerializedName("fo_code")
    public long trId = 0;
    public String name = "";
    @SerializedName("marker_id")
    public String markerId = "";
    @SerializedName("marker_type")
    public String markerType = "";

    public static String getTableQuery() {
        return "create table " + TABLE + " ("
                + Client.ID + " integer primary key on conflict replace autoincrement,"
                + Client.TR_ID + " long default 0,"
                + Client.NAME + " text default '',"
                + Client.MARKER_ID + " text '',"
                + Client.MARKER_TYPE + " text '')";
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    /**
     * Fields change only when cur.prepare() returns true; otherwise the object comes back
     * untouched, still holding 0 and empty strings if it is fresh.
     */
    @Override
    public Client setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            trId = cur.getLong(TR_ID);
            name = cur.getString(NAME);
            markerId = cur.getString(MARKER_ID);
            markerType = cur.getString(MARKER_TYPE);
        }
        return this;
    }

    /**
     * The base puts _id and drops excluded names. This method then adds its own columns and runs
     * the exclusion again, so an excluded name such as NAME is removed whichever layer added it.
     */
    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(TR_ID, trId);
        cv.put(NAME, name);
        cv.put(MARKER_ID, markerId);
        cv.put(MARKER_TYPE, markerType);

        return excludeColumns(cv, excludeColumns);
    }

    /**
     * Copies the local _id too, so afterwards the target equals the source under Entity.equals.
     */
    public Client setBy(Client client) {
        super.setBy(client);
        this.trId = client.trId;
        this.name = client.name;
        this.markerId = client.markerId;
        this.markerType = client.markerType;
        return this;
    }
}
