/*
 * Maps content URIs under the app's authority to query objects, table names and type strings for a
 * content provider. One static UriMatcher is filled once in the static block and turns each single
 * path segment into an integer code. getQuery, getTableName and getType each match the URI again
 * and switch on that code. getQuery builds a new CPQuery subclass whose execute performs the read;
 * getTableName names the plain table behind simple paths; getType returns a path-style name. A URI
 * the matcher does not recognise gets null from all three.
 */
package ru.britezo.traktir.waiter.database.cp_queries;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * All members are static, so the class is used without creating instances.
 */
public class QueryFactory {
    /**
     * Every CONTENT_URI in the query classes is built by appending a CONTENT_PATH to
     * AUTHORITY_URI, and the matcher registers its paths under this same string. Those URIs match
     * only while both use this one authority.
     */
    public static final String AUTHORITY = "ru.britezo.traktir.waiter";
    public static final Uri AUTHORITY_URI = Uri.parse("content://"+AUTHORITY);

    /**
     * Code given to the matcher's root node. No switch below has a case for it, so a URI that
     * stops at the root gets null, just like an unmatched one.
     */
    private static final int PATH_ROOT = 0;
    /**
     * Each PATH_ code is only a switch key. Values must stay distinct, because getQuery uses every
     * one as a case label and a repeated value would not compile. The shown code gives the gaps in
     * the numbering no meaning.
     */
    private static final int PATH_DISCOUNTS = 2;
    private static final int PATH_FAVORITES = 4;
    private static final int PATH_ITEM_SPECIFICITIES = 6;
    private static final int PATH_ITEM_DELETION = 7;
    private static final int PATH_LOCATIONS = 8;
    private static final int PATH_MENU_TYPES = 10;
    private static final int PATH_MESSAGES = 12;
    private static final int PATH_ORDERS = 14;
    private static final int PATH_ORDER_DISCOUNTS = 16;
    private static final int PATH_ORDER_ITEMS = 18;
    private static final int PATH_PAYMENT_TYPES = 20;
    private static final int PATH_DELETION_REASONS = 21;
    private static final int PATH_PERSONS = 22;
    private static final int PATH_PRODUCTS = 24;
    private static final int PATH_RECOMMENDATIONS = 26;
    private static final int PATH_SPECIFICITIES = 28;
    private static final int PATH_USER_PERMISSION = 29;
    private static final int PATH_RESTAURANT = 31;
    private static final int PATH_ORDER_JOIN_PRODUCT = 32;
    private static final int PATH_CLIENTS = 30;
    private static final int PATH_GROUP_RECOMMENDATIONS = 34;
    private static final int PATH_ORDER_IN_LOCATION = 36;
    private static final int PATH_ORDER_SYNC_REQUIRED = 38;
    private static final int PATH_ORDERS_SYNC_PENDING = 41;
    private static final int PATH_ORDER_ITEMS_SYNC_PENDING = 42;
    private static final int PATH_MESSAGES_JOIN_LOCATIONS = 43;
    private static final int PATH_ORDER_ITEM_JOIN_PRODUCT = 44;
    private static final int PATH_ORDER_ITEM_EXTENDED = 46;
    private static final int PATH_SHIPPING_COUNT =48;
    private static final int PATH_SHIPPING_ORDERS =50;
    private static final int PATH_ORDERS_COUNT_IN_LOCATION = 52;
    private static final int PATH_GUESTS = 53;
    private static final int PATH_GUEST_TYPES = 54;
    private static final int PATH_ORDER_SEND_EVENTS = 60;
    private static final int PATH_SYNC_ATTEMPT = 70;
    /**
     * Code for the path whose selection argument carries a whole SQL statement, handled by
     * RawQuery.
     */
    private static final int PATH_RAW_QUERIES = 111;



    /**
     * Filled in the static block before any static method can run. After that it is only read,
     * through match in the three methods below.
     */
    private static final UriMatcher sUriMatcher;

