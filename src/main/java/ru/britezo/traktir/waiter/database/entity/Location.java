/*
 * Holds a location record keyed by a server code, with a name, a group id, flags for one-order and
 * for group, and a marker id and type. It converts the record between the locations table, a
 * cursor, ContentValues and a Parcel. Booleans are kept as integer 0/1 in SQL and as single bytes
 * in the Parcel, so each pair of converters must encode and decode them the same way.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Location extends Entity implements Parcelable {

    public static final transient String TABLE = "locations";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
    public static final transient String TR_ID = "loc_tr_id";
    public static final transient String NAME = "loc_name";
    public static final transient String GROUP_ID = "loc_group_id";
    public static final transient String ONE_ORDER = "loc_one_ord";
    public static final transient String IS_GROUP = "loc_is_gr";
    public static final transient String MARKER_ID = "loc_marker_id";
    public static final transient String MARKER_TYPE = "loc_marker_type";

    /**
     * Gson maps this from table_code, the same JSON key that Order uses for its location field.
     */
    @SerializedName("table_code")
    public long trId = 0;

    @SerializedName("table_name")
    public String name = "";
    @SerializedName("group_id")
    public long groupId = 0;
    @SerializedName("one_order")
    public boolean oneOrder = false;
    @SerializedName("is_group")
    public boolean isGroup = false;

    @SerializedName("marker_id")
    public String markerId = "";
    @SerializedName("marker_type")
    public String markerType = "";

    public Location() {}

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public static String getTableQuery() {
        // Numeric columns default to 0, and the two flags are stored in integer columns as 0/1
        // because SQLite has no boolean type.
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                TR_ID + " long default 0," +
                NAME + " text \'\'," +
                ONE_ORDER + " integer default 0," +
                GROUP_ID + " integer default 0," +
                IS_GROUP + " integer default 0," +
                MARKER_ID + " text \'\',"+
                MARKER_TYPE + " text \'\')";
    }


    /**
     * Because this constructor is private, outside code builds instances from a Parcel only
     * through CREATOR. Fields are read in writeToParcel's order, and each flag is rebuilt from one
     * byte, where any non-zero value means true.
     */
    private Location(Parcel in) {
        super(in);
        trId = in.readLong();
        name = in.readString();
        groupId = in.readLong();
        oneOrder = in.readByte() != 0;
        isGroup = in.readByte() != 0;
        markerId = in.readString();
        markerType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(trId);
        dest.writeString(name);
        dest.writeLong(groupId);
        // Each flag takes one byte, 1 for true and 0 for false, which the constructor's readByte()
        // != 0 checks turn back into booleans.
        dest.writeByte(oneOrder ? (byte) 1 : (byte) 0);
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(markerId);
        dest.writeString(markerType);
    }

    public static final transient Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public Location setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            trId = cur.getLong(TR_ID);
            name = cur.getString(NAME);
            groupId = cur.getLong(GROUP_ID);
            // getBoolean reads the flags back from the 0/1 integers that getContentValues writes.
            isGroup = cur.getBoolean(IS_GROUP);
            oneOrder = cur.getBoolean(ONE_ORDER);
            markerId = cur.getString(MARKER_ID);
            markerType = cur.getString(MARKER_TYPE);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(TR_ID, trId);
        cv.put(NAME, name);
        // Flags are written as 1 or 0 to match the integer columns declared in getTableQuery.
        cv.put(ONE_ORDER, oneOrder ? 1 : 0);
        cv.put(GROUP_ID, groupId);
        cv.put(IS_GROUP, isGroup ? 1 : 0);
        cv.put(MARKER_ID, markerId);
        cv.put(MARKER_TYPE, markerType);

        // Removal comes last, so any listed column, whether from the base class or this class, is
        // dropped from the result.
        excludeColumns(cv, excludeColumns);

        return cv;
    }
}
