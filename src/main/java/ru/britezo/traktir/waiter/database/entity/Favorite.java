/*
 * Keeps a favorite bound to a person's pin hash, with an active flag, plus the sync columns that
 * SyncEntity defines under the favs_ prefix. Gson fills pinHash and trId from JSON. setBy and
 * getContentValues map the favorites table. The Parcel constructor and writeToParcel carry the
 * same fields in the same order after the base fields.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;

public class Favorite extends SyncEntity {

    public static final transient String TABLE = "favorites";
    public static final transient String COLUMN_PREFIX = "favs_";
    public static final transient String TYPE = COLUMN_PREFIX + "tp";
    public static final transient String PIN_HASH = COLUMN_PREFIX + "pn_hsh";
    public static final transient String ACTIVE = COLUMN_PREFIX + "active";
    public static final transient String TR_ID = COLUMN_PREFIX + "id";

    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public Boolean active = true;
    /**
     * Transient, so JSON never sets the type; it comes only from the table or a Parcel. active
     * starts true for a new object.
     */
    public transient String type = "";
    public @SerializedName("pin_hash")
    String pinHash = "";
    public @SerializedName("fo_code")
    long trId = 0;

    /**
     * Supplies favs_, the same prefix the column constants here use.
     */
    @Override
    protected String getEntityPrefix() {
        return COLUMN_PREFIX;
    }

    public Favorite() {
        super();
    }

    /**
     * Must read in the exact order writeToParcel writes: base fields, then active as a byte, type,
     * pinHash and trId.
     */
    public Favorite(Parcel in) {
        super(in);
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        this.active = in.readByte() != 0;
        this.type = in.readString();
        this.pinHash = in.readString();
        this.trId = in.readLong();
    }

    @Override
    public Favorite setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            active = cur.getBoolean(Favorite.ACTIVE);
            type = cur.getString(Favorite.TYPE);
            pinHash = cur.getString(Favorite.PIN_HASH);
            trId = cur.getLong(Favorite.TR_ID);
        }
        return this;
    }

    public static final transient Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.type);
        dest.writeString(this.pinHash);
        dest.writeLong(this.trId);
    }

    /**
     * The sync column names come from instance methods, so a throwaway Favorite is built only to
     * ask for them.
     */
    public static String getTableQuery() {
        final Favorite staticFavorite = new Favorite();
        return "create table " + TABLE + " ("
                + ID + " integer primary key on conflict replace autoincrement,"
                + ACTIVE + " integer default 0,"
                + TYPE + " text default '',"
                + PIN_HASH + " long default 0,"
                + TR_ID + " long default 0,"
                + staticFavorite.getColumnSyncInfo() + " text default '',"
                + staticFavorite.getColumnSyncStatus() + " int default 0,"
                + staticFavorite.getColumnSyncDate() + " long default 0"
                + " )";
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
    public ContentValues getContentValues(String... excludeColumns) {
        // Calls the base without exclusions, then applies them once at the end to the full set,
        // base columns included.
        ContentValues cv = super.getContentValues();

        cv.put(ACTIVE, active);
        cv.put(TYPE, type);
        cv.put(PIN_HASH, pinHash);
        cv.put(TR_ID, trId);

        return excludeColumns(cv, excludeColumns);
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Only the pin hash is copied; trId, type and active keep their values.
     */
    public void setPerson(Person person) {
        this.pinHash = person.pinHash;
    }
}