    static {
        // UriMatcher takes the root node's code in its constructor. A URI that reaches no
        // registered path gives UriMatcher.NO_MATCH (-1) instead, which also has no case in any
        // switch.
        sUriMatcher = new UriMatcher(PATH_ROOT);
        sUriMatcher.addURI(AUTHORITY, "discounts", PATH_DISCOUNTS);
        sUriMatcher.addURI(AUTHORITY, "favorites", PATH_FAVORITES);
        sUriMatcher.addURI(AUTHORITY, "item_spec", PATH_ITEM_SPECIFICITIES);
        sUriMatcher.addURI(AUTHORITY, "item_deletion", PATH_ITEM_DELETION);
        sUriMatcher.addURI(AUTHORITY, "locations", PATH_LOCATIONS);
        sUriMatcher.addURI(AUTHORITY, "menu_types", PATH_MENU_TYPES);
        sUriMatcher.addURI(AUTHORITY, "messages", PATH_MESSAGES);
        sUriMatcher.addURI(AUTHORITY, "orders", PATH_ORDERS);
        sUriMatcher.addURI(AUTHORITY, "ord_disc", PATH_ORDER_DISCOUNTS);
        sUriMatcher.addURI(AUTHORITY, "ord_items", PATH_ORDER_ITEMS);
        sUriMatcher.addURI(AUTHORITY, "pay_types", PATH_PAYMENT_TYPES);
        sUriMatcher.addURI(AUTHORITY, "del_reasons", PATH_DELETION_REASONS);
        sUriMatcher.addURI(AUTHORITY, "personal", PATH_PERSONS);
        sUriMatcher.addURI(AUTHORITY, "products", PATH_PRODUCTS);
        // Paths taken from a query class's CONTENT_PATH keep this matcher and that class's
        // CONTENT_URI in step, so changing the constant changes both together.
        sUriMatcher.addURI(AUTHORITY, RecommendationsQuery.CONTENT_PATH, PATH_RECOMMENDATIONS);
        sUriMatcher.addURI(AUTHORITY, SpecificityQuery.CONTENT_PATH, PATH_SPECIFICITIES);
        sUriMatcher.addURI(AUTHORITY, UserPermissionsQuery.CONTENT_PATH, PATH_USER_PERMISSION);
        sUriMatcher.addURI(AUTHORITY, "clients", PATH_CLIENTS);
        sUriMatcher.addURI(AUTHORITY, RestaurantsQuery.CONTENT_PATH, PATH_RESTAURANT);
        sUriMatcher.addURI(AUTHORITY, "guests", PATH_GUESTS);
        sUriMatcher.addURI(AUTHORITY, "guest_types", PATH_GUEST_TYPES);
        sUriMatcher.addURI(AUTHORITY, "app_event", PATH_ORDER_SEND_EVENTS);
        sUriMatcher.addURI(AUTHORITY, SyncAttemptQuery.CONTENT_PATH, PATH_SYNC_ATTEMPT);
        sUriMatcher.addURI(AUTHORITY, "group_recommendations", PATH_GROUP_RECOMMENDATIONS);
        sUriMatcher.addURI(AUTHORITY, "find_same_item", PATH_ORDER_JOIN_PRODUCT);
        sUriMatcher.addURI(AUTHORITY, "order_in_location", PATH_ORDER_IN_LOCATION);
        sUriMatcher.addURI(AUTHORITY, "order_sync_required", PATH_ORDER_SYNC_REQUIRED);
        sUriMatcher.addURI(AUTHORITY, "orders_sync_pending", PATH_ORDERS_SYNC_PENDING);
        sUriMatcher.addURI(AUTHORITY, "order_items_sync_pending", PATH_ORDER_ITEMS_SYNC_PENDING);
        sUriMatcher.addURI(AUTHORITY, "messages_join_locations", PATH_MESSAGES_JOIN_LOCATIONS);
        sUriMatcher.addURI(AUTHORITY, "find_same_item", PATH_ORDER_ITEM_JOIN_PRODUCT);
        sUriMatcher.addURI(AUTHORITY, "ordr_itm_extnded", PATH_ORDER_ITEM_EXTENDED);
        sUriMatcher.addURI(AUTHORITY, ShippingCountQuery.CONTENT_PATH, PATH_SHIPPING_COUNT);
        sUriMatcher.addURI(AUTHORITY, ShippingOrdersQuery.CONTENT_PATH, PATH_SHIPPING_ORDERS);
        sUriMatcher.addURI(AUTHORITY, "order_in_location", PATH_ORDERS_COUNT_IN_LOCATION);
        // raw_queries is registered like any other path, but getTableName and getType have no case
        // for it, so only getQuery gives a non-null result.
        sUriMatcher.addURI(AUTHORITY, RawQuery.CONTENT_PATH, PATH_RAW_QUERIES);
    }

