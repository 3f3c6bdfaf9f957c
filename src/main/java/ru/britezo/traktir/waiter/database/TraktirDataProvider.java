/*
 * Exposes the DBHelper database through ContentResolver calls. Reads go to the CPQuery that
 * QueryFactory picks for the Uri, while writes map the Uri to a table name and call SQLiteDatabase
 * directly. A Uri with no table name makes insert return null and makes delete and update return
 * 0.
 */
package ru.britezo.traktir.waiter.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import ru.britezo.traktir.waiter.database.cp_queries.CPQuery;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.database.entity.Product;

public class TraktirDataProvider extends ContentProvider {

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Constructing DBHelper opens the database at once, so any schema creation or upgrade
        // happens while the provider starts.
        dbHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        CPQuery query = QueryFactory.getQuery(uri);
        return query.execute(getContext(), dbHelper, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return QueryFactory.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri contentUri = null;
        String tableName = QueryFactory.getTableName(uri);
        if (tableName != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rowID = db.insert(tableName, null, values);
            // rowID is -1 when the insert fails, so the returned Uri then ends in -1 rather than
            // being null.
            contentUri = ContentUris.withAppendedId(uri, rowID);
        }
        return contentUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = QueryFactory.getTableName(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All rows go into one transaction. setTransactionSuccessful is reached only if no
        // exception is thrown, and endTransaction in finally then commits, or otherwise rolls back
        // everything.
        db.beginTransaction();
        try {
            if(tableName == "products"){
                final Product product = new Product();
                // For products, the statement is compiled once from Product's insert text and
                // handed, together with all the values, to executeInsert.
                SQLiteStatement bindInsert = db.compileStatement(product.getBindInsertQuery());
                product.executeInsert(bindInsert, values);
            } else {
                for (ContentValues value : values) {
                    db.insert(tableName, null, value);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The result is the length of the input array, whatever each insert returned.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = QueryFactory.getTableName(uri);
        int count = 0;
        if (tableName != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            count = db.delete(tableName, selection, selectionArgs);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = QueryFactory.getTableName(uri);
        int count = 0;
        if (tableName != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            count = db.update(tableName, values, selection, selectionArgs);
        }
        return count;
    }
}
