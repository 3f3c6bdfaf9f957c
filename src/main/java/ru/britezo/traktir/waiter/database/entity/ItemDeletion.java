/*
 * Records how much of an order item was removed and for which reason. itemUniqId links to the
 * item, deletionId holds the reason id from JSON "reason", and count holds the amount removed. The
 * record is stored in item_deletion and parcelled field by field after the base id. Gson sees only
 * reason and count, because itemUniqId is transient.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class ItemDeletion extends Entity {

    public static final transient String TABLE = "item_deletion";
    public static final transient String ITEM_UNIQ_ID = TABLE + "_item_uniq_id";
    public static final transient String DELETION_ID = TABLE + "_del_id";
    public static final transient String COUNT = TABLE + "_count";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public transient String itemUniqId = "";
    public @SerializedName("reason")
    long deletionId = 0;
    /**
     * Float, so fractional amounts such as 0.5 are kept; the column is declared float too.
     */
    public float count = 0;

    public ItemDeletion() {
    }

    /**
     * Protected, so other code builds instances through CREATOR. Reads in writeToParcel's order:
     * id, itemUniqId, deletionId, count.
     */
    protected ItemDeletion(Parcel in) {
        super(in);
        this.itemUniqId = in.readString();
        this.deletionId = in.readLong();
        this.count = in.readFloat();
    }

    public static final transient Parcelable.Creator<ItemDeletion> CREATOR = new Parcelable.Creator<ItemDeletion>() {
        @Override
        public ItemDeletion createFromParcel(Parcel source) {
            return new ItemDeletion(source);
        }

        @Override
        public ItemDeletion[] newArray(int size) {
            return new ItemDeletion[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.itemUniqId);
        dest.writeLong(this.deletionId);
        dest.writeFloat(this.count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public static String getTableQuery() {
        return "create table " + TABLE + " ("
                + ID + " integer primary key on conflict replace autoincrement,"
                + ITEM_UNIQ_ID + " text default '',"
                + DELETION_ID + " long default 0,"
                + COUNT + " float default 0" + ")";
    }

    @Override
    public ItemDeletion setBy(SmartCursor cur) {
        // Only a prepared cursor changes the fields; otherwise the defaults or earlier values
        // remain.
        if (cur.prepare()) {
            super.setBy(cur);
            itemUniqId = cur.getString(ITEM_UNIQ_ID);
            deletionId = cur.getLong(DELETION_ID);
            count = cur.getFloat(COUNT);
        }
        return this;
    }

    /**
     * Exclusion runs in the base and once more here, so any column can be dropped. Dropping _id
     * lets SQLite assign the autoincrement key.
     */
    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);
        cv.put(ITEM_UNIQ_ID, itemUniqId);
        cv.put(DELETION_ID, deletionId);
        cv.put(COUNT, count);
        return excludeColumns(cv, excludeColumns);
    }
}
