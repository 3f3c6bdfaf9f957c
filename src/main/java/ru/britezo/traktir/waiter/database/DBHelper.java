/*
 * Owns the app's SQLite database file. Opening it either creates the tables on a fresh install or
 * migrates an older schema step by step. A writable handle is opened in the constructor and kept
 * for the helper's lifetime. The query, rawQuery, insert, delete and update wrappers all run
 * against that cached handle, and close() releases it along with the helper's own connection.
 * Table definitions come from each entity's getTableQuery, so this class only decides when each
 * table is created or rebuilt.
 */
package ru.britezo.traktir.waiter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.britezo.traktir.waiter.database.entity.Client;
import ru.britezo.traktir.waiter.database.entity.DeletionReason;
import ru.britezo.traktir.waiter.database.entity.Discount;
import ru.britezo.traktir.waiter.database.entity.Favorite;
import ru.britezo.traktir.waiter.database.entity.Guest;
import ru.britezo.traktir.waiter.database.entity.GuestType;
import ru.britezo.traktir.waiter.database.entity.ItemDeletion;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.MenuType;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderDiscount;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.PaymentType;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.entity.PrinterCommand;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.entity.Recommendation;
import ru.britezo.traktir.waiter.database.entity.Restaurant;
import ru.britezo.traktir.waiter.database.entity.Specificity;
import ru.britezo.traktir.waiter.database.entity.SyncAttempt;
import ru.britezo.traktir.waiter.database.entity.UserPermission;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEvent;
import ru.britezo.traktir.waiter.preferences.PrefManager;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Version the framework compares with the one stored in the file; raising it makes the next
     * open call onUpgrade, which needs a matching oldVersion block below.
     */
    private static String DB_NAME = "mobile_waiter.db";
    private static int DB_VERSION = 15;
    /**
     * Writable handle opened once in the constructor and shared by the wrapper methods below.
     */
    private SQLiteDatabase database;
    private Context context;


    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The context must be stored before getWritableDatabase, because that call can run
        // onUpgrade on the spot and onUpgrade reads this field; swapping the two lines would hand
        // PrefManager a null context.
        this.context = context.getApplicationContext();
        // Opening eagerly means onCreate or onUpgrade runs here, on the thread that builds the
        // helper, rather than on a later query.
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MenuType.getTableQuery());
        db.execSQL(Person.getTableQuery());
        db.execSQL(Location.getTableQuery());
        db.execSQL(Message.getTableQuery());
        db.execSQL(Product.getTableQuery());
        db.execSQL(Specificity.getTableQuery());
        db.execSQL(Order.getTableQuery());
        db.execSQL(Recommendation.getTableQuery());
        db.execSQL(OrderItem.getTableQuery());
        db.execSQL(ItemSpecificity.getTableQuery());
        db.execSQL(OrderDiscount.getTableQuery());
        db.execSQL(UserPermission.getTableQuery());
        db.execSQL(Discount.getTableQuery());
        db.execSQL(PaymentType.getTableQuery());

        db.execSQL(Favorite.getTableQuery());

        db.execSQL(Restaurant.getTableQuery());
        db.execSQL(Client.getTableQuery());
        db.execSQL(DeletionReason.getTableQuery());
        db.execSQL(ItemDeletion.getTableQuery());
        db.execSQL(PrinterCommand.getTableQuery());

        db.execSQL(Guest.getTableQuery());
        db.execSQL(GuestType.getTableQuery());

        db.execSQL(OrderSendEvent.getTableQuery());

        db.execSQL(SyncAttempt.getTableQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL(PaymentType.getTableQuery());
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("drop table if exists ord_items");
            sqLiteDatabase.execSQL(OrderItem.getTableQuery());
            // item_spec keeps its structure and only loses its rows, alongside the rebuilt
            // ord_items.
            sqLiteDatabase.delete("item_spec", null, null);

            sqLiteDatabase.execSQL("drop table if exists messages");
            sqLiteDatabase.execSQL(Message.getTableQuery());
        }

        if (oldVersion < 4) {
            sqLiteDatabase.execSQL("drop table if exists orders");
            sqLiteDatabase.execSQL(Order.getTableQuery());
            // Each rebuild of orders in these blocks is paired with emptying ord_items and
            // item_spec, except at 11, where ord_items is dropped and rebuilt instead and
            // item_spec is left alone.
            sqLiteDatabase.delete("ord_items", null, null);
            sqLiteDatabase.delete("item_spec", null, null);
        }

        if (oldVersion < 5) {
            sqLiteDatabase.execSQL("drop table if exists products");
            sqLiteDatabase.execSQL(Product.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists orders");
            sqLiteDatabase.execSQL(Order.getTableQuery());
            sqLiteDatabase.delete("ord_items", null, null);
            sqLiteDatabase.delete("item_spec", null, null);

            sqLiteDatabase.execSQL("drop table if exists user_permis");
            sqLiteDatabase.execSQL(UserPermission.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists personal");
            sqLiteDatabase.execSQL(Person.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists ord_disc");
            sqLiteDatabase.execSQL(OrderDiscount.getTableQuery());

            sqLiteDatabase.execSQL(Favorite.getTableQuery());
        }

        if (oldVersion < 6) {
            sqLiteDatabase.execSQL("drop table if exists locations");
            sqLiteDatabase.execSQL(Location.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists personal");
            sqLiteDatabase.execSQL(Person.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists orders");
            sqLiteDatabase.execSQL(Order.getTableQuery());
            sqLiteDatabase.delete("ord_items", null, null);
            sqLiteDatabase.delete("item_spec", null, null);

            sqLiteDatabase.execSQL(Client.getTableQuery());
            sqLiteDatabase.execSQL(Restaurant.getTableQuery());
        }

        if (oldVersion < 7) {
            sqLiteDatabase.execSQL("drop table if exists orders");
            sqLiteDatabase.execSQL(Order.getTableQuery());
            sqLiteDatabase.delete("ord_items", null, null);
            sqLiteDatabase.delete("item_spec", null, null);
        }

        if (oldVersion < 8) {
            sqLiteDatabase.execSQL("drop table if exists restaurant");
            sqLiteDatabase.execSQL(Restaurant.getTableQuery());
        }

        if (oldVersion < 9) {
            sqLiteDatabase.execSQL("drop table if exists ord_items");
            sqLiteDatabase.execSQL(OrderItem.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists user_permis");
            sqLiteDatabase.execSQL(UserPermission.getTableQuery());

            sqLiteDatabase.execSQL(DeletionReason.getTableQuery());
            sqLiteDatabase.execSQL(ItemDeletion.getTableQuery());
            sqLiteDatabase.execSQL(PrinterCommand.getTableQuery());
        }

        if (oldVersion < 10) {
            sqLiteDatabase.execSQL("drop table if exists ord_items");
            sqLiteDatabase.execSQL(OrderItem.getTableQuery());
        }

        if (oldVersion < 11) {
            sqLiteDatabase.execSQL("drop table if exists orders");
            sqLiteDatabase.execSQL(Order.getTableQuery());

            // The old guests table is dropped and the Client table created here; the Guest table
            // is created later in this same block.
            sqLiteDatabase.execSQL("drop table if exists guests");
            sqLiteDatabase.execSQL(Client.getTableQuery());

            sqLiteDatabase.execSQL("drop table if exists ord_items");
            sqLiteDatabase.execSQL(OrderItem.getTableQuery());

            sqLiteDatabase.execSQL(Guest.getTableQuery());

            sqLiteDatabase.execSQL(GuestType.getTableQuery());
        }

        if (oldVersion < 12) {
            sqLiteDatabase.execSQL(OrderSendEvent.getTableQuery());
        }

        if (oldVersion < 13) {
            // Drops app_event and runs the OrderSendEvent statement again, so a database below 12
            // goes through both the 12 and the 13 steps.
            sqLiteDatabase.execSQL("drop table if exists app_event");
            sqLiteDatabase.execSQL(OrderSendEvent.getTableQuery());
        }
        if (oldVersion < 14) {
            sqLiteDatabase.execSQL(SyncAttempt.getTableQuery());
        }
        if (oldVersion < 15) {
            sqLiteDatabase.execSQL("drop table if exists products");
            sqLiteDatabase.execSQL(Product.getTableQuery());
        }

        // Runs after every upgrade, whatever the versions, and stores 0L as the update date once
        // all schema steps are done.
        PrefManager prefs = new PrefManager(context);
        prefs.setDateUpdate(0L);
    }

    @Override
    public synchronized void close() {
        // The cached handle is closed first, then the superclass closes its own reference;
        // afterwards isClosed reports true.
        if (database != null) database.close();
        super.close();
    }

    /**
     * These wrappers go straight to the handle opened in the constructor, not to
     * getWritableDatabase, so they follow that handle's open or closed state.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; with a null second argument,
     * an empty ContentValues cannot produce a row.
     */
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    /**
     * True when no handle was ever set or the cached one has since been closed.
     */
    public boolean isClosed() {
        return database == null || !database.isOpen();
    }
}
