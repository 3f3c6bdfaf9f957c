package ru.britezo.traktir.waiter.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.ProductsAdapter;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.MenuType;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.helpers.TraktirSearchView;
import ru.britezo.traktir.waiter.helpers.Utils;

/**
 * The menu of one menu type, starting with its root groups. A tap on a product or a units group
 * goes to the host's Callback; a group the host does not take is opened here, and Back goes up to
 * the group's parent.
 */
public class ProductsFragment extends TraktirFragment {

    /**
     * MODE_MENU: the menu on its own; a tap on a product asks the host with
     * onClickProduct(Product, long). MODE_ORDER: products picked for the order orderId; a tap on
     * a product asks the host with onClickProduct(String, long, long), so it is opened to be
     * added to that order.
     */
    public static final int MODE_MENU = 1;
    public static final int MODE_ORDER = 2;

    private static final String ARGS_MODE = "arg_mode";
    private static final String ARGS_SHOW_SEARCH = "arg_show_search";
    private static final String ARGS_SHOW_VIEW_MODE = "arg_show_view_mode";
    private static final String ARGS_SHOW_MENU_TYPES = "arg_show_menu_types";
    private static final String ARGS_MENU_TYPE = "arg_menu_type";
    private static final String ARGS_VIEW_MODE = "arg_view_mode";
    private static final String ARGS_ORDER_ID = "arg_order_id";
    private static final String STATE_GROUP_ID = "state_group_id";
    private static final String STATE_MENU_TYPE = "state_menu_type";
    private static final String STATE_VIEW_MODE = "state_view_mode";

    private ProductsAdapter adapter;
    private GridView gridView;
    private MenuItem searchItem;
    /**
     * The open group, or null at the root of the menu.
     */
    private String groupId;
    private long menuType;
    /**
     * 1 is the grid, any other value the list, as in ProductsAdapter.
     */
    private int viewMode;

    public interface Callback {
        /**
         * False for a group lets the fragment open the group itself.
         */
        public boolean onClickProduct(Product product, long orderItemId);

        public boolean onLongClickProduct(Product product, long orderItemId);

        public boolean onClickProduct(String strProductId, long orderId, long orderItemId);
    }