    /**
     * Returns a new query object for the matched path, so no instance is shared between calls. The
     * shown subclasses run their read on a readable database and tie the cursor to their own
     * CONTENT_URI. Some codes share a class: PATH_ORDER_JOIN_PRODUCT and
     * PATH_ORDER_ITEM_JOIN_PRODUCT both build OrderItemJoinProductQuery, and
     * PATH_ORDER_IN_LOCATION and PATH_ORDERS_COUNT_IN_LOCATION both build
     * OrdersCountInLocationQuery.
     */
    public static CPQuery getQuery(Uri uri) {
        // Stays null when no case matches, and that is the only way this method returns null.
        CPQuery query = null;
        // Each of the three methods matches the URI on its own. A new path needs a case in each
        // method that should know it; a path left out of a switch silently gives null there.
        switch (sUriMatcher.match(uri)) {
            case PATH_DISCOUNTS:
                query = new DiscountsQuery();
                break;
            case PATH_FAVORITES:
                query = new FavoritesQuery();
                break;
            case PATH_ITEM_SPECIFICITIES:
                query = new ItemSpecificitiesQuery();
                break;
            case PATH_ITEM_DELETION:
                query = new ItemDeletionQuery();
                break;
            case PATH_LOCATIONS:
                query = new LocationsTableQuery();
                break;
            case PATH_MENU_TYPES:
                query = new MenuTypesQuery();
                break;
            case PATH_MESSAGES:
                query = new MessagesQuery();
                break;
            case PATH_ORDERS:
                query = new OrdersQuery();
                break;
            case PATH_ORDER_DISCOUNTS:
                query = new OrderDiscountsQuery();
                break;
            case PATH_ORDER_ITEMS:
                query = new OrderItemsQuery();
                break;
            case PATH_PAYMENT_TYPES:
                query = new PaymentTypesQuery();
                break;
            case PATH_DELETION_REASONS:
                query = new DeletionReasonsQuery();
                break;
            case PATH_PERSONS:
                query = new PersonQuery();
                break;
            case PATH_PRODUCTS:
                query = new ProductsQuery();
                break;
            case PATH_RECOMMENDATIONS:
                query = new RecommendationsQuery();
                break;
            case PATH_SPECIFICITIES:
                query = new SpecificityQuery();
                break;
            case PATH_USER_PERMISSION:
                query = new UserPermissionsQuery();
                break;
            case PATH_CLIENTS:
                query = new ClientsQuery();
                break;
            case PATH_RESTAURANT:
                query = new RestaurantsQuery();
                break;
            case PATH_ORDER_JOIN_PRODUCT:
                query = new OrderItemJoinProductQuery();
                break;
            case PATH_GUESTS:
                query = new GuestsQuery();
                break;
            case PATH_GUEST_TYPES:
                query = new GuestTypesQuery();
                break;
            case PATH_ORDER_SEND_EVENTS:
                query = new OrderSendEventsQuery();
                break;
            case PATH_SYNC_ATTEMPT:
                query = new SyncAttemptQuery();
                break;
            case PATH_GROUP_RECOMMENDATIONS:
                query = new GroupRecommendationsQuery();
                break;
            case PATH_ORDER_IN_LOCATION:
                query = new OrdersCountInLocationQuery();
                break;
            case PATH_ORDER_SYNC_REQUIRED:
                query = new OrdersSyncRequiredQuery();
                break;
            case PATH_ORDERS_SYNC_PENDING:
                query = new OrdersSyncPendingQuery();
                break;
            case PATH_ORDER_ITEMS_SYNC_PENDING:
                query = new OrderItemsSyncPendingQuery();
                break;
            case PATH_MESSAGES_JOIN_LOCATIONS:
                query = new MessagesJoinLocationsQuery();
                break;
            case PATH_ORDER_ITEM_EXTENDED:
                query = new OrderItemsExtendedQuery();
                break;
            case PATH_ORDER_ITEM_JOIN_PRODUCT:
                query = new OrderItemJoinProductQuery();
                break;
            case PATH_SHIPPING_COUNT:
                query = new ShippingCountQuery();
                break;
            case PATH_SHIPPING_ORDERS:
                query = new ShippingOrdersQuery();
                break;
            case PATH_ORDERS_COUNT_IN_LOCATION:
                query = new OrdersCountInLocationQuery();
                break;
            // RawQuery ignores the usual query parts and runs the selection string itself as SQL.
            case PATH_RAW_QUERIES:
                query = new RawQuery();
                break;
        }
        // The caller gets null for a root-only or unregistered URI and must handle that before
        // calling execute.
        return query;
    }

