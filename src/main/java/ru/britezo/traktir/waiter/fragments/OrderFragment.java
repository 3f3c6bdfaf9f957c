/*
 * Shows one order and sends every edit of it through TraktirLogic, which writes the database.
 * mOrder is reread from mOrderIdArg in onCreate and in refresh. refresh runs on each onResume, on
 * database-update broadcasts naming orders or ord_items, and after guest changes, so the views and
 * the options menu follow the stored state. Row buttons, the multi-select action mode, the options
 * menu and the child panels (GuestsFragment and ItemDeletionFragment in their containers) lead
 * back into this fragment. Dialogs opened here report through onFinish, onSetServingOrder and
 * onSetGuest.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainActivity;
import ru.britezo.traktir.waiter.OrderItemActivity;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.DiscountsAdapter;
import ru.britezo.traktir.waiter.adapters.OrderDiscountsAdapter;
import ru.britezo.traktir.waiter.adapters.OrderItemsAdapter;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Discount;
import ru.britezo.traktir.waiter.database.entity.Guest;
import ru.britezo.traktir.waiter.database.entity.ItemDeletion;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.exceptions.TraktirException;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEventType;
import ru.britezo.traktir.waiter.dialogs.DataInputDialog;
import ru.britezo.traktir.waiter.dialogs.DataInputDialog_;
import ru.britezo.traktir.waiter.dialogs.LocationPickerDialog;
import ru.britezo.traktir.waiter.dialogs.SelectGuestDialog;
import ru.britezo.traktir.waiter.dialogs.ServingOrderDialog;
import ru.britezo.traktir.waiter.helpers.ToastMessage;

/**
 * One order: its items grouped by guest with their row buttons, multi-select for serving order
 * and guest, guests, table, waiter, discounts, total, prior check, sending and deletion. Every
 * action is offered only when its TraktirLogic check passes. The host (MainActivity) implements
 * Callback and leaves or deletes the order.
 */