    /**
     * @param mode           MODE_MENU or MODE_ORDER
     * @param showSearch     true adds the search to the options menu
     * @param showViewMode   true adds the list/grid switch to the options menu
     * @param showMenuTypes  true adds the menu type choice, when the person may use other menus
     * @param menuType       the menu type shown first
     * @param viewMode       1 grid, 0 list
     * @param orderId        the order products are picked for in MODE_ORDER, 0 otherwise
     */
    public static ProductsFragment newInstance(int mode, boolean showSearch, boolean showViewMode, boolean showMenuTypes,
                                               long menuType, int viewMode, long orderId) {
        ProductsFragment fragment = new ProductsFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_PRODUCTS);
        args.putInt(ARGS_ICON, R.drawable.ic_side_menu_food_menu);
        args.putInt(ARGS_MODE, mode);
        args.putBoolean(ARGS_SHOW_SEARCH, showSearch);
        args.putBoolean(ARGS_SHOW_VIEW_MODE, showViewMode);
        args.putBoolean(ARGS_SHOW_MENU_TYPES, showMenuTypes);
        args.putLong(ARGS_MENU_TYPE, menuType);
        args.putInt(ARGS_VIEW_MODE, viewMode);
        args.putLong(ARGS_ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setHasOptionsMenu(args.getBoolean(ARGS_SHOW_SEARCH) || args.getBoolean(ARGS_SHOW_VIEW_MODE)
                || args.getBoolean(ARGS_SHOW_MENU_TYPES));
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getString(STATE_GROUP_ID);
            menuType = savedInstanceState.getLong(STATE_MENU_TYPE);
            viewMode = savedInstanceState.getInt(STATE_VIEW_MODE);
        } else {
            menuType = args.getLong(ARGS_MENU_TYPE);
            viewMode = args.getInt(ARGS_VIEW_MODE);
        }
        adapter = new ProductsAdapter(getActivity(), menuType, viewMode);
        setGroupFilter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_products, container, false);
        gridView = (GridView) contentView.findViewById(R.id.products_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickItem(adapter.getItem(position));
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object host = getHostParent();
                if (host instanceof Callback) {
                    ((Callback) host).onLongClickProduct(adapter.getItem(position), 0L);
                }
                // Always consumed, so the tap does not follow the long tap.
                return true;
            }
        });
        applyViewMode();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stop-list rests may have changed while another screen was shown.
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
        outState.putString(STATE_GROUP_ID, groupId);
        outState.putLong(STATE_MENU_TYPE, menuType);
        outState.putInt(STATE_VIEW_MODE, viewMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchItem = null;
        if (showMenuNeeded()) {
            Bundle args = getArguments();
            inflater.inflate(R.menu.fragment_products, menu);
            if (args.getBoolean(ARGS_SHOW_SEARCH)) {
                searchItem = menu.findItem(R.id.menu_search);
                initSearchView((TraktirSearchView) MenuItemCompat.getActionView(searchItem), adapter);
            } else {
                menu.removeItem(R.id.menu_search);
            }
            if (args.getBoolean(ARGS_SHOW_VIEW_MODE)) {
                menu.findItem(R.id.menu_view_mode).setTitle(viewMode == 1 ? R.string.show_as_list : R.string.show_as_grid);
            } else {
                menu.removeItem(R.id.menu_view_mode);
            }
            if (!args.getBoolean(ARGS_SHOW_MENU_TYPES) || !isOtherMenuPossible()) {
                menu.removeItem(R.id.menu_menu_type);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_view_mode) {
            viewMode = viewMode == 1 ? 0 : 1;
            AppManager.getPrefs().setProductsViewMode(viewMode);
            item.setTitle(viewMode == 1 ? R.string.show_as_list : R.string.show_as_grid);
            applyViewMode();
            adapter.changeViewMode(viewMode);
            return true;
        } else if (item.getItemId() == R.id.menu_menu_type) {
            showMenuTypes();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The person's permission for other menus, checked against the order (an empty order when
     * none is given).
     */
    private boolean isOtherMenuPossible() {
        TraktirLogic logic = TraktirLogic.getInstance(getActivity());
        return logic.isOtherMenuPossible(logic.getOrderById(getArguments().getLong(ARGS_ORDER_ID)), AppManager.getPerson());
    }

    private void showMenuTypes() {
        final List<MenuType> menuTypes = TraktirLogic.getInstance(getActivity()).getMenuTypes();
        String[] names = new String[menuTypes.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = menuTypes.get(i).name;
            if (menuTypes.get(i).trId == menuType) {
                checked = i;
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_type)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setMenuType(menuTypes.get(which).trId);
                    }
                })
                .show();
    }

    /**
     * Another menu type starts again at its root.
     */
    private void setMenuType(long newMenuType) {
        menuType = newMenuType;
        adapter.setMenuTypeFilter(menuType);
        openGroup(null);
    }

    /**
     * The grid fits as many cells of the dimen width as the screen takes; the list is one column.
     */
    private void applyViewMode() {
        if (viewMode == 1) {
            Utils.setGridViewAutoFit(gridView, Utils.measureCellWidth(getActivity(), R.dimen.product_grid_cell_width));
        } else {
            gridView.setNumColumns(1);
        }
    }

    private void onClickItem(Product product) {
        boolean isGroup = product.isGroup && !product.isUnitsGroup;
        boolean handled = false;
        Object host = getHostParent();
        if (host instanceof Callback) {
            if (getArguments().getInt(ARGS_MODE) == MODE_ORDER && !isGroup) {
                handled = ((Callback) host).onClickProduct(product.trId, getArguments().getLong(ARGS_ORDER_ID), 0L);
            } else {
                handled = ((Callback) host).onClickProduct(product, 0L);
            }
        }
        if (!handled && isGroup) {
            openGroup(product.trId);
        }
    }

    /**
     * @param newGroupId the group to show, null for the root of the menu
     */
    private void openGroup(String newGroupId) {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
        groupId = newGroupId;
        setGroupFilter();
        adapter.update();
        gridView.setSelection(0);
        updateTitleRequest();
    }

    private void setGroupFilter() {
        if (groupId == null) {
            adapter.setProductsFilter();
        } else {
            adapter.setProductsFilter(groupId);
        }
    }

    /**
     * Goes up one group: to the parent group, or to the root for a group shown in the root (or
     * whose parent is not in the menu).
     */
    @Override
    public boolean onBackPressed() {
        if (hasBackStack()) {
            TraktirLogic logic = TraktirLogic.getInstance(getActivity());
            Product group = logic.getProductById(groupId);
            Product parent = logic.getProductById(group.groupId);
            openGroup(!group.inRoot && parent.isExist() ? parent.trId : null);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasBackStack() {
        return groupId != null;
    }

    @Override
    public String getInstanceTitle() {
        if (hasBackStack()) {
            return TraktirLogic.getInstance(getActivity()).getProductById(groupId).name;
        }
        return getString(R.string.menu);
    }

    @Override
    public String getInstanceSubtitle() {
        return TraktirLogic.getInstance(getActivity()).getMenuType(menuType).name;
    }

    /**
     * A new menu replaces the products table, so the screen starts again at the root then; a change
     * of the menu types only renames the subtitle.
     */
    private BroadcastReceiver databaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> tables = intent.getStringArrayListExtra("extra_updated_tables");
            if (tables.contains("products")) {
                openGroup(null);
            } else if (tables.contains("menu_types")) {
                updateTitleRequest();
            }
        }
    };
}
