/*
 * Drives the signed-in app, with MainService started, through AppDriver. It puts messages and item
 * statuses on app.server and waits until they reach the local database, the notification, the
 * in-app notice, the messages list and the shipping list. setUp builds one order at location 101
 * holding product 100011, syncs it and waits for its server number, so each test can tie its
 * messages to order.trId. Helpers find the fragment in R.id.container, tap side-menu rows by
 * content type, drive the options menu through the activity's panel callbacks and read a message's
 * status back from app.server. Results come back asynchronously, so each check after a server
 * change polls through AppDriver.waitFor.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import ru.britezo.traktir.waiter.AppDriver;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainActivity_;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages and shipping, from behind sign-in with the stand-in and MainService running: a message
 * from the server reaches the list, the notification and the in-app notice, opens its order and is
 * reported read; a dish ready at the kitchen reaches the shipping screen and is reported served.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private AppDriver app;
    /** An order of Анна's the stand-in has, with its fo_id. */
    private Order order;

    @Before
    public void setUp() throws Exception {
        // Croutons show one at a time and leave as time passes, which it does not here.
        Crouton.cancelAllCroutons();
        // Croutons are cancelled before the driver loads, so a notice left over from an earlier
        // test cannot be found by findText here.
        app = new AppDriver().load();
        // A waiter who knows the side menu: it does not open by itself over the screen (its slide
        // shut, which brings the screen's options menu back, does not run under Robolectric).
        AppManager.getPrefs().setUserLearnedDrawer(true);
        app.startMain();
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);

        // The order is built locally first and only then handed to startSyncOrders, which sends it
        // to app.server.
        order = app.logic().createOrder();
        order.location = 101;
        app.logic().addOrder(order);
        app.logic().addProductToOrder(app.logic().getProductById("100011"), order.id);
        app.logic().startSyncOrders(order.id);
        // A trId above zero is what the wait takes as the server having accepted the order and
        // given it a number.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.logic().getOrderById(order.id).trId > 0;
            }
        });
        // The local object is read again because the trId arrived in the database, not in this
        // instance.
        order = app.logic().getOrderById(order.id);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void newMessageIsNotifiedAndTheNotificationOpensTheMessagesScreen() throws Exception {
        // The message is linked to setUp's order by its trId and is put only on app.server, so it
        // reaches the device through the running service's sync.
        app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Чай готов", order.trId);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait polls the shadow notification manager until something is posted under id 1001,
        // the same id it is read back with below.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(1001) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(1001);
        // One new message shows its own text.
        assertEquals("Чай готов", shadowOf(notification).getContentTitle());
        // defaults is a bit mask, so the vibrate flag is tested with a bitwise and rather than
        // equality.
        assertTrue("default vibration", (notification.defaults & Notification.DEFAULT_VIBRATE) != 0);

        // The tap, as Android delivers it to the running singleTop activity: onNewIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        // The manifest's singleTop launch mode is what makes delivering the intent through
        // newIntent, not a new activity, match the device.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(tap.getComponent(), 0).launchMode);
        app.main.newIntent(tap);
        // idle runs the fragment transaction that newIntent queued, so screen() sees the new
        // fragment.
        AppDriver.idle();

        assertTrue(screen() instanceof MessagesFragment);
        assertTrue(AppDriver.texts(screen().getView()).contains("Чай готов"));
    }

    @Test
    public void tapOnAMessageOpensItsOrderAndReportsItRead() throws Exception {
        // The server id is kept to read the message's status back after the tap.
        final long id = app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Чай готов", order.trId);
        // Without this wait the list could still be empty when row 0 is clicked.
        waitForMessages(1);
        openFromDrawer(TraktirFragment.CONTENT_TYPE_MESSAGES);

        shadowOf(list()).performItemClick(0);
        AppDriver.idle();

        assertTrue(screen() instanceof OrderFragment);
        assertEquals(order.id, ((OrderFragment) screen()).getCurrentOrder().id);
        // Reporting read to the server happens after the screen switch, so it is polled rather
        // than asserted at once.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverStatus(id) == Message.STATUS_READ;
            }
        });
    }

    @Test
    public void dishReadyAtTheKitchenIsShippedFromTheShippingScreen() throws Exception {
        // app.server holds only setUp's order, whose first item is product 100011; its server id
        // doubles as the local uniqId, as the lookup below shows.
        final String uid = app.server.getOrders().get(0).getAsJsonObject().getAsJsonArray("items")
                .get(0).getAsJsonObject().get("id").getAsString();
        // setItemStatus answers whether the item was found; false would make the wait below spin
        // until timeout.
        assertTrue(app.server.setItemStatus(uid, 40));
        // The shipping screen is opened only once status 40 is local, otherwise its list would be
        // built without the dish.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.logic().getOrderItemByUniqId(uid).status == 40;
            }
        });
        openFromDrawer(TraktirFragment.CONTENT_TYPE_SHIPPING);
        assertTrue(AppDriver.texts(list()).contains("Чай"));

        // The order's header row, then its dish.
        shadowOf(list()).performItemClick(1);
        AppDriver.idle();

        // Status 50 on app.server is the report the row click sends.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.server.getItem(uid).get("status").getAsInt() == 50;
            }
        });
        // Once shipped, the dish leaves the shipping list.
        assertFalse(AppDriver.texts(list()).contains("Чай"));
    }

    @Test
    public void optionsMenuMarksAllReadAndHidesAll() throws Exception {
        final long first = app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Чай готов", order.trId);
        final long second = app.server.addMessage(AppDriver.ANNA_HASH, 5, "Стол 1", "Зовут официанта", order.trId);
        waitForMessages(2);
        openFromDrawer(TraktirFragment.CONTENT_TYPE_MESSAGES);

        chooseFromOptionsMenu(R.id.menu_messages_read_all);
        // The local count is zero straight after the menu action, before the server has heard of
        // it.
        assertEquals(0, app.logic().getMessagesCount(Message.STATUS_NEW, Message.STATUS_UNREAD));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverStatus(first) == Message.STATUS_READ && serverStatus(second) == Message.STATUS_READ;
            }
        });

        chooseFromOptionsMenu(R.id.menu_messages_hide_all);
        // Hiding empties the adapter at once; the server is told afterwards.
        assertEquals(0, list().getAdapter().getCount());
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverStatus(first) == Message.STATUS_HIDE && serverStatus(second) == Message.STATUS_HIDE;
            }
        });
    }

    @Test
    public void inAppNoticeOfNewMessagesOpensTheMessagesScreen() throws Exception {
        // This precondition makes the final assertion show that the notice, not setUp, changed the
        // screen.
        assertFalse(screen() instanceof MessagesFragment);
        app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Чай готов", order.trId);
        // The expected text comes from the app's own plural-free string resource with a count of
        // 1, so the test follows its wording.
        final String text = string(R.string.new_messages, 1);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The whole window is searched because the notice is not inside the fragment's
                // view.
                return findText(app.main.get().getWindow().getDecorView(), text) != null;
            }
        });

        findText(app.main.get().getWindow().getDecorView(), text).performClick();
        AppDriver.idle();

        assertTrue(screen() instanceof MessagesFragment);
        assertTrue(AppDriver.texts(list()).contains("Чай готов"));
    }

    @Test
    public void endOfTheListAsksTheServerForOlderMessages() throws Exception {
        final long older = app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Чай готов", order.trId);
        app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Суп готов", order.trId);
        waitForMessages(2);
        // The app holds only the newer one, as after a page of the newest messages.
        app.logic().delete(Message.CONTENT_URI, "_id=" + older, null);

        // The whole list is in view, so its end is reached at once.
        openFromDrawer(TraktirFragment.CONTENT_TYPE_MESSAGES);

        // A count of 2 shows the list asked the server for older messages and stored the deleted
        // one again.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list().getAdapter().getCount() == 2;
            }
        });
        // Newest first, also within the same second.
        String shown = AppDriver.texts(list());
        // Both messages share the same second, so the order checks the tie-break; the shown text
        // is the failure message.
        assertTrue(shown, shown.indexOf("Суп готов") < shown.indexOf("Чай готов"));
    }

    @Test
    public void longTapHidesTheOldestMessageForGood() throws Exception {
        final long oldest = app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Чай готов", order.trId);
        app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Суп готов", order.trId);
        app.server.addMessage(AppDriver.ANNA_HASH, 5, "Стол 1", "Зовут официанта", order.trId);
        waitForMessages(3);
        openFromDrawer(TraktirFragment.CONTENT_TYPE_MESSAGES);

        // The last row, as the list hands on a long press of it.
        list().getChildAt(list().getChildCount() - 1).performLongClick();
        AppDriver.idle();

        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverStatus(oldest) == Message.STATUS_HIDE;
            }
        });
        // A newer message is loaded after whatever load the hide set off, so the list has settled.
        app.server.addMessage(AppDriver.ANNA_HASH, 2, "Готово", "Кофе готов", order.trId);
        waitForMessages(4);
        AppDriver.idle();

        assertFalse(AppDriver.texts(list()).contains("Чай готов"));
        // Three rows remain: the two newer messages plus the one added after the hide.
        assertEquals(3, list().getAdapter().getCount());
        // The hidden message stays in the database with STATUS_HIDE and is only left out of the
        // list.
        assertEquals(1, app.logic().getMessagesCount(Message.STATUS_HIDE));
        assertEquals(Message.STATUS_HIDE, serverStatus(oldest));
    }

    // ---- helpers ----

    private TraktirFragment screen() {
        // Throws ClassCastException if the container holds a fragment that is not a
        // TraktirFragment.
        return (TraktirFragment) app.main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.list);
    }

    /** Picks an item of the options menu, as Android builds the menu and hands on the choice. */
    private void chooseFromOptionsMenu(int itemId) {
        MainActivity_ activity = app.main.get();
        // The PopupMenu only supplies a real Menu for the activity to inflate into; it is never
        // shown.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        // Create then prepare, in Android's order; prepare can hide items, which is why visibility
        // is asserted before selecting.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull("no menu item " + itemId, item);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppDriver.idle();
    }

    /** Taps the side menu's row of that content type. */
    private void openFromDrawer(int contentType) {
        ListView drawer = (ListView) app.main.get().findViewById(R.id.drawer_list);
        // The first row whose content type matches is tapped; the assertion then checks the
        // container switched to it.
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(position)).getContentType() == contentType) {
                shadowOf(drawer).performItemClick(position);
                AppDriver.idle();
                assertEquals(contentType, screen().getContentType());
                return;
            }
        }
        throw new AssertionError("no side menu row for " + contentType);
    }

    private void waitForMessages(final int count) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Every wait counts the same statuses, 0 to 3, so a hidden or otherwise filtered
                // message does not add to the count.
                return app.logic().getMessagesCount(0, 1, 2, 3) == count;
            }
        });
    }

    private int serverStatus(long messageId) {
        // A linear search over the waiter's messages; a missing id fails the test instead of
        // returning a default.
        for (JsonElement message : app.server.getMessages(AppDriver.ANNA_HASH)) {
            if (message.getAsJsonObject().get("id").getAsLong() == messageId) {
                return message.getAsJsonObject().get("status").getAsInt();
            }
        }
        throw new AssertionError("no message " + messageId);
    }

    private static String string(int id, Object... args) {
        // Formats the resource with the arguments, as getString(int, Object...) does.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static View findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches; the
        // search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
