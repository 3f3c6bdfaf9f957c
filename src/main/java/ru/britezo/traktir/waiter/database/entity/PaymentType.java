/*
 * Maps a payment type row of the pay_types table, holding trId and name, to and from SmartCursor
 * rows, ContentValues and Parcels. Gson fills trId from the JSON key fo_code.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class PaymentType extends Entity {

	public static final transient String TABLE = "pay_types";
	public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
	
	/**
	 * These column names start with pay_, not with the table name.
	 */
	public static final transient String TR_ID = "pay_tr_id";
	public static final transient String NAME = "pay_name";
	
	@SerializedName(value="fo_code")
	public long trId = 0;
	public String name = ""; 

    public PaymentType() {

    }

    /**
     * Reads only trId and name, in the order writeToParcel writes them. The base class is built
     * through its no-argument constructor, and none of its state comes from the parcel.
     */
    private PaymentType(Parcel in) {
        this.trId = in.readLong();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.trId);
        dest.writeString(this.name);
    }

    public static final transient Parcelable.Creator<PaymentType> CREATOR = new Parcelable.Creator<PaymentType>() {

        @Override
        public PaymentType createFromParcel(Parcel in) {
            return new PaymentType(in);
        }

        @Override
        public PaymentType[] newArray(int size) {
            return new PaymentType[size];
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
	
	public static String getTableQuery(){
		StringBuilder sb = new StringBuilder();
		sb.append("create table " + TABLE + " (");
		sb.append("_id integer primary key on conflict replace autoincrement,");
		sb.append(TR_ID + " long default 0,");
		sb.append(NAME + " text default ''");
		sb.append(")");
		return sb.toString();
	}
	
	@Override
	public PaymentType setBy(SmartCursor cur){
		// When prepare() returns false, the object is returned unchanged.
		if (cur.prepare()) {
			super.setBy(cur);
			trId = cur.getLong(TR_ID);
			name = cur.getString(NAME);
		}
		return this;
	}
	
	@Override
	public ContentValues getContentValues(String... excludeColumns){
		ContentValues cv = super.getContentValues(excludeColumns);
		cv.put(TR_ID, trId);
		cv.put(NAME, name);
		// Applied last, so excluded columns are removed even after the puts above.
		excludeColumns(cv, excludeColumns);
		return cv;
	}
	
}
