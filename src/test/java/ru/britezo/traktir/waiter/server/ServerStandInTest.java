/*
 * Runs the app's networking code against app.server, an HTTP server in the test process, and
 * checks both what that server stored and what the app's database holds afterwards. Tests seed
 * data with startSignedIn or through the settings screen, push work through the app's own paths
 * (SettingsActivity, MainService via startSyncOrders, ResetDataTask, ServerChecker), then block in
 * AppDriver.waitFor until a polled condition holds, since that work ends on other threads. setUp
 * creates the driver without loading the restaurant, so each test picks whether it starts from an
 * empty database. One test swaps in its own JDK HttpServer that answers with empty bodies.
 */
package ru.britezo.traktir.waiter.server;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import ru.britezo.traktir.waiter.AppDriver;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.SettingsActivity;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.tasks.ResetDataTask;
import ru.britezo.traktir.waiter.tasks.TraktirTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app against the restaurant server stand-in, in-process: registration and the brand load,
 * an order sent through the running MainService and confirmed, a stop-listed item rejected, a
 * pushed reload, and the server's answers for wrong settings and for binding a waiter.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {

    private AppDriver app;
    private TraktirLogic logic;

    @Before
    public void setUp() throws Exception {
        // The driver is not loaded here; tests that need restaurant data call startSignedIn,
        // others start empty.
        app = new AppDriver();
        logic = app.logic();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Loads the restaurant, starts the app and its service, and signs Анна in. */
    private void startSignedIn() throws Exception {
        // Data first, then the activity and the service that sends orders, then sign-in, in this
        // order.
        app.load();
        app.startMain();
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
    }

    /**
     * Sends a new order at table 101 with tea, plus whatever `addMore` puts in it, through
     * MainService, and waits until it came back from the server with its front-office number.
     */
    private Order sendOrder(ItemAdder addMore) throws Exception {
        final Order order = logic.createOrder();
        order.location = 101;
        logic.addOrder(order);
        // Every order sent here carries the tea item, product 100011.
        logic.addProductToOrder(logic.getProductById("100011"), order.id);
        if (addMore != null) {
            addMore.add(order);
        }
        // Hands the order to the running service to send; the call does not wait for the answer.
        logic.startSyncOrders(order.id);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // trId stays 0 until the server's answer writes its front-office number, so a
                // positive value means the round trip ended.
                return logic.getOrderById(order.id).trId > 0;
            }
        });
        // Read again from the database, because the object built above does not see what the
        // service wrote.
        return logic.getOrderById(order.id);
    }

    private interface ItemAdder {
        void add(Order order) throws Exception;
    }

    /** The stand-in's stored item of its only order with that product. */
    private JsonObject serverItem(String productCode) {
        JsonArray orders = app.server.getOrders();
        // Each test here sends one order, so the item search looks only at the first stored order.
        assertEquals(1, orders.size());
        for (JsonElement item : orders.get(0).getAsJsonObject().getAsJsonArray("items")) {
            // Items are matched by the product code the server stores as fo_code.
            if (productCode.equals(item.getAsJsonObject().get("fo_code").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no item " + productCode + " on the server");
    }

    @Test
    public void savingSettingsRegistersTheDeviceAndLoadsTheRestaurant() throws Exception {
        // setup() takes the activity through create, start and resume; the save button then runs
        // registration and the brand load, and the activity finishes when done.
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.save).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.connection_complete)));
        JsonArray devices = app.server.getDevices();
        assertEquals(1, devices.size());
        // The device is registered under the app's second device id as its device_hash.
        assertEquals(AppManager.getDeviceId_2(), devices.get(0).getAsJsonObject().get("device_hash").getAsString());
        // The server's answer supplies the WebSocket port, which is copied into the app's
        // preferences.
        assertEquals(app.server.getWsPort(), AppManager.getPrefs().getWSPort());
        assertEquals("Чай", logic.getProductById("100011").name);
        // Loaded markers let an NFC card value resolve to table 101.
        assertEquals(101, ((Location) logic.getEntityByMarker("0067305985", "NFC")).trId);
        assertEquals("Анна", logic.getPersonByPinCode(AppDriver.ANNA_PIN, null).name);
    }

    @Test
    public void orderSentThroughTheServiceComesBackConfirmed() throws Exception {
        startSignedIn();
        Order order = sendOrder(null);

        JsonObject stored = app.server.getOrders().get(0).getAsJsonObject();
        // The server maps the order's location to table_code and the waiter's pin hash to waiter.
        assertEquals(101, stored.get("table_code").getAsLong());
        assertEquals(AppDriver.ANNA_HASH, stored.get("waiter").getAsString());
        // The server's own order id is kept as servId, and its front-office id as trId.
        assertEquals(stored.get("id").getAsLong(), order.servId);
        assertEquals(stored.get("fo_id").getAsLong(), order.trId);
        // Sync status 0 means nothing about the order is still waiting to be sent.
        assertEquals(0, order.getSyncStatus());

        // The id the server gives each item is the item's uniq id in the app, which links the two
        // records.
        OrderItem tea = logic.getOrderItemByUniqId(serverItem("100011").get("id").getAsString());
        assertEquals(order.id, tea.orderId);
        assertEquals(OrderItem.STATUS_MARK_PRINTED, tea.status);
        assertEquals(0, tea.getSyncStatus());
    }

    @Test
    public void stopListedItemIsRejectedWithTheServerInfoAsTheAppError() throws Exception {
        startSignedIn();
        // The app refuses a stop-listed product itself, so the item row is stored as
        // TraktirLogic.updateOrderItem stores an item that passed its checks.
        Order order = sendOrder(new ItemAdder() {
            public void add(Order order) {
                OrderItem lemonade = new OrderItem();
                lemonade.setBy(logic.getProductById("100013"));
                lemonade.orderId = order.id;
                // Sync status 1 marks the row as waiting to be sent, so the service includes it
                // with the order.
                lemonade.setSyncStatus(1);
                logic.insert(lemonade, "_id");
            }
        });

        // The rejected item does not stop the other item from being confirmed.
        assertEquals(OrderItem.STATUS_MARK_PRINTED, logic.getOrderItemByUniqId(serverItem("100011").get("id").getAsString()).status);
        OrderItem lemonade = logic.getOrderItemByUniqId(serverItem("100013").get("id").getAsString());
        assertEquals(OrderItem.STATUS_STOP_LIST, lemonade.status);

        Message error = logic.getLastMessage(true);
        // The error message is stored under the negated order id.
        assertEquals(-order.id, error.id);
        assertEquals(AppManager.getAppContext().getString(R.string.order_error_message_title), error.title);
        // The body is the app's template filled with the table name, followed by the server's info
        // text.
        assertEquals(AppManager.getAppContext().getString(R.string.order_error_message_body, "Стол 1")
                + "Стоп-лист: Лимонад", error.body);
    }

    @Test
    public void pushedReloadBringsTheKitchenStatus() throws Exception {
        startSignedIn();
        sendOrder(null);
        final String uid = serverItem("100011").get("id").getAsString();

        // Returns true when the server found the item; the server then pushes a reload to the app.
        assertTrue(app.server.setItemStatus(uid, OrderItem.STATUS_READY));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logic.getOrderItemByUniqId(uid).status == OrderItem.STATUS_READY;
            }
        });
        // The status came from the server, so the item has nothing left to send back.
        assertEquals(0, logic.getOrderItemByUniqId(uid).getSyncStatus());
    }

    @Test
    public void serverRefusesWrongSettingsAndEveryBind() throws Exception {
        // A bare activity, only to host the task as the settings screens do.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        AppManager.getPrefs().setBrandPassword("wrong");
        ToastMessage badPassword = resetData(host);
        assertEquals(ToastMessage.ALERT, badPassword.getType());
        // The failure ends with the app's password_invalid text, after whatever precedes it.
        assertTrue(badPassword.getMessage().endsWith(host.getString(R.string.password_invalid)));

        AppManager.getPrefs().setBrandPassword("demo");
        // With the right password a restaurant key the server does not know is refused, and no
        // brand data is kept.
        AppManager.getPrefs().setRestaurantKey(999);
        ToastMessage badKey = resetData(host);
        assertTrue(badKey.getMessage().endsWith(host.getString(R.string.restaurant_with_key_not_found)));
        assertFalse(logic.isBrandLoaded());

        ServerCommunication web = new ServerCommunication();
        // Any hash here gets a refusal: the known hash gets no license, the other hash gets not
        // found, and the authorization check is false.
        assertEquals(BindWaiterResult.RESULT_NO_LICENSE, web.bindWaiter(AppDriver.ANNA_HASH).getResult());
        assertEquals(BindWaiterResult.RESULT_WAITER_NOT_FOUND, web.bindWaiter("00000000000000000000000000000000").getResult());
        assertFalse(web.checkAuthorization(AppDriver.ANNA_HASH));
    }

    /** A server that answers the registration as told, and every other request with nothing. */
    @Test
    public void emptyAnswerFailsTheRegistrationOrTheMenuLoad() throws Exception {
        // A one-element array so the handler lambda sees the answer the test sets between runs.
        final byte[][] registration = {new byte[0]};
        // Port 0 lets the system pick a free port, read back below.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("/device_registration") ? registration[0] : new byte[0];
            // A length of -1 tells the JDK server to send no body at all.
            exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // The app's server address is the host and port without a scheme.
            AppManager.getPrefs().setServerUrl("127.0.0.1:" + empty.getAddress().getPort());

            ToastMessage failed = resetData(host);
            assertEquals(ToastMessage.ALERT, failed.getType());
            assertTrue(failed.getMessage().startsWith(host.getString(R.string.registration_failed)));
            // An empty registration answer leaves the device unregistered.
            assertFalse(AppManager.getPrefs().isDeviceRegistered());

            // A registration answer with host and port now lets registration pass, but the menu
            // request still gets an empty body.
            registration[0] = "{\"host\":\"127.0.0.1\",\"port\":1}".getBytes("UTF-8");
            ToastMessage noMenu = resetData(host);
            assertTrue(noMenu.getMessage().startsWith(host.getString(R.string.server_sent_invalid_data)));
            assertFalse(logic.isBrandLoaded());
        } finally {
            // In finally, so a failing assert does not leave the server running; 0 stops it
            // without delay.
            empty.stop(0);
        }
    }

    /** The check that a change of network runs, on the address of the app's last request. */
    @Test
    public void serverCheckHandsItsConnectionBack() throws Exception {
        // A direct check first, so the shared OkHttp pool has a connection to this server.
        assertTrue(new ServerCommunication().checkConnection(app.server.getUrl()));
        ConnectionPool pool = ConnectionPool.getDefault();

        // Two runs, so the second one reuses what the first handed back.
        ServerChecker.get().execute();
        ServerChecker.get().execute();

        assertTrue(ServerChecker.get().isServerAvailable());
        assertTrue(pool.getConnectionCount() > 0);
        // Every pooled connection is idle, so the checks released their connections after use.
        assertEquals(pool.getConnectionCount(), pool.getIdleConnectionCount());
    }

    /** Runs ResetDataTask as the settings screens do and returns the message it finished with. */
    private static ToastMessage resetData(Activity host) throws Exception {
        final ToastMessage[] result = new ToastMessage[1];
        // startNewTask returns true when the task was started; the listener gets the ToastMessage
        // the task finished with, and 1 is the request id.
        assertTrue(TraktirTask.startNewTask(new ResetDataTask(host, false, null), new TraktirTask.OnTaskFinishedListener() {
            public void onTaskFinished(int requestID, Object resultData) {
                result[0] = (ToastMessage) resultData;
            }
        }, 1));
        // The result slot is filled on the listener's thread, so the test polls it until set.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }
}
