/*
 * Shows one waiter's shipping list through ShippingAdapter, restricted by the PIN hash passed in
 * the arguments, and lets a tap on a dish row move that item to the served status and start
 * syncing its order. The adapter is created in onCreateView and reloaded on every onResume and
 * whenever a local database-update broadcast names the orders or order-items tables. The receiver
 * is registered only between onResume and onPause. logic is fetched in onCreate, before any click
 * can reach setItemShipped.
 */
package ru.britezo.traktir.waiter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.ShippingAdapter;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Entity;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

/**
 * Dishes ready to carry out (or still cooking) for one waiter, grouped by order. A tap on a dish
 * marks it served (status 50) and sends its order.
 */
public class ShippingFragment extends TraktirFragment {

    /**
     * Key for the waiter's PIN hash in the argument Bundle; onCreateView reads it back for the
     * adapter.
     */
    private static final String ARGS_PIN_HASH = "arg_pin_hash";

    /**
     * Status of an item carried out to the guest.
     */
    private static final int STATUS_SHIPPED = 50;

    private ListView listView;
    private ShippingAdapter adapter;
    private TraktirLogic logic;

    /**
     * The argument Bundle is kept by the framework when the fragment is recreated, so the PIN hash
     * and the base class's content type, title and icon travel there rather than in fields.
     */
    public static ShippingFragment newInstance(String pinHash) {
        ShippingFragment fragment = new ShippingFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_SHIPPING);
        args.putInt(ARGS_TITLE, R.string.ready_to_ship);
        args.putInt(ARGS_ICON, R.drawable.ic_side_menu_for_serving);
        args.putString(ARGS_PIN_HASH, pinHash);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logic = TraktirLogic.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_shipping, container, false);
        listView = (ListView) contentView.findViewById(R.id.list);
        adapter = new ShippingAdapter(getActivity());
        // Set before the first update() so that the very first load already has the waiter's hash.
        adapter.setWaiterPinHash(getArguments().getString(ARGS_PIN_HASH));
        adapter.update();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        BroadcastManager.registerLocalReceiver(broadcastReceiver, BroadcastManager.BROADCAST_DATABASE_UPDATED);
        // Reloads here because changes made while paused sent broadcasts that nobody was
        // registered to receive.
        adapter.update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused fragment does not reload its list.
        BroadcastManager.unregisterLocalReceiver(broadcastReceiver);
    }

    private void setItemShipped(OrderItem item) {
        // The && chain short-circuits: the status is written only when logic allows shipping, and
        // the order syncs only if that write returned true.
        if (logic.isItemShippedPossible(item) && logic.setOrderItemStatus(item, STATUS_SHIPPED)) {
            logic.startSyncOrders(item.orderId);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Order header rows and item rows share one position space in the adapter, so the
            // row's kind is checked before the cast to OrderItem.
            Entity item = adapter.getItem(position);
            // Order header rows do nothing.
            if (!adapter.isOrder(item)) {
                setItemShipped((OrderItem) item);
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> tables = intent.getStringArrayListExtra(BroadcastManager.EXTRA_UPDATED_TABLES);
            // Updates to any other table are ignored, which avoids reloading the list for
            // unrelated changes.
            if (tables.contains("orders") || tables.contains("ord_items")) {
                adapter.update();
            }
        }
    };

    public interface Callback {
    }
}
