/*
 * Drives MainActivity under Robolectric through its tables and orders screens, and checks both the
 * views and what TraktirLogic stores. Every test starts from setUp: a loaded restaurant, a
 * signed-in waiter and a closed drawer. It reaches a screen through drawerRow, then clicks real
 * views or menu items through helpers that call AppDriver.idle, so queued work and fragment
 * transactions finish before the asserts run. Rows are found by title among the grid's attached
 * children, so they must be laid out. Orders and locations are written straight to the database,
 * and open screens pick them up when they reload.
 */
package ru.britezo.traktir.waiter.fragments;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.britezo.traktir.waiter.AppDriver;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainActivity_;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Favorite;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.dialogs.LocationPickerDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The tables and orders screens in MainActivity, from behind sign-in (Анна, who sees all orders)
 * with the stand-in's restaurant loaded: hall Зал (100) with tables 101 to 104.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    /**
     * Pin hash put on orders of the second waiter, the one
     * ordersScreenFiltersByTheWaiterPickedInTheActionBar selects in the action bar spinner.
     */
    private static final String BORIS_HASH = "674f3c2c1a8a6f90461e8a66fb5550ba";

    private AppDriver app;
    private TraktirLogic logic;
    private MainActivity_ main;

    @Before
    public void setUp() throws Exception {
        // load() returns the driver itself, so the restaurant data is in place before logic() and
        // startMain are used.
        app = new AppDriver().load();
        logic = app.logic();
        // A waiter who has used the app before: the drawer starts closed, so the action bar
        // carries the screens' menus.
        AppManager.getPrefs().setUserLearnedDrawer(true);
        main = app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included.
        app.close();
    }

    // ---- The jobs ----

    @Test
    public void tablesScreenShowsTheHallsTables() {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);

        assertTrue(screen() instanceof LocationsFragment);
        assertEquals(main.getString(R.string.locations), main.getSupportActionBar().getTitle());
        // Each table row gives its number and then its name, in table order 101 to 104.
        assertEquals("101\nСтол 1\n102\nСтол 2\n103\nСтол 3\n104\nСтол 4\n", AppDriver.texts(grid(screen())));
    }

    @Test
    public void freeTableTappedOpensANewOrder() {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        // Table 103 has no open order, so the tap creates one and goes straight to OrderFragment
        // instead of an orders list.
        click(row(screen(), "Стол 3"));

        List<Order> orders = logic.getOpenedOrdersByLocation(logic.getLocationById(103));
        assertEquals(1, orders.size());
        assertEquals(AppDriver.ANNA_HASH, orders.get(0).waiterPinHash);
        assertEquals(orders.get(0).id, ((OrderFragment) screen()).getCurrentOrder().id);
    }

    @Test
    public void tableWithTwoOpenOrdersListsBothAndATapOpensOne() {
        addOrder(103, AppDriver.ANNA_HASH);
        Order second = addOrder(103, AppDriver.ANNA_HASH);
        // The order at table 101 must not be listed, which shows the list holds only the tapped
        // table's orders.
        addOrder(101, AppDriver.ANNA_HASH);
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        click(row(screen(), "Стол 3"));

        assertTrue(screen() instanceof OrdersFragment);
        assertEquals("[Стол 3, Стол 3]", orderTitles());
        ListView list = orderList();
        // Both rows are titled alike, so the row is found by its item id, which is the order id.
        int position = orderPosition(list, second.id);
        list.performItemClick(list.getChildAt(position), position, second.id);
        AppDriver.idle();
        assertEquals(second.id, ((OrderFragment) screen()).getCurrentOrder().id);
    }

    @Test
    public void ordersScreenFiltersByTheWaiterPickedInTheActionBar() {
        addOrder(101, AppDriver.ANNA_HASH);
        addOrder(102, BORIS_HASH);
        drawerRow(TraktirFragment.CONTENT_TYPE_ORDERS);
        // The list opens filtered to the signed-in waiter's own orders, so the other waiter's
        // order at table 2 is hidden.
        assertEquals("[Стол 1]", orderTitles());

        pickWaiter("Борис");
        assertEquals("[Стол 2]", orderTitles());
        // The "all" entry drops the waiter filter and both orders show.
        pickWaiter(main.getString(R.string.orders_all));
        assertEquals("[Стол 1, Стол 2]", orderTitles());
    }

    @Test
    public void locationPickerMovesTheOrderToThePickedTable() {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        click(row(screen(), "Стол 1"));
        OrderFragment orderScreen = (OrderFragment) screen();
        long orderId = orderScreen.getCurrentOrder().id;

        menu(R.id.menu_order_location);
        // The picker is a child dialog of the order screen under this tag, and it holds its own
        // locations list in R.id.container of its child fragment manager.
        LocationPickerDialog picker = (LocationPickerDialog) orderScreen.getChildFragmentManager()
                .findFragmentByTag("location_picker_dialog");
        Fragment pickerList = picker.getChildFragmentManager().findFragmentById(R.id.container);
        click(row(pickerList, "Стол 3"));

        // The tap writes the picked table's id onto the stored order and dismisses the dialog.
        assertEquals(103, logic.getOrderById(orderId).location);
        assertFalse(picker.isAdded());
    }

    // ---- The rules they rest on ----

    @Test
    public void addOrderActionOpensANewOrderAtTheListsTableOrAsksForATable() {
        // Two open orders at table 103 make the tap open the orders list rather than an order.
        addOrder(103, AppDriver.ANNA_HASH);
        addOrder(103, AppDriver.ANNA_HASH);
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        click(row(screen(), "Стол 3"));
        menu(R.id.menu_add_order);
        List<Order> orders = logic.getOpenedOrdersByLocation(logic.getLocationById(103));
        // Add on a single table's list stores a third order at that table and opens it.
        assertEquals(3, orders.size());
        assertEquals(103, ((OrderFragment) screen()).getCurrentOrder().location);

        // All tables' orders: nothing is stored until a table is picked.
        drawerRow(TraktirFragment.CONTENT_TYPE_ORDERS);
        // On the all-tables list there is no table to use, so add opens the locations screen for a
        // pick.
        menu(R.id.menu_add_order);
        assertTrue(screen() instanceof LocationsFragment);
        assertEquals(0, logic.getOpenedOrdersByLocation(new Location()).size());
    }

    @Test
    public void hallTappedOpensItAndBackGoesUp() {
        // A hall (isGroup) inside hall 100 and a table inside that new hall.
        addLocation(200, "Терраса", 100, true);
        addLocation(201, "Стол 21", 200, false);
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        // Halls are listed before tables, so the new hall's title comes first.
        assertTrue(AppDriver.texts(grid(screen())).startsWith("Терраса\n101\n"));

        click(row(screen(), "Терраса"));
        assertEquals("201\nСтол 21\n", AppDriver.texts(grid(screen())));
        assertEquals("Терраса", main.getSupportActionBar().getTitle());

        // Back leaves the inner hall for its parent, and the action bar title goes back to the
        // screen's own title.
        main.onBackPressed();
        AppDriver.idle();
        assertTrue(AppDriver.texts(grid(screen())).startsWith("Терраса\n101\n"));
        assertEquals(main.getString(R.string.locations), main.getSupportActionBar().getTitle());
    }

    @Test
    public void searchTextClearedBringsTheWholeHallBack() throws Exception {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        // The grid's adapter does the search filtering; its filter runs off the main thread, hence
        // the waiting filter helper.
        Filterable tables = (Filterable) ((GridView) grid(screen())).getAdapter();
        filter(tables, "3");
        assertEquals("103\nСтол 3\n", AppDriver.texts(grid(screen())));
        // An empty query must restore every table, not keep the last result.
        filter(tables, "");
        assertEquals("101\nСтол 1\n102\nСтол 2\n103\nСтол 3\n104\nСтол 4\n", AppDriver.texts(grid(screen())));
    }

    @Test
    public void backPressedOnceInThePickerGoesUpOneHall() {
        // Two nested halls give the picker a level to go back up to before it would close.
        addLocation(200, "Терраса", 100, true);
        addLocation(210, "Веранда", 200, true);
        addLocation(211, "Стол 21", 210, false);
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        click(row(screen(), "Стол 1"));
        menu(R.id.menu_order_location);
        LocationPickerDialog picker = (LocationPickerDialog) screen().getChildFragmentManager()
                .findFragmentByTag("location_picker_dialog");
        Fragment pickerList = picker.getChildFragmentManager().findFragmentById(R.id.container);
        click(row(pickerList, "Терраса"));
        click(row(pickerList, "Веранда"));

        // A full back press is a down event followed by an up event sent to the dialog.
        picker.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
        // One back from the inner hall shows the parent hall's contents, the inner hall alone, and
        // leaves the dialog open.
        assertEquals("Веранда\n", AppDriver.texts(grid(pickerList)));
        assertTrue(picker.getDialog().isShowing());
    }

    @Test
    public void tableStateColourFollowsItsOrders() {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        // A table with no open order uses the green colour.
        assertEquals(color(R.color.primary_green_color), labelColor("Стол 2"));

        // The screen reloads on the database broadcast that a new order sends.
        addOrder(102, AppDriver.ANNA_HASH);
        assertEquals(color(R.color.primary_dark_color), labelColor("Стол 2"));
        // Only the table that got the order changes colour.
        assertEquals(color(R.color.primary_green_color), labelColor("Стол 1"));
    }

    @Test
    public void favouriteStarWritesTheWaitersFavourite() {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        click(star("Стол 2"));

        // One tap stores one active favourite tied to the table id and the signed-in waiter's pin
        // hash.
        List<Favorite> favorites = logic.getSyncFavorites();
        assertEquals(1, favorites.size());
        assertEquals(102, favorites.get(0).trId);
        assertEquals(AppDriver.ANNA_HASH, favorites.get(0).pinHash);
        assertTrue(favorites.get(0).active);

        // Read back on a fresh screen; a second tap clears it.
        drawerRow(TraktirFragment.CONTENT_TYPE_ORDERS);
        // Leaving and returning builds a new locations screen, so the checked star must come from
        // stored favourites.
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        assertTrue(star("Стол 2").isChecked());
        assertFalse(star("Стол 1").isChecked());
        click(star("Стол 2"));
        // The second tap keeps the favourite row and marks it inactive instead of deleting it.
        assertFalse(logic.getSyncFavorites().get(0).active);
    }

    @Test
    public void listOrGridChoiceIsKeptForTheNextVisit() {
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        // Rows in list mode lack the back_grid_color view; grid rows have it, which tells the two
        // layouts apart.
        assertNull(row(screen(), "Стол 1").findViewById(R.id.back_grid_color));

        menu(R.id.menu_view_mode);
        assertNotNull(row(screen(), "Стол 1").findViewById(R.id.back_grid_color));

        drawerRow(TraktirFragment.CONTENT_TYPE_ORDERS);
        drawerRow(TraktirFragment.CONTENT_TYPE_LOCATIONS);
        assertNotNull(row(screen(), "Стол 1").findViewById(R.id.back_grid_color));
        // After switching to grid, the menu item offers the way back to a list, and this survives
        // the new screen.
        assertEquals(main.getString(R.string.show_as_list), toolbar().getMenu().findItem(R.id.menu_view_mode).getTitle());
    }

    // ---- Helpers ----

    /** Taps the drawer row that opens the given content type. */
    private void drawerRow(int contentType) {
        // The row is matched by content type, not position, so drawer order can change.
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavDrawerItem) drawer.getItemAtPosition(i)).getContentType() == contentType) {
                // getChildAt assumes every drawer row is laid out; the adapter id is passed as a
                // real click would.
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
                AppDriver.idle();
                return;
            }
        }
        // Reached only when no drawer item has that content type.
        fail("no drawer row " + contentType);
    }

    private Fragment screen() {
        // The fragment currently in the activity's container is treated as the shown screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Toolbar toolbar() {
        // Appcompat's own action bar id, used to reach the toolbar that holds the screens' menus.
        return (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Taps an action bar menu item, as the overflow menu does. */
    private void menu(int itemId) {
        // performIdentifierAction returns false when no enabled item with that id handles it, so a
        // missing item fails here.
        assertTrue(toolbar().getMenu().performIdentifierAction(itemId, 0));
        AppDriver.idle();
    }

    private static ViewGroup grid(Fragment locations) {
        // Both the locations screen and the picker's list lay out their rows under R.id.grid, so
        // one helper serves both.
        return (ViewGroup) locations.getView().findViewById(R.id.grid);
    }

    /** The shown row of a locations screen whose title is the given text. */
    private static View row(Fragment locations, String title) {
        ViewGroup grid = grid(locations);
        // Only attached children are searched; a row scrolled out of view counts as absent.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView titleView = (TextView) grid.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares the text as characters, so styled text in the title still
            // matches.
            if (title.contentEquals(titleView.getText())) {
                return grid.getChildAt(i);
            }
        }
        // The message lists the shown rows' texts to help see what was on screen.
        throw new AssertionError("no row " + title + " in " + AppDriver.texts(grid));
    }

    private CheckBox star(String table) {
        return (CheckBox) row(screen(), table).findViewById(R.id.favorite);
    }

    private int labelColor(String table) {
        // Relies on the number label's background being a plain ColorDrawable, whose colour is
        // then compared with a resource.
        return ((ColorDrawable) row(screen(), table).findViewById(R.id.locationId).getBackground()).getColor();
    }

    private int color(int resId) {
        return main.getResources().getColor(resId);
    }

    private static void click(View view) {
        // performClick returns false when no click listener ran, so a dead view fails the test.
        assertTrue(view.performClick());
        AppDriver.idle();
    }

    private ListView orderList() {
        return (ListView) screen().getView().findViewById(R.id.list);
    }

    /** The table names of the shown order rows, sorted (orders made in one instant share a date). */
    private String orderTitles() {
        // Reads only laid-out rows, which is enough for the handful of orders these tests create.
        ListView list = orderList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Sorting makes the result independent of list order, and List.toString gives the "[a, b]"
        // form the asserts use.
        Collections.sort(titles);
        return titles.toString();
    }

    private static int orderPosition(AdapterView<?> list, long orderId) {
        // Searches all adapter items, not just laid-out rows, by their ids.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == orderId) {
                return i;
            }
        }
        throw new AssertionError("no order " + orderId);
    }

    /** Picks a waiter from the action bar's list on the orders screen. */
    private void pickWaiter(String name) {
        Spinner waiters = null;
        // The action bar is scanned for a Spinner; if there were several, the last one found would
        // be used.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof Spinner) {
                waiters = (Spinner) toolbar().getChildAt(i);
            }
        }
        assertNotNull("no waiter list in the action bar", waiters);
        for (int i = 0; i < waiters.getCount(); i++) {
            // A fresh item view is built for each position so its text can be read without opening
            // the dropdown.
            View item = waiters.getAdapter().getView(i, null, waiters);
            if (name.contentEquals(((TextView) item.findViewById(android.R.id.text1)).getText())) {
                // setSelection fires the spinner's listener, which reloads the list once idle.
                waiters.setSelection(i);
                AppDriver.idle();
                return;
            }
        }
        fail("no waiter " + name);
    }

    /** An open order stored as the app stores a new one. */
    private Order addOrder(long table, String waiterPinHash) {
        // createOrder gives an order with a local id that addOrder then stores.
        Order order = logic.createOrder();
        order.location = table;
        order.waiterPinHash = waiterPinHash;
        logic.addOrder(order);
        // Idling lets the database broadcast reach any open screen before the caller asserts.
        AppDriver.idle();
        return order;
    }

    /** Filters the screen's rows by the text, as the search view does, and waits for the rows. */
    private static void filter(Filterable adapter, String text) throws Exception {
        final boolean[] done = {false};
        // The result callback runs once the adapter has published its filtered rows; the flag is a
        // one-element array so the lambda can set it.
        adapter.getFilter().filter(text, count -> done[0] = true);
        AppDriver.waitFor(() -> done[0]);
    }

    private void addLocation(long trId, String name, long groupId, boolean isGroup) {
        Location location = new Location();
        location.trId = trId;
        location.name = name;
        location.groupId = groupId;
        location.isGroup = isGroup;
        // No idle here, so callers add locations before opening the screen that shows them.
        logic.insert(location, "_id");
    }
}
