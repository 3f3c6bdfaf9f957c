/*
 * Holds one set of user rights, filled either from server JSON through Gson, whose keys come from
 * the SerializedName annotations, or from a row of the user_permis table. The values go to the
 * database through getContentValues and come back through setBy(SmartCursor), which write and read
 * matching column constants. setBy(UserPermission) copies another instance, and setByDefault
 * resets the rights to a fixed starting set; both return this so calls can be chained. Two rights
 * are booleans, most are ints, and payments and discounts are kept as id strings.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

/**
 * Entity для хранения данных о правах пользователя
 */


public class UserPermission extends Entity {

    public static final transient String TABLE = "user_permis";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    /**
     * Each column name here must match one put in getContentValues and one read in setBy, or that
     * right is silently lost on the round trip.
     */
    public static final transient String FULL_ACCESS = "usr_prms_full_accs";
    public static final transient String ORDERS_ADD = "usr_prms_ord_add";
    public static final transient String ORDERS_ACCESS = "usr_prms_ord_accs";
    public static final transient String ORDER_ITEMS_ADD = "usr_prms_ord_items_add";
    public static final transient String TR_ID = "usr_prms_tr_id";

    public static final transient String OTHER_MENU = "usr_prms_othr_mnu";
    public static final transient String GUEST_SET = "usr_prms_gst_st";
    public static final transient String GUESTS_COUNT_SET = "usr_prms_gst_cnt_st";
    public static final transient String LOCATION_SET = "usr_prms_lctn_st";
    public static final transient String WAITER_SET = "usr_prms_wtr_st";

    public static final transient String DISCOUNTS_ADD = "usr_prms_disc_set";
    public static final transient String DISCOUNTS_CANCEL = "usr_prms_disc_cncl";
    public static final transient String PRIOR_CHECK_SET = "usr_prms_pr_chck_st";
    public static final transient String ITEM_DELETION = "usr_prms_itm_dltn";
    public static final transient String PAYMENTS_ACCESS = "usr_prms_pmnts";
    public static final transient String DISCOUNTS_ACCESS = "usr_prms_dscnts";


    /**
     * Rights columns get defaults of 0 or an empty string, so an insert that leaves a column out
     * still produces a row. As in the other tables, _id replaces an existing row on conflict.
     */
    public static String getTableQuery() {
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                TR_ID + " long default 0," +
                FULL_ACCESS + " integer default 0," +
                ORDERS_ADD + " integer default 0," +
                ORDERS_ACCESS + " integer default 0," +
                ORDER_ITEMS_ADD + " integer default 0," +
                OTHER_MENU + " integer default 0," +
                GUEST_SET + " integer default 0," +
                GUESTS_COUNT_SET + " integer default 0," +
                WAITER_SET + " integer default ''," +
                LOCATION_SET + " integer default 0," +
                DISCOUNTS_ADD + " integer default 0," +
                DISCOUNTS_CANCEL + " integer default 0," +
                PRIOR_CHECK_SET + " integer default 0," +
                ITEM_DELETION + " integer default 0," +
                PAYMENTS_ACCESS + " text default ''," +
                DISCOUNTS_ACCESS + " text default ''" +
                ")";
    }


    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    /**
     * JSON key id lands in trId, which is stored in the TR_ID column rather than in the row's _id.
     */
    @SerializedName("id")
    public long trId = 0;

    /**
     * Only fullAccess and ordersAdd are booleans; the other rights are ints, copied as they are
     * between JSON, object and column.
     */
    @SerializedName("fa")
    public boolean fullAccess = false;

    @SerializedName("p001")
    public boolean ordersAdd = false;

    @SerializedName("p002")
    public int ordersAccess = 0;

    @SerializedName("p003")
    public int orderItemsAdd = 0;

    @SerializedName("p005")
    public int otherMenu = 0;

    @SerializedName("p006")
    public int guestSet = 0;

    @SerializedName("p007")
    public int guestCountSet = 0;

    @SerializedName("p008")
    public int locationSet = 0;

    @SerializedName("p009")
    public int waiterSet = 0;

    @SerializedName("p010")
    public int discountsSet = 0;

    @SerializedName("p011")
    public int discountsCancel = 0;

    @SerializedName("p012")
    public int priorCheckSet = 0;

    /**
     * itemDeletion reads JSON key p004 although it is declared after p012, so the keys do not
     * follow field order.
     */
    @SerializedName("p004")
    public int itemDeletion = 0;

    /**
     * Payment and discount ids arrive as single strings, default to an empty string and are stored
     * unchanged in text columns.
     */
    @SerializedName("pays")
    public String paymentsIds = "";

    @SerializedName("dscnt")
    public String discountsIds = "";


