/*
 * Lets a type supply its insert SQL and bind arrays of ContentValues rows into a compiled
 * SQLiteStatement.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;

public interface BindInsert {

    String getBindInsertQuery();

    void executeInsert(SQLiteStatement sqLiteStatement, ContentValues[] cv);

}
