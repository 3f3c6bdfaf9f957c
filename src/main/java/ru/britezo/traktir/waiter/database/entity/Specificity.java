/*
 * Describes a dish specificity or a group of them: a code, name, gravity, flags and an active
 * status. Gson fills it from server JSON through the annotated keys. setBy and getContentValues
 * move the same fields to and from the spec table, with booleans kept as 0 or 1 integers.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Specificity extends Entity {

    public static final transient String TABLE = "spec";

    public static final transient String TR_ID = "tr_id";
    public static final transient String NAME = "spec_name";
    public static final transient String GRAVITY = "spec_grav";
    public static final transient String ONE_GROUP = "spec_one_gr";
    public static final transient String REPEAT = "spec_rep";
    public static final transient String IS_GROUP = "spec_is_gr";
    public static final transient String GROUP_ID = "spec_gr_id";
    public static final transient String IS_COMMON = "spec_is_com";
    public static final transient String STATUS = "spec_stat";

    /**
     * These values are what status holds, and they are stored as is in the status column.
     */
    public static final transient int STATUS_ACTIVE = 1;
    public static final transient int STATUS_INACTIVE = 0;

    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    /**
     * Here the JSON keys differ from the field names. name, gravity and repeat have no annotation,
     * so they are read from keys equal to their field names.
     */
    @SerializedName("fo_code")
    public String trId;
    @SerializedName("group_id")
    public String groupId;
    @SerializedName("one_group")
    public boolean oneInGroup;
    @SerializedName("is_group")
    public boolean isGroup;
    @SerializedName("common")
    public boolean isCommon;
    @SerializedName("active")
    public int status;
    public String name;
    public int gravity;
    public boolean repeat;

    /**
     * Only the text fields and status are set, and status starts at STATUS_INACTIVE. gravity and
     * the flags keep the Java defaults of 0 and false, which match their column defaults.
     */
    public Specificity(){
        trId = "";
        name = "";
        groupId = "";
        status  = STATUS_INACTIVE;
    }

    /**
     * GRAVITY is declared as int, which SQLite treats the same as integer. The flag columns hold
     * the 0 or 1 that getContentValues writes.
     */
    public static String getTableQuery() {
        return "create table " + TABLE + " (" + BaseColumns._ID
                + " integer primary key on conflict replace autoincrement,"
                + TR_ID + " text default '',"
                + NAME + " text default '',"
                + GRAVITY + " int default 0,"
                + ONE_GROUP + " integer default 0,"
                + REPEAT + " integer default 0,"
                + IS_GROUP + " integer default 0,"
                + GROUP_ID + " text default '',"
                + IS_COMMON + " integer default 0,"
                + STATUS + " integer default 1"
                + ")";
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
    public Specificity setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);
            trId = cur.getString(TR_ID);
            name = cur.getString(NAME);
            gravity = cur.getInt(GRAVITY);
            oneInGroup = cur.getBoolean(ONE_GROUP);
            repeat = cur.getBoolean(REPEAT);
            isGroup = cur.getBoolean(IS_GROUP);
            groupId = cur.getString(GROUP_ID);
            isCommon = cur.getBoolean(IS_COMMON);
            status = cur.getInt(STATUS);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        final ContentValues cv = super.getContentValues(excludeColumns);
        cv.put(TR_ID, trId);
        cv.put(NAME, name);
        cv.put(GRAVITY, gravity);
        cv.put(ONE_GROUP, oneInGroup ? 1 : 0);
        cv.put(REPEAT, repeat ? 1 : 0);
        cv.put(IS_GROUP, isGroup ? 1 : 0);
        cv.put(GROUP_ID, groupId);
        cv.put(IS_COMMON, isCommon ? 1 : 0);
        cv.put(STATUS, status);
        excludeColumns(cv, excludeColumns);
        return cv;
    }
}