    @Override
    public UserPermission setBy(SmartCursor cur) {
        // Nothing is read when cur.prepare() returns false, and the object keeps its previous
        // values.
        if (cur.prepare()) {
            super.setBy(cur);

            trId = cur.getLong(TR_ID);
            fullAccess = cur.getBoolean(FULL_ACCESS);
            // ordersAdd is written as a boolean, which SQLite stores as 1 or 0; any value above 0
            // reads back as true, so 1 gives true and 0 gives false.
            ordersAdd = cur.getInt(ORDERS_ADD) > 0;
            ordersAccess = cur.getInt(ORDERS_ACCESS);
            orderItemsAdd = cur.getInt(ORDER_ITEMS_ADD);
            otherMenu = cur.getInt(OTHER_MENU);
            guestSet = cur.getInt(GUEST_SET);
            guestCountSet = cur.getInt(GUESTS_COUNT_SET);
            waiterSet = cur.getInt(WAITER_SET);
            locationSet = cur.getInt(LOCATION_SET);
            discountsSet = cur.getInt(DISCOUNTS_ADD);
            discountsCancel = cur.getInt(DISCOUNTS_CANCEL);
            priorCheckSet = cur.getInt(PRIOR_CHECK_SET);
            itemDeletion = cur.getInt(ITEM_DELETION);
            paymentsIds = cur.getString(PAYMENTS_ACCESS);
            discountsIds = cur.getString(DISCOUNTS_ACCESS);

        }

        return this;
    }


    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        // Base-class values come first so these puts add to them, and the exclusion step runs last
        // so it also sees the columns added here.
        ContentValues cv = super.getContentValues(excludeColumns);

        cv.put(TR_ID, trId);
        cv.put(FULL_ACCESS, fullAccess);
        cv.put(ORDERS_ADD, ordersAdd);
        cv.put(ORDERS_ACCESS, ordersAccess);
        cv.put(ORDER_ITEMS_ADD, orderItemsAdd);
        cv.put(OTHER_MENU, otherMenu);
        cv.put(GUEST_SET, guestSet);
        cv.put(GUESTS_COUNT_SET, guestCountSet);
        cv.put(WAITER_SET, waiterSet);
        cv.put(LOCATION_SET, locationSet);
        cv.put(DISCOUNTS_ADD, discountsSet);
        cv.put(DISCOUNTS_CANCEL, discountsCancel);
        cv.put(PRIOR_CHECK_SET, priorCheckSet);
        cv.put(ITEM_DELETION, itemDeletion);
        cv.put(PAYMENTS_ACCESS, paymentsIds);
        cv.put(DISCOUNTS_ACCESS, discountsIds);

        excludeColumns(cv, excludeColumns);

        return cv;
    }


    /**
     * permission must not be null, since its fields are read directly. After
     * super.setBy(permission), each field of this class is assigned. The two strings end up
     * shared, but Java strings can't change, so later reassignments on one instance never show in
     * the other.
     */
    public UserPermission setBy(UserPermission permission) {

        super.setBy(permission);

        this.trId = permission.trId;
        this.fullAccess = permission.fullAccess;
        this.ordersAdd = permission.ordersAdd;
        this.ordersAccess = permission.ordersAccess;
        this.orderItemsAdd = permission.orderItemsAdd;
        this.otherMenu = permission.otherMenu;
        this.guestSet = permission.guestSet;
        this.guestCountSet = permission.guestCountSet;
        this.waiterSet = permission.waiterSet;
        this.locationSet = permission.locationSet;
        this.discountsSet = permission.discountsSet;
        this.discountsCancel = permission.discountsCancel;
        this.priorCheckSet = permission.priorCheckSet;
        this.itemDeletion = permission.itemDeletion;
        this.paymentsIds = permission.paymentsIds;
        this.discountsIds = permission.discountsIds;

        return this;
    }

    /**
     * Only the rights are reset: trId and anything held by the base class keep their values.
     * ordersAdd becomes true; ordersAccess, orderItemsAdd and priorCheckSet become 1. Every other
     * right becomes 0, and both id strings become empty.
     */
    public UserPermission setByDefault() {
        this.fullAccess = false;
        this.ordersAdd = true;
        this.ordersAccess = 1;
        this.orderItemsAdd = 1;
        this.otherMenu = 0;
        this.guestSet = 0;
        this.guestCountSet = 0;
        this.waiterSet = 0;
        this.locationSet = 0;
        this.discountsSet = 0;
        this.discountsCancel = 0;
        this.priorCheckSet = 1;
        this.itemDeletion = 0;
        this.paymentsIds = "";
        this.discountsIds = "";

        return this;
    }
}
