/*
 * Drives the order screen, the menu pages and OrderItemActivity as a signed-in waiter, checking
 * the screen's text and the local data through app.logic(), and app.server in the tests that start
 * the service. setUp resets the TraktirLogic singleton before loading AppDriver so that activities
 * start on this test's Application. Helpers find views by their shown text, climb to the nearest
 * clickable ancestor, and lay the container out at a fixed 1080 by 4000 so every list row exists.
 * They also build options menus through the activity's panel callbacks. OrderItemActivity is built
 * by Robolectric from the intent the app recorded, and its controller is kept for pause and
 * resume.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.britezo.traktir.waiter.AppDriver;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainActivity_;
import ru.britezo.traktir.waiter.OrderItemActivity;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.adapters.ProductsAdapter;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.entity.Specificity;
import ru.britezo.traktir.waiter.dialogs.DataInputDialog_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.britezo.traktir.waiter.AppDriver.idle;
import static ru.britezo.traktir.waiter.AppDriver.texts;
import static ru.britezo.traktir.waiter.AppDriver.waitFor;

/**
 * The order screen and the menu as a waiter drives them, from behind sign-in with the stand-in
 * server running.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

    private AppDriver app;
    private MainActivity_ main;
    /**
     * Null until startedItemActivity runs, so tests that pause or rebuild the item screen must
     * start it first.
     */
    private ActivityController<OrderItemActivity> itemActivity;

    @Before
    public void setUp() throws Exception {
        // The reset comes before load so that anything load does with the logic already uses this
        // test's Application.
        freshLogic();
        app = new AppDriver().load();
        AppManager.getPrefs().setUserLearnedDrawer(true);
        main = app.startMain();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void newOrderGetsTwoProductsFromTheMenuOneWithASpecificity() throws Exception {
        app.signIn(AppDriver.ANNA_PIN);
        openTable("Стол 3");
        tap(R.id.button_menu);
        pickFromMenu("Напитки", "Чай");
        tapOnPage("Чай", R.id.button_add);
        // Two back presses leave the tea's page and the drinks group so the groups grid is shown
        // again.
        back(2);
        pickFromMenu("Горячее", "Стейк");
        tapOnPage("Стейк", R.id.button_add);

        // Unlike the tea, adding the steak opens its item screen for specificities.
        OrderItemActivity item = startedItemActivity();
        click(item.getWindow().getDecorView(), "Средняя");
        item.findViewById(R.id.confirm).performClick();
        idle();
        assertTrue(item.isFinishing());
        // Three back presses return from the product page and the menu to the order screen.
        back(3);

        String order = texts(screen());
        // Rows read as name, optional specificity, count and price; the total is 120 plus 650.
        assertTrue(order, order.contains("Чай (шт)\n1\n120 руб.") && order.contains("Стейк (шт)\nСредняя\n1\n650 руб."));
        assertTrue(order, order.contains("Total: 770 руб."));
        OrderItem steak = itemOnScreen("Стейк");
        assertEquals("9001", app.logic().getOrderItemSpecificities(steak.uniqId).get(0).specTrId);
    }

    /**
     * A specificity group whose view is rebuilt, as the back stack or a pager rebuilds it, restores
     * its own choice and counts it once: clearing it frees the group again, checkboxes and counts.
     */
    @Test
    public void specificityGroupWithItsViewRebuiltCountsItsChoiceOnce() throws Exception {
        View checks = addSteak().getWindow().getDecorView();
        click(checks, "Средняя");
        // After the rebuild the restored choice must not count again: Полная stays unchecked, and
        // clearing Средняя then enables it.
        rebuildGroup("9000");
        assertFalse(((CheckedTextView) find(checks, "Полная")).isChecked());
        click(checks, "Средняя");
        itemActivity.pause().resume();
        idle();
        assertTrue(find(checks, "Полная").isEnabled());

        // The group is switched to counts: repeat on and one-in-group off, so the same checks are
        // made with plus and minus buttons.
        Specificity group = app.logic().getSpecificityGroup("9000");
        group.repeat = true;
        group.oneInGroup = false;
        app.logic().update(group, "tr_id='9000'", null, "_id");
        tapOnPage("Стейк", R.id.button_add);
        View counts = startedItemActivity().getWindow().getDecorView();
        tapInSpecificity(counts, "Средняя", R.id.button_inc);
        rebuildGroup("9000");
        tapInSpecificity(counts, "Средняя", R.id.button_dec);
        itemActivity.pause().resume();
        idle();
        // Plus re-enabled after inc then dec shows the rebuilt group counted the choice once.
        assertTrue(((View) find(counts, "Средняя").getParent()).findViewById(R.id.button_inc).isEnabled());
    }

    /** The lone choice of a group is checked once: a waiter who clears it keeps it cleared through a pause. */
    @Test
    public void loneChoiceClearedStaysClearedAfterAPause() throws Exception {
        // Deleting group 9002 leaves the steak the other group on its own, so its choice is
        // checked on opening.
        app.logic().delete(Specificity.CONTENT_URI, "tr_id='9002'", null);
        View checks = addSteak().getWindow().getDecorView();
        assertTrue(((CheckedTextView) find(checks, "Средняя")).isChecked());
        click(checks, "Средняя");
        itemActivity.pause().resume();
        idle();
        assertFalse(((CheckedTextView) find(checks, "Средняя")).isChecked());
    }

    /** A product's group that is also a common group is one group: counted once, chosen once. */
    @Test
    public void specificityGroupListedTwiceCountsAndReturnsItsChoiceOnce() throws Exception {
        Specificity group = app.logic().getSpecificityGroup("9000");
        group.isCommon = true;
        group.oneInGroup = false;
        app.logic().update(group, "tr_id='9000'", null, "_id");
        Product steak = app.logic().getProductById("100021");
        // With a limit of 2, one choice counted for both listings would reach it and disable
        // Полная; counted once, Полная stays enabled.
        steak.gravityMax = 2;
        app.logic().update(steak, "prod_tr_id='100021'", null, "_id");

        OrderItemActivity item = addSteak();
        click(item.getWindow().getDecorView(), "Средняя");
        itemActivity.pause().resume();
        idle();
        assertTrue(find(item.getWindow().getDecorView(), "Полная").isEnabled());
        item.findViewById(R.id.confirm).performClick();
        idle();
        back(3);
        // One stored specificity shows the choice was returned once, not once per listing.
        assertEquals(1, app.logic().getOrderItemSpecificities(itemOnScreen("Стейк").uniqId).size());
    }

    @Test
    public void commentAndServingOrderAreSetOnItems() throws Exception {
        app.signIn(AppDriver.ANNA_PIN);
        orderAt(103, "100011", "100012");
        openTable("Стол 3");

        tapInRow("Чай", R.id.buttonComment);
        // The comment dialog is the latest shown; its only EditText takes the text before OK.
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) findEditText(comment.getWindow().getDecorView())).setText("без сахара");
        ((AlertDialog) comment).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tapInRow("Кофе", R.id.servingCorner);
        // Button b2 sets serving order 2, which the assertion below reads back.
        ShadowDialog.getLatestDialog().findViewById(R.id.b2).performClick();
        idle();

        assertEquals("без сахара", itemOnScreen("Чай").comment);
        assertEquals(2, itemOnScreen("Кофе").getServingOrder());
        String rows = texts(screen());
        assertTrue(rows, rows.contains("Чай (шт)\nбез сахара"));
    }

    @Test
    public void sentOrderComesBackWithItsServerNumber() throws Exception {
        // The service must run before sign-in for the send below to reach app.server.
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
        final long orderId = orderAt(103, "100011", "100012");
        openTable("Стол 3");
        tap(R.id.button_send);
        // Sending closes the order screen straight away, before the server has answered.
        assertTrue(current() instanceof LocationsFragment);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.logic().getOrderById(orderId).trId > 0;
            }
        });
        // Only this order is on app.server, so index 0 is it; fo_id is the number that comes back
        // as trId.
        JsonObject stored = app.server.getOrders().get(0).getAsJsonObject();
        assertEquals(2, stored.getAsJsonArray("items").size());
        long number = stored.get("fo_id").getAsLong();
        assertEquals(number, app.logic().getOrderById(orderId).trId);
        openTable("Стол 3");
        assertEquals("№" + number + " | Анна", String.valueOf(main.getSupportActionBar().getSubtitle()));
        // Nothing is left to send, so the send button is disabled.
        assertFalse(screen().findViewById(R.id.button_send).isEnabled());
    }

    @Test
    public void stopListedItemComesBackAsAnErrorAndIsResentFromTheErrorLine() throws Exception {
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
        // The device's menu is from before the kitchen stop-listed the lemonade; the server knows.
        Product lemonade = app.logic().getProductById("100013");
        lemonade.stopList = false;
        app.logic().update(lemonade, "prod_tr_id='100013'", null, "_id");
        openTable("Стол 3");
        tap(R.id.button_menu);
        pickFromMenu("Напитки", "Лимонад");
        tapOnPage("Лимонад", R.id.button_add);
        back(3);
        final String uid = itemOnScreen("Лимонад").uniqId;
        // The main thread runs only until the screen has closed after sending: the reload that
        // the server's push asks for then waits, so the waiter sees the server's answer first.
        // The stand-in answers under its lock, held meanwhile, so the push cannot come sooner.
        synchronized (app.server) {
            screen().findViewById(R.id.button_send).performClick();
            // Main-thread tasks run one at a time until the screen closes; the idle assertion
            // fails the test instead of spinning if the queue empties first.
            while (!(current() instanceof LocationsFragment)) {
                assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // waitQuietly does not run the main looper, so the queued reload stays pending while the
        // item's sync status reaches 3.
        waitQuietly(new Callable<Boolean>() {
            public Boolean call() {
                return app.logic().getOrderItemByUniqId(uid).getSyncStatus() == 3;
            }
        });
        // The table is tapped and its transaction executed directly, because click() would idle
        // and run the queued reload.
        clickable(find(screen(), "Стол 3")).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        View error = rowOf("Лимонад").findViewById(R.id.error_message);
        assertEquals("Стоп-лист: Лимонад. Tap to send again.", ((TextView) error).getText().toString());
        error.performClick();

        // A second add_order_positions request and sync status 0 show the item was sent again and
        // accepted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.server.getRequestCount("/trwaiter/add_order_positions") == 2
                        && app.logic().getOrderItemByUniqId(uid).getSyncStatus() == 0;
            }
        });
    }

    @Test
    public void sentItemIsDeletedWithAReason() throws Exception {
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
        long orderId = orderAt(103, "100011");
        final String uid = sendAndWait(orderId);
        openTable("Стол 3");

        tapInRow("Чай", R.id.buttonDelete);
        View panel = screen().findViewById(R.id.deletion_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Spinner reasons = (Spinner) panel.findViewById(R.id.deletion_reason_spinner);
        // The spinner opens on this reason; choosing position 0 stores deletionId 1.
        assertEquals("Ошибка официанта", reasons.getSelectedItem());
        reasons.setSelection(0);
        panel.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, app.logic().getItemDeletion(uid).deletionId);
        // The deletion goes out with the next send; the server then shows the item with status 60.
        tap(R.id.button_send);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.server.getItem(uid).get("status").getAsInt() == 60;
            }
        });
    }

    @Test
    public void unsentOrderIsDeletedAndTheScreenCloses() throws Exception {
        app.signIn(AppDriver.ANNA_PIN);
        long orderId = orderAt(103, "100011");
        openTable("Стол 3");

        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.menu_order_delete).isVisible());
        // An unsent order offers delete but not close.
        assertFalse(menu.findItem(R.id.menu_order_close).isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_order_delete));
        idle();
        // Deleting asks for confirmation; only the positive button removes the order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(current() instanceof LocationsFragment);
        assertFalse(app.logic().getOrderById(orderId).isExist());
    }

    /**
     * The waiter's rights: Борис (his own orders only, no waiter change) is refused Анна's order
     * at the table and is not offered to change the waiter on his own; Анна is offered that.
     */
    @Test
    public void waitersRightsGateTheOrderAndItsActions() throws Exception {
        // PIN 5678 signs in another waiter, and the order at table 101 is then given to ANNA_HASH.
        app.signIn("5678");
        long annasOrder = orderAt(101, "100011");
        setWaiter(annasOrder, AppDriver.ANNA_HASH);
        openTable("Стол 1");
        // Refused, the screen stays on the tables, and the order is left as it was, still the one
        // opened there.
        assertTrue(current() instanceof LocationsFragment);
        assertEquals(1, app.logic().getOpenedOrdersByLocation(app.logic().getLocationById(101)).size());

        // Table 3 has no order, so opening it makes a new one the signed-in waiter owns.
        openTable("Стол 3");
        assertTrue(current() instanceof OrderFragment);
        assertFalse(optionsMenu().findItem(R.id.menu_order_waiter).isVisible());

        navigate(12);
        app.signIn(AppDriver.ANNA_PIN);
        openTable("Стол 3");
        assertTrue(optionsMenu().findItem(R.id.menu_order_waiter).isVisible());
    }

    /** The menu refuses a product that the device knows to be on the stop list. */
    @Test
    public void menuRefusesAStopListedProduct() throws Exception {
        app.signIn(AppDriver.ANNA_PIN);
        openTable("Стол 3");
        // The order id is read before the menu, so the total can be checked for the same order.
        long orderId = ((OrderFragment) current()).getCurrentOrder().id;
        tap(R.id.button_menu);
        pickFromMenu("Напитки", "Лимонад");
        View page = pageOf("Лимонад");
        assertTrue(texts(page).contains("On stop list, left: 0"));
        page.findViewById(R.id.button_add).performClick();
        idle();
        back(3);
        // The add was refused: the order list shows no text and the total stays at zero.
        assertEquals("", texts(screen().findViewById(R.id.order_items)));
        assertEquals(0f, app.logic().getOrderTotal(orderId), 0f);
    }

    /**
     * A sent item can no longer be edited but is served from its row; an unsent one is removed at
     * once, without a reason; sending is offered only while something waits to be sent.
     */
    @Test
    public void sentAndUnsentItemsOfferDifferentActions() throws Exception {
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
        long orderId = orderAt(103, "100011");
        final String tea = sendAndWait(orderId);
        // Coffee is added after the send, so the order holds one sent and one unsent item.
        app.logic().addProductToOrder(app.logic().getProductById("100012"), orderId);
        openTable("Стол 3");

        View row = rowOf("Чай");
        assertEquals(View.GONE, row.findViewById(R.id.buttonComment).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.servingCorner).getVisibility());
        assertEquals(View.VISIBLE, rowOf("Кофе").findViewById(R.id.buttonComment).getVisibility());
        assertTrue(screen().findViewById(R.id.button_send).isEnabled());

        tapInRow("Кофе", R.id.buttonDelete);
        // Deleting an unsent item skips the reason panel.
        assertEquals(View.GONE, screen().findViewById(R.id.deletion_container).getVisibility());
        assertFalse(texts(screen()).contains("Кофе"));
        // With the coffee gone nothing waits to be sent, so the send button is disabled.
        assertFalse(screen().findViewById(R.id.button_send).isEnabled());

        tapInRow("Чай", R.id.buttonShip);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.server.getItem(tea).get("status").getAsInt() == 50;
            }
        });
    }

    /** A manual discount comes back from the server as the order's discount line, its amount from the items. */
    @Test
    public void manualDiscountComesBackAsTheOrdersLineAndGoesWhenCancelled() throws Exception {
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
        final long orderId = orderAt(103, "100011", "100012");
        sendAndWait(orderId);
        openTable("Стол 3");

        // Item 0 of the discount dialog is chosen and then sent with the order.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(R.id.menu_order_discount));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        tap(R.id.button_send);
        waitForDiscountLines(orderId, 1);
        openTable("Стол 3");
        String order = texts(screen());
        // Items total 270; a 10% discount line is 27.00.
        assertTrue(order, order.contains("Total: 270 руб.") && order.contains("Скидка 10%\n27.00"));

        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(R.id.menu_order_discount));
        idle();
        // The neutral button cancels the discount, which the next send removes from the order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        tap(R.id.button_send);
        waitForDiscountLines(orderId, 0);
        openTable("Стол 3");
        assertFalse(texts(screen()).contains("Скидка 10%"));
    }

    /** The menu narrowed to two groups lists the products of both. */
    @Test
    public void menuNarrowedToTwoGroupsListsTheirProducts() {
        // Five products across the two groups 100010 and 100020.
        assertEquals(5, new ProductsAdapter(main, 0, 0, "100010", "100020").getCount());
    }

    /** A count typed past what an int holds stays on the picker. */
    @Test
    public void longCountTypedOnThePickerIsKept() throws Exception {
        app.signIn(AppDriver.ANNA_PIN);
        orderAt(103, "100011");
        openTable("Стол 3");
        ListView list = (ListView) screen().findViewById(R.id.order_items);
        list.performItemClick(rowOf("Чай"), list.getPositionForView(rowOf("Чай")), 0);
        idle();
        OrderItemActivity item = startedItemActivity();
        // Eleven digits give 11111111111, past the int maximum 2147483647, which has ten.
        for (int i = 0; i < 11; i++) {
            item.findViewById(R.id.button_1).performClick();
        }
        assertEquals("11111111111", ((TextView) item.findViewById(R.id.count_edit)).getText().toString());
    }

    /** A text input that must not stay empty offers OK only once something is typed. */
    @Test
    public void inputThatMustNotBeEmptyOffersOkOnlyWithText() {
        app.signIn(AppDriver.ANNA_PIN);
        openTable("Стол 3");
        // The dialog is shown in the current fragment's child manager, as the app's own screens
        // show it.
        DataInputDialog_.builder().allowEmpty(false).build().show(current().getChildFragmentManager(), "input");
        idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        findEditText(input.getWindow().getDecorView()).setText("5");
        assertTrue(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    // ---- helpers ----

    /**
     * TraktirLogic keeps the first Context it is given for the life of the process, which on a
     * device is the one Application. Robolectric makes a new Application for each test, so the
     * logic is made again with this test's Application, as AppManager.onCreate makes it; else it
     * starts OrderItemActivity on an earlier test's Application, where this test cannot see it.
     */
    private static void freshLogic() throws Exception {
        // Reflection clears the static field so that getInstance builds the logic again with this
        // Application.
        Field instance = TraktirLogic.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TraktirLogic.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An order at the table with the products, made as the tables screen and the menu make it. */
    private long orderAt(long table, String... products) throws Exception {
        Order order = app.logic().createOrder();
        order.location = table;
        app.logic().addOrder(order);
        for (String product : products) {
            app.logic().addProductToOrder(app.logic().getProductById(product), order.id);
        }
        return order.id;
    }

    private void setWaiter(long orderId, String pinHash) {
        Order order = app.logic().getOrderById(orderId);
        order.waiterPinHash = pinHash;
        app.logic().update(order, "_id=" + orderId, null, "_id");
    }

    /** Sends the order as the send button does and waits for the server's answer; the first item's uid. */
    private String sendAndWait(final long orderId) throws Exception {
        // Sends just this order, as the send button does, then waits until its trId arrives.
        app.logic().startSyncOrders(orderId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.logic().getOrderById(orderId).trId > 0;
            }
        });
        // Assumes this order is the only one on app.server, so index 0 is it.
        return app.server.getOrders().get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString();
    }

    private void waitForDiscountLines(final long orderId, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.logic().getOrderDiscounts(orderId).size() == count;
            }
        });
    }

    /** Waits, bounded, for the service's thread without running the main thread. */
    private static void waitQuietly(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds and fails the test on timeout.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private OrderItemActivity startedItemActivity() {
        // Each call takes the next recorded start, so a second call needs a second start; null
        // fails the assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        // setup takes the activity through create, start and resume, so its views exist.
        itemActivity = Robolectric.buildActivity(OrderItemActivity.class, intent).setup();
        idle();
        return itemActivity.get();
    }

    /** Signs Анна in and adds the steak to table 3's order from the menu; its item screen. */
    private OrderItemActivity addSteak() {
        app.signIn(AppDriver.ANNA_PIN);
        openTable("Стол 3");
        tap(R.id.button_menu);
        pickFromMenu("Горячее", "Стейк");
        tapOnPage("Стейк", R.id.button_add);
        return startedItemActivity();
    }

    /** Destroys and rebuilds the view of the item's specificity group, its fragment kept. */
    private void rebuildGroup(String groupCode) {
        // The group fragment is found in the item list's child manager by its group code tag.
        Fragment list = itemActivity.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment group = list.getChildFragmentManager().findFragmentByTag(groupCode);
        // Each transaction is executed at once, so the group's view is destroyed before it is
        // built again.
        list.getChildFragmentManager().beginTransaction().detach(group).commit();
        list.getChildFragmentManager().executePendingTransactions();
        list.getChildFragmentManager().beginTransaction().attach(group).commit();
        list.getChildFragmentManager().executePendingTransactions();
        idle();
    }

    private static void tapInSpecificity(View root, String name, int id) {
        ((View) find(root, name).getParent()).findViewById(id).performClick();
        idle();
    }

    private void back(int times) {
        for (int i = 0; i < times; i++) {
            main.onBackPressed();
            idle();
        }
    }

    private View screen() {
        View root = main.findViewById(R.id.container);
        // Laying out on each call makes the list create the rows the helpers search.
        layout(root);
        return root;
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void layout(View view) {
        // The container is measured at 1080 by 4000 so a ListView creates all its rows, not just
        // those that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The row of the order screen showing the product. */
    private View rowOf(String product) {
        ListView list = (ListView) screen().findViewById(R.id.order_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching "name (" finds the product row, whose text starts with the name and unit,
            // and not other text holding the name.
            if (texts(list.getChildAt(i)).contains(product + " (")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(product + " not in " + texts(list));
    }

    private OrderItem itemOnScreen(String product) {
        ListView list = (ListView) screen().findViewById(R.id.order_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(product + " (")) {
                // Child index plus the first visible position gives the adapter position of the
                // row.
                return app.logic().getOrderItemByUniqId(((OrderItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).uniqId);
            }
        }
        throw new AssertionError(product + " not in " + texts(list));
    }

    private void tapInRow(String product, int id) {
        rowOf(product).findViewById(id).performClick();
        idle();
    }

    private void tap(int id) {
        screen().findViewById(id).performClick();
        idle();
    }

    /** Opens the tables screen from the drawer and taps a table. */
    private void openTable(String name) {
        navigate(2);
        click(screen(), name);
    }

    /** Taps the drawer's item of the content type (2 tables, 12 sign out). */
    private void navigate(int contentType) {
        AbsListView drawer = (AbsListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getContentType() == contentType) {
                // Clicks the drawer by position with no view, which calls the drawer's item click
                // listener.
                drawer.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + contentType);
    }

    private void pickFromMenu(String group, String product) {
        itemClick(R.id.products_grid, group);
        itemClick(R.id.products_grid, product);
    }

    private void itemClick(int gridId, String text) {
        AbsListView grid = (AbsListView) screen().findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Text followed by a newline matches a cell's first line, so a name inside a longer
            // line is skipped.
            if (texts(grid.getChildAt(i)).contains(text + "\n")) {
                grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(grid));
    }

    private void tapOnPage(String title, int id) {
        pageOf(title).findViewById(id).performClick();
        idle();
    }

    private View pageOf(String title) {
        ViewGroup pager = (ViewGroup) screen().findViewById(R.id.products_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are matched by an exact title, so similar product names are not confused.
            if (title.equals(((TextView) page.findViewById(R.id.title)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError(title + " not in " + texts(pager));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the innermost view showing the text. */
    private static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError(text + " not in " + texts(root));
        }
        clickable(view).performClick();
        idle();
    }

    private static View clickable(View view) {
        // Climbs until a clickable view or the root, which is returned even if it is not
        // clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Invisible and gone subtrees are skipped, so only text the waiter can see is found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Menu optionsMenu() {
        // RoboMenu gives a menu for the activity to inflate into without showing it; create and
        // prepare run in Android's order.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }
}
