/*
 * Reads and writes the waiter app's local tables (orders, order items, guests, messages,
 * favorites, menu data, permissions and sync attempts) through the Android ContentResolver, checks
 * permissions and stop-list limits before edits, and sends local broadcasts so screens can
 * refresh. Edits mark rows sync-required; startSyncOrders and startSyncOrdersInternal turn them
 * pending and broadcast a sync start, getSyncBrand collects the pending orders to send, and
 * confirmSyncBrand writes the reply back, creates error messages and updates the sync-attempt
 * table. startSyncAttempt reads that table to retry unanswered orders with doubling delays.
 * loadBrand applies a server snapshot: it replaces reference tables and merges orders one by one.
 * One lazily created instance holds the context, a cached common-specificity flag, the unblocked
 * package list and the set of order ids whose sync was started by hand.
 */
package ru.britezo.traktir.waiter.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainService;
import ru.britezo.traktir.waiter.OrderItemActivity;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.cp_queries.OrderItemJoinProductQuery;
import ru.britezo.traktir.waiter.database.cp_queries.OrderItemsSyncPendingQuery;
import ru.britezo.traktir.waiter.database.cp_queries.OrdersCountInLocationQuery;
import ru.britezo.traktir.waiter.database.cp_queries.OrdersSyncPendingQuery;
import ru.britezo.traktir.waiter.database.cp_queries.OrdersSyncRequiredQuery;
import ru.britezo.traktir.waiter.database.entity.Brand;
import ru.britezo.traktir.waiter.database.entity.Client;
import ru.britezo.traktir.waiter.database.entity.DeletionReason;
import ru.britezo.traktir.waiter.database.entity.Discount;
import ru.britezo.traktir.waiter.database.entity.Entity;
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
import ru.britezo.traktir.waiter.database.exceptions.TraktirException;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEvent;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEventType;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;
import ru.britezo.traktir.waiter.database.permissions.OrderPermission;
import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.helpers.Utils;
import ru.britezo.traktir.waiter.server.BindWaiterResult;

/**
 * Selections are built by string concatenation: string values pass through escapeSql and are
 * wrapped in quotes here, while numeric ids are appended as they are, so callers pass raw values
 * and never pre-quoted ones.
 */
public class TraktirLogic {

    /**
     * Created on the first getInstance call and kept afterwards; the context given to later calls
     * is ignored.
     */
    private static TraktirLogic instance = null;

    private ContentResolver contentResolver;
    private Context context;
    /**
     * Cached result of calcHasCommonSpecificities; computed in the constructor and again after
     * loadBrand rewrites the spec table, so it can be stale only between those points.
     */
    private boolean mHasCommonSpecificities = false;
    /**
     * Filled once by setUnBlockedApps; getUnblockedApps returns this same list object, so a change
     * made by one caller is seen by all others.
     */
    private ArrayList<String> unblockedApps = new ArrayList<>();
    /**
     * Stored and handed back as set by callers; nothing in this class reads it.
     */
    private String tempUnblockApp;
    /**
     * Ids of orders whose sync was started through startSyncOrders. updateSyncAttempt removes an
     * id and, if it was present, does not raise that order's attempt counter;
     * updateSyncAttemptTable removes ids of answered orders; a full clearData replaces the set.
     */
    private Set<Long> manualSyncOrders = new HashSet<>();

    /**
     * The constructor already queries the specificity table, so the content provider must be ready
     * by the first getInstance call.
     */
    private TraktirLogic(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        calcHasCommonSpecificities();
        setUnBlockedApps();
    }

    /**
     * Only the first context is used; later calls return the existing instance regardless of the
     * argument.
     */
    public static TraktirLogic getInstance(Context fContext) {
        if (instance == null) {
            instance = new TraktirLogic(fContext);
        }
        return instance;
    }

    /**
     * Values are joined with commas and no quotes, for use inside SQL "in (...)" lists; e.g. {1,
     * 5, 9} gives 1,5,9.
     */
    public String join(Object[] array) {
        return Utils.join(array, ",");
    }

    /**
     * Same comma join for any Iterable, used with status lists such as getOrderItemTotalStatuses.
     */
    public String join(Iterable iterable) {
        return Utils.join(iterable, ",");
    }

    /**
     * Primitive long version, used for order id lists in sync and delete statements.
     */
    public String join(long[] array) {
        return Utils.join(array, ",");
    }

