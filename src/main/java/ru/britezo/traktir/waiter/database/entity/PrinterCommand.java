/*
 * Stores, per order id, a command sequence string and an integer status in the printer_commands
 * table. It converts them to and from SmartCursor rows, ContentValues and Parcels, and Gson fills
 * orderId from the JSON key order_id. Unlike PaymentType, its parcel form includes the base Entity
 * state, which is written first and read first.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class PrinterCommand extends Entity {

    public static final transient String TABLE = "printer_commands";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public static final transient String ORDER_ID = TABLE + "_ordr_id";
    public static final transient String COMMANDS_SEQUENCE = TABLE + "_sqnce";
    public static final transient String STATUS = TABLE + "_stts";

    private static final int STATUS_WORK = 0;
    private static final int STATUS_DONE = 1;
    private static final int STATUS_ERROR = -1;

    @SerializedName("order_id")
    public long orderId = 0;
    public String commandSequence = "";
    public int status = 0;

    public PrinterCommand() { }

    /**
     * Must read in the same order writeToParcel writes: base state through super, then orderId,
     * commandSequence and status.
     */
    protected PrinterCommand(Parcel in) {
        super(in);
        this.orderId = in.readLong();
        this.commandSequence = in.readString();
        this.status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state goes first so the Parcel constructor's super(in) reads it before these
        // fields.
        super.writeToParcel(dest, flags);

        dest.writeLong(this.orderId);
        dest.writeString(this.commandSequence);
        dest.writeInt(this.status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances from a Parcel through this creator and the protected constructor.
     */
    public static final Parcelable.Creator<PrinterCommand> CREATOR = new Parcelable.Creator<PrinterCommand>() {
        @Override
        public PrinterCommand createFromParcel(Parcel source) {
            return new PrinterCommand(source);
        }

        @Override
        public PrinterCommand[] newArray(int size) {
            return new PrinterCommand[size];
        }
    };

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    public static String getTableQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE + " (");
        sb.append("_id integer primary key on conflict replace autoincrement,");
        sb.append(ORDER_ID + " long default 0,");
        sb.append(COMMANDS_SEQUENCE + " text default '',");
        // The status column defaults to 0, the same as the field default.
        sb.append(STATUS + " integer default 0");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public PrinterCommand setBy(SmartCursor cur) {
        // When prepare() returns false, the fields keep their values and the object is returned as
        // is.
        if (cur.prepare()) {
            super.setBy(cur);
            orderId = cur.getLong(ORDER_ID);
            commandSequence = cur.getString(COMMANDS_SEQUENCE);
            status = cur.getInt(STATUS);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues(excludeColumns);
        cv.put(ORDER_ID, orderId);
        cv.put(COMMANDS_SEQUENCE, commandSequence);
        cv.put(STATUS, status);

        // Runs after the puts, so listed columns are dropped even though they were just added.
        excludeColumns(cv, excludeColumns);
        return cv;
    }
}
