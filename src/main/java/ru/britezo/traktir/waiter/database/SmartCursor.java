package ru.britezo.traktir.waiter.database;

import android.database.Cursor;

/**
 * Reads a cursor's columns by name. A column that is not in the projection, or is NULL, reads as
 * its default (0, false, ""), and a null cursor reads as an empty one.
 */
public class SmartCursor {
    private final Cursor cursor;

    public SmartCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Makes a row current: moves to the first row when the cursor is still before it, and never
     * moves off a current row.
     *
     * @return true when a row can be read
     */
    public boolean prepare() {
        if (cursor == null || cursor.getCount() == 0 || cursor.isAfterLast()) {
            return false;
        }
        return !cursor.isBeforeFirst() || cursor.moveToFirst();
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    public int getColumnIndex(String column) {
        return cursor == null ? -1 : cursor.getColumnIndex(column);
    }

    public int getInt(int index) {
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    public String getString(String column) {
        return getString(column, "");
    }

    public String getString(String column, String defaultValue) {
        int index = getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    public int getInt(String column) {
        return getInt(getColumnIndex(column));
    }

    public long getLong(String column) {
        int index = getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    public float getFloat(String column) {
        int index = getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0f : cursor.getFloat(index);
    }

    public boolean getBoolean(String column) {
        return getInt(column) != 0;
    }

    /**
     * @return the column's value in every row, from the first
     */
    public long[] getLongArray(String column) {
        long[] values = new long[getCount()];
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                values[i++] = getLong(column);
            } while (cursor.moveToNext());
        }
        return values;
    }
}