    // Экранирует одинарные кавычки для подстановки значения в SQL-строку
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text null, so a null value ends up as the word null
        // inside quotes, not SQL NULL; it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns a new array with each element escaped; the input array is left as it was. Used where
     * several ids go into an in('a','b') list.
     */
    private static String[] escapeSql(String[] values) {
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = escapeSql(values[i]);
        }
        return escaped;
    }

    /**
     * Asks for at most one common specificity (spec_is_com>0); only whether a row exists matters.
     */
    private void calcHasCommonSpecificities() {
        Cursor cur = contentResolver.query(
                Specificity.CONTENT_URI,
                new String[]{"_id"},
                "spec_is_com>0",
                null,
                "ROWID LIMIT 1");
        mHasCommonSpecificities = cur.getCount() > 0;
        cur.close();
    }

    public boolean hasCommonSpecificities() {
        return mHasCommonSpecificities;
    }

    /**
     * Writes the entity's content values minus the named columns (usually _id so the database
     * assigns one) and stores the row id parsed from the returned Uri on the entity, which is also
     * returned.
     */
    public long insert(Entity entity, String... excludeColumns) {
        Uri insertResult = contentResolver.insert(entity.getContentUri(), entity.getContentValues(excludeColumns));
        entity.id = ContentUris.parseId(insertResult);
        return entity.id;
    }

    /**
     * The item row goes first; each specificity then gets the item's uniqId, because specificity
     * rows link to items by uniqId and not by _id.
     */
    private void insertOrderItem(OrderItem orderItem, String... excludeColumns) {
        insert(orderItem, excludeColumns);
        for (ItemSpecificity specificity : orderItem.specificities) {
            specificity.itemUniqId = orderItem.uniqId;
            insert(specificity, "_id");
        }
    }

    /**
     * Builds one ContentValues per element and sends them in a single bulkInsert to the Uri of the
     * first element, so all elements must belong to that table. A null or empty list writes
     * nothing.
     */
    private <E extends Entity> void insert(List<E> entityList, String... excludeColumns) {
        if (entityList != null && !entityList.isEmpty()) {
            ContentValues[] cvArray = new ContentValues[entityList.size()];
            int i = 0;
            for (E entity : entityList) {
                if (entity != null) {
                    cvArray[i++] = entity.getContentValues(excludeColumns);
                }
            }
            contentResolver.bulkInsert(entityList.get(0).getContentUri(), cvArray);
        }
    }

    /**
     * Passes the clause and arguments to the provider unchanged and returns the number of deleted
     * rows.
     */
    public int delete(Uri table, String whereClause, String[] whereArgs) {
        return contentResolver.delete(table, whereClause, whereArgs);
    }

    /**
     * Deletes by the entity's local _id only.
     */
    public int delete(Entity entity) {
        return contentResolver.delete(entity.getContentUri(), "_id=" + entity.id, null);
    }

    /**
     * Excluded columns are left out of the written values, which is how callers avoid overwriting
     * _id when matching by uniqId.
     */
    public int update(Entity entity, String whereClause, String[] whereArgs, String... excludeColumns) {
        return update(entity.getContentUri(), entity.getContentValues(excludeColumns), whereClause, whereArgs);
    }

    /**
     * Raw update used when only a few columns change; returns the affected row count reported by
     * the provider.
     */
    private int update(Uri table, ContentValues cv, String whereClause, String[] whereArgs) {
        return contentResolver.update(
                table,
                cv,
                whereClause,
                whereArgs);
    }

    public String getTempUnblockApp() {
        return tempUnblockApp;
    }

    public void setTempUnblockApp(String tempUnblockApp) {
        this.tempUnblockApp = tempUnblockApp;
    }

    /**
     * Counts messages whose mes_stat is one of the given statuses; returns 0 when the cursor has
     * no row.
     */
    public int getMessagesCount(Integer... inStatuses) {
        int count = 0;
        Cursor cur = contentResolver.query(
                Message.CONTENT_URI,
                new String[]{"count(_id)"},
                "mes_stat in (" + join(inStatuses) + ")",
                null,
                null);
        if (cur.moveToNext()) {
            count = cur.getInt(0);
        }
        cur.close();
        return count;
    }

    /**
     * The PIN is hashed with Utils.toMd5 and looked up by hash, so the plain PIN never appears in
     * the query.
     */
    public Person getPersonByPinCode(String pinCode, String[] columns) {
        String pinHash = Utils.toMd5(pinCode);
        return getPersonByPinHash(pinHash, columns);
    }

    /**
     * A null or empty hash skips the query and returns a fresh Person; setPermissions then does
     * nothing for it because it does not exist.
     */
    public Person getPersonByPinHash(String pinHash, String... columns) {
        Person person = new Person();
        if (!TextUtils.isEmpty(pinHash)) {
            SmartCursor cur = new SmartCursor(contentResolver.query(Person.CONTENT_URI,
                    columns,
                    "pers_pin_hash='" + escapeSql(pinHash) + "'",
                    null,
                    "ROWID" + " LIMIT 1"));
            person.setBy(cur);
            cur.close();
        }
        setPermissions(person);
        return person;
    }

    /**
     * Orders rows by random() and takes one, so consecutive calls may return different people.
     */
    public Person getPersonRandom(String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(Person.CONTENT_URI,
                columns,
                null,
                null,
                " random() " + "LIMIT 1"));
        Person person = new Person().setBy(cur);
        cur.close();
        setPermissions(person);
        return person;
    }

    /**
     * Loads the UserPermission row whose usr_prms_tr_id equals person.permission; a person that
     * does not exist is left as it is.
     */
    public void setPermissions(Person person) {
        if (person.isExist()) {
            person.setPermissions(getUserPermission(person.permission));
        }
    }

    /**
     * Matches loc_tr_id, not the local _id.
     */
    public Location getLocationById(long id, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Location.CONTENT_URI,
                columns,
                "loc_tr_id=" + id,
                null,
                "ROWID" + " LIMIT 1"));
        Location location = new Location().setBy(cur);
        cur.close();
        return location;
    }

    /**
     * Matches prod_tr_id; callers such as updateOrderItem test the result with isExist() through
     * productAccessControl.
     */
    public Product getProductById(String trId, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Product.CONTENT_URI,
                columns,
                "prod_tr_id='" + escapeSql(trId) + "'",
                null,
                "ROWID" + " LIMIT 1"));
        Product product = new Product().setBy(cur);
        cur.close();
        return product;
    }

    /**
     * Matches the local _id; the optional columns limit what is read, e.g. isModifyOrderPossible
     * reads only ord_stat.
     */
    public Order getOrderById(long id, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Order.CONTENT_URI,
                columns,
                "_id=" + id,
                null,
                "ROWID" + " LIMIT 1"));
        Order order = new Order().setBy(cur);
        cur.close();
        return order;
    }

    /**
     * Sums ord_items_total over the order's items whose status is in getOrderItemTotalStatuses.
     * The group by is appended to the selection because ContentResolver.query has no group-by
     * parameter. No matching row gives 0.
     */
    public float getOrderTotal(long orderId) {
        String[] columns = {"sum(ord_items_total) as ord_items_total"};
        String selection = "ord_items_order_id=" + orderId + " and ord_items_stat in (" + join(getOrderItemTotalStatuses()) + ") group by ord_items_order_id";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderItem.CONTENT_URI,
                columns,
                selection,
                null,
                null
        ));
        float total = 0;
        if (cur.moveToNext()) {
            total = cur.getFloat("ord_items_total");
        }
        cur.close();
        return total;
    }

    /**
     * True when at least one item of the order has a total-counted status; a null cursor is
     * treated as no such item.
     */
    public boolean isOrderHasPaidItem(long orderId) {
        String[] columns = {"_id"};
        String selection = "ord_items_order_id=" + orderId + " and ord_items_stat in (" + join(getOrderItemTotalStatuses()) + ")";
        Cursor cur = contentResolver.query(
                OrderItem.CONTENT_URI,
                columns,
                selection,
                null,
                "ROWID" + " LIMIT 1"
        );
        // The initial true is always overwritten by one of the two branches below.
        boolean value = true;
        if (cur != null) {
            value = cur.getCount() > 0;
            cur.close();
        } else {
            value = false;
        }
        return value;
    }

    /**
     * General single-order lookup: the caller supplies the selection and its arguments, and only
     * the first row by ROWID is read.
     */
    public Order getOrder(String selection, String[] args, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Order.CONTENT_URI,
                columns,
                selection,
                args,
                "ROWID" + " LIMIT 1"));
        Order order = new Order().setBy(cur);
        cur.close();
        return order;
    }

    /**
     * message.orderId holds the local _id here; loadMessages converts server ids to local ones
     * before messages are stored.
     */
    public Order getOrder(Message message, String... columns) {
        return getOrder("_id=" + message.orderId, null, columns);
    }

    /**
     * Common specificity groups (spec_is_gr>0 and spec_is_com>0) ordered by name.
     */
    public List<Specificity> getCommonSpecificitiesGroups(String... columns) {
        String selection = "spec_is_gr>0 and spec_is_com>0";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Specificity.CONTENT_URI,
                columns,
                selection,
                null,
                "spec_name"));
        List<Specificity> specificities = new ArrayList<>(cur.getCount());
        while (cur.moveToNext()) {
            specificities.add(new Specificity().setBy(cur));
        }
        cur.close();
        return specificities;
    }

    /**
     * Reads the first restaurant row on every call; nothing is cached.
     */
    public String getCurrency() {
        return getRestaurant().currency;
    }

    /**
     * Looks up by usr_prms_tr_id, the value stored in Person.permission.
     */
    private UserPermission getUserPermission(long trId, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                UserPermission.CONTENT_URI,
                columns,
                "usr_prms_tr_id=" + trId,
                null,
                "ROWID" + " LIMIT 1"));
        UserPermission userPermission = new UserPermission().setBy(cur);
        cur.close();
        return userPermission;
    }

    /**
     * Matches ord_items_uniq_id, which is the key used for items across this class rather than
     * _id.
     */
    public OrderItem getOrderItemByUniqId(String uniqId, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderItem.CONTENT_URI,
                columns,
                "ord_items_uniq_id='" + escapeSql(uniqId) + "'",
                null,
                "ROWID" + " LIMIT 1"));
        OrderItem item = new OrderItem().setBy(cur);
        cur.close();
        return item;
    }

    /**
     * Ordered by item_spec_order_index so the specificities come back in their saved order.
     */
    public ArrayList<ItemSpecificity> getOrderItemSpecificities(String uniqId, String... columns) {
        ArrayList<ItemSpecificity> specificities = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                ItemSpecificity.CONTENT_URI,
                columns,
                "item_spec_item_uniq_id='" + escapeSql(uniqId) + "'",
                null,
                "item_spec_order_index"));
        while (cur.moveToNext()) {
            specificities.add(new ItemSpecificity().setBy(cur));
        }
        cur.close();
        return specificities;
    }

    /**
     * Finds an active group (spec_stat=1, spec_is_gr>0) by its tr_id code; the result is built
     * from the first row of the name-sorted cursor.
     */
    public Specificity getSpecificityGroup(String groupCode, String... columns) {
        String selection = "tr_id='" + escapeSql(groupCode) + "' and spec_is_gr>0 and spec_stat=1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Specificity.CONTENT_URI,
                columns,
                selection,
                null,
                "spec_name"));
        Specificity specificity = new Specificity().setBy(cur);
        cur.close();
        return specificity;
    }

    /**
     * Active leaf specificities (spec_is_gr=0) that belong directly to the given group, sorted by
     * name.
     */
    public List<Specificity> getSpecificitiesByGroup(String groupCode, String... columns) {
        String selection = "spec_gr_id='" + escapeSql(groupCode) + "' and spec_is_gr=0 and spec_stat=1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Specificity.CONTENT_URI,
                columns,
                selection,
                null,
                "spec_name"));
        List<Specificity> specificities = new ArrayList<>(cur.getCount());
        while (cur.moveToNext()) {
            specificities.add(new Specificity().setBy(cur));
        }
        cur.close();
        return specificities;
    }

    /**
     * Active subgroups of a group, sorted by name. With recursively true each subgroup is followed
     * at once by its own subgroups, depth first: group A with subgroups B and C, where B holds D,
     * gives [B, D, C].
     */
    public List<Specificity> getGroupsSpecificitiesByGroup(String groupCode, String[] columns, boolean recursively) {
        String selection = "spec_gr_id='" + escapeSql(groupCode) + "' and spec_is_gr>0 and spec_stat=1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Specificity.CONTENT_URI,
                columns,
                selection,
                null,
                "spec_name"));
        List<Specificity> specificities = new ArrayList<>(cur.getCount());
        while (cur.moveToNext()) {
            Specificity specGroup = new Specificity().setBy(cur);
            specificities.add(specGroup);
            if (recursively) {
                specificities.addAll(getGroupsSpecificitiesByGroup(specGroup.trId, columns, true));
            }
        }
        cur.close();
        return specificities;
    }

    /**
     * Active plain products (prod_is_gr=0) of one group, ordered by prod_ord_ind and then by name.
     */
    public List<Product> getUnitsProducts(String groupId, String... columns) {
        String selection = "prod_group_id='" + escapeSql(groupId) + "' and prod_is_gr=0 and prod_stat=1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Product.CONTENT_URI,
                columns,
                selection,
                null,
                "prod_ord_ind,prod_name"
        ));
        List<Product> products = new ArrayList<>();
        while (cur.moveToNext()) {
            products.add(new Product().setBy(cur));
        }
        cur.close();
        return products;
    }

    /**
     * Inserts the order without _id, then adds one guest of the first guest type, or type id 1
     * when there are no guest types; addGuest also rewrites the order's guest count. A
     * non-positive id skips the guest and the broadcast.
     */
    public long addOrder(Order order) {
        order.id = insert(order, "_id");
        if (order.id > 0) {
            List<GuestType> guestTypes = getGuestTypes();
            addGuest(order.id, Utils.isEmpty(guestTypes) ? 1 : guestTypes.get(0).guestTypeId);
            ToastMessage mes = new ToastMessage(getContext().getString(R.string.order_added), ToastMessage.INFO);
            sendBroadcastOrderUpdated(order, mes);
        }
        return order.id;
    }

    /**
     * Access checks run first and throw before anything is written. Three paths follow: a stored
     * item is overwritten by uniqId and its specificities replaced; a new item that matches a
     * stored row either overwrites that row (same uniqId) or merges its count into it; otherwise
     * it is inserted. Each path marks the written row sync-required and a broadcast follows.
     */
    public void updateOrderItem(OrderItem item) throws TraktirException {

        orderAccessControl(getOrderById(item.orderId));

        Product product = getProductById(item.productId);
        productAccessControl(product);

        // Items that already exist are written back in place, matched by uniqId, with _id left out
        // of the values.
        if (item.isExist()) {
            item.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
            update(item, "ord_items_uniq_id='" + escapeSql(item.uniqId) + "'", null, "_id");
            replaceSpecificities(item, item.specificities);
        } else {
            OrderItem sameItem = findSameItem(item);
            if (sameItem.isExist()) {
                // The match found has the same uniqId, so the row is overwritten; its
                // specificities are left as stored.
                if (item.uniqId.equalsIgnoreCase(sameItem.uniqId)) {
                    item.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
                    update(item, "ord_items_uniq_id='" + escapeSql(sameItem.uniqId) + "'", null, "_id");
                } else {
                    // Merge case: a stored row with count 2 and a new item with count 1 become one
                    // row with count 3. stopListControl excludes the stored row's own uniqId, so
                    // the 3 is checked against the other items only.
                    float newCount = sameItem.count + item.count;
                    stopListControl(sameItem.uniqId, product, newCount);
                    sameItem.setCount(newCount);
                    sameItem.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
                    update(sameItem, "ord_items_uniq_id='" + escapeSql(sameItem.uniqId) + "'", null, "_id");
                }
            } else {
                // No matching row: the stop-list check uses this item's own count before the
                // insert.
                stopListControl(item.uniqId, product, item.count);
                item.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
                insert(item, "_id");
                replaceSpecificities(item, item.specificities);
            }
        }

        ToastMessage mes = new ToastMessage(getContext().getString(R.string.count_updated), ToastMessage.CONFIRM);
        // The broadcast carries the item passed in, also when the merge path wrote a different
        // row.
        sendBroadcastOrderItemUpdated(item, mes);
    }

    /**
     * For stop-list products only: sums ord_items_count of other items of the same product, across
     * all orders, whose status is still modifiable, adds checkCount, and throws when the total
     * exceeds stopListRest. Example: rest 5, others 4, checkCount 2 gives 6 > 5 and throws;
     * checkCount 1 gives 5 and passes.
     */
    private void stopListControl(String itemUniqId, Product product, float checkCount) throws TraktirException {
        if (product.stopList) {
            SmartCursor cur = new SmartCursor(contentResolver.query(
                    OrderItem.CONTENT_URI,
                    new String[]{"sum(ord_items_count) as ord_items_count"},
                    "ord_items_prod_id='" + escapeSql(String.valueOf(product.trId)) + "' and ord_items_uniq_id!='" + escapeSql(itemUniqId) + "' and "
                            + "ord_items_stat in (" + join(getOrderItemAllowedModifyStatuses()) + ")",
                    null,
                    null
            ));
            // No matching rows leaves the current count at 0.
            float currentCount = 0;
            if (cur.moveToNext()) {
                currentCount = cur.getFloat("ord_items_count");
            }
            cur.close();
            if (product.stopList && currentCount + checkCount > product.stopListRest) {
                throw getStopListException();
            }
        }
    }

    /**
     * AND binds tighter than OR, so the clause reads: same uniqId, or else same product, order,
     * guest, spec codes and comment with a modifiable status and a product whose prod_sep_pos is
     * not positive. The join with products supplies prod_sep_pos, and ifnull counts a missing
     * value as 0. The earliest row by order index wins.
     */
    private OrderItem findSameItem(OrderItem item) {
        String selection = "ord_items_uniq_id='" + escapeSql(item.uniqId) + "' or "
                + "ord_items_prod_id='" + escapeSql(item.productId) + "' and "
                + "ord_items_order_id=" + item.orderId + " and "
                + "ord_items_guest_id=" + item.guestId + " and "
                + "ord_items_spec_codes='" + escapeSql(item.specCodes) + "' and "
                + "ord_items_comment='" + escapeSql(item.comment) + "' and "
                + "ord_items_stat in (" + join(getOrderItemAllowedModifyStatuses()) + ") and ifnull(prod_sep_pos,0)<1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderItemJoinProductQuery.CONTENT_URI,
                new String[]{"ord_items.*"},
                selection,
                null,
                "ord_items_order_index limit 1"
        ));
        OrderItem sameItem = new OrderItem().setBy(cur);
        cur.close();
        return sameItem;
    }

    /**
     * Deletes every stored specificity of the item, then inserts the given ones linked by uniqId;
     * null leaves the item with none.
     */
    private void replaceSpecificities(OrderItem item, ArrayList<ItemSpecificity> specificities) {
        delete(ItemSpecificity.CONTENT_URI, "item_spec_item_uniq_id='" + escapeSql(item.uniqId) + "'", null);
        if (specificities != null) {
            for (ItemSpecificity itemSpecificity : specificities) {
                itemSpecificity.itemUniqId = item.uniqId;
                insert(itemSpecificity, "_id");
            }
        }
    }

    /**
     * guestId is optional; only its first value is used, and without one the guest id stays as
     * setBy(product) left it.
     */
    public void addProductToOrder(Product product, long orderId, long... guestId) throws TraktirException {

        // The order and product checks throw before the item is built.
        orderAccessControl(getOrderById(orderId));

        productAccessControl(product);

        OrderItem item = new OrderItem();
        item.setBy(product);
        item.orderId = orderId;
        if (guestId.length > 0) {
            item.guestId = guestId[0];
        }

        // Products that need more input open the item screen instead of being saved now; the
        // screen receives the item as a Parcelable extra.
        if (isRequiredSetOrderItem(product)) {
            setOrderItem(item);
        } else {
            updateOrderItem(item);
        }

    }

    /**
     * A missing product is refused first; a stop-list product with zero rest is refused at once,
     * while a positive rest is checked later against real counts in stopListControl.
     */
    private void productAccessControl(Product product) throws TraktirException {
        if (!product.isExist()) {
            TraktirException exception = new TraktirException("Product with id#" + product.trId + " not found.");
            exception.setReason(TraktirException.REASON_PRODUCT_NOT_FOUND);
            throw exception;
        }

        if (product.stopList && product.stopListRest == 0) {
            TraktirException exception = new TraktirException("The product id#" + product.trId + " is on stop list.");
            exception.setReason(TraktirException.REASON_PRODUCT_ON_STOP_LIST);
            throw exception;
        }
    }

    /**
     * True when the product has a spec group and gravityMin > 0, or requires a count, or is a
     * units group; && binds before ||.
     */
    private boolean isRequiredSetOrderItem(Product product) {
        return !TextUtils.isEmpty(product.specGroup) && product.gravityMin > 0 ||
                product.reqCount ||
                product.isUnitsGroup;
    }

    /**
     * The stored context may not be an Activity, and starting an activity from such a context
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void setOrderItem(OrderItem item) {
        Intent intent = new Intent(getContext(), OrderItemActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_order_item", (Parcelable) item);
        getContext().startActivity(intent);
    }

    /**
     * Same launch as setOrderItem, but the screen opens in MODE_SET_COUNT.
     */
    private void setOrderItemCount(OrderItem item) {
        Intent intent = new Intent(getContext(), OrderItemActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_activity_mode", OrderItemActivity.MODE_SET_COUNT);
        intent.putExtra("extra_order_item", (Parcelable) item);
        getContext().startActivity(intent);
    }

    /**
     * True only when the product names a spec group and a specificity row with that tr_id exists.
     */
    public boolean hasSpecificities(Product product) {
        boolean hasSpecificities = false;
        if (!TextUtils.isEmpty(product.specGroup)) {
            SmartCursor cur = new SmartCursor(contentResolver.query(
                    Specificity.CONTENT_URI,
                    new String[]{"_id"},
                    "tr_id='" + escapeSql(product.specGroup) + "'",
                    null,
                    "ROWID" + " LIMIT 1"));
            if (cur.getCount() > 0) {
                hasSpecificities = true;
            } else {
                hasSpecificities = false;
            }
            cur.close();
        }
        return hasSpecificities;
    }

    /**
     * Incoming messages carry the server order id, matched against ord_tr_id; each is replaced by
     * the local _id of the order found, or by the id of an empty Order when none matches.
     */
    public void loadMessages(Message[] messages) {
        for (Message message : messages) {
            message.orderId = getOrder("ord_tr_id=" + message.orderId, null, "_id").id;
        }
        addMessages(messages);
    }

    /**
     * Every message is stored as synced. Messages that arrive as STATUS_NEW become read when
     * TYPE_STAFF and unread otherwise, and only those go into the new-messages broadcast; the
     * table-update broadcast lists all of them. Returns false only for an empty array.
     */
    public boolean addMessages(Message... messages) {
        boolean result = false;
        if (messages.length > 0) {
            ArrayList<Message> newMessages = new ArrayList<>();
            for (Message mes : messages) {
                mes.setSyncStatus(SyncEntity.STATUS_SYNC_OK);
                if (mes.status == Message.STATUS_NEW) {
                    if (mes.type == Message.TYPE_STAFF) {
                        mes.setStatus(Message.STATUS_READ);
                    } else {
                        mes.setStatus(Message.STATUS_UNREAD);
                    }
                    newMessages.add(mes);
                }
                insert(mes);
            }
            sendBroadcastMessageUpdated(new ArrayList<>(Arrays.asList(messages)));
            sendBroadcastNewMessages(newMessages);
            result = true;
        }
        return result;
    }

    /**
     * No broadcast when nothing new arrived.
     */
    private void sendBroadcastNewMessages(ArrayList<Message> messages) {
        if (messages.size() > 0) {
            Intent intentUpdate = new Intent("broadcast_new_messages_received");
            intentUpdate.putExtra("extra_messages_ids", messages);
            BroadcastManager.sendLocalBroadcast(intentUpdate);
        }
    }

    /**
     * Tells listeners that the messages table changed and which messages, as a serialized list
     * extra.
     */
    private void sendBroadcastMessageUpdated(ArrayList<Message> messages) {
        Intent intentUpdate = new Intent("broadcast_database_updated");
        ArrayList<String> tables = new ArrayList<>();
        tables.add("messages");
        intentUpdate.putExtra("extra_updated_tables", tables);
        intentUpdate.putExtra("extra_messages_ids", messages);
        BroadcastManager.sendLocalBroadcast(intentUpdate);
    }

    /**
     * Sends the single changed favorite in a one-element list, matching the list format of the
     * other update broadcasts.
     */
    private void sendBroadcastFavoritesUpdated(Favorite favorite) {
        Intent intentUpdate = new Intent("broadcast_database_updated");
        ArrayList<String> tables = new ArrayList<>();
        tables.add("favorites");
        intentUpdate.putExtra("extra_updated_tables", tables);
        ArrayList<Favorite> favorites = new ArrayList<>();
        favorites.add(favorite);
        intentUpdate.putExtra("extra_favorites", favorites);
        BroadcastManager.sendLocalBroadcast(intentUpdate);
    }

    /**
     * Newest by mes_date, ties broken by the larger _id.
     */
    public Message getNewestMessage() {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Message.CONTENT_URI,
                null,
                null,
                null,
                "mes_date desc,_id desc LIMIT 1"
        ));
        Message message = new Message().setBy(cur);
        cur.close();
        return message;
    }

    /**
     * Synchronized so two snapshots are not applied at the same time. forceLoad, or a brand
     * flagged forceLoad, wipes all tables first; otherwise a null brand or one not newer than the
     * stored update date is ignored. Example: stored date 100 skips a brand dated 100 and applies
     * one dated 101.
     */
    public synchronized void loadBrand(Brand brand, boolean forceLoad) {

        if (forceLoad || brand != null && brand.forceLoad) {
            clearData();
        } else if (brand == null || brand.dateLastUpdate <= AppManager.getPrefs().getDateUpdate()) {
            return;
        }

        // On the first load or a forced one, a brand without permissions gets one default
        // permission row before tables are written.
        if (AppManager.getPrefs().getDateUpdate() == 0 || forceLoad) {
            if (brand.permissions == null || brand.permissions.size() == 0) {
                brand.permissions = new ArrayList<>();
                brand.permissions.add(new UserPermission().setByDefault());
            }
        }

        Map<String, List<Entity>> brandData = brand.getBrandData();
        ArrayList<String> tables = new ArrayList<>();
        for (Map.Entry<String, List<Entity>> entry : brandData.entrySet()) {
            String entityName = entry.getKey();
            // Orders are merged one by one, not replaced, and the merge also writes items, item
            // specificities, discounts and guests, so all those tables are reported as changed.
            if (entityName.equalsIgnoreCase("orders")) {
                loadOrders(entry.getValue());

                tables.add("item_spec");
                tables.add("ord_items");
                tables.add("ord_disc");
                tables.add("guests");
                tables.add(entityName);
            } else {
                // The clients table is appended to without being cleared; every other table is
                // emptied and refilled from the snapshot.
                if (!entityName.equalsIgnoreCase("clients")) {
                    delete(entry.getValue().get(0).getContentUri(), null, null);
                }
                insert(entry.getValue(), "_id");
                tables.add(entityName);
            }
        }

        // The update date is stored only after at least one table was written, and caches tied to
        // the changed tables are refreshed afterwards.
        if (tables.size() > 0) {
            AppManager.getPrefs().setDateUpdate(brand.dateLastUpdate);
            // Recommendations from the server may name product groups, so they are expanded to
            // products after insertion.
            if (tables.contains("recommendations")) {
                prepareRecommendations();
            }

            if (tables.contains("spec")) {
                calcHasCommonSpecificities();
            }

            // Person or permission changes reload the logged-in person by pin hash so its
            // permissions match the new data.
            if (tables.contains("personal") || tables.contains("user_permis")) {
                updateAppPerson();
            }

            Intent intent = new Intent("broadcast_database_updated");
            intent.putExtra("extra_updated_tables", tables);
            BroadcastManager.sendLocalBroadcast(intent);
        }
    }

    /**
     * Expands each stored pair, whose ids may be product groups, into product-to-product pairs and
     * replaces the whole table with them. Example: group G holding p1 and p2 recommending product
     * r gives (p1, r) and (p2, r). The running list size is passed as the third constructor
     * argument.
     */
    private void prepareRecommendations() {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Recommendation.CONTENT_URI,
                new String[]{"tr_id", "rec_tr_id"},
                null,
                null,
                null
        ));
        ArrayList<Recommendation> recommArray = new ArrayList<>();
        while (cur.moveToNext()) {
            List<String> expandedProducts = getProducts(cur.getString("tr_id"));
            List<String> expandedRecommendations = getProducts(cur.getString("rec_tr_id"));
            for (String product : expandedProducts) {
                for (String recomm : expandedRecommendations) {
                    recommArray.add(new Recommendation(product, recomm, recommArray.size()));
                }
            }
        }
        cur.close();

        delete(Recommendation.CONTENT_URI, "", null);
        insert(recommArray, "_id");
    }

    /**
     * Any row in the person table counts as a loaded brand.
     */
    public boolean isBrandLoaded() {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Person.CONTENT_URI,
                null,
                null,
                null,
                null
        ));
        boolean hasData = cur.getCount() > 0;
        cur.close();
        return hasData;
    }

    /**
     * Rereads the current person by pin hash so permissions follow the latest tables.
     */
    private void updateAppPerson() {
        AppManager.setPerson(getPersonByPinHash(AppManager.getPerson().pinHash));
    }

    /**
     * Closed orders are not stored: a local order with the same ord_serv_id is deleted without a
     * broadcast. The rest are merged by loadOrder, and error messages for the current user's
     * orders carrying sync info are added in one batch.
     */
    private void loadOrders(List<Entity> orders) {
        List<Message> errorMessages = new ArrayList<>();
        List<Order> actualOrders = new ArrayList<>();
        for (Entity entity : orders) {
            Order order = (Order) entity;
            if (order.status == Order.STATUS_CLOSED) {
                Order oldOrder = getOrder("ord_serv_id=" + order.servId, null, "_id");
                if (oldOrder.isExist()) {
                    deleteOrder(oldOrder.id, false);
                }
            } else {
                actualOrders.add(order);
            }
        }
        for (Order order : actualOrders) {
            loadOrder(order);
            Message eMessage = extractErrorMessage(order);
            if (eMessage != null) {
                errorMessages.add(eMessage);
            }
        }
        if (!Utils.isEmpty(errorMessages)) {
            addMessages(errorMessages.toArray(new Message[errorMessages.size()]));
        }
    }

    /**
     * Matches by ord_serv_id. An existing order is overwritten and its child rows are cleared
     * before the server's children are inserted; an unknown one is inserted. statusModified starts
     * equal to the server status.
     */
    private void loadOrder(Order order) {
        order.statusModified = order.status;
        Order oldOrder = getOrder("ord_serv_id=" + order.servId, null, "_id");
        order.setSyncStatus(SyncEntity.STATUS_SYNC_OK);
        order.initDiscountManual();
        if (oldOrder.isExist()) {
            order.id = oldOrder.id;
            update(order, "_id=" + oldOrder.id, null);
            // Builds a quoted list of the server's item uniqIds, e.g. 'a','b', then cuts the
            // trailing comma.
            String servUIDs = "";
            for (OrderItem item : order.items) {
                servUIDs += "'" + escapeSql(item.uniqId) + "',";
            }
            if (servUIDs.length() > 0) {
                servUIDs = servUIDs.substring(0, servUIDs.length() - 1);
            }
            String whereClause = "ord_items_order_id=" + order.id;
            // For an opened order, local items with status 0 or 80 survive unless the server sent
            // an item with the same uniqId; all other items are removed. For any other order
            // status every item of the order is removed.
            if (order.status == Order.STATUS_OPENED) {
                whereClause += " and (ord_items_stat not in (0,80) or " +
                        "ord_items_stat=0 and ord_items_uniq_id in (" + servUIDs + "))";
            }
            // The subquery selects the uniqIds to remove, so specificities and deletion records
            // are deleted first, while the items they point to still exist.
            String itemsToRemove = "select ord_items_uniq_id from ord_items where " + whereClause;
            delete(ItemSpecificity.CONTENT_URI, "item_spec_item_uniq_id in (" + itemsToRemove + ")", null);
            delete(ItemDeletion.CONTENT_URI, "item_deletion_item_uniq_id in (" + itemsToRemove + ")", null);
            delete(OrderItem.CONTENT_URI, whereClause, null);
            delete(OrderDiscount.CONTENT_URI, "ord_disc_ord_id=" + order.id, null);
            delete(Guest.CONTENT_URI, "guests_order_id=" + order.id, null);
        } else {
            insert(order, "_id");
        }
        // Children are inserted after the clean-up and use the local order id set above.
        loadOrderItems(order);
        loadGuests(order);
        loadOrderDiscounts(order);
    }

    /**
     * Only orders with non-empty syncInfo whose waiter pin hash equals the logged-in person's
     * produce a message.
     */
    private Message extractErrorMessage(Order order) {
        return !TextUtils.isEmpty(order.syncInfo) &&
                order.waiterPinHash.equalsIgnoreCase(AppManager.getPerson().pinHash) ? generateOrderErrorMessage(order) : null;
    }

    /**
     * Only the automatic discounts are written as rows, each linked to the local order id.
     */
    private void loadOrderDiscounts(Order order) {
        for (OrderDiscount discount : order.discountsAuto) {
            discount.orderId = order.id;
            insert(discount, "_id");
        }
    }

    /**
     * A guest already stored for this order with the same guest id is kept and not inserted again.
     */
    private void loadGuests(Order order) {
        for (Guest guest : order.guests) {
            if (getGuestById(guest.guestId, order.id).isEmpty()) {
                guest.orderId = order.id;
                insert(guest, "_id");
            }
        }
    }

    /**
     * Reads the uniqIds of the order's local items with status 80. A server item with such a
     * uniqId is skipped when the server reports STATUS_CANCELED or STATUS_TRAKTIR_NA, keeping the
     * local row; otherwise the local row and its specificities are removed and the server version
     * is inserted.
     */
    private void loadOrderItems(Order order) {
        List<String> hiddenUIDs = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderItem.CONTENT_URI,
                new String[]{"ord_items_uniq_id"},
                "ord_items_order_id=" + order.id + " and ord_items_stat=80",
                null,
                null));
        while (cur.moveToNext()) {
            hiddenUIDs.add(cur.getString("ord_items_uniq_id"));
        }
        cur.close();

        boolean isOrderSyncAttempt = false;

        for (OrderItem orderItem : order.items) {
            if (hiddenUIDs.contains(orderItem.uniqId)) {
                if (orderItem.status == OrderItem.STATUS_CANCELED ||
                        orderItem.status == OrderItem.STATUS_TRAKTIR_NA) {
                    continue;
                }
                delete(ItemSpecificity.CONTENT_URI, "item_spec_item_uniq_id = '" + escapeSql(orderItem.uniqId) + "'", null);
                delete(OrderItem.CONTENT_URI, "ord_items_uniq_id = '" + escapeSql(orderItem.uniqId) + "'", null);
            }
            orderItem.orderId = order.id;
            // Items still in a modifiable status are stored as sync-required, the rest as synced.
            if (getOrderItemAllowedModifyStatuses().contains(orderItem.status)) {
                orderItem.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
            } else {
                orderItem.setSyncStatus(SyncEntity.STATUS_SYNC_OK);
            }
            insertOrderItem(orderItem, "_id");

            // Any server item in STATUS_TRAKTIR_NA records a sync attempt for the order; with
            // none, the order's attempt row is removed.
            if (!isOrderSyncAttempt && orderItem.status == OrderItem.STATUS_TRAKTIR_NA) {
                isOrderSyncAttempt = true;
            }
        }

        if (isOrderSyncAttempt) {
            updateSyncAttempt(order.id, System.currentTimeMillis());
        } else {
            removeSyncAttempt(order.id);
        }
    }

    /**
     * Deletes attempt rows of all given order ids in one statement.
     */
    private void removeSyncAttempt(long... orderIds) {
        String inOrdersIdState = "order_id in (" + join(orderIds) + ")";
        contentResolver.delete(SyncAttempt.CONTENT_URI, inOrdersIdState, null);
    }

    /**
     * When the item's status needs the deletion check, the current person must be allowed to
     * delete items in the order, otherwise it throws before any change.
     */
    private void deleteOrderItem(OrderItem item) throws TraktirException {

        if (isItemDeletionRequired(item)) {
            Order order = getOrderById(item.orderId);
            if (!isOrderItemDeletionPossible(order, AppManager.getPerson())) {
                String message = "User has no permission to delete order item at order#" + order.id;
                TraktirException exception = new TraktirException(message);
                exception.setReason(TraktirException.REASON_NO_PERMISSION_DELETE_ORDER_ITEM);
                throw exception;
            }
        }

        // STATUS_VIRTUAL items are removed together with their specificities; all other items stay
        // in the table as STATUS_HIDDEN.
        if (item.status == OrderItem.STATUS_VIRTUAL) {
            delete(ItemSpecificity.CONTENT_URI, "item_spec_item_uniq_id = '" + escapeSql(item.uniqId) + "'", null);
            delete(OrderItem.CONTENT_URI, "ord_items_uniq_id = '" + escapeSql(item.uniqId) + "'", null);
        } else {
            item.status = OrderItem.STATUS_HIDDEN;
            update(item, "ord_items_uniq_id = '" + escapeSql(item.uniqId) + "'", null);
        }
        ToastMessage mes = new ToastMessage(getContext().getString(R.string.order_item_deleted), ToastMessage.INFO);
        sendBroadcastOrderItemUpdated(item, mes);
    }

    public ArrayList<String> getUnblockedApps() {
        return unblockedApps;
    }

    /**
     * Fixed package names added once from the constructor.
     */
    private void setUnBlockedApps() {
        unblockedApps.add("ru.britezo.traktir.waiter");
        unblockedApps.add("com.android.systemui");
        unblockedApps.add("android");
    }

    /**
     * getSyncBrand runs here and builds the snapshot at once, so rows must already be marked
     * pending when this is called.
     */
    private void sendBroadcastStartSync() {
        Intent intent = new Intent("broadcast_start_sync");
        intent.putExtra("extra_brand", getSyncBrand());
        BroadcastManager.sendLocalBroadcast(intent);
    }

    /**
     * The toast message rides along in the same broadcast as the changed orders.
     */
    private void sendBroadcastOrdersUpdated(ArrayList<Order> orders, ToastMessage message) {
        Intent intent = new Intent("broadcast_database_updated");
        ArrayList<String> tables = new ArrayList<>();
        tables.add("orders");
        intent.putExtra("extra_updated_tables", tables);
        intent.putExtra("extra_orders", orders);
        intent.putExtra("extra_toast_message", message);
        BroadcastManager.sendLocalBroadcast(intent);
    }

    private void sendBroadcastOrderUpdated(Order order, ToastMessage message) {
        ArrayList<Order> orders = new ArrayList<>();
        orders.add(order);
        sendBroadcastOrdersUpdated(orders, message);
    }

    private void sendBroadcastOrderItemsUpdated(ArrayList<OrderItem> items, ToastMessage message) {
        Intent intent = new Intent("broadcast_database_updated");
        ArrayList<String> tables = new ArrayList<>();
        tables.add("ord_items");
        intent.putExtra("extra_updated_tables", tables);
        intent.putExtra("extra_order_items", items);
        intent.putExtra("extra_toast_message", message);
        BroadcastManager.sendLocalBroadcast(intent);
    }

    private void sendBroadcastOrderItemUpdated(OrderItem item, ToastMessage message) {
        ArrayList<OrderItem> items = new ArrayList<>();
        items.add(item);
        sendBroadcastOrderItemsUpdated(items, message);
    }

    /**
     * Specificities are removed through a subquery before the items they refer to, then items,
     * guests and the order, and finally the order's sync attempt. With notify, the broadcast
     * carries a bare Order holding only the id.
     */
    public void deleteOrder(long orderId, boolean notify) {
        String itemsToRemove = "select ord_items_uniq_id from ord_items where ord_items_order_id=" + orderId;
        delete(ItemSpecificity.CONTENT_URI, "item_spec_item_uniq_id in (" + itemsToRemove + ")", null);
        delete(OrderItem.CONTENT_URI, "ord_items_order_id=" + orderId, null);
        delete(Guest.CONTENT_URI, "guests_order_id=" + orderId, null);
        delete(Order.CONTENT_URI, "_id=" + orderId, null);
        if (notify) {
            Order order = new Order();
            order.id = orderId;
            ToastMessage mes = new ToastMessage(getContext().getString(R.string.order_deleted), ToastMessage.INFO);
            sendBroadcastOrderUpdated(order, mes);
        }
        removeSyncAttempt(orderId);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Statuses in which an item's count and content may still change; stopListControl and
     * findSameItem also count only items in these statuses.
     */
    public List<Integer> getOrderItemAllowedModifyStatuses() {
        List<Integer> allowedStatuses = new ArrayList<>();
        allowedStatuses.add(OrderItem.STATUS_VIRTUAL);
        allowedStatuses.add(OrderItem.STATUS_POSTED);
        allowedStatuses.add(OrderItem.STATUS_TRAKTIR_NA);
        allowedStatuses.add(OrderItem.STATUS_TRAKTIR);
        return allowedStatuses;
    }

    /**
     * Superset of the modifiable statuses that adds STATUS_MARK_PRINTED, STATUS_READY and
     * STATUS_SHIPPED.
     */
    public List<Integer> getOrderItemAllowedDeleteStatuses() {
        List<Integer> allowedStatuses = new ArrayList<>();
        allowedStatuses.add(OrderItem.STATUS_VIRTUAL);
        allowedStatuses.add(OrderItem.STATUS_TRAKTIR_NA);
        allowedStatuses.add(OrderItem.STATUS_POSTED);
        allowedStatuses.add(OrderItem.STATUS_TRAKTIR);
        allowedStatuses.add(OrderItem.STATUS_MARK_PRINTED);
        allowedStatuses.add(OrderItem.STATUS_READY);
        allowedStatuses.add(OrderItem.STATUS_SHIPPED);
        return allowedStatuses;
    }

    /**
     * Statuses for which deleteOrderItem checks the deletion permission; STATUS_VIRTUAL and
     * STATUS_TRAKTIR_NA items skip that check.
     */
    public List<Integer> getItemDeletionRequiredStatuses() {
        List<Integer> allowedStatuses = new ArrayList<>();
        allowedStatuses.add(OrderItem.STATUS_POSTED);
        allowedStatuses.add(OrderItem.STATUS_TRAKTIR);
        allowedStatuses.add(OrderItem.STATUS_MARK_PRINTED);
        allowedStatuses.add(OrderItem.STATUS_READY);
        allowedStatuses.add(OrderItem.STATUS_SHIPPED);
        return allowedStatuses;
    }

    /**
     * Statuses counted by getOrderTotal and isOrderHasPaidItem; STATUS_TRAKTIR_NA is not among
     * them.
     */
    public List<Integer> getOrderItemTotalStatuses() {
        List<Integer> statusesToCalcCount = new ArrayList<>();
        statusesToCalcCount.add(OrderItem.STATUS_VIRTUAL);
        statusesToCalcCount.add(OrderItem.STATUS_POSTED);
        statusesToCalcCount.add(OrderItem.STATUS_TRAKTIR);
        statusesToCalcCount.add(OrderItem.STATUS_MARK_PRINTED);
        statusesToCalcCount.add(OrderItem.STATUS_READY);
        statusesToCalcCount.add(OrderItem.STATUS_SHIPPED);
        return statusesToCalcCount;
    }

    public List<Integer> getOrderItemHiddenStatuses() {
        List<Integer> hiddenStatuses = new ArrayList<>();
        hiddenStatuses.add(OrderItem.STATUS_HIDDEN);
        return hiddenStatuses;
    }

    public boolean isModifyItemCountPossible(OrderItem orderItem) {
        return getOrderItemAllowedModifyStatuses().contains(orderItem.status);
    }

    /**
     * handleTraktirException runs before the exception is returned, so its info text is already
     * filled when the caller throws it.
     */
    private TraktirException getStopListException() {
        TraktirException exception = new TraktirException("");
        exception.setReason(TraktirException.REASON_PRODUCT_ON_STOP_LIST);
        handleTraktirException(exception);
        return exception;
    }

    /**
     * Walks the order's in-memory item list and keeps the count of the last item for the product,
     * not a sum: items of counts 2 and 3 give 3; none gives 0.
     */
    public float getProductQuantity(Order order, Product product) {
        float res = 0;
        for (OrderItem oi : order.items) {
            if (oi.productId.equals(product.trId)) {
                res = oi.count;
            }
        }
        return res;
    }

    /**
     * The new serving order goes through the full updateOrderItem path, including access and
     * stop-list checks.
     */
    public void updateOrderItemServingOrder(OrderItem item, long newServingOrder) throws TraktirException {
        item.setServingOrder(newServingOrder);
        updateOrderItem(item);
    }

    /**
     * Modifiable items: a positive count is checked against the stop list and saved, zero or less
     * deletes the item. A canceled item set to 0 is hidden. Any other item keeps its count:
     * stop-list products are refused, and an increase is added as a new item holding only the
     * difference, e.g. 2 raised to 5 adds a new item of 3; decreases change nothing.
     */
    public void updateOrderItemCount(OrderItem item, float newCount) throws TraktirException {

        Product product = getProductById(item.productId);

        if (isModifyItemCountPossible(item)) {
            item.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
            if (newCount > 0) {
                stopListControl(item.uniqId, product, newCount);
                item.setCount(newCount);
                updateOrderItem(item);
            } else {
                deleteOrderItem(item);
            }
        } else if (item.status == OrderItem.STATUS_CANCELED && newCount == 0.0) {
            item.status = OrderItem.STATUS_HIDDEN;
            updateOrderItem(item);
        } else {
            if (product.stopList) {
                throw getStopListException();
            }
            float toIncCount = newCount - item.count;
            if (toIncCount > 0) {
                OrderItem newItem = new OrderItem().setBy(item);
                // The new item gets the current time as its order index and then goes through
                // updateOrderItem like any new item.
                newItem.orderIndex = AppManager.getCurrentTime();
                newItem.setCount(toIncCount);
                updateOrderItem(newItem);
            }
        }
    }

    /**
     * Only the date and the pending orders are filled; the date is the current time.
     */
    public Brand getSyncBrand() {
        Brand syncData = new Brand();
        syncData.dateLastUpdate = AppManager.getCurrentTime();
        syncData.orders = getSyncOrders();
        return syncData;
    }

    /**
     * Builds the outgoing orders from OrdersSyncPendingQuery and their items from
     * OrderItemsSyncPendingQuery. The objects are changed in memory only: status takes
     * statusModified, sync info is cleared and sync status becomes pending.
     */
    private List<Order> getSyncOrders() {
        List<Order> orders = new ArrayList<>();
        SmartCursor ordersCursor = new SmartCursor(contentResolver.query(
                OrdersSyncPendingQuery.CONTENT_URI,
                null,
                null,
                null,
                null
        ));
        StringBuilder ordersId = new StringBuilder();
        while (ordersCursor.moveToNext()) {
            Order order = new Order().setBy(ordersCursor);
            // Space-separated ids for the send-event log.
            ordersId.append(order.id).append(" ");
            orders.add(order);

            order.status = order.statusModified;
            order.syncInfo = "";
            order.setSyncStatus(SyncEntity.STATUS_SYNC_PENDING);

            String selection = "ord_items_order_id=" + order.id;
            SmartCursor orderItemsCursor = new SmartCursor(contentResolver.query(
                    OrderItemsSyncPendingQuery.CONTENT_URI,
                    null,
                    selection,
                    null,
                    null
            ));

            // Guests are sent only when guest types exist; then the guest count is the number of
            // guest rows found.
            if (isGuestsTypesAvailable()) {
                order.guests = getGuestsByOrderId(order.id);
            } else {
                order.guests = new ArrayList<>();
            }
            if (!order.guests.isEmpty()) {
                order.guestsCount = order.guests.size();
            }

            while (orderItemsCursor.moveToNext()) {
                OrderItem item = new OrderItem().setBy(orderItemsCursor);
                order.items.add(item);
                item.setSyncStatus(SyncEntity.STATUS_SYNC_PENDING);
                item.syncInfo = "";

                // Items in STATUS_VIRTUAL, STATUS_POSTED, STATUS_TRAKTIR or STATUS_TRAKTIR_NA are
                // sent as STATUS_MARK_PRINTED; other statuses go as stored.
                switch (item.status) {
                    case OrderItem.STATUS_VIRTUAL:
                    case OrderItem.STATUS_POSTED:
                    case OrderItem.STATUS_TRAKTIR:
                    case OrderItem.STATUS_TRAKTIR_NA: {
                        item.status = OrderItem.STATUS_MARK_PRINTED;
                        break;
                    }
                }

                item.specificities = getOrderItemSpecificities(item.uniqId);
                item.itemDeletion = getItemDeletion(item.uniqId);
                // An item with a deletion record is sent blocked and with the record; otherwise
                // the empty record is replaced by null.
                if (item.itemDeletion.isExist()) {
                    item.blocked = true;
                } else {
                    item.itemDeletion = null;
                }

                // Without guests each item's guest id is sent as null.
                if (order.guests.isEmpty()) {
                    item.guestId = null;
                }

            }
            orderItemsCursor.close();
        }

        ordersCursor.close();
        // Logged only when event logging is on, see saveEvent.
        saveEvent(OrderSendEventType.BUILD, orders.size(), ordersId.toString(), "");

        return orders;
    }

    /**
     * The uniqId is set on the result even when no row was found, so a caller can fill it and save
     * a new deletion for that item.
     */
    public ItemDeletion getItemDeletion(String uniqId, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                ItemDeletion.CONTENT_URI,
                columns,
                "item_deletion_item_uniq_id='" + escapeSql(uniqId) + "'",
                null,
                "ROWID LIMIT 1"
        ));
        ItemDeletion itemDeletion = new ItemDeletion().setBy(cur);
        itemDeletion.itemUniqId = uniqId;
        cur.close();
        return itemDeletion;
    }

    /**
     * Uses the server reply when it has data, otherwise the app's own sent snapshot with a
     * not-responding note. For each order and item the sync date, status and info are written back
     * when syncRequired says so; orders are always written when there was no answer. An error
     * message per failed order, a send-event entry, attempt bookkeeping and a broadcast follow.
     */
    public void confirmSyncBrand(Brand currentAppBrand, Brand syncBrandFromServer) {
        String syncInfo = "";
        Brand brand;
        boolean isServerAnswered;
        if (syncBrandFromServer != null && syncBrandFromServer.hasData()) {
            brand = syncBrandFromServer;
            isServerAnswered = true;
        } else {
            brand = currentAppBrand;
            isServerAnswered = false;
            syncInfo = getContext().getString(R.string.server_not_responding);
        }

        List<Message> errorMessages = new ArrayList<>();
        StringBuilder problemOrders = new StringBuilder();
        StringBuilder ordersId = new StringBuilder();
        List<Long> ordersWithoutAnswers = new ArrayList<>();
        List<Long> ordersWithAnswers = new ArrayList<>();
        // One ContentValues is reused; it is cleared before each row so no column from the
        // previous row is written again.
        ContentValues cv = new ContentValues();
        for (Order syncOrder : brand.orders) {
            boolean orderHasError = false;
            ordersId.append(syncOrder.id).append(" ");

            Order order = getOrderById(syncOrder.id);
            if (!isServerAnswered || syncRequired(order, syncOrder)) {
                cv.clear();
                cv.put(order.getColumnSyncDate(), syncOrder.getSyncDate());
                // The server id is stored only when the local order has none yet and the reply
                // carries a positive one.
                if (order.servId == 0 && syncOrder.servId > 0) {
                    cv.put("ord_serv_id", syncOrder.servId);
                }
                if (isServerAnswered) {
                    if (syncOrder.getSyncStatus() == SyncEntity.STATUS_SYNC_ERROR) {
                        orderHasError = true;
                        // The problem text uses the local order's syncInfo as read before this
                        // update.
                        problemOrders.append("#").append(order.id).append("-").append(order.syncInfo).append("\n");
                    }
                    // The status from the reply goes into ord_stat_modified, the value
                    // getSyncOrders sends next time.
                    cv.put("ord_stat_modified", syncOrder.status);
                } else {
                    orderHasError = true;
                    syncOrder.setSyncStatus(SyncEntity.STATUS_SYNC_ERROR);
                    syncOrder.syncInfo = syncInfo;
                }
                cv.put(order.getColumnSyncStatus(), syncOrder.getSyncStatus());
                cv.put(order.getColumnSyncInfo(), syncOrder.getSyncInfo());
                update(Order.CONTENT_URI, cv, "_id=" + order.id, null);
            }
            // Each order in the snapshot lands in exactly one of the two lists, whether or not its
            // row was written.
            if (isServerAnswered) {
                ordersWithAnswers.add(order.id);
            } else {
                ordersWithoutAnswers.add(order.id);
            }

            for (OrderItem syncItem : syncOrder.items) {
                OrderItem item = getOrderItemByUniqId(syncItem.uniqId);
                if (syncRequired(item, syncItem)) {
                    cv.clear();
                    cv.put(item.getColumnSyncDate(), syncItem.getSyncDate());
                    if (isServerAnswered) {
                        cv.put(item.getColumnSyncStatus(), syncItem.getSyncStatus());
                        cv.put(item.getColumnSyncInfo(), syncItem.getSyncInfo());
                        if (syncItem.getSyncStatus() == SyncEntity.STATUS_SYNC_ERROR) {
                            orderHasError = true;
                            problemOrders.append("#").append(order.id).append(" №").append(item.uniqId).append("-").append(order.syncInfo).append("\n");
                            // Failed items are set to STATUS_TRAKTIR_NA, which
                            // getOrderItemAllowedModifyStatuses still allows to change and which
                            // getSyncOrders sends as STATUS_MARK_PRINTED.
                            cv.put("ord_items_stat", OrderItem.STATUS_TRAKTIR_NA);
                        } else {
                            // Successful items take the blocked flag and status from the reply.
                            cv.put("ord_items_blocked", syncItem.blocked ? 1 : 0);
                            cv.put("ord_items_stat", syncItem.status);
                        }
                    } else {
                        // With no answer every item written here is marked as a sync error with
                        // the not-responding note.
                        orderHasError = true;
                        cv.put(item.getColumnSyncStatus(), SyncEntity.STATUS_SYNC_ERROR);
                        cv.put(item.getColumnSyncInfo(), syncInfo);
                        cv.put("ord_items_stat", OrderItem.STATUS_TRAKTIR_NA);
                    }
                    update(OrderItem.CONTENT_URI, cv, "ord_items_uniq_id='" + escapeSql(item.uniqId) + "'", null);
                }
            }
            if (orderHasError) {
                errorMessages.add(generateOrderErrorMessage(syncOrder));
            }
        }
        if (problemOrders.length() > 0) {
            saveEvent(OrderSendEventType.ORDER_DATA_ERROR, brand.orders.size(), ordersId.toString(), problemOrders.toString());
        } else {
            saveEvent(OrderSendEventType.ORDER_SUCCESS, brand.orders.size(), ordersId.toString(), "");

        }

        if (!Utils.isEmpty(errorMessages)) {
            addMessages(errorMessages.toArray(new Message[errorMessages.size()]));
        }

        // Runs after the messages so the attempt rows reflect this reply before listeners refresh.
        updateSyncAttemptTable(ordersWithAnswers, ordersWithoutAnswers);
        sendBroadcastOrdersUpdated(new ArrayList<>(brand.orders), new ToastMessage(""));
    }

    /**
     * Answered orders lose their attempt row and their manual flag; each unanswered order gets an
     * attempt stamped with one shared time.
     */
    private void updateSyncAttemptTable(List<Long> ordersWithAnswers, List<Long> ordersWithoutAnswers) {
        removeSyncAttempt(Utils.toPrimitive(ordersWithAnswers));
        for (long order : ordersWithAnswers) {
            manualSyncOrders.remove(order);
        }
        long curTime = System.currentTimeMillis();
        for (long orderId : ordersWithoutAnswers) {
            updateSyncAttempt(orderId, curTime);
        }
    }

    /**
     * A first failure inserts attempt 1. Later failures raise the number by one unless the order
     * was in manualSyncOrders; the flag is removed here in both cases. The raised row is written
     * through insert with its existing _id included.
     */
    private void updateSyncAttempt(long orderId, long time) {
        SyncAttempt sa = getSyncAttempt(orderId);
        sa.date = time;
        boolean hadManualSync = manualSyncOrders.remove(orderId);
        if (!sa.isExist()) {
            sa.orderId = orderId;
            sa.attemptNumber = 1;
            insert(sa, "_id");
        } else if (!hadManualSync) {//Ручные запуски синхронизации не увеличивают счётчик попыток
            sa.attemptNumber++;
            insert(sa);
        }
    }

    /**
     * At most one attempt row per order is read; an empty SyncAttempt means none exists.
     */
    private SyncAttempt getSyncAttempt(long orderId, String... column) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                SyncAttempt.CONTENT_URI,
                column,
                "order_id=" + orderId,
                null,
                null
        ));
        SyncAttempt sa = new SyncAttempt().setBy(cur);
        cur.close();
        return sa;
    }

    /**
     * Deletes attempts beyond the configured number, then selects orders whose attempt n was
     * recorded more than 2^(n-1) minutes ago (60000 ms times 2^i for i = n-1). Example with 3
     * attempts: attempt 1 waits 1 minute, attempt 2 waits 2, attempt 3 waits 4.
     */
    public void startSyncAttempt() {
        int syncAttemptsNumber = AppManager.getPrefs().getBackSyncAttempts();
        String excessAttempts = "attempt_number>" + syncAttemptsNumber; //Удаляем попытки сверх установленного количества
        contentResolver.delete(SyncAttempt.CONTENT_URI, excessAttempts, null);
        String[] projection = {"order_id"};
        StringBuilder selection = new StringBuilder();
        long curTime = System.currentTimeMillis();
        for (int i = 0; i < syncAttemptsNumber; i++) {
            if (selection.length() > 0) {
                selection.append(" or ");
            }
            selection.append("(")
                    .append("attempt_number").append("=").append(i + 1).append(" and ")
                    .append("attempt_date").append("<").append(curTime - 60000L * Utils.longPow(2L, i))
                    .append(")");
        }
        SmartCursor cur = new SmartCursor(contentResolver.query(
                SyncAttempt.CONTENT_URI,
                projection,
                selection.toString(),
                null,
                "attempt_date"
        ));
        // Orders come oldest attempt first and are resynced without the manual flag, so a new
        // failure raises their counter.
        long[] orderIds = cur.getLongArray("order_id");
        cur.close();
        if (orderIds.length > 0) {
            startSyncOrdersInternal(orderIds);
        }
    }

    /**
     * The message id is the negated order id, giving each order's error message its own negative
     * id. The body fills the order's location name into a template and appends the order's sync
     * info when present.
     */
    private Message generateOrderErrorMessage(Order order) {
        Message message = new Message();
        message.id = -order.id;
        message.title = context.getString(R.string.order_error_message_title);
        Location location = getLocationById(order.location, "loc_name");
        message.body = context.getString(R.string.order_error_message_body, location.name);
        if (!TextUtils.isEmpty(order.syncInfo)) {
            message.body += order.syncInfo;
        }
        message.type = Message.TYPE_INTERNAL_ORDER_ERROR;
        message.status = Message.STATUS_NEW;
        message.date = AppManager.getCurrentTime();
        message.orderId = order.id;
        return message;
    }

    /**
     * True when the local row is pending and its sync date is not after the reply's, or when the
     * two sync info texts differ ignoring case. Example: local pending at 100 and reply at 100
     * gives true; local dated 120 with the same info gives false.
     */
    private boolean syncRequired(SyncEntity appEntity, SyncEntity syncEntity) {
        return appEntity.getSyncStatus() == SyncEntity.STATUS_SYNC_PENDING && appEntity.getSyncDate() <= syncEntity.getSyncDate() ||
                !appEntity.getSyncInfo().equalsIgnoreCase(syncEntity.getSyncInfo());
    }

    /**
     * Empty or null ids give false without a query. The id list and the status list go to
     * OrdersSyncRequiredQuery as selection arguments holding "in (...)" fragments.
     */
    public boolean isOrdersSyncRequired(long... ordersId) {
        boolean isRequired = true;
        if (ordersId == null || ordersId.length == 0) {
            isRequired = false;
        } else {
            String inOrdersIdState = " in (" + join(ordersId) + ")";
            String inSyncRequiredStatuses = " in (" + join(getSyncRequiredStatuses()) + ")";
            SmartCursor cur = new SmartCursor(contentResolver.query(
                    OrdersSyncRequiredQuery.CONTENT_URI,
                    null,
                    null,
                    new String[]{inOrdersIdState, inSyncRequiredStatuses},
                    null
            ));
            isRequired = cur.getCount() > 0;
            cur.close();
        }
        return isRequired;
    }

    /**
     * Marks the orders as started by hand before syncing, so updateSyncAttempt does not count a
     * failed reply as a new attempt.
     */
    public void startSyncOrders(long... ordersId) {
        if (ordersId != null && ordersId.length > 0) {
            for (long orderId : ordersId) {
                manualSyncOrders.add(orderId);
            }
            startSyncOrdersInternal(ordersId);
        }
    }

    /**
     * Only orders and items in the sync-required or error state are moved to pending; synced rows
     * are left alone. The broadcast then carries every pending order, not only these ids.
     */
    public void startSyncOrdersInternal(long... ordersId) {
        String ordersInIds = " in (" + join(ordersId) + ")";
        String inSyncRequiredStatuses = " in (" + join(getSyncRequiredStatuses()) + ")";
        // Blank instances serve only to supply the sync column names.
        Order staticOrder = new Order();
        OrderItem staticOrderItem = new OrderItem();
        ContentValues cv = new ContentValues();
        cv.put(staticOrder.getColumnSyncStatus(), SyncEntity.STATUS_SYNC_PENDING);
        update(Order.CONTENT_URI, cv, "_id" + ordersInIds + " and " + staticOrder.getColumnSyncStatus() + inSyncRequiredStatuses, null);

        cv.clear();
        cv.put(staticOrderItem.getColumnSyncStatus(), SyncEntity.STATUS_SYNC_PENDING);
        String orderItemSelection = "ord_items_order_id" + ordersInIds + " and " + staticOrderItem.getColumnSyncStatus() + inSyncRequiredStatuses;
        update(OrderItem.CONTENT_URI, cv, orderItemSelection, null);
        sendBroadcastStartSync();
    }

    public List<Integer> getSyncRequiredStatuses() {
        List<Integer> statuses = new ArrayList<>();
        statuses.add(SyncEntity.STATUS_SYNC_REQUIRED);
        statuses.add(SyncEntity.STATUS_SYNC_ERROR);
        return statuses;
    }

    /**
     * No write and no broadcast when the status is unchanged; returns whether it changed.
     */
    public boolean setOrderItemStatus(OrderItem orderItem, int newStatus) {
        boolean statusUpdate = false;
        if (orderItem.status != newStatus) {
            orderItem.status = newStatus;
            orderItem.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
            update(orderItem, "ord_items_uniq_id='" + escapeSql(orderItem.uniqId) + "'", null, "_id");
            ToastMessage mes = new ToastMessage(getContext().getString(R.string.item_status_updated), ToastMessage.CONFIRM);
            sendBroadcastOrderItemUpdated(orderItem, mes);
            statusUpdate = true;
        }
        return statusUpdate;
    }

    /**
     * Order.setStatus returns whether the status changed. The order is then saved, its sync
     * started, and the toast chosen by the new status: above STATUS_PRIOR_CHECK_MOBILE it reports
     * payment, from STATUS_PRIOR_CHECK up a prior check, below that a plain update.
     */
    public void setOrderStatus(Order order, int newStatus) {
        if (order.setStatus(newStatus)) {
            update(order, "_id=" + order.id, null, "_id");
            startSyncOrders(order.id);
            String mesStr;
            if (newStatus > Order.STATUS_PRIOR_CHECK_MOBILE) {
                mesStr = getContext().getString(R.string.payment_type_complete);
            } else if (newStatus >= Order.STATUS_PRIOR_CHECK) {
                mesStr = getContext().getString(R.string.prior_check_complete);
            } else {
                mesStr = getContext().getString(R.string.order_updated);
            }
            ToastMessage mes = new ToastMessage(mesStr, ToastMessage.INFO);
            sendBroadcastOrderUpdated(order, mes);
        }
    }

    /**
     * Without arguments every table in the list is emptied and the manual-sync set reset; with
     * tables given, only those are cleared and the set is kept. The send-event table is not in the
     * full list, so logged events survive a full clear.
     */
    public void clearData(Uri... tables) {

        ArrayList<Uri> tablesToDelete = new ArrayList<>();
        if (tables.length > 0) {
            tablesToDelete.addAll(Arrays.asList(tables));
        } else {
            tablesToDelete.add(MenuType.CONTENT_URI);
            tablesToDelete.add(Person.CONTENT_URI);
            tablesToDelete.add(Location.CONTENT_URI);
            tablesToDelete.add(Recommendation.CONTENT_URI);
            tablesToDelete.add(Message.CONTENT_URI);
            tablesToDelete.add(Product.CONTENT_URI);
            tablesToDelete.add(Specificity.CONTENT_URI);
            tablesToDelete.add(Order.CONTENT_URI);
            tablesToDelete.add(OrderItem.CONTENT_URI);
            tablesToDelete.add(ItemSpecificity.CONTENT_URI);
            tablesToDelete.add(OrderDiscount.CONTENT_URI);
            tablesToDelete.add(UserPermission.CONTENT_URI);
            tablesToDelete.add(Discount.CONTENT_URI);
            tablesToDelete.add(PaymentType.CONTENT_URI);
            tablesToDelete.add(Favorite.CONTENT_URI);
            tablesToDelete.add(Restaurant.CONTENT_URI);
            tablesToDelete.add(DeletionReason.CONTENT_URI);
            tablesToDelete.add(ItemDeletion.CONTENT_URI);
            tablesToDelete.add(PrinterCommand.CONTENT_URI);
            tablesToDelete.add(Client.CONTENT_URI);
            tablesToDelete.add(Guest.CONTENT_URI);
            tablesToDelete.add(GuestType.CONTENT_URI);
            tablesToDelete.add(SyncAttempt.CONTENT_URI);
            manualSyncOrders = new HashSet<>();
        }
        for (Uri table : tablesToDelete) {
            contentResolver.delete(table, null, null);
        }
    }

    /**
     * Needs a modifiable status and an item that is not blocked.
     */
    public boolean isModifyItemPossible(OrderItem item) {
        return getOrderItemAllowedModifyStatuses().contains(item.status) && !item.blocked;
    }

    /**
     * Needs a deletable status and an item that is not blocked.
     */
    public boolean isDeleteItemPossible(OrderItem item) {
        return getOrderItemAllowedDeleteStatuses().contains(item.status) && !item.blocked;
    }

    public boolean isItemDeletionRequired(OrderItem item) {
        return getItemDeletionRequiredStatuses().contains(item.status);
    }

    /**
     * Rows were expanded by prepareRecommendations, so the returned ids name products, not groups.
     */
    public String[] getRecommendationsByProductId(String trid) {
        ArrayList<String> result = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Recommendation.CONTENT_URI,
                null,
                "tr_id='" + escapeSql(trid) + "'",
                null,
                null
        ));
        while (cur.moveToNext()) {
            result.add(cur.getString("rec_tr_id"));
        }
        cur.close();
        return result.toArray(new String[result.size()]);
    }

    public boolean hasRecommendations(String productId) {
        return getRecommendationsByProductId(productId).length > 0;
    }

    /**
     * Writes only the three sync columns, by _id, so other unsaved fields of the entity stay out
     * of the database. The broadcast carries no toast.
     */
    public void repeatSync(SyncEntity syncEntity) {
        syncEntity.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
        ContentValues cv = new ContentValues();
        cv.put(syncEntity.getColumnSyncStatus(), syncEntity.getSyncStatus());
        cv.put(syncEntity.getColumnSyncDate(), syncEntity.getSyncDate());
        cv.put(syncEntity.getColumnSyncInfo(), syncEntity.getSyncInfo());
        update(syncEntity.getContentUri(), cv, "_id=" + syncEntity.id, null);
        if (syncEntity instanceof OrderItem) {
            sendBroadcastOrderItemUpdated((OrderItem) syncEntity, null);
        } else if (syncEntity instanceof Order) {
            sendBroadcastOrderUpdated((Order) syncEntity, null);
        }
    }

    /**
     * Orders of the location whose ord_stat is not 1.
     */
    public List<Order> getOpenedOrdersByLocation(Location location) {
        String selection = "ord_loc_id=" + location.trId + " and ord_stat != 1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Order.CONTENT_URI,
                null,
                selection,
                null,
                null
        ));
        ArrayList<Order> orders = new ArrayList<>();
        while (cur.moveToNext()) {
            orders.add(new Order().setBy(cur));
        }
        cur.close();
        return orders;
    }

    /**
     * Does nothing when no one is logged in. Otherwise clears the person and all messages; a
     * server-side logout reports a bind result with the old pin hash, while a local one announces
     * an empty pin hash as the authorized user.
     */
    public void logoutUser(boolean fromServer) {
        Person person = AppManager.getPerson();
        if (person.isExist()) {
            AppManager.setPerson(null);
            clearData(Message.CONTENT_URI);
            if (fromServer) {
                Intent intent = new Intent("broadcast_user_bind");
                intent.putExtra("extra_person_pin_hash", person.pinHash);
                intent.putExtra("extra_bind_waiter_result", new BindWaiterResult(32));
                BroadcastManager.sendLocalBroadcast(intent);
            } else {
                Intent intent = new Intent("broadcast_user_authorized");
                intent.putExtra("extra_person_pin_hash", "");
                BroadcastManager.sendLocalBroadcast(intent);
            }
        }
    }

    /**
     * Prints the stack trace and stores a localized text on the exception: the generic error word
     * plus a reason-specific part. A reason not listed gets only the generic word.
     */
    public void handleTraktirException(TraktirException e) {
        e.printStackTrace();
        Context context = getContext();
        String message = context.getString(R.string.error);
        switch (e.getReason()) {
            case TraktirException.REASON_NO_PERMISSION: {
                message += " " + context.getString(R.string.no_permissions);
                break;
            }
            case TraktirException.REASON_ORDER_CANT_EDITED: {
                message += " " + context.getString(R.string.order_cant_edited);
                break;
            }
            case TraktirException.REASON_ORDER_SET_TO_ANOTHER_WAITER: {
                message += " " + context.getString(R.string.order_set_to_another_waiter);
                break;
            }
            case TraktirException.REASON_ORDER_NOT_FOUND: {
                message += " " + context.getString(R.string.order_not_found);
                break;
            }
            case TraktirException.REASON_NO_PERMISSION_ADD_ORDER_ITEMS: {
                message += " " + context.getString(R.string.no_permission_add_order_item);
                break;
            }
            case TraktirException.REASON_PRODUCT_NOT_FOUND: {
                message += " " + context.getString(R.string.product_not_found);
                break;
            }
            case TraktirException.REASON_PRODUCT_ON_STOP_LIST: {
                message += " " + context.getString(R.string.product_is_on_stop_list);
                break;
            }
            case TraktirException.REASON_NO_PERMISSION_DELETE_ORDER_ITEM: {
                message += " " + context.getString(R.string.no_permission_item_deletion);
                break;
            }
        }
        e.setInfo(message);
    }

    /**
     * Full access allows everything; otherwise OWN allows orders the person owns and ALL allows
     * any order. && binds before ||.
     */
    private boolean checkOrderPermission(UserPermission permission, int permisVal, Order order, Person person) {
        return permission.fullAccess || permisVal == OrderPermission.OWN && order.isOwner(person) || permisVal == OrderPermission.ALL;
    }

    /**
     * Editable only while the status is below STATUS_PRIOR_CHECK.
     */
    public boolean isModifyOrderPossible(Order order) {
        return order.status < Order.STATUS_PRIOR_CHECK;
    }

    public boolean isModifyOrderPossible(long orderId) {
        return isModifyOrderPossible(getOrderById(orderId, "ord_stat"));
    }

    /**
     * Checks in a fixed order and throws the first failure: existence, access permission, editable
     * status, permission to add items. A missing order therefore reports not found even for a user
     * without rights.
     */
    public void orderAccessControl(Order order) throws TraktirException {
        if (!order.isExist()) {
            TraktirException exception = new TraktirException("Order with #" + order.id + " doesn't exist in the database.");
            exception.setReason(TraktirException.REASON_ORDER_NOT_FOUND);
            throw exception;
        }

        if (!isOrderAccessPossible(order, AppManager.getPerson())) {
            String message = "User # " + AppManager.getPerson().id + " has no permission to modify order #" + order.id;
            TraktirException exception = new TraktirException(message);
            exception.setReason(TraktirException.REASON_ORDER_SET_TO_ANOTHER_WAITER);
            throw exception;
        }

        if (!isModifyOrderPossible(order)) {
            String message = "Order #" + order.id + " cannot be modified";
            TraktirException exception = new TraktirException(message);
            exception.setReason(TraktirException.REASON_ORDER_CANT_EDITED);
            throw exception;
        }

        if (!isOrderItemsAddPossible(order, AppManager.getPerson())) {
            String message = "User has no permission to add order item at order#" + order.id;
            TraktirException exception = new TraktirException(message);
            exception.setReason(TraktirException.REASON_NO_PERMISSION_ADD_ORDER_ITEMS);
            throw exception;
        }
    }

    /**
     * Needs an editable order, the deletion right for this order, and at least one row in the
     * deletion reason table.
     */
    public boolean isOrderItemDeletionPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return isModifyOrderPossible(order) && checkOrderPermission(permission, permission.itemDeletion, order, person) && getDeletionReasons().size() > 0;
    }

    private boolean isOrderItemsAddPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.orderItemsAdd, order, person);
    }

    public boolean isOrderAccessPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.ordersAccess, order, person);
    }

    /**
     * Needs a positive trId as well as the prior-check right for the order.
     */
    public boolean isPriorCheckSetPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return order.trId > 0 && checkOrderPermission(permission, permission.priorCheckSet, order, person);
    }

    /**
     * Needs a positive trId, a status not past STATUS_PRIOR_CHECK_MOBILE, and at least one payment
     * type the person may use; no order permission is checked here.
     */
    public boolean isPaymentPossible(Order order, Person person) {
        return order.trId > 0 && order.status <= Order.STATUS_PRIOR_CHECK_MOBILE && getPaymentTypes(person).size() > 0;
    }

    /**
     * Allowed only when both servId and trId are 0.
     */
    public boolean isDeleteOrderPossible(Order order) {
        return order.servId == 0 && order.trId == 0;
    }

    public boolean isLocationChangePossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.locationSet, order, person);
    }

    public boolean isWaiterChangePossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.waiterSet, order, person);
    }

    public boolean isGuestsCountChangePossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.guestCountSet, order, person);
    }

    /**
     * Not tied to one order: true with ALL access to orders or full access.
     */
    public boolean isOrdersAccessPossible(Person person) {
        UserPermission permission = person.getPermissions();
        return permission.ordersAccess == OrderPermission.ALL || permission.fullAccess;
    }

    public boolean isDiscountCancelPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.discountsCancel, order, person);
    }

    public boolean isDiscountSetPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.discountsSet, order, person);
    }

    public boolean isOtherMenuPossible(Order order, Person person) {
        UserPermission permission = person.getPermissions();
        return checkOrderPermission(permission, permission.otherMenu, order, person);
    }

    /**
     * The new info is saved together with a sync-required status.
     */
    public void updateOrderSyncInfo(Order order, String newInfo) {
        order.syncInfo = newInfo;
        updateOrder(order);
    }

    /**
     * The id is quoted here; SQLite still matches it against the integer _id column through column
     * affinity.
     */
    private void updateOrder(Order order) {
        order.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
        update(order, "_id='" + order.id + "'", null);
    }

    /**
     * Each message is saved by _id, then one broadcast lists them all.
     */
    public void updateMessage(Message... messages) {
        if (messages.length > 0) {
            for (Message message : messages) {
                update(message, "_id=" + message.id, null);
            }
            sendBroadcastMessageUpdated(new ArrayList<>(Arrays.asList(messages)));
        }
    }

    /**
     * Message.setStatus returns whether the status changed. For a message tied to an order, every
     * message of that order gets the same status and sync values and all of them are reread and
     * broadcast; a message without an order is saved alone.
     */
    public void setMessageRead(Message message) {
        if (message.setStatus(Message.STATUS_READ)) {
            if (message.orderId > 0) {
                ContentValues cv = new ContentValues();
                cv.put("mes_stat", message.status);
                cv.put(message.getColumnSyncStatus(), message.getSyncStatus());
                cv.put(message.getColumnSyncDate(), message.getSyncDate());
                cv.put(message.getColumnSyncInfo(), message.getSyncInfo());
                String selection = "mes_order_id=" + message.orderId;
                update(Message.CONTENT_URI, cv, selection, null);
                SmartCursor cur = new SmartCursor(contentResolver.query(
                        Message.CONTENT_URI,
                        null,
                        selection,
                        null,
                        null
                ));
                ArrayList<Message> messages = new ArrayList<>();
                while (cur.moveToNext()) {
                    messages.add(new Message().setBy(cur));
                }
                cur.close();
                sendBroadcastMessageUpdated(messages);
            } else {
                updateMessage(message);
            }
        }
    }

    /**
     * Looks at top-level locations (loc_group_id=0), groups first, reading at most two. Returns
     * the loc_tr_id only when exactly one top-level location exists and it is a group; otherwise
     * 0. Example: a single root group 7 gives 7; a root group plus another root location gives 0.
     */
    public long getMainLocationId() {
        long locationId = 0;
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Location.CONTENT_URI,
                new String[]{"loc_tr_id", "loc_is_gr"},
                "loc_group_id=0",
                null,
                "loc_is_gr desc LIMIT 2"
        ));
        if (cur.getCount() == 1 && cur.prepare()) {
            if (cur.getInt("loc_is_gr") > 0) {
                locationId = cur.getLong("loc_tr_id");
            }
        }
        cur.close();
        return locationId;
    }

    /**
     * Full access lists every payment type; otherwise the permission's paymentsIds text is placed
     * into the in clause as it is.
     */
    public List<PaymentType> getPaymentTypes(Person person) {
        List<PaymentType> paymentTypes = new ArrayList<>();
        UserPermission permission = person.getPermissions();
        String selection;
        if (permission.fullAccess) {
            selection = "";
        } else {
            selection = "pay_tr_id in (" + permission.paymentsIds + ")";
        }
        SmartCursor cur = new SmartCursor(contentResolver.query(
                PaymentType.CONTENT_URI,
                null,
                selection,
                null,
                null
        ));
        while (cur.moveToNext()) {
            paymentTypes.add(new PaymentType().setBy(cur));
        }
        cur.close();
        return paymentTypes;
    }

    /**
     * All menu types sorted by name.
     */
    public List<MenuType> getMenuTypes() {
        List<MenuType> menuTypes = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                MenuType.CONTENT_URI,
                null,
                null,
                null,
                "menu_type_name"
        ));
        while (cur.moveToNext()) {
            menuTypes.add(new MenuType().setBy(cur));
        }
        cur.close();
        return menuTypes;
    }

    /**
     * When no row matches, the result has only its name set, to the localized root label.
     */
    public MenuType getMenuType(long trId, String... columns) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                MenuType.CONTENT_URI,
                columns,
                "menu_type_tr_id=" + trId,
                null,
                null
        ));
        MenuType menuType = new MenuType();
        if (cur.getCount() > 0) {
            menuType.setBy(cur);
        } else {
            menuType.name = getContext().getString(R.string.root);
        }
        cur.close();
        return menuType;
    }

    /**
     * Same rule as getPaymentTypes: full access sees every discount, others only those listed in
     * discountsIds.
     */
    public List<Discount> getDiscounts(Person person) {
        List<Discount> discounts = new ArrayList<>();
        UserPermission permission = person.getPermissions();
        String selection;
        if (permission.fullAccess) {
            selection = "";
        } else {
            selection = "disc_tr_id in (" + permission.discountsIds + ")";
        }
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Discount.CONTENT_URI,
                null,
                selection,
                null,
                null
        ));
        while (cur.moveToNext()) {
            discounts.add(new Discount().setBy(cur));
        }
        cur.close();
        return discounts;
    }

    /**
     * Messages whose sync status column holds 1 or 2.
     */
    public List<Message> getSyncMessages() {
        Message staticMessage = new Message();
        String selection = staticMessage.getColumnSyncStatus() + " in (2,1)";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Message.CONTENT_URI,
                null,
                selection,
                null,
                null
        ));
        List<Message> messages = new ArrayList<>(cur.getCount());
        while (cur.moveToNext()) {
            messages.add(new Message().setBy(cur));
        }
        cur.close();
        return messages;
    }

    /**
     * Favorites whose sync status column holds 1 or 2.
     */
    public List<Favorite> getSyncFavorites() {
        Favorite staticFavorite = new Favorite();
        String selection = staticFavorite.getColumnSyncStatus() + " in (2,1)";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Favorite.CONTENT_URI,
                null,
                selection,
                null,
                null
        ));
        List<Favorite> favorites = new ArrayList<>(cur.getCount());
        while (cur.moveToNext()) {
            favorites.add(new Favorite().setBy(cur));
        }
        cur.close();
        return favorites;
    }

    /**
     * Marks the messages synced by _id; their sync date and info are left as they were, while
     * confirmSyncFavorites also resets those.
     */
    public void confirmSyncMessages(List<Message> messages) {
        if (messages.size() > 0) {
            Long[] ids = new Long[messages.size()];
            for (int i = 0; i < messages.size(); i++) {
                ids[i] = messages.get(i).id;
            }
            ContentValues cv = new ContentValues();
            cv.put(new Message().getColumnSyncStatus(), SyncEntity.STATUS_SYNC_OK);
            update(Message.CONTENT_URI, cv, "_id in (" + join(ids) + ")", null);
        }
    }

    /**
     * Sets synced status, a zero sync date and empty info on all given favorites in one update.
     */
    public void confirmSyncFavorites(List<Favorite> favorites) {
        if (favorites.size() > 0) {
            Long[] ids = new Long[favorites.size()];
            for (int i = 0; i < favorites.size(); i++) {
                ids[i] = favorites.get(i).id;
            }
            ContentValues cv = new ContentValues();
            Favorite staticFavorite = new Favorite();
            cv.put(staticFavorite.getColumnSyncStatus(), SyncEntity.STATUS_SYNC_OK);
            cv.put(staticFavorite.getColumnSyncDate(), 0L);
            cv.put(staticFavorite.getColumnSyncInfo(), "");
            update(Favorite.CONTENT_URI, cv, "_id in (" + join(ids) + ")", null);
        }
    }

    /**
     * Only ready or mark-printed items that are not blocked can be shipped.
     */
    public boolean isItemShippedPossible(OrderItem item) {
        return (item.status == OrderItem.STATUS_READY
                || item.status == OrderItem.STATUS_MARK_PRINTED)
                && !item.blocked;
    }

    public List<OrderDiscount> getOrderDiscounts(long orderId) {
        List<OrderDiscount> discounts = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderDiscount.CONTENT_URI,
                null,
                "ord_disc_ord_id=" + orderId,
                null,
                null
        ));
        while (cur.moveToNext()) {
            discounts.add(new OrderDiscount().setBy(cur));
        }
        cur.close();
        return discounts;
    }

    /**
     * First discount row of the order with a non-empty ord_disc_mnl; an empty OrderDiscount when
     * none exists.
     */
    public OrderDiscount getOrderManualDiscount(long orderId) {
        OrderDiscount discount = new OrderDiscount();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderDiscount.CONTENT_URI,
                null,
                "ord_disc_ord_id=" + orderId + " and ord_disc_mnl!=''",
                null,
                "ROWID" + " LIMIT 1"
        ));
        if (cur.prepare()) {
            discount = discount.setBy(cur);
        }
        cur.close();
        return discount;
    }

    /**
     * Gives the person every order in the same location as the given order, not only this one, and
     * starts sync for all of them. The failure toast is shown when no row changed.
     */
    public void setOrderWaiter(Order order, Person person) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Order.CONTENT_URI,
                new String[]{"_id"},
                "ord_loc_id=" + order.location,
                null,
                null
        ));
        long[] ordersId = cur.getLongArray("_id");
        cur.close();
        ContentValues cv = new ContentValues();
        cv.put("ord_waiter_pin_hash", person.pinHash);
        order.appendContentValuesReguiredStatus(cv);
        String selection = "_id in (" + join(ordersId) + ")";
        ToastMessage mes;
        if (update(Order.CONTENT_URI, cv, selection, null) > 0) {
            startSyncOrders(ordersId);
            mes = new ToastMessage(getContext().getString(R.string.waiter_changed), ToastMessage.CONFIRM);
        } else {
            mes = new ToastMessage(getContext().getString(R.string.waiter_change_failed), ToastMessage.ALERT);
        }
        sendBroadcastOrderUpdated(order, mes);
    }

    /**
     * Writes the new location and the columns the order appends, by _id; the Order object passed
     * in keeps its old location field.
     */
    public void setOrderLocation(Order order, Location location) {
        ContentValues cv = new ContentValues();
        cv.put("ord_loc_id", location.trId);
        order.appendContentValuesReguiredStatus(cv);
        update(Order.CONTENT_URI, cv, "_id=" + order.id, null);
        ToastMessage mes = new ToastMessage(getContext().getString(R.string.location_changed), ToastMessage.CONFIRM);
        sendBroadcastOrderUpdated(order, mes);
    }

    /**
     * Reloads the order by id before writing its guest count.
     */
    public void setOrderGuestsCount(long orderId, float count) {
        setOrderGuestsCount(getOrderById(orderId), count);
    }

    /**
     * The count goes into ord_gsts_cnt together with the columns the order appends.
     */
    public void setOrderGuestsCount(Order order, float count) {
        ContentValues cv = new ContentValues();
        cv.put("ord_gsts_cnt", count);
        order.appendContentValuesReguiredStatus(cv);
        update(Order.CONTENT_URI, cv, "_id=" + order.id, null);
        ToastMessage mes = new ToastMessage(getContext().getString(R.string.guests_count_changed), ToastMessage.CONFIRM);
        sendBroadcastOrderUpdated(order, mes);
    }

    public void setOrderClientMarker(Order order, String markerId, String markerType) {
        ContentValues cv = new ContentValues();
        cv.put("client_marker_id", markerId);
        cv.put("client_marker_type", markerType);
        order.appendContentValuesReguiredStatus(cv);
        update(Order.CONTENT_URI, cv, "_id=" + order.id, null);
        ToastMessage mes = new ToastMessage(getContext().getString(R.string.guests_marker_changed), ToastMessage.CONFIRM);
        sendBroadcastOrderUpdated(order, mes);
    }

    /**
     * Does nothing when the same discount is already set, compared ignoring case. An empty
     * discount trId clears the manual discount and picks the cancel toast.
     */
    public void setOrderDiscount(Order order, Discount discount) {
        if (!order.discountManual.equalsIgnoreCase(discount.trId)) {
            order.discountManual = discount.trId;
            ContentValues cv = new ContentValues();
            cv.put("ord_dscnt_mnl", order.discountManual);
            order.appendContentValuesReguiredStatus(cv);
            update(Order.CONTENT_URI, cv, "_id=" + order.id, null);
            String mesStr;
            if (TextUtils.isEmpty(discount.trId)) {
                mesStr = getContext().getString(R.string.discount_hb_canceled);
            } else {
                mesStr = getContext().getString(R.string.discount_hb_set);
            }
            ToastMessage message = new ToastMessage(mesStr, ToastMessage.CONFIRM);
            sendBroadcastOrderUpdated(order, message);
        }
    }

    /**
     * Needs the ordersAdd right or full access, and the location must still accept an order from
     * this waiter.
     */
    public boolean isOrderAddPossible(Person person, long locationId) {
        UserPermission permission = person.getPermissions();
        return (permission.ordersAdd || permission.fullAccess) && isLocationAllowedAddOrder(person.pinHash, locationId);
    }

    /**
     * Location 0 is always allowed. Otherwise the location is closed when it allows one order and
     * already has one, or when another waiter has orders there; && binds before ||. Pin hash and
     * location id go as selection arguments.
     */
    private boolean isLocationAllowedAddOrder(String personPinHash, long locationId) {
        boolean isAllowed = true;
        if (locationId != 0) {
            SmartCursor cur = new SmartCursor(contentResolver.query(
                    OrdersCountInLocationQuery.CONTENT_URI,
                    null,
                    null,
                    new String[]{personPinHash, Long.toString(locationId)},
                    null
            ));
            boolean locationClosed = false;
            if (cur.moveToNext()) {
                if (cur.getBoolean("loc_one_ord") && cur.getInt("orders_count") > 0 || cur.getInt("orders_count_another_waiter") > 0) {
                    locationClosed = true;
                }
            }
            cur.close();
            isAllowed = !locationClosed;
        }
        return isAllowed;
    }

    /**
     * Updates the stored favorite when it exists, otherwise fills the key fields and inserts it;
     * either way it becomes sync-required and is broadcast.
     */
    public void setFavorite(boolean isActive, String type, long trId, Person person) {
        Favorite favorite = getFavorite(type, trId, person);
        favorite.setActive(isActive);
        favorite.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
        if (favorite.isExist()) {
            update(favorite, "_id=" + favorite.id, null, "_id");
        } else {
            favorite.trId = trId;
            favorite.type = type;
            favorite.pinHash = person.pinHash;
            insert(favorite, "_id");
        }
        sendBroadcastFavoritesUpdated(favorite);
    }

    /**
     * A favorite is keyed by type, id and the person's pin hash, so each person has separate
     * favorites.
     */
    private Favorite getFavorite(String type, long trId, Person person) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Favorite.CONTENT_URI,
                null,
                "favs_tp='" + escapeSql(type) +
                        "' and favs_id=" + trId +
                        " and favs_pn_hsh='" + escapeSql(person.pinHash) + "'",
                null,
                "ROWID LIMIT 1"
        ));
        Favorite favorite = new Favorite().setBy(cur);
        cur.close();
        return favorite;
    }

    /**
     * Returns null, not an empty Client, when no row matches.
     */
    public Client getClientById(long trId) {
        Client client = null;
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Client.CONTENT_URI,
                null,
                "client_tr_id=" + trId,
                null,
                "ROWID LIMIT 1"
        ));
        if (cur.getCount() > 0) {
            client = new Client().setBy(cur);
        }
        cur.close();
        return client;
    }

    /**
     * First restaurant row; getCurrency reads its currency.
     */
    public Restaurant getRestaurant() {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Restaurant.CONTENT_URI,
                null,
                null,
                null,
                "ROWID LIMIT 1"
        ));
        Restaurant restaurant = new Restaurant().setBy(cur);
        cur.close();
        return restaurant;
    }

    /**
     * Tries locations first, then people, with the same marker id and type; a person found also
     * gets its permissions. Returns null when neither matches or the query throws SQLiteException.
     */
    public Entity getEntityByMarker(String fMarkerId, String fMarkerType) {
        Entity entity;
        try {
            String selection = "loc_marker_id='" + escapeSql(fMarkerId) + "' and loc_marker_type='" + escapeSql(fMarkerType) + "'";
            SmartCursor cur = new SmartCursor(contentResolver.query(
                    Location.CONTENT_URI,
                    null,
                    selection,
                    null,
                    null
            ));
            if (cur.getCount() > 0) {
                entity = new Location().setBy(cur);
            } else {
                String selection1 = "pers_marker_id='" + escapeSql(fMarkerId) + "' and pers_marker_type='" + escapeSql(fMarkerType) + "'";
                SmartCursor cur1 = new SmartCursor(contentResolver.query(
                        Person.CONTENT_URI,
                        null,
                        selection1,
                        null,
                        null
                ));
                if (cur1.getCount() > 0) {
                    Person person = new Person().setBy(cur1);
                    entity = person;
                    setPermissions(person);
                } else {
                    entity = null;
                }
                cur1.close();
            }
            cur.close();
        } catch (SQLiteException e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
            entity = null;
        }
        return entity;
    }


    public List<String> getProductsInGroup(String groupId) {
        return getProducts(groupId);
    }

    /**
     * Two passes per level: given ids that are plain products are added; then direct children of
     * the given ids are added when plain and collected when groups, and the collected groups are
     * expanded the same way. Example: group G holding product a and subgroup H with product b
     * gives [a, b]; a plain product id p gives [p].
     */
    private void getProductsByHierarchy(List<String> resultSet, String[] groupsId) {
        String selection = "prod_tr_id in('" + Utils.join(escapeSql(groupsId), "','") + "') and prod_is_gr=0";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Product.CONTENT_URI,
                new String[]{"prod_tr_id"},
                selection,
                null,
                Product.getDefaultOrderExpression()
        ));


        while (cur.moveToNext()) {
            resultSet.add(cur.getString("prod_tr_id"));
        }
        cur.close();

        selection = "prod_group_id in('" + Utils.join(escapeSql(groupsId), "','") + "')";
        SmartCursor cur1 = new SmartCursor(contentResolver.query(
                Product.CONTENT_URI,
                new String[]{"prod_tr_id", "prod_is_gr"},
                selection,
                null,
                Product.getDefaultOrderExpression()
        ));
        List<String> groupsToExtract = new ArrayList<>();
        while (cur1.moveToNext()) {
            String productId = cur1.getString("prod_tr_id");
            if (cur1.getBoolean("prod_is_gr")) {
                groupsToExtract.add(productId);
            } else {
                resultSet.add(productId);
            }
        }
        cur1.close();
        if (groupsToExtract.size() > 0) {
            getProductsByHierarchy(resultSet, groupsToExtract.toArray(new String[groupsToExtract.size()]));
        }
    }

    /**
     * Starts the hierarchy walk from a single id and returns the collected product ids.
     */
    private List<String> getProducts(String productId) {
        List<String> resultList = new ArrayList<>();
        getProductsByHierarchy(resultList, new String[]{productId});
        return resultList;
    }

    /**
     * All deletion reasons sorted by name; isOrderItemDeletionPossible needs at least one.
     */
    public List<DeletionReason> getDeletionReasons() {
        List<DeletionReason> deletionReasons = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                DeletionReason.CONTENT_URI,
                null,
                null,
                null,
                "del_reasons_name"
        ));
        while (cur.moveToNext()) {
            deletionReasons.add(new DeletionReason().setBy(cur));
        }
        cur.close();
        return deletionReasons;
    }

    /**
     * The new guest id is one above the highest in the order, the name is the type name plus a
     * counter per type, and the order's guest count is rewritten afterwards. Example: guests 1 and
     * 3 of type Guest give new id 4 named Guest 3.
     */
    public Guest addGuest(long orderId, long guestType) {
        Guest newGuest = new Guest(getNewGuestIndex(orderId), guestType, getGuestDefaultName(orderId, guestType), orderId);
        insert(newGuest, "_id");
        setOrderGuestsCount(getOrderById(orderId), getGuestsCount(orderId));
        return newGuest;
    }

    /**
     * Highest guestId plus one, 1 for an order without guests; gaps left by removed guests are not
     * reused.
     */
    private long getNewGuestIndex(long orderId) {
        List<Guest> currentGuests = getGuestsByOrderId(orderId);
        long maxId = 0;
        for (Guest guest : currentGuests) {
            if (guest.guestId > maxId) {
                maxId = guest.guestId;
            }
        }
        return ++maxId;
    }

    /**
     * Counts guests of the same type, skipping the one given in guestId, and adds one for the
     * guest being named.
     */
    private String getGuestDefaultName(long orderId, long guestType, long... guestId) {
        List<Guest> currentGuests = getGuestsByOrderId(orderId);
        long cntTheSameType = 1; // "+1" - Подразумевая, что это новый номер на заказе
        for (Guest guest : currentGuests) {
            if (guest.typeId == guestType && (guestId.length <= 0 || guest.guestId != guestId[0])) {
                cntTheSameType++;
            }
        }
        GuestType type = getGuestTypeById(guestType);
        return type.name + " " + cntTheSameType;
    }

    /**
     * Moves the guest's items to the highest other guest id, deletes the guest by its row _id and
     * rewrites the order's guest count. Example: guests 1, 2, 3; removing 3 moves its items to
     * guest 2.
     */
    public boolean removeGuest(Guest guest) {
        ContentValues cv = new ContentValues();
        cv.put("ord_items_guest_id", getMaxGuestId(guest.orderId, guest.guestId));
        update(OrderItem.CONTENT_URI, cv, "ord_items_guest_id = " + guest.guestId + " AND ord_items_order_id = " + guest.orderId, null);
        boolean removed = delete(guest) != 0;
        setOrderGuestsCount(getOrderById(guest.orderId), getGuestsCount(guest.orderId));
        return removed;
    }

    /**
     * Skips excludeId and starts from 1, so with no other guest above 1 the result is 1.
     */
    private long getMaxGuestId(long orderId, long excludeId) {
        List<Guest> guests = getGuestsByOrderId(orderId);
        long result = 1;
        for (Guest guest : guests) {
            if (guest.guestId != excludeId && guest.guestId > result) {
                result = guest.guestId;
            }

        }
        return result;
    }

    /**
     * A type change renames the guest with the new type's counter and ignores newName; with the
     * same type only newName is written.
     */
    public boolean updateGuest(Guest guest, long newType, String newName) {
        ContentValues cv = new ContentValues();
        if (guest.typeId != newType) {
            cv.put("guests_type_id", newType);
            cv.put("guests_name", getGuestDefaultName(guest.orderId, newType, guest.guestId));
        } else {
            cv.put("guests_name", newName);
        }
        int res = update(Guest.CONTENT_URI, cv, "guests_id = " + guest.guestId + " AND guests_order_id = " + guest.orderId, null);
        return res != 0;
    }

    /**
     * Each item is first saved whole as sync-required, then all are moved to the new guest by _id
     * in one update. Returns true only when the update touched exactly as many rows as items were
     * given.
     */
    public boolean changeItemsGuest(List<OrderItem> items, long newOwnerId) {
        long[] itemsIdArr = new long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemsIdArr[i] = items.get(i).id;
            items.get(i).setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
            update(items.get(i), "ord_items_uniq_id='" + escapeSql(items.get(i).uniqId) + "'", null, "_id");
        }
        ContentValues cv = new ContentValues();
        cv.put("ord_items_guest_id", newOwnerId);
        int res = update(OrderItem.CONTENT_URI, cv, "_id in (" + join(itemsIdArr) + ")", null);
        return res == items.size();
    }

    public List<Guest> getGuestsByOrderId(long orderId, String... column) {
        List<Guest> guests = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Guest.CONTENT_URI,
                column,
                "guests_order_id=" + orderId,
                null,
                null
        ));
        while (cur.moveToNext()) {
            guests.add(new Guest().setBy(cur));
        }
        cur.close();
        return guests;
    }

    /**
     * Guest ids are numbered per order, so both ids are needed to pick one row.
     */
    public Guest getGuestById(long guestId, long orderId) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Guest.CONTENT_URI,
                null,
                "guests_id = " + guestId + " AND guests_order_id = " + orderId,
                null,
                null
        ));
        Guest guest = new Guest().setBy(cur);
        cur.close();
        return guest;
    }

    /**
     * With guest types the count is the number of guest rows; without them it is the order's
     * stored guestsCount.
     */
    public int getGuestsCount(long orderId) {
        return isGuestsTypesAvailable() ? getGuestsByOrderId(orderId).size() : getOrderById(orderId).guestsCount;
    }

    /**
     * Queries the whole guest type table on each call.
     */
    public boolean isGuestsTypesAvailable() {
        return !getGuestTypes().isEmpty();
    }

    public List<GuestType> getGuestTypes() {
        List<GuestType> guestTypes = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                GuestType.CONTENT_URI,
                null,
                null,
                null,
                null
        ));
        while (cur.moveToNext()) {
            guestTypes.add(new GuestType().setBy(cur));
        }
        cur.close();
        return guestTypes;
    }

    public GuestType getGuestTypeById(long typeId) {
        SmartCursor cur = new SmartCursor(contentResolver.query(
                GuestType.CONTENT_URI,
                null,
                "guest_type_id=" + typeId,
                null,
                "ROWID" + " LIMIT 1"
        ));
        GuestType guestType = new GuestType().setBy(cur);
        cur.close();
        return guestType;
    }

    /**
     * Replaces any deletion record of the item. A positive count stores the new record and makes
     * the item sync-required; zero or less leaves no record and sets the item back to synced. Each
     * sync status is written only if it differs.
     */
    public void setItemDeletion(ItemDeletion itemDeletion) {
        delete(
                itemDeletion.getContentUri(),
                "item_deletion_item_uniq_id='" + escapeSql(itemDeletion.itemUniqId) + "'",
                null);
        OrderItem item = getOrderItemByUniqId(itemDeletion.itemUniqId);
        if (itemDeletion.count > 0) {
            insert(itemDeletion, "_id");
            if (item.getSyncStatus() != SyncEntity.STATUS_SYNC_REQUIRED) {
                item.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
                update(item, "ord_items_uniq_id='" + escapeSql(item.uniqId) + "'", null, "_id");
            }
        } else {
            if (item.getSyncStatus() != SyncEntity.STATUS_SYNC_OK) {
                item.setSyncStatus(SyncEntity.STATUS_SYNC_OK);
                update(item, "ord_items_uniq_id='" + escapeSql(item.uniqId) + "'", null, "_id");
            }
        }
        ToastMessage mes = new ToastMessage(getContext().getString(R.string.deletion_saved), ToastMessage.CONFIRM);
        sendBroadcastOrderItemUpdated(item, mes);
    }

    /**
     * Unread rows (mes_stat 0 or 1) are read first for the broadcast list, then changed in one
     * update that sets read status and sync-required with the current time.
     */
    public void setAllMessagesRead() {
        String selectionMessageNotRead = "mes_stat==0 or mes_stat==1";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Message.CONTENT_URI,
                null,
                selectionMessageNotRead,
                null,
                null
        ));
        ArrayList<Message> messages = new ArrayList<>();
        while (cur.moveToNext()) {
            Message message = new Message();
            message.setBy(cur);
            message.setStatus(Message.STATUS_READ);
            messages.add(message);
        }
        cur.close();

        ContentValues cv = new ContentValues();
        Message staticMessage = new Message();
        cv.put("mes_stat", Message.STATUS_READ);
        cv.put(staticMessage.getColumnSyncStatus(), SyncEntity.STATUS_SYNC_REQUIRED);
        cv.put(staticMessage.getColumnSyncDate(), AppManager.getCurrentTime());
        cv.put(staticMessage.getColumnSyncInfo(), "");
        update(Message.CONTENT_URI, cv, selectionMessageNotRead, null);

        sendBroadcastMessageUpdated(messages);
    }

    /**
     * Same pattern as setAllMessagesRead for every row whose mes_stat is not 3.
     */
    public void hideAllMessages() {
        String selectionMessagesNotHidden = "mes_stat!=3";
        SmartCursor cur = new SmartCursor(contentResolver.query(
                Message.CONTENT_URI,
                null,
                selectionMessagesNotHidden,
                null,
                null
        ));
        ArrayList<Message> messages = new ArrayList<>();
        while (cur.moveToNext()) {
            Message message = new Message();
            message.setBy(cur);
            message.setStatus(Message.STATUS_HIDE);
            messages.add(message);
        }
        cur.close();

        ContentValues cv = new ContentValues();
        cv.put("mes_stat", Message.STATUS_HIDE);
        Message staticMessage = new Message();
        cv.put(staticMessage.getColumnSyncStatus(), SyncEntity.STATUS_SYNC_REQUIRED);
        cv.put(staticMessage.getColumnSyncDate(), AppManager.getCurrentTime());
        cv.put(staticMessage.getColumnSyncInfo(), "");
        update(Message.CONTENT_URI, cv, selectionMessagesNotHidden, null);

        sendBroadcastMessageUpdated(messages);
    }

    /**
     * Skips mes_stat 3, and also mes_type -1 unless includeInternal is true; newest by mes_date.
     */
    public Message getLastMessage(boolean includeInternal, String... columns) {
        String selection = "mes_stat!=3";
        if (!includeInternal) {
            selection += " and mes_type!=-1";
        }
        SmartCursor cur = new SmartCursor(context.getContentResolver().query(
                Message.CONTENT_URI,
                columns,
                selection,
                null,
                "mes_date DESC LIMIT 1"
        ));
        Message message = new Message().setBy(cur);
        cur.close();
        return message;
    }

    /**
     * Moves the status-0 items of fromOrder to the first guest of toOrder, creating a guest of the
     * first type (type 0 when there are no types) if toOrder has none. The moved rows keep their
     * sync columns, and only fromOrder is broadcast.
     */
    public boolean transferItems(Order fromOrder, Order toOrder) {
        List<Guest> guests = getGuestsByOrderId(toOrder.id, "guests_id");
        long toGuestId;
        if (guests.isEmpty()) {
            List<GuestType> guestTypes = getGuestTypes();
            long defaultTypeId = guestTypes.isEmpty() ? 0 : guestTypes.get(0).guestTypeId;
            toGuestId = addGuest(toOrder.id, defaultTypeId).guestId;
        } else {
            toGuestId = guests.get(0).guestId;
        }
        String selection = "ord_items_order_id=" + fromOrder.id + " and ord_items_stat=0";
        ContentValues cv = new ContentValues();
        cv.put("ord_items_order_id", toOrder.id);
        cv.put("ord_items_guest_id", toGuestId);
        boolean transferred = update(OrderItem.CONTENT_URI, cv, selection, null) > 0;
        if (transferred) {
            ToastMessage mes = new ToastMessage(getContext().getString(R.string.order_item_added), ToastMessage.CONFIRM);
            sendBroadcastOrderUpdated(fromOrder, mes);
        }
        return transferred;
    }

    /**
     * Not saved here; addOrder stores it. The waiter and restaurant come from the logged-in person
     * and preferences.
     */
    public Order createOrder() {
        Order newOrder = new Order();
        newOrder.waiterPinHash = AppManager.getPerson().pinHash;
        newOrder.restId = AppManager.getPrefs().getRestaurantKey();
        return newOrder;
    }

    /**
     * True when the order has at least one status-0 item; a null cursor counts as none.
     */
    public boolean hasVirtualItems(Order order) {
        String selection = "ord_items_order_id=" + order.id + " and ord_items_stat=0";
        Cursor cur = contentResolver.query(
                OrderItem.CONTENT_URI,
                new String[]{"1"},
                selection,
                null,
                "ROWID" + " LIMIT 1"
        );
        boolean hasVirtualItems = false;
        if (cur != null) {
            hasVirtualItems = cur.getCount() > 0;
            cur.close();
        }
        return hasVirtualItems;
    }

    /**
     * Removes the order's status-0 items in one delete and broadcasts the order.
     */
    public void deleteVirtualItems(Order order) {
        String selection = "ord_items_order_id=" + order.id + " and ord_items_stat=0";
        delete(OrderItem.CONTENT_URI, selection, null);
        ToastMessage mes = new ToastMessage(getContext().getString(R.string.deleted_items), ToastMessage.INFO);
        sendBroadcastOrderUpdated(order, mes);
    }

    /**
     * Events are written only when the send-log polling period is positive; the web-socket state
     * is captured when the event is saved.
     */
    public void saveEvent(@OrderSendEventType int type, int quantity, String orders, String info) {
        if (AppManager.getPrefs().getLogSendPollingPeriod() > 0) {
            OrderSendEvent event = new OrderSendEvent();
            event.eventType = type;
            event.ordersQuantity = quantity;
            event.isWSActive = MainService.isWSActive();
            event.orders = orders;
            event.info = info;
            insert(event, "_id");
        }
    }

    /**
     * All logged events, oldest first by event_date.
     */
    public List<OrderSendEvent> getEvents() {
        List<OrderSendEvent> events = new ArrayList<>();
        SmartCursor cur = new SmartCursor(contentResolver.query(
                OrderSendEvent.CONTENT_URI,
                null,
                null,
                null,
                "event_date"
        ));
        while (cur.moveToNext()) {
            events.add(new OrderSendEvent().setBy(cur));
        }
        cur.close();
        return events;
    }

    /**
     * Removes events at or before the given date.
     */
    public void deleteEvents(long beforeDate) {
        contentResolver.delete(OrderSendEvent.CONTENT_URI, "event_date<=" + beforeDate, null);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an unchanged comment causes no write and no
     * broadcast.
     */
    public void updateOrderItemComment(String itemUniqId, String newComment) {
        OrderItem item = getOrderItemByUniqId(itemUniqId);
        if (item.isExist() && !TextUtils.equals(item.comment, newComment)) {
            item.comment = newComment;
            item.setSyncStatus(SyncEntity.STATUS_SYNC_REQUIRED);
            update(item, "ord_items_uniq_id='" + escapeSql(item.uniqId) + "'", null, "_id");
            ToastMessage mes = new ToastMessage(getContext().getString(R.string.comment_updated), ToastMessage.CONFIRM);
            sendBroadcastOrderItemUpdated(item, mes);
        }
    }
}