    /**
     * Returns the table name for paths that stand for a single table, always the same text as the
     * registered segment; for example, a URI ending in pay_types gives "pay_types". Paths with no
     * case here return null, as an unmatched URI does: group_recommendations, find_same_item,
     * order_in_location, order_sync_required, orders_sync_pending, order_items_sync_pending,
     * messages_join_locations, ordr_itm_extnded, items_to_ship_count, orders_to_ship and
     * raw_queries.
     */
    public static String getTableName(Uri uri) {
        // Null unless one of the table cases below matches.
        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case PATH_DISCOUNTS:
                tableName = "discounts";
                break;
            case PATH_FAVORITES:
                tableName = "favorites";
                break;
            case PATH_ITEM_SPECIFICITIES:
                tableName = "item_spec";
                break;
            case PATH_ITEM_DELETION:
                tableName = "item_deletion";
                break;
            case PATH_LOCATIONS:
                tableName = "locations";
                break;
            case PATH_MENU_TYPES:
                tableName = "menu_types";
                break;
            case PATH_MESSAGES:
                tableName = "messages";
                break;
            case PATH_ORDERS:
                tableName = "orders";
                break;
            case PATH_ORDER_DISCOUNTS:
                tableName = "ord_disc";
                break;
            case PATH_ORDER_ITEMS:
                tableName = "ord_items";
                break;
            case PATH_PAYMENT_TYPES:
                tableName = "pay_types";
                break;
            case PATH_DELETION_REASONS:
                tableName = "del_reasons";
                break;
            case PATH_PERSONS:
                tableName = "personal";
                break;
            case PATH_PRODUCTS:
                tableName = "products";
                break;
            case PATH_RECOMMENDATIONS:
                // When the query class owns the path constant, the table name reuses it. This is
                // correct only while that class queries a table with the same name, as
                // RecommendationsQuery does with "recommendations".
                tableName = RecommendationsQuery.CONTENT_PATH;
                break;
            case PATH_SPECIFICITIES:
                tableName = SpecificityQuery.CONTENT_PATH;
                break;
            case PATH_USER_PERMISSION:
                tableName = UserPermissionsQuery.CONTENT_PATH;
                break;
            case PATH_CLIENTS:
                tableName = "clients";
                break;
            case PATH_RESTAURANT:
                tableName = RestaurantsQuery.CONTENT_PATH;
                break;
            case PATH_GUESTS:
                tableName = "guests";
                break;
            case PATH_GUEST_TYPES:
                tableName = "guest_types";
                break;
            case PATH_ORDER_SEND_EVENTS:
                tableName = "app_event";
                break;
            case PATH_SYNC_ATTEMPT:
                tableName = SyncAttemptQuery.CONTENT_PATH;
                break;
        }
        // Null means either the URI was not matched or the matched path has no single table here.
        return tableName;
    }


    /**
     * Returns the registered path segment as the type string, so a URI ending in ord_disc gives
     * "ord_disc". Unlike getTableName, it covers every registered path except raw_queries, which
     * gets null like an unmatched URI.
     */
    public static String getType(Uri uri) {
        String type = null;
        // Matched again separately instead of reusing getTableName, because this switch has extra
        // cases that the table switch lacks.
        switch (sUriMatcher.match(uri)) {
            case PATH_DISCOUNTS:
                type = "discounts";
                break;
            case PATH_FAVORITES:
                type = "favorites";
                break;
            case PATH_ITEM_SPECIFICITIES:
                type = "item_spec";
                break;
            case PATH_ITEM_DELETION:
                type = "item_deletion";
                break;
            case PATH_LOCATIONS:
                type = "locations";
                break;
            case PATH_MENU_TYPES:
                type = "menu_types";
                break;
            case PATH_MESSAGES:
                type = "messages";
                break;
            case PATH_ORDERS:
                type = "orders";
                break;
            case PATH_ORDER_DISCOUNTS:
                type = "ord_disc";
                break;
            case PATH_ORDER_ITEMS:
                type = "ord_items";
                break;
            case PATH_PAYMENT_TYPES:
                type = "pay_types";
                break;
            case PATH_DELETION_REASONS:
                type = "del_reasons";
                break;
            case PATH_PERSONS:
                type = "personal";
                break;
            case PATH_PRODUCTS:
                type = "products";
                break;
            case PATH_RECOMMENDATIONS:
                type = RecommendationsQuery.CONTENT_PATH;
                break;
            case PATH_SPECIFICITIES:
                type = SpecificityQuery.CONTENT_PATH;
                break;
            case PATH_USER_PERMISSION:
                type = UserPermissionsQuery.CONTENT_PATH;
                break;
            case PATH_CLIENTS:
                type = "clients";
                break;
            case PATH_RESTAURANT:
                type = RestaurantsQuery.CONTENT_PATH;
                break;
            // From here to the shipping cases, the cases cover paths for which getTableName
            // returns null.
            case PATH_GROUP_RECOMMENDATIONS:
                type = "group_recommendations";
                break;
            case PATH_ORDER_JOIN_PRODUCT:
                type = "find_same_item";
                break;
            case PATH_ORDER_IN_LOCATION:
                type = "order_in_location";
                break;
            case PATH_ORDER_SYNC_REQUIRED:
                type = "order_sync_required";
                break;
            case PATH_ORDERS_SYNC_PENDING:
                type = "orders_sync_pending";
                break;
            case PATH_ORDER_ITEMS_SYNC_PENDING:
                type = "order_items_sync_pending";
                break;
            case PATH_MESSAGES_JOIN_LOCATIONS:
                type = "messages_join_locations";
                break;
            case PATH_ORDER_ITEM_JOIN_PRODUCT:
                type = "find_same_item";
                break;
            case PATH_ORDER_ITEM_EXTENDED:
                type = "ordr_itm_extnded";
                break;
            // Shipping paths reuse their query classes' CONTENT_PATH constants, so the type
            // follows any rename of those constants.
            case PATH_SHIPPING_COUNT:
                type = ShippingCountQuery.CONTENT_PATH;
                break;
            case PATH_SHIPPING_ORDERS:
                type = ShippingOrdersQuery.CONTENT_PATH;
                break;
            case PATH_ORDERS_COUNT_IN_LOCATION:
                type = "order_in_location";
                break;
            case PATH_GUESTS:
                type = "guests";
                break;
            case PATH_GUEST_TYPES:
                type = "guest_types";
                break;
            case PATH_ORDER_SEND_EVENTS:
                type = "app_event";
                break;
            case PATH_SYNC_ATTEMPT:
                type = SyncAttemptQuery.CONTENT_PATH;
                break;
        }
        // Null for raw_queries, for a root-only URI and for any URI the matcher rejects.
        return type;
    }
}
