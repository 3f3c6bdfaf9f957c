/*
 * Wraps a single LocalBroadcastManager so app components can send and receive in-process
 * broadcasts by action name, and holds the shared action names and extra keys those intents use.
 * init must run before any other method, because every send and register call goes through the
 * static instance it sets; calls made earlier fail with a NullPointerException.
 */
package ru.britezo.traktir.waiter.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastManager {

    /**
     * Keys for Intent extras carried by the broadcasts below; senders and receivers must use the
     * same constant.
     */
    public static final String EXTRA_TOAST_MESSAGE = "extra_toast_message";
    public static final String EXTRA_PENDING_INTENT = "extra_pending_intent";
    public static final String EXTRA_PERSON_PIN_HASH = "extra_person_pin_hash";
    public static final String EXTRA_FAVORITES = "extra_favorites";
    public static final String EXTRA_ORDERS = "extra_orders";
    public static final String EXTRA_ORDER_ITEMS = "extra_order_items";
    public static final String EXTRA_UPDATED_TABLES = "extra_updated_tables";
    public static final String EXTRA_MESSAGES = "extra_messages_ids";
    public static final String EXTRA_SETTINGS = "extra_settings";
    public static final String EXTRA_BRAND = "extra_brand";
    public static final String EXTRA_BIND_WAITER_RESULT = "extra_bind_waiter_result";
    public static final String EXTRA_TITLE = "extra_title";

    /**
     * Action strings for local broadcasts; receivers subscribe to them through
     * registerLocalReceiver.
     */
    public static final String BROADCAST_USER_AUTHORIZED = "broadcast_user_authorized";
    public static final String BROADCAST_SETTINGS_UPDATED = "broadcast_settings_updated";
    public static final String BROADCAST_DATABASE_UPDATED = "broadcast_database_updated";
    public static final String BROADCAST_WS_MESSAGE = "broadcast_ws_message";
    public static final String BROADCAST_LOAD_NEW_MESSAGES = "broadcast_server_has_new_messages";
    public static final String BROADCAST_LOAD_OLD_MESSAGES = "broadcast_load_old_messages";
    public static final String BROADCAST_CHECK_AUTHORIZATION = "broadcast_check_authorization";
    public static final String BROADCAST_USER_BIND = "broadcast_user_bind";
    public static final String BROADCAST_GET_BRAND = "broadcast_get_brand";
    public static final String BROADCAST_START_SYNC_BRAND = "broadcast_start_sync";
    public static final String BROADCAST_NEW_MESSAGES_RECEIVED = "broadcast_new_messages_received";
    public static final String BROADCAST_MESSAGE_NOTIFY = "broadcast_message_notify";

    private static LocalBroadcastManager localBroadcastManager;

    public static void init(Context context) {
        // getInstance returns one shared instance per process, so repeated calls store the same
        // object.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public static void sendLocalBroadcast(Intent... intents) {
        for (Intent intent : intents) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public static void sendLocalBroadcast(String... actions) {
        for (String action : actions) {
            // Each action becomes a bare Intent with no extras, so this form suits only signals
            // whose receivers need nothing else.
            sendLocalBroadcast(new Intent(action));
        }
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, String... actions) {
        // A null action array registers nothing; an empty one registers the receiver with a filter
        // that matches no action.
        if (actions != null) {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : actions) {
                intentFilter.addAction(action);
            }
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        // Removes the receiver from every filter it was registered with, whichever overload added
        // it.
        localBroadcastManager.unregisterReceiver(receiver);
    }
}
