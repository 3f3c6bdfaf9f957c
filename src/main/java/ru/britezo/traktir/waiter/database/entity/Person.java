/*
 * Maps a person row of the personal table (id, name, PIN hash, numeric permission, menu type and
 * marker) to and from SmartCursor rows, ContentValues and Gson JSON. A separate UserPermission
 * object exists only in memory: it is transient and has no column. setBy(Person) carries it over,
 * and setPermissions replaces it. getKeySelection matches rows by trId.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Person extends Entity {
	
	public static final transient String TABLE = "personal";
	public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
	
	public static final transient String TR_ID = "pers_tr_id";
	public static final transient String NAME = "pers_name";
	public static final transient String PIN_HASH = "pers_pin_hash";
	public static final transient String PERMISSION = "pers_prmssn";
	/**
	 * Unlike the other constants, this column name has no pers_ prefix.
	 */
	public static final transient String MENU_TYPE = "menu_type";
	public static final transient String MARKER_ID = "pers_marker_id";
	public static final transient String MARKER_TYPE = "pers_marker_type";
	@SerializedName(value="fo_code")
	public long trId = 0;
	public String name = "";
	@SerializedName("employee_pin_hash")
	public String pinHash = "";

	@SerializedName("permission")
	public long permission = 0;

	@SerializedName("menu_type")
	public long menuType = 1;

	@SerializedName("marker_id")
	public String markerId = "";

	@SerializedName("marker_type")
	public String markerType = "";

	/**
	 * Never written to the table or to JSON. It is separate from the numeric permission field, and
	 * nothing here derives one from the other.
	 */
	private transient UserPermission permissions = new UserPermission();
	
	public static String getTableQuery(){
		StringBuilder sb = new StringBuilder();
		sb.append("create table " + TABLE + " (");
		sb.append("_id integer primary key on conflict replace autoincrement,");
		sb.append(TR_ID + " long default 0,");
		sb.append(NAME + " text default '',");
		sb.append(PIN_HASH + " text default '',");
		sb.append(MENU_TYPE + " long default 0,");
		sb.append(PERMISSION + " long default 0,");
		sb.append(MARKER_ID + " text default ''," );
		sb.append(MARKER_TYPE + " text default ''" );

		sb.append(")");
		return sb.toString();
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
	public Person setBy(SmartCursor cur){
		if (cur.prepare()) {
			super.setBy(cur);
			trId = cur.getLong(TR_ID);
			name = cur.getString(NAME);
			pinHash = cur.getString(PIN_HASH);
			permission = cur.getLong(PERMISSION);
			menuType = cur.getLong(MENU_TYPE);
			markerId = cur.getString(MARKER_ID);
			markerType = cur.getString(MARKER_TYPE);
		}
		return this;
	}
	
	@Override
	public ContentValues getContentValues(String... excludeColumns){
		ContentValues cv = super.getContentValues(excludeColumns);
		cv.put(TR_ID, trId);
		cv.put(NAME, name);
		cv.put(PIN_HASH, pinHash);
		cv.put(PERMISSION, permission);
		cv.put(MENU_TYPE, menuType);
		cv.put(MARKER_ID, markerId);
		cv.put(MARKER_TYPE, markerType);

		excludeColumns(cv, excludeColumns);
		return cv;
	}
	
	/**
	 * Copies every field, and passes the other person's permissions into this person's own
	 * UserPermission through its setBy instead of taking over the reference.
	 */
	public Person setBy(Person person){
		super.setBy(person);
		trId = person.trId;
		name = person.name;
		pinHash = person.pinHash;
		permission = person.permission;
		permissions.setBy(person.getPermissions());
		menuType = person.menuType;
		markerId = person.markerId;
		markerType = person.markerType;
		return this;
	}

	@Override
	public String getKeySelection() {
		return TR_ID + "=" + trId;
	}

	/**
	 * Replaces the reference, so later changes to the passed object show up here.
	 */
	public void setPermissions(UserPermission permission) {
		this.permissions = permission;
	}

	public UserPermission getPermissions() {
		return permissions;
	}

}