@EFragment(R.layout.fragment_order)
public class OrderFragment extends TraktirFragment implements
        OrderItemsAdapter.Callback,
        DataInputDialog.Callback,
        ItemDeletionFragment.Callback,
        GuestsFragment.Callback,
        ServingOrderDialog.Callback,
        SelectGuestDialog.Callback {

    /**
     * Marks onFinish calls that come from the comment dialog.
     */
    private static final int REQUEST_COMMENT = 1;
    /**
     * Tags for dialogs shown through the child fragment manager.
     */
    private static final String COMMENT_DIALOG_TAG = "comment_dialog";
    private static final String LOCATION_DIALOG_TAG = "location_picker_dialog";

    /**
     * Order id used for every database read and passed to child panels and dialogs; set through
     * the builder in newInstance.
     */
    @FragmentArg
    long mOrderIdArg;

    /**
     * True for an order just created at a table: the guests editor opens at once.
     */
    @FragmentArg
    boolean mShowGuestsArg;

    /**
     * The item whose comment the open DataInputDialog edits.
     */
    @InstanceState
    String mCommentItemUniqId;

    @ViewById(R.id.order_items)
    ListView mItemsList;
    @ViewById(R.id.order_discounts)
    ListView mDiscountsList;
    @ViewById(R.id.order_total)
    TextView mTotalText;
    @ViewById(R.id.button_send)
    TextView mSendButton;

    @ViewById(R.id.button_menu)
    TextView mMenuButton;
    @ViewById(R.id.guests_container)
    View mGuestsContainer;
    @ViewById(R.id.deletion_container)
    View mDeletionContainer;

    /**
     * Starts as an empty Order, so calls made before onCreate's read still see an order object.
     */
    private Order mOrder = new Order();
    private OrderItemsAdapter mItemsAdapter;
    /**
     * Set only on the first creation, so the guests editor is not reopened when the view is
     * rebuilt.
     */
    private boolean mOpenGuests = false;

    /**
     * The content type, order id and guests flag are set as arguments through the builder.
     */
    public static OrderFragment newInstance(long orderId, boolean showGuests) {
        return OrderFragment_.builder()
                .mContentTypeArg(CONTENT_TYPE_ORDER)
                .mOrderIdArg(orderId)
                .mShowGuestsArg(showGuests)
                .build();
    }

    public interface Callback {
        /**
         * deleteOrder is false after sending and true for close and delete.
         */
        boolean onCloseOrder(Order order, boolean deleteOrder);
    }

    /**
     * The order as last read from the database; an empty Order once it is gone.
     */
    public Order getCurrentOrder() {
        return mOrder;
    }

    /**
     * Fetched on every call through the current activity rather than kept in a field.
     */
    private TraktirLogic getLogic() {
        return TraktirLogic.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read before any view exists, so the title and the menu have an order to work with.
        mOrder = getLogic().getOrderById(mOrderIdArg);
        // A restored fragment (savedInstanceState non-null) never reopens the guests editor, even
        // when the argument asks for it.
        mOpenGuests = savedInstanceState == null && mShowGuestsArg;
    }

    @AfterViews
    void init() {
        // getView is wrapped so every row, new or recycled, gets listeners for the item it shows
        // now.
        mItemsAdapter = new OrderItemsAdapter(getActivity(), mOrderIdArg, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = super.getView(position, convertView, parent);
                // Called on each bind, so the tags change when a recycled row shows a different
                // item.
                setRowListeners(rowView, getItem(position));
                return rowView;
            }
        };
        // With separation on, rows are grouped under their guests.
        mItemsAdapter.setShowGuestsSeparation(true);
        mItemsList.setAdapter(mItemsAdapter);
        mItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row changes its count; a sent item can only be increased.
                if (getLogic().isModifyOrderPossible(mOrder)) {
                    startOrderItemActivity(mItemsAdapter.getItem(position), OrderItemActivity.MODE_SET_COUNT);
                }
            }
        });
        // A long press starts the action mode of selectionListener, and the adapter tracks the
        // checked rows.
        mItemsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mItemsList.setMultiChoiceModeListener(selectionListener);

        // Child panels are restored by the child fragment manager; their containers follow them.
        mGuestsContainer.setVisibility(getChildFragmentManager().findFragmentById(R.id.guests_container) != null ? View.VISIBLE : View.GONE);
        mDeletionContainer.setVisibility(getChildFragmentManager().findFragmentById(R.id.deletion_container) != null ? View.VISIBLE : View.GONE);

        // Fills discounts, total and buttons from the mOrder read in onCreate.
        updateViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared before use, so the editor opens at most once for this instance, and only if the
        // current person may change the guest count.
        if (mOpenGuests) {
            mOpenGuests = false;
            if (getLogic().isGuestsCountChangePossible(mOrder, AppManager.getPerson())) {
                showGuests();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BroadcastManager.registerLocalReceiver(broadcastReceiver, "broadcast_database_updated");
        // Changes made while paused (for example in OrderItemActivity) are picked up here.
        refresh();
    }

    @Override
    public void onPause() {
        // Unregistered before the superclass pause, the reverse of registering after the
        // superclass resume.
        BroadcastManager.unregisterLocalReceiver(broadcastReceiver);
        super.onPause();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Names of the changed tables; the null check below covers a broadcast without them.
            ArrayList<String> tables = intent.getStringArrayListExtra("extra_updated_tables");
            // A broadcast sent before onPause unregistered this receiver may still arrive after
            // the screen has closed.
            if (isAdded() && tables != null && (tables.contains("orders") || tables.contains("ord_items"))) {
                refresh();
                // The toast travels with the broadcast as a Parcelable and is passed to showToast
                // as read.
                ToastMessage message = intent.getParcelableExtra("extra_toast_message");
                showToast(message);
            }
        }
    };

    /**
     * Rereads the order, its items, discounts and total, and updates the title and the menu.
     */
    private void refresh() {
        // Reread first, so updateViews, the title and the menu all use the current order.
        mOrder = getLogic().getOrderById(mOrderIdArg);
        // mItemsAdapter is null until init has run after the views, so before that only the title
        // and the menu are refreshed.
        if (mItemsAdapter != null) {
            mItemsAdapter.update();
            updateViews();
        }
        updateTitleRequest();
        // getActivity is null while detached, so the menu is invalidated only when attached.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void updateViews() {
        TraktirLogic logic = getLogic();
        // A new discounts adapter is built from the stored discounts on every call.
        OrderDiscountsAdapter discountsAdapter = new OrderDiscountsAdapter(getActivity(), logic.getOrderDiscounts(mOrderIdArg));
        mDiscountsList.setAdapter(discountsAdapter);
        // With no discounts the list is hidden rather than shown empty.
        mDiscountsList.setVisibility(discountsAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        // The total is formatted with "%.2f" and followed by the currency: a total of 1234.5
        // appears as 1234.50 in the order_total string.
        mTotalText.setText(getString(R.string.order_total,
                AppManager.floatFormatting(logic.getOrderTotal(mOrderIdArg), "%.2f"), logic.getCurrency()));
        // Sending is offered only while the order or one of its items waits to be sent.
        mSendButton.setEnabled(logic.isOrdersSyncRequired(mOrderIdArg));
        // The menu button is enabled only while the order can still be modified.
        mMenuButton.setEnabled(logic.isModifyOrderPossible(mOrderIdArg));
    }

    @Override
    public String getInstanceTitle() {
        // Without an existing location the title falls back to the new-order string.
        Location location = getLogic().getLocationById(mOrder.location);
        return location.isExist() ? location.name : getString(R.string.new_order);
    }

    /**
     * The server number once the order has one, and the waiter's name.
     */
    @Override
    public String getInstanceSubtitle() {
        // trId above 0 means a server number exists: trId 42 shows order_number filled with 42,
        // and 0 shows the new-order string.
        String number = mOrder.trId > 0 ? getString(R.string.order_number, mOrder.trId) : getString(R.string.new_order);
        Person waiter = getLogic().getPersonByPinHash(mOrder.waiterPinHash);
        return number + " | " + waiter.name;
    }

    /**
     * Back first closes an open deletion or guests panel.
     */
    @Override
    public boolean onBackPressed() {
        // The deletion panel is checked first, so with both open one Back closes only it; false
        // lets the host handle Back.
        boolean handled = false;
        if (mDeletionContainer != null && mDeletionContainer.getVisibility() == View.VISIBLE) {
            hideItemDeletion();
            handled = true;
        } else if (mGuestsContainer != null && mGuestsContainer.getVisibility() == View.VISIBLE) {
            hideGuests();
            handled = true;
        }
        return handled;
    }

    private void handleException(TraktirException e) {
        // TraktirLogic handles the exception first; a toast follows only when the exception
        // carries info text.
        getLogic().handleTraktirException(e);
        if (!TextUtils.isEmpty(e.getInfo())) {
            Toast.makeText(getActivity(), e.getInfo(), Toast.LENGTH_SHORT).show();
        }
    }

    private void closeOrder(boolean deleteOrder) {
        // Nothing happens when the host does not implement Callback.
        Object parent = getHostParent();
        if (parent instanceof Callback) {
            ((Callback) parent).onCloseOrder(mOrder, deleteOrder);
        }
    }

    /**
     * Opens the menu to pick products for this order; a product picked there opens in the slider
     * with this order, where it is added.
     */
    @Click(R.id.button_menu)
    void onMenuClick() {
        // Only MainActivity can swap the main fragment; in any other host the button does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceMainFragment(ProductsFragment.newInstance(ProductsFragment.MODE_ORDER,
                    true, true, true, AppManager.getPerson().menuType, AppManager.getPrefs().getProductsViewMode(),
                    mOrderIdArg), true);
        }
    }

    // ---- Sending ----

    @Click(R.id.button_send)
    void onSendClick() {
        TraktirLogic logic = getLogic();
        // The send is recorded as an event with this order's id before syncing starts.
        logic.saveEvent(OrderSendEventType.START_BUTTON, 1, String.valueOf(mOrder.id), "");
        logic.startSyncOrders(mOrder.id);
        // The screen is left right after the sync starts, without deleting the order.
        closeOrder(false);
    }

    /**
     * The sync error line of an item was tapped (the adapter has already hidden it): send again.
     */
    @Override
    public void onErrorMessageClick(OrderItem item) {
        TraktirLogic logic = getLogic();
        // The item is marked for another try before the order's sync starts.
        logic.repeatSync(item);
        logic.startSyncOrders(mOrderIdArg);
    }

    // ---- Row buttons ----

    /**
     * The adapter sets only the visibility of the row buttons; each gets its item as tag here.
     */
    private void setRowListeners(View rowView, OrderItem item) {
        // Each of these ids must exist in every row the adapter returns, since the view found is
        // used without a null check.
        int[] ids = {R.id.buttonAdd, R.id.buttonSpecificity, R.id.buttonComment, R.id.buttonDelete,
                R.id.buttonShip, R.id.servingCorner};
        for (int id : ids) {
            View view = rowView.findViewById(id);
            view.setTag(item);
            view.setOnClickListener(rowClickListener);
        }
    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in setRowListeners carries the row's item, so one listener serves all
            // rows.
            OrderItem item = (OrderItem) v.getTag();
            switch (v.getId()) {
                case R.id.buttonAdd:
                    addOneMore(item);
                    break;
                case R.id.buttonSpecificity:
                    startOrderItemActivity(item, OrderItemActivity.MODE_SET_ALL);
                    break;
                case R.id.buttonComment:
                    editComment(item);
                    break;
                case R.id.buttonDelete:
                    deleteItem(item);
                    break;
                case R.id.buttonShip:
                    serveItem(item);
                    break;
                case R.id.servingCorner:
                    // The serving corner uses the same dialog as multi-select, with a one-item
                    // list.
                    ArrayList<OrderItem> items = new ArrayList<>();
                    items.add(item);
                    showServingOrderDialog(items);
                    break;
            }
        }
    };

    /**
     * Adds another one of the same product for the same guest; OrderItemActivity opens when the
     * product needs a count, specificities or a unit.
     */
    private void addOneMore(OrderItem item) {
        TraktirLogic logic = getLogic();
        try {
            // The product is looked up by id and added for the item's guest; a TraktirException
            // only reaches the user through handleException.
            logic.addProductToOrder(logic.getProductById(item.productId), mOrderIdArg, item.guestId);
        } catch (TraktirException e) {
            handleException(e);
        }
    }

    /**
     * The item is read again with its specificities, so the activity gets a plain OrderItem.
     */
    private void startOrderItemActivity(OrderItem item, int mode) {
        TraktirLogic logic = getLogic();
        // Read by uniqId rather than taken from the row, so the activity gets the stored values.
        OrderItem orderItem = logic.getOrderItemByUniqId(item.uniqId);
        orderItem.specificities = logic.getOrderItemSpecificities(item.uniqId);
        Intent intent = new Intent(getActivity(), OrderItemActivity.class);
        intent.putExtra(OrderItemActivity.EXTRA_ORDER_ITEM, (Parcelable) orderItem);
        intent.putExtra(OrderItemActivity.EXTRA_ACTIVITY_MODE, mode);
        startActivity(intent);
    }

    private void editComment(OrderItem item) {
        // Kept in instance state, so onFinish still knows the item if the fragment is recreated
        // while the dialog is open.
        mCommentItemUniqId = item.uniqId;
        DataInputDialog_.builder()
                .titleRes(R.string.order_item_comment)
                .inputData(item.comment)
                .allowEmpty(true)
                .requestCode(REQUEST_COMMENT)
                .build()
                .show(getChildFragmentManager(), COMMENT_DIALOG_TAG);
    }

    @Override
    public void onFinish(int requestCode, DataInputDialog dialog, boolean modified, String data) {
        if (requestCode == REQUEST_COMMENT) {
            // An unchanged input or a lost item id stores nothing; the id is cleared either way.
            if (modified && mCommentItemUniqId != null) {
                getLogic().updateOrderItemComment(mCommentItemUniqId, data);
            }
            mCommentItemUniqId = null;
        }
    }

    /**
     * Unsent items (status 0 and 70) are removed by setting their count to 0. Sent ones need a
     * deletion record with a count and a reason, entered in ItemDeletionFragment.
     */
    private void deleteItem(OrderItem item) {
        TraktirLogic logic = getLogic();
        // isItemDeletionRequired picks the path, and the permission check applies only to the
        // panel path.
        if (logic.isItemDeletionRequired(item)) {
            if (logic.isOrderItemDeletionPossible(mOrder, AppManager.getPerson())) {
                showItemDeletion(item);
            } else {
                Toast.makeText(getActivity(), R.string.no_permission_item_deletion, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // A count of 0 removes an unsent item.
                logic.updateOrderItemCount(item, 0);
            } catch (TraktirException e) {
                handleException(e);
            }
        }
    }

    private void showItemDeletion(OrderItem item) {
        // The container is shown before the panel is placed in it; onBackPressed and init read
        // this visibility.
        mDeletionContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.deletion_container, ItemDeletionFragment_.builder().itemUniqId(item.uniqId).build())
                .commit();
    }

    private void hideItemDeletion() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.deletion_container);
        if (fragment != null) {
            // Removed only when present, so calling this twice does nothing more.
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        mDeletionContainer.setVisibility(View.GONE);
    }

    @Override
    public void onItemDeletionComplete(boolean success, ItemDeletion itemDeletion) {
        if (success) {
            // Stored only on success; the panel closes either way.
            getLogic().setItemDeletion(itemDeletion);
        }
        hideItemDeletion();
    }

    private void serveItem(OrderItem item) {
        TraktirLogic logic = getLogic();
        // The sync starts only when setOrderItemStatus returns true.
        if (logic.setOrderItemStatus(item, OrderItem.STATUS_SHIPPED)) {
            logic.startSyncOrders(mOrderIdArg);
        }
    }

    // ---- Multi-select ----

    private AbsListView.MultiChoiceModeListener selectionListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The adapter mirrors the list's checks so getSelectedItems can return them.
            mItemsAdapter.checkedItemChanged(position, checked);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Puts the adapter in selection mode; onDestroyActionMode turns it off.
            mItemsAdapter.setActionMode(true);
            mode.getMenuInflater().inflate(R.menu.order_items_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the action mode that the menu needs no change after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            boolean handled = true;
            // Read before finish(), which clears the checks.
            ArrayList<OrderItem> items = mItemsAdapter.getSelectedItems();
            switch (menuItem.getItemId()) {
                case R.id.menu_items_serving_order:
                    showServingOrderDialog(items);
                    break;
                case R.id.menu_items_guest:
                    showSelectGuestDialog(items);
                    break;
                default:
                    handled = false;
                    break;
            }
            // The mode ends after every action, handled or not.
            mode.finish();
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemsAdapter.setActionMode(false);
            // Rows are redrawn without the selection look.
            mItemsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Only items that can still be modified may get a serving order or another guest.
     */
    private boolean isItemsModifyPossible(List<OrderItem> items) {
        // An empty list counts as not possible, and one item that fails isModifyItemPossible
        // blocks the whole group: of three items where one fails, none is changed and the toast
        // appears.
        boolean possible = !items.isEmpty();
        for (OrderItem item : items) {
            if (!getLogic().isModifyItemPossible(item)) {
                possible = false;
            }
        }
        if (!possible) {
            Toast.makeText(getActivity(), R.string.order_cant_edited, Toast.LENGTH_SHORT).show();
        }
        return possible;
    }

    private void showServingOrderDialog(ArrayList<OrderItem> items) {
        if (isItemsModifyPossible(items)) {
            ServingOrderDialog dialog = ServingOrderDialog.newInstance(items);
            // The target fragment lets the dialog report to onSetServingOrder; it is shown through
            // the parent fragment manager, not the child one.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), ServingOrderDialog.TAG);
        }
    }

    private void showSelectGuestDialog(ArrayList<OrderItem> items) {
        if (isItemsModifyPossible(items)) {
            // Gets the order id along with the items, and reports to onSetGuest through the target
            // fragment.
            SelectGuestDialog dialog = SelectGuestDialog.newInstance(items, mOrderIdArg);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), SelectGuestDialog.TAG);
        }
    }

    @Override
    public void onSetServingOrder(ArrayList<OrderItem> items, long servingOrder) {
        // The try wraps the whole loop, so the first failure stops it: with three items and a
        // failure on the second, the first keeps its new serving order and the third is not
        // updated.
        try {
            for (OrderItem item : items) {
                getLogic().updateOrderItemServingOrder(item, servingOrder);
            }
        } catch (TraktirException e) {
            handleException(e);
        }
    }

    /**
     * changeItemsGuest sends no broadcast, so the list is refreshed here.
     */
    @Override
    public void onSetGuest(ArrayList<OrderItem> items, long guestId) {
        getLogic().changeItemsGuest(items, guestId);
        refresh();
    }

    // ---- Guests ----

    private void showGuests() {
        // replace puts a fresh GuestsFragment for this order in place of any panel already in the
        // container.
        mGuestsContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.guests_container, GuestsFragment.newInstance(mOrderIdArg))
                .commit();
    }

    private void hideGuests() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.guests_container);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        mGuestsContainer.setVisibility(View.GONE);
    }

    @Override
    public void onGuestAdded(Guest guest) {
        refresh();
    }

    /**
     * The removed guest's items have moved to another guest.
     */
    @Override
    public void onGuestRemoved() {
        refresh();
    }

    /**
     * GuestsFragment does not store name and type changes itself.
     */
    @Override
    public void onGuestChanged(Guest guest, long newType, String newName) {
        // Only the item list is reloaded; mOrder, the totals and the menu are not refreshed here.
        getLogic().updateGuest(guest, newType, newName);
        if (mItemsAdapter != null) {
            mItemsAdapter.update();
        }
    }

    @Override
    public void onFinishEditing() {
        hideGuests();
    }

    // ---- Order-level actions ----

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The order menu is added only when showMenuNeeded allows; onPrepareOptionsMenu checks for
        // it before touching its items.
        if (showMenuNeeded()) {
            inflater.inflate(R.menu.fragment_order, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Looking up one item tells whether the order menu was inflated at all.
        if (menu.findItem(R.id.menu_order_guests) != null) {
            TraktirLogic logic = getLogic();
            Person person = AppManager.getPerson();
            boolean isDeletePossible = logic.isDeleteOrderPossible(mOrder);
            menu.findItem(R.id.menu_order_guests).setVisible(logic.isGuestsCountChangePossible(mOrder, person));
            menu.findItem(R.id.menu_order_location).setVisible(logic.isLocationChangePossible(mOrder, person));
            menu.findItem(R.id.menu_order_waiter).setVisible(logic.isWaiterChangePossible(mOrder, person));
            // Shown when a discount can be set, or when one can be cancelled and a manual discount
            // exists; && binds before ||.
            menu.findItem(R.id.menu_order_discount).setVisible(logic.isDiscountSetPossible(mOrder, person)
                    || logic.isDiscountCancelPossible(mOrder, person) && !TextUtils.isEmpty(mOrder.discountManual));
            menu.findItem(R.id.menu_order_prior_check).setVisible(logic.isPriorCheckSetPossible(mOrder, person));
            // Delete and close are exclusive: exactly one of them is visible.
            menu.findItem(R.id.menu_order_delete).setVisible(isDeletePossible);
            menu.findItem(R.id.menu_order_close).setVisible(!isDeletePossible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_order_guests:
                showGuests();
                break;
            case R.id.menu_order_location:
                // Only the order id is given, and the picker is shown through the child fragment
                // manager.
                LocationPickerDialog.newInstance(0, null, null, mOrderIdArg)
                        .show(getChildFragmentManager(), LOCATION_DIALOG_TAG);
                break;
            case R.id.menu_order_waiter:
                showWaiterDialog();
                break;
            case R.id.menu_order_discount:
                showDiscountDialog();
                break;
            case R.id.menu_order_prior_check:
                // Sets the prior-check status at once, without confirmation.
                getLogic().setOrderStatus(mOrder, Order.STATUS_PRIOR_CHECK_MOBILE);
                break;
            case R.id.menu_order_close:
                // Close ends the order with deleteOrder true, the same as a confirmed delete; only
                // delete asks first.
                closeOrder(true);
                break;
            case R.id.menu_order_delete:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.message_warning)
                        .setMessage(R.string.order_delete_query)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeOrder(true);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Lists every waiter by name; setOrderWaiter also moves the other orders at the same table.
     */
    private void showWaiterDialog() {
        final List<Person> persons = new ArrayList<>();
        // Every person, ordered by pers_name; the cursor is closed once all rows are copied into
        // Person objects.
        SmartCursor cursor = new SmartCursor(getActivity().getContentResolver().query(Person.CONTENT_URI, null, null, null, "pers_name"));
        while (cursor.moveToNext()) {
            persons.add(new Person().setBy(cursor));
        }
        cursor.close();
        // names[i] matches persons.get(i), so the tapped index picks the same person.
        String[] names = new String[persons.size()];
        for (int i = 0; i < persons.size(); i++) {
            names[i] = persons.get(i).name;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.order_change_waiter)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLogic().setOrderWaiter(mOrder, persons.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The manual discounts open to the waiter, the current one checked. Picking one sets it; the
     * cancel button (an empty discount) removes it.
     */
    private void showDiscountDialog() {
        TraktirLogic logic = getLogic();
        Person person = AppManager.getPerson();
        // Built from the discounts available to the current person.
        final DiscountsAdapter adapter = new DiscountsAdapter(getActivity(), logic.getDiscounts(person));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.order_discount)
                .setNegativeButton(R.string.cancel, null);
        if (logic.isDiscountSetPossible(mOrder, person)) {
            // The current discount is preselected through getItemPosition of
            // mOrder.discountManual.
            builder.setSingleChoiceItems(adapter, adapter.getItemPosition(mOrder.discountManual), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog closes right after a choice is applied.
                    getLogic().setOrderDiscount(mOrder, adapter.getItem(which));
                    dialog.dismiss();
                }
            });
        }
        if (logic.isDiscountCancelPossible(mOrder, person) && !TextUtils.isEmpty(mOrder.discountManual)) {
            builder.setNeutralButton(R.string.order_cancel_discount, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty Discount removes the manual discount.
                    getLogic().setOrderDiscount(mOrder, new Discount());
                }
            });
        }
        builder.show();
    }
}
