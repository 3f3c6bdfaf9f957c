/*
 * Maps one discount row of the ord_disc table. Each column constant is the table name plus a
 * suffix. setBy fills the fields from a SmartCursor, and getContentValues turns them back into
 * ContentValues for the content provider URI. Gson reads name, value and manual from the JSON keys
 * Text, Value and Manual.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class OrderDiscount extends Entity {
	public static final transient String TABLE = "ord_disc";
	public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

	public static final transient String ORDER_ID = TABLE + "_ord_id";
	public static final transient String NAME = TABLE + "_name";
	public static final transient String VALUE = TABLE + "_value";
	public static final transient String MANUAL = TABLE + "_mnl";

	/**
	 * Transient, so Gson neither reads nor writes it. It is filled only from the cursor or by
	 * direct assignment.
	 */
	public transient long orderId = 0; 
	@SerializedName("Text")
	public String name = "";
	@SerializedName("Value")
	public String value = "";
	@SerializedName("Manual")
	public String manual = ""; 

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
		sb.append(NAME + " text default '',");
		sb.append(VALUE + " text default '',");
		sb.append(MANUAL + " text default ''");

		sb.append(")");
		return sb.toString();
	}

	@Override
	public OrderDiscount setBy(SmartCursor cur) {
		// When prepare() returns false, the object keeps its current values and is still returned.
		if (cur.prepare()) {
			super.setBy(cur);
			orderId = cur.getLong(ORDER_ID);
			name = cur.getString(NAME);
			value = cur.getString(VALUE);
			manual = cur.getString(MANUAL);
		}
		return this;
	}

	@Override
	public ContentValues getContentValues(String... excludeColumns){
		ContentValues cv = super.getContentValues(excludeColumns);
		cv.put(ORDER_ID, orderId);
		cv.put(NAME, name);
		cv.put(VALUE, value);
		cv.put(MANUAL, manual);

		// Exclusion runs after all the puts, so a listed column is dropped even though it was just
		// added above.
		excludeColumns(cv, excludeColumns);
		return cv;
	}

}
