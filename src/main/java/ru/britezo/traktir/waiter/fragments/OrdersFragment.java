/*
 * Lists orders through OrdersAdapter, filtered by a fixed location taken from the arguments and by
 * a waiter pin hash that setPinHashFilter can change later. The list reloads on every resume, and
 * again on each local "broadcast_database_updated" broadcast that arrives while the fragment is
 * resumed. Taps on rows and the add-order menu action are passed to the host parent when it
 * implements Callback. Adding an order is first checked against the current person's permission; a
 * toast is shown when it is refused.
 */
package ru.britezo.traktir.waiter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.OrdersAdapter;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.helpers.ToastMessage;

/**
 * Open orders of one table, or of all tables for location 0, of one waiter, or of all waiters for
 * an empty pin hash. A tap and the add action go to the host's Callback.
 */
public class OrdersFragment extends TraktirFragment implements OrdersAdapter.ClickOrderListener {

    /**
     * The pin hash has its own state key because it can change after creation, while the location
     * stays as given in the arguments.
     */
    private static final String ARGS_LOCATION_ID = "arg_location_id";
    private static final String ARGS_PIN_HASH = "arg_pin_hash";
    private static final String STATE_PIN_HASH = "state_pin_hash";

    private OrdersAdapter adapter;
    /**
     * The current waiter filter; it may be null when the arguments carried none.
     */
    private String pinHashFilter;

    public interface Callback {
        public boolean onClickOrder(Order order);

        /**
         * The order is not stored yet; its location is this screen's table, or 0 for all tables.
         */
        public boolean onActionAddOrder(Order newOrder);
    }

    /**
     * Content type and icon go under TraktirFragment's shared keys, next to this screen's own
     * location and pin hash.
     */
    public static OrdersFragment newInstance(long locationId, String pinHash) {
        OrdersFragment fragment = new OrdersFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_ORDERS);
        args.putInt(ARGS_ICON, R.drawable.ic_side_menu_orders);
        args.putLong(ARGS_LOCATION_ID, locationId);
        args.putString(ARGS_PIN_HASH, pinHash);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Saved state wins over the arguments, so a filter set through setPinHashFilter survives
        // recreation.
        if (savedInstanceState != null) {
            pinHashFilter = savedInstanceState.getString(STATE_PIN_HASH);
        } else {
            pinHashFilter = getArguments().getString(ARGS_PIN_HASH);
        }
        // Created in onCreate rather than onCreateView, so the adapter outlives view recreation
        // and setPinHashFilter can reach it once onCreate has run.
        adapter = new OrdersAdapter(getActivity(), this);
        adapter.setFilterParent(getArguments().getLong(ARGS_LOCATION_ID));
        adapter.setFilterWaiter(pinHashFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_orders, container, false);
        ListView listView = (ListView) contentView.findViewById(R.id.list);
        listView.setEmptyView(contentView.findViewById(R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host is looked up at tap time; a host that does not implement Callback
                // ignores the tap.
                Object host = getHostParent();
                if (host instanceof Callback) {
                    ((Callback) host).onClickOrder(adapter.getItem(position));
                }
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, because broadcasts sent while paused are not received.
        adapter.update();
        BroadcastManager.registerLocalReceiver(databaseReceiver, "broadcast_database_updated");
    }

    @Override
    public void onPause() {
        BroadcastManager.unregisterLocalReceiver(databaseReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PIN_HASH, pinHashFilter);
    }

    /**
     * Empty, never null, when all waiters are shown.
     */
    public String getPinHashFilter() {
        // For example, a null filter is returned as "".
        return pinHashFilter == null ? "" : pinHashFilter;
    }

    public void setPinHashFilter(String pinHash) {
        pinHashFilter = pinHash;
        // The field and the adapter filter change together, then the list reloads at once.
        adapter.setFilterWaiter(pinHash);
        adapter.update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add-order menu is inflated only when TraktirFragment's showMenuNeeded allows it.
        if (showMenuNeeded()) {
            inflater.inflate(R.menu.fragment_orders, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_order) {
            addOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addOrder() {
        TraktirLogic logic = TraktirLogic.getInstance(getActivity());
        // This is the location filter set from the arguments in onCreate.
        long locationId = adapter.getFilterParent();
        // On refusal no order is created and the host is not called.
        if (logic.isOrderAddPossible(AppManager.getPerson(), locationId)) {
            Order newOrder = logic.createOrder();
            // The location is set before the order is handed to the host; it is not saved here.
            newOrder.location = locationId;
            Object host = getHostParent();
            if (host instanceof Callback) {
                ((Callback) host).onActionAddOrder(newOrder);
            }
        } else {
            showToast(new ToastMessage(getString(R.string.no_permission_add_order_item), ToastMessage.ALERT));
        }
    }

    @Override
    public String getInstanceTitle() {
        long locationId = adapter.getFilterParent();
        // A positive id shows that location's name; 0, meaning all tables, falls back to the
        // generic title.
        if (locationId > 0) {
            return TraktirLogic.getInstance(getActivity()).getLocationById(locationId).name;
        }
        return getString(R.string.orders);
    }

    private BroadcastReceiver databaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any database update reloads the list, whichever tables changed.
            adapter.update();
        }
    };
}
