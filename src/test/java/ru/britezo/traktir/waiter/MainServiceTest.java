/*
 * Robolectric tests of MainService's background work against a StubServer: device registration
 * retries, the WebSocket and its reconnects, server pushes that trigger loads, polling broadcasts,
 * message and favourite syncs, event-log upload, order resends and the 24-hour sign-in expiry. The
 * service's effects arrive asynchronously, so most tests wait on a condition with
 * AppDriver.waitFor rather than idling for a fixed time. Local broadcasts are recorded through
 * listen, whose receivers are kept so that tearDown can unregister them before closing the driver
 * and stopping any late server. Private fields of the server and the service are read by
 * reflection through field.
 */
package ru.britezo.traktir.waiter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.SyncAttempt;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEvent;
import ru.britezo.traktir.waiter.dialogs.PinCodeDialog;
import ru.britezo.traktir.waiter.fragments.LocationsFragment;
import ru.britezo.traktir.waiter.server.ServerConnection;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.britezo.traktir.waiter.AppDriver.ANNA_HASH;
import static ru.britezo.traktir.waiter.AppDriver.ANNA_PIN;
import static ru.britezo.traktir.waiter.AppDriver.waitFor;

/**
 * MainService's own jobs, run as the app starts the service, against the stand-in server: device
 * registration and the WebSocket, the pushes, the polling, the message and favourite syncs, the
 * event log upload, the background and start-up order resends, and the 24 h sign-in expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private AppDriver app;
    private TraktirLogic logic;
    /**
     * This is set only by the registration test, which starts its own server once the refusing
     * socket is closed.
     */
    private StubServer lateServer;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Nothing is loaded here, so each test decides whether the restaurant is loaded and when
        // the service starts.
        app = new AppDriver();
        logic = app.logic();
    }

    @After
    public void tearDown() throws Exception {
        // The unregistering sits in try/finally so that the driver is closed and the late server
        // stopped even if unregistering throws.
        try {
            for (BroadcastReceiver receiver : receivers) {
                BroadcastManager.unregisterLocalReceiver(receiver);
            }
        } finally {
            app.close();
            if (lateServer != null) {
                lateServer.stop();
            }
        }
    }

    /** Registers the device and loads the restaurant as saving the settings does, then starts the service. */
    private void startServiceSignedOut() throws Exception {
        app.load().startService();
    }

    private void handInAnna() {
        // The waiter is set directly, with no PIN dialog. The assertion guards against the PIN
        // matching nobody.
        AppManager.setPerson(logic.getPersonByPinCode(ANNA_PIN, null));
        assertTrue(AppManager.getPerson().isExist());
    }

    private Order sendNewOrderWithTea() throws Exception {
        // The order goes to table 101 with one product, and the sync is only started, so callers
        // must wait for its outcome.
        Order order = logic.createOrder();
        order.location = 101;
        logic.addOrder(order);
        logic.addProductToOrder(logic.getProductById("100011"), order.id);
        logic.startSyncOrders(order.id);
        return order;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself. A field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Collection<WebSocket> standInSockets(StubServer server) throws Exception {
        // The server's open connections are copied while holding the collection's own lock, so
        // callers can iterate the copy while the server thread changes the original.
        Collection<WebSocket> open = ((WebSocketServer) field(server, "sockets")).connections();
        synchronized (open) {
            return new ArrayList<>(open);
        }
    }

    /** Records the app's local broadcasts of these actions. */
    private List<Intent> listen(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        };
        // Receivers are kept so that tearDown unregisters them. Otherwise they would outlive the
        // test.
        BroadcastManager.registerLocalReceiver(receiver, actions);
        receivers.add(receiver);
        return seen;
    }

    // ---- registration and the WebSocket ----

    @Test
    public void registrationIsRetriedUntilTheServerIsThereThenTheSocketOpensAndThePollLoadsTheRestaurant() throws Exception {
        // A server that is not there yet: it takes the connection and closes it unanswered.
        final ServerSocket notYet = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Port 0 lets the system pick a free port. The thread counts each connection it accepts
        // and closes it unanswered, and it ends when accept throws after the socket is closed.
        final int port = notYet.getLocalPort();
        final AtomicInteger refused = new AtomicInteger();
        Thread refuser = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = notYet.accept();
                    refused.incrementAndGet();
                    socket.close();
                }
            } catch (Exception closed) {
                // the test closed it
            }
        });
        refuser.start();
        AppManager.getPrefs().setServerUrl("127.0.0.1:" + port);

        // The service is built here instead of through the driver because the restaurant cannot be
        // loaded without a server. It is stored in app.service so that close can stop it.
        app.service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        // At least one registration attempt must have reached the port, and failed, before the
        // server appears.
        waitFor(() -> refused.get() > 0);
        assertFalse(AppManager.getPrefs().isDeviceRegistered());

        // The refusing socket is closed and its thread joined, so the StubServer can bind the same
        // port the app keeps retrying.
        notYet.close();
        refuser.join(5000);
        lateServer = new StubServer(port);
        // Registration alone is not enough: the test also waits for the WebSocket, a socket
        // visible on the server side, and a loaded brand.
        waitFor(() -> MainService.isWSActive() && !standInSockets(lateServer).isEmpty() && logic.isBrandLoaded());

        assertTrue(AppManager.getPrefs().isDeviceRegistered());
        // The WebSocket port comes from the server's registration answer.
        assertEquals(lateServer.getWsPort(), AppManager.getPrefs().getWSPort());
        assertEquals(1, lateServer.getDevices().size());
    }

    @Test
    public void socketDroppedByTheServerIsReconnected() throws Exception {
        startServiceSignedOut();
        // This remembers the one open server-side socket, so a reconnect can be told apart from
        // the old connection.
        final WebSocket first = standInSockets(app.server).iterator().next();

        // The socket is closed from the server side.
        first.close();

        // Success needs exactly one socket, and it must not be the closed one.
        waitFor(() -> {
            Collection<WebSocket> now = standInSockets(app.server);
            return MainService.isWSActive() && now.size() == 1 && now.iterator().next() != first;
        });
    }

    /** The watchdog's reconnect while the server has not yet answered the handshake. */
    @Test
    public void reconnectWhileStillConnectingClosesTheOldSocket() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The socket accepts connections but never answers the handshake.
        String uri = "ws://127.0.0.1:" + silent.getLocalPort() + "/device/";
        ServerConnection connection = new ServerConnection();
        try {
            connection.connect(uri, null);
            Socket first = silent.accept();
            first.setSoTimeout(5000);
            InputStream in = first.getInputStream();
            // The old client has sent its handshake, which the server leaves unanswered.
            String sent = "";
            // The request is read up to the blank line that ends the HTTP upgrade request. Only
            // then is the first client known to be waiting for an answer.
            while (!sent.endsWith("\r\n\r\n")) {
                sent += (char) in.read();
            }

            // The second connect runs while the first is still in its handshake. The old socket
            // must be closed so that the read below sees end of stream rather than timing out.
            connection.connect(uri, null);
            silent.accept();

            // A socket left open times out here.
            assertEquals(-1, in.read());
        } finally {
            // Both sockets are closed even if the assertion fails.
            connection.close();
            silent.close();
        }
    }

    // ---- pushes ----

    @Test
    public void pushOfChangedBrandLoadsTheKitchenStatusOfAnItem() throws Exception {
        startServiceSignedOut();
        handInAnna();
        // The stored update date must move past this value, which shows that the push led to a
        // load.
        final long dateBefore = AppManager.getPrefs().getDateUpdate();
        final Order order = sendNewOrderWithTea();
        // The stand-in stores the order and pushes 1; the app's load gives it its front-office number.
        waitFor(() -> app.server.getOrders().size() == 1
                && logic.getOrderById(order.id).trId == app.server.getOrders().get(0).getAsJsonObject().get("fo_id").getAsLong()
                && AppManager.getPrefs().getDateUpdate() > dateBefore);
        final String uid = app.server.getOrders().get(0).getAsJsonObject().getAsJsonArray("items")
                .get(0).getAsJsonObject().get("id").getAsString();
        // Status 30 is what the loaded order gives a sent item. The push test then changes it to
        // 40.
        assertEquals(30, logic.getOrderItemByUniqId(uid).status);
        // A draft at 102 that is never sent shows whether the load after the push replaced all the
        // data or only merged changes.
        Order draft = logic.createOrder();
        draft.location = 102;
        logic.addOrder(draft);

        // This returns true only if the server found the item with that unique id.
        assertTrue(app.server.setItemStatus(uid, 40));

        waitFor(() -> logic.getOrderItemByUniqId(uid).status == 40);
        // Only the changes since the stored last_update came: a whole brand would have wiped the
        // order not sent yet.
        assertTrue(logic.getOrderById(draft.id).isExist());
    }

    @Test
    public void pushOfNewMessagesFetchesThemAndNotifies() throws Exception {
        startServiceSignedOut();
        handInAnna();

        // The message is addressed to this waiter's hash, and its arrival is pushed to the app.
        app.server.addMessage(ANNA_HASH, 2, "Готово", "Чай готов", 0);

        waitFor(() -> logic.getMessagesCount(Message.STATUS_UNREAD) == 1);
        assertEquals("Чай готов", logic.getNewestMessage().body);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted asynchronously after the message is stored, so the test waits
        // for the new-message notification id.
        waitFor(() -> shadowOf(notifications).getNotification(AppManager.NOTIFICATION_NEW_MESSAGE) != null);
        // No pattern chosen in the settings: the default vibration.
        assertTrue((shadowOf(notifications).getNotification(AppManager.NOTIFICATION_NEW_MESSAGE).defaults
                & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void pushOfUnbindSignsTheWaiterOutAndThePinDialogComesBack() throws Exception {
        // The main screen starts first so that a PIN dialog exists for typePin and for the
        // dialog's return.
        app.startMain();
        startServiceSignedOut();
        // Anna's PIN typed on the dialog binds her on the stand-in, which refuses the licence.
        app.typePin(ANNA_PIN);
        // Typing the PIN must bind the waiter on the server, after which the app ends up signed
        // out with the PIN dialog back.
        waitFor(() -> ANNA_HASH.equals(app.server.getDevices().get(0).getAsJsonObject().get("waiter").getAsString())
                && !AppManager.getPerson().isExist() && app.pinDialog() != null);
        // The test signs in again, so a waiter is signed in before the unbind push arrives.
        app.signIn(ANNA_PIN);
        assertTrue(AppManager.getPerson().isExist());
        // The listener must be registered before the unbind so that the logout broadcast is
        // caught.
        List<Intent> binds = listen("broadcast_user_bind");

        app.server.unbindWaiter(ANNA_HASH);

        waitFor(() -> !AppManager.getPerson().isExist() && app.pinDialog() != null
                && !((PinCodeDialog) app.pinDialog()).isDismissed());
        // The logout names the waiter who was signed out.
        assertEquals(ANNA_HASH, binds.get(0).getStringExtra("extra_person_pin_hash"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(
                RuntimeEnvironment.getApplication().getString(R.string.server_disconnect_user)));
    }

    // ---- polling ----

    @Test
    public void pollAfterTheSocketOpensChecksTheLicenceAndAsksForMessagesAndBrand() throws Exception {
        app.load();
        handInAnna();
        // The listener is registered before the service starts, so the broadcasts of the first
        // poll are caught.
        List<Intent> polled = listen("broadcast_check_authorization", "broadcast_server_has_new_messages",
                "broadcast_get_brand");

        app.startService();

        // check_authorization answers 0: no licence, so the waiter handed in is signed out.
        waitFor(() -> !AppManager.getPerson().isExist() && polled.size() >= 3);
        // The licence is checked once; the three broadcasts must arrive in the order checked
        // below, and get_brand must reach the server at least twice.
        assertEquals(1, app.server.getRequestCount("/trwaiter/check_authorization"));
        assertEquals(Arrays.asList("broadcast_check_authorization", "broadcast_server_has_new_messages",
                "broadcast_get_brand"), Arrays.asList(polled.get(0).getAction(), polled.get(1).getAction(),
                polled.get(2).getAction()));
        waitFor(() -> app.server.getRequestCount("/trwaiter/get_brand") >= 2);
    }

    // ---- message status and favourites ----

    @Test
    public void messageStatusesReachTheServer() throws Exception {
        startServiceSignedOut();
        handInAnna();
        app.server.addMessage(ANNA_HASH, 2, "Готово", "Чай готов", 0);
        waitFor(() -> logic.getMessagesCount(Message.STATUS_UNREAD) == 1);
        // A new message is reported as unread ...
        waitFor(() -> app.server.getMessages(ANNA_HASH).get(0).getAsJsonObject().get("status").getAsInt() == 1);

        logic.setMessageRead(logic.getNewestMessage());

        // ... and as read once the waiter has read it.
        waitFor(() -> app.server.getMessages(ANNA_HASH).get(0).getAsJsonObject().get("status").getAsInt() == 2);
        // An empty sync queue shows that the app saw the server accept the read status.
        waitFor(() -> logic.getSyncMessages().isEmpty());
    }

    @Test
    public void tableStarredOnTheTablesScreenReachesTheServer() throws Exception {
        app.startMain();
        startServiceSignedOut();
        app.signIn(ANNA_PIN);

        // The star is found on the tables screen by its favourite id and by a Location tag with
        // table 101.
        openFromDrawer(LocationsFragment.CONTENT_TYPE_LOCATIONS);
        CompoundButton star = starOf(app.main.get().findViewById(R.id.container), 101);
        assertNotNull("no star for table 101", star);
        star.performClick();
        AppDriver.idle();

        waitFor(() -> app.server.getFavorites().size() == 1);
        JsonObject favorite = app.server.getFavorites().get(0).getAsJsonObject();
        assertEquals(101, favorite.get("fo_code").getAsLong());
        // The uploaded favourite must carry the table code, type 2 and active 1. An empty
        // favourite queue afterwards shows the upload was confirmed.
        assertEquals(2, favorite.get("type").getAsInt());
        assertEquals(1, favorite.get("active").getAsInt());
        waitFor(() -> logic.getSyncFavorites().isEmpty());
    }

    /** Picks a screen from the navigation drawer's list. */
    private void openFromDrawer(int contentType) {
        ListView drawer = (ListView) app.main.get().findViewById(R.id.drawer_list);
        // This looks through the drawer's adapter for the entry with the requested content type
        // and clicks its view. It fails if there is no such entry.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getContentType() == contentType) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + contentType);
    }

    private static CompoundButton starOf(View view, long table) {
        // This is a depth-first search of the view tree. It returns the first star whose Location
        // tag matches the table, or null.
        if (view instanceof CompoundButton && view.getId() == R.id.favorite
                && view.getTag() instanceof Location && ((Location) view.getTag()).trId == table) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = starOf(((ViewGroup) view).getChildAt(i), table);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- event log and order resends ----

    @Test
    public void eventLogIsUploadedWhenItsPeriodIsSet() throws Exception {
        app.load();
        // The period is set before the service starts, so the first upload happens in this run.
        AppManager.getPrefs().setLogSendPollingPeriod(1);
        handInAnna();
        Order order = sendNewOrderWithTea();
        // Sending the order left one event of type 2 behind, which is the event to find on the
        // server.
        final OrderSendEvent built = logic.getEvents().get(0);
        assertEquals(2, built.eventType);

        app.startService();

        waitFor(() -> {
            for (JsonElement event : app.server.getStatistics()) {
                JsonObject sent = event.getAsJsonObject();
                // A sent event is matched by type and by the exact date of the stored event.
                if (sent.get("eventType").getAsInt() == 2 && sent.get("date").getAsLong() == built.date) {
                    return true;
                }
            }
            return false;
        });
        // The event's orders field holds the order id followed by a space.
        assertEquals(order.id + " ", built.orders);
        // The upload counts as confirmed once the stored event is gone or replaced by a newer one.
        waitFor(() -> logic.getEvents().isEmpty() || logic.getEvents().get(0).date > built.date);
    }

    @Test
    public void orderLeftUnsentIsResentInTheBackgroundOnceAttemptsAreSet() throws Exception {
        app.load();
        handInAnna();
        Order order = sendNewOrderWithTea();
        // The send found no server: the order waits for a background attempt ...
        logic.confirmSyncBrand(logic.getSyncBrand(), null);
        assertEquals(3, logic.getOrderById(order.id).getSyncStatus());
        // ... whose first back-off (60 s) has passed.
        ContentValues aged = new ContentValues();
        // The attempt is back-dated two minutes, which is 120 000 ms and past the 60 s first
        // back-off, so only the attempt setting holds the resend back.
        aged.put(SyncAttempt.DATE, System.currentTimeMillis() - 2 * 60000L);
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver()
                .update(SyncAttempt.CONTENT_URI, aged, SyncAttempt.ORDER_ID + "=" + order.id, null));
        app.startService();
        // With background attempts still unset, starting the service sends nothing.
        assertEquals(0, app.server.getOrders().size());

        // Allowing one attempt must let the waiting order go out. The order then ends in status 0,
        // with the server's id stored as servId.
        AppManager.getPrefs().setBackSyncAttempts(1);

        waitFor(() -> app.server.getOrders().size() == 1 && logic.getOrderById(order.id).getSyncStatus() == 0);
        assertEquals(app.server.getOrders().get(0).getAsJsonObject().get("id").getAsLong(),
                logic.getOrderById(order.id).servId);
    }

    @Test
    public void orderLeftSendingIsSentWhenTheServiceStarts() throws Exception {
        app.load();
        handInAnna();
        Order order = sendNewOrderWithTea();
        // Status 2 is left by a sync started before the service ran. Starting the service must
        // finish that send.
        assertEquals(2, logic.getOrderById(order.id).getSyncStatus());

        app.startService();

        waitFor(() -> app.server.getOrders().size() == 1 && logic.getOrderById(order.id).getSyncStatus() == 0);
        JsonObject sent = app.server.getOrders().get(0).getAsJsonObject();
        assertEquals(101, sent.get("table_code").getAsLong());
        assertEquals(1, sent.getAsJsonArray("items").size());
        assertEquals(sent.get("id").getAsLong(), logic.getOrderById(order.id).servId);
    }

    // ---- sign-in expiry ----

    /**
     * The expiry runs on a plain ScheduledExecutorService whose clock Robolectric does not
     * control, so the test takes the task the bind scheduled off that executor, reads its delay,
     * and runs the session check the service scheduled there.
     */
    @Test
    public void bindSchedulesTheSignInToExpireAfter24Hours() throws Exception {
        startServiceSignedOut();
        MainService service = app.service.get();
        handInAnna();
        app.bindResult(1);

        // The executor is stopped, and shutdownNow returns the tasks still queued. Exactly one
        // must be the session expiry, with a delay of 1440 minutes give or take one.
        ScheduledExecutorService session = (ScheduledExecutorService) field(service, "userSessionExecutor");
        List<Runnable> waiting = session.shutdownNow();
        assertEquals(1, waiting.size());
        assertEquals(24 * 60, ((Delayed) waiting.get(0)).getDelay(TimeUnit.MINUTES), 1);

        ((Runnable) field(service, "checkUserSessionRunnable")).run();

        // Running the scheduled session check directly must sign the waiter out.
        assertFalse(AppManager.getPerson().isExist());
    }
}
