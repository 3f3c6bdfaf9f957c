/*
 * Checks TraktirLogic against the restaurant read from the test resource, which setUp loads before
 * every test, signing in the person whose PIN is 1234. The sync tests build an order, take its
 * sync body from getSyncBrand and serialize it with GsonParser.buildGson(24). An answer is made by
 * editing that JSON, so its ids match the sent ones, and is passed back through confirmSyncBrand;
 * a null answer stands for no reply. The remaining tests cover guests, product quantities, a menu
 * entry without images, SmartCursor's defaults and booleans written as 1 and 0.
 */
package ru.britezo.traktir.waiter.database;

import android.content.Context;
import android.database.MatrixCursor;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.database.entity.Brand;
import ru.britezo.traktir.waiter.database.entity.Guest;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;
import ru.britezo.traktir.waiter.parse.gson.serializers.BooleanAsIntSerializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The data layer: the brand loaded through the content provider, an order's sync body, and the
 * server's sync answer applied.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * TraktirLogic.getInstance returns the instance the tests work on, built on the Robolectric
     * application.
     */
    private TraktirLogic logic;

    /** Loads the stand-in server's restaurant as its get_brand answer would carry it. */
    static Brand loadRestaurant(TraktirLogic logic) throws Exception {
        // Read as UTF-8 because the restaurant's names are Cyrillic; try-with-resources closes the
        // stream even if parsing fails.
        try (InputStreamReader reader = new InputStreamReader(
                DataLayerTest.class.getResourceAsStream("/stub/server/restaurant.json"), StandardCharsets.UTF_8)) {
            Brand brand = GsonParser.buildGson(8).fromJson(reader, Brand.class);
            // The Brand is parsed first and then stored through loadBrand, the step the app takes
            // with a get_brand answer.
            logic.loadBrand(brand, true);
            return brand;
        }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        logic = TraktirLogic.getInstance(context);
        loadRestaurant(logic);
        // A signed-in person is needed: the sync body's waiter field is that person's pinHash.
        AppManager.setPerson(logic.getPersonByPinCode("1234", null));
    }

    @Test
    public void brandIsReadBackThroughTheAppQueries() {
        assertTrue(logic.isBrandLoaded());
        Person anna = AppManager.getPerson();
        assertEquals("Анна", anna.name);
        // An unknown PIN gives a Person whose isExist is false rather than null.
        assertFalse(logic.getPersonByPinCode("0000", null).isExist());

        Product tea = logic.getProductById("100011");
        assertEquals("Чай", tea.name);
        assertEquals(120f, tea.price, 0.001f);

        assertEquals(100, logic.getMainLocationId());
        // The NFC marker resolves to the table with trId 101.
        Location table = (Location) logic.getEntityByMarker("0067305985", "NFC");
        assertEquals(101, table.trId);
        assertTrue(logic.isOrdersAccessPossible(anna));
    }

    private Order newOrderWithTea() throws Exception {
        Order order = logic.createOrder();
        order.location = 101;
        logic.addOrder(order);
        // Two products are added, so the sync body carries two items.
        logic.addProductToOrder(logic.getProductById("100011"), order.id);
        logic.addProductToOrder(logic.getProductById("100012"), order.id);
        // Marks the order for sync, which is what puts it into getSyncBrand's body.
        logic.startSyncOrders(order.id);
        return order;
    }

    @Test
    public void orderSyncBodyCarriesTheOrderAndItsItems() throws Exception {
        Order order = newOrderWithTea();

        // Serialized and parsed back, so the assertions check the JSON names the server receives.
        JsonObject body = JsonParser.parseString(GsonParser.buildGson(24).toJson(logic.getSyncBrand())).getAsJsonObject();
        JsonObject sent = body.getAsJsonArray("orders").get(0).getAsJsonObject();
        // mo_id carries the order's local id; table_code carries its location, 101.
        assertEquals(order.id, sent.get("mo_id").getAsLong());
        assertEquals(101, sent.get("table_code").getAsLong());
        assertEquals(AppManager.getPerson().pinHash, sent.get("waiter").getAsString());
        assertEquals(2, sent.getAsJsonArray("items").size());
        JsonObject item = sent.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(30, item.get("status").getAsInt());
        assertEquals(2, item.get("sync_status").getAsInt());
        // blocked arrives as 0 because booleans are written as integers.
        assertEquals(0, item.get("blocked").getAsInt());
    }

    @Test
    public void syncAnswerAcceptsAndRejectsItems() throws Exception {
        Order order = newOrderWithTea();
        Brand sent = logic.getSyncBrand();
        // Built from the very body that was sent, so order and item ids match those held locally.
        JsonObject answer = JsonParser.parseString(GsonParser.buildGson(24).toJson(sent)).getAsJsonObject();
        JsonObject answerOrder = answer.getAsJsonArray("orders").get(0).getAsJsonObject();
        // The answer gives the order its server id 5001.
        answerOrder.addProperty("id", 5001);
        answerOrder.addProperty("sync_status", 0);
        JsonObject accepted = answerOrder.getAsJsonArray("items").get(0).getAsJsonObject();
        accepted.addProperty("sync_status", 0);
        JsonObject rejected = answerOrder.getAsJsonArray("items").get(1).getAsJsonObject();
        // The second item is answered with sync_status 3 and an info text.
        rejected.addProperty("sync_status", 3);
        rejected.addProperty("info", "stop list");

        logic.confirmSyncBrand(sent, GsonParser.buildGson(24).fromJson(answer, Brand.class));

        // The server id from the answer is stored on the local order as servId.
        assertEquals(5001, logic.getOrderById(order.id).servId);
        OrderItem ok = logic.getOrderItemByUniqId(accepted.get("id").getAsString());
        assertEquals(30, ok.status);
        assertEquals(0, ok.getSyncStatus());
        OrderItem bad = logic.getOrderItemByUniqId(rejected.get("id").getAsString());
        // The rejected item's status becomes 70 and it keeps the answer's info text.
        assertEquals(70, bad.status);
        assertEquals("stop list", bad.getSyncInfo());
        // The rejection also leaves exactly one message counted as unread or new.
        assertEquals(1, logic.getMessagesCount(Message.STATUS_UNREAD, Message.STATUS_NEW));
    }

    @Test
    public void noAnswerMarksTheOrderForResend() throws Exception {
        Order order = newOrderWithTea();
        // Without an answer the order gets sync status 3 and still needs syncing.
        logic.confirmSyncBrand(logic.getSyncBrand(), null);
        assertEquals(3, logic.getOrderById(order.id).getSyncStatus());
        assertTrue(logic.isOrdersSyncRequired(order.id));
    }

    @Test
    public void orderSetBackToOpenFromPriorCheckIsSentOpen() throws Exception {
        Order order = logic.getOrderById(newOrderWithTea().id);
        // The prior-check status is confirmed with no answer before the order is set back to
        // opened.
        logic.setOrderStatus(order, Order.STATUS_PRIOR_CHECK_MOBILE);
        logic.confirmSyncBrand(logic.getSyncBrand(), null);

        logic.setOrderStatus(order, Order.STATUS_OPENED);
        assertEquals(Order.STATUS_OPENED, logic.getOrderById(order.id).statusModified);
        // The next sync body carries the opened status, not the prior-check one.
        assertEquals(Order.STATUS_OPENED, logic.getSyncBrand().orders.get(0).status);
    }

    @Test
    public void removedGuestLeavesTheCountOfThoseLeft() {
        Order order = logic.createOrder();
        order.location = 101;
        logic.addOrder(order);
        Guest second = logic.addGuest(order.id, 1);
        // After addGuest the order's count is 2.
        assertEquals(2, logic.getOrderById(order.id).guestsCount);

        assertTrue(logic.removeGuest(second));
        // removeGuest returns true and the count drops to the guests that remain.
        assertEquals(1, logic.getOrderById(order.id).guestsCount);
    }

    @Test
    public void productQuantityIsThatOfTheOrderLineOfTheProduct() {
        Order order = new Order();
        OrderItem tea = new OrderItem();
        // setBy ties the line to tea, so the quantity below is found by that product.
        tea.setBy(logic.getProductById("100011"));
        tea.setCount(2);
        order.items.add(tea);
        assertEquals(2f, logic.getProductQuantity(order, logic.getProductById("100011")), 0.001f);
        // A product with no line in the order has quantity 0.
        assertEquals(0f, logic.getProductQuantity(order, logic.getProductById("100012")), 0.001f);
    }

    @Test
    public void menuWithoutImageUrlsLoads() throws Exception {
        JsonObject restaurant;
        try (InputStreamReader reader = new InputStreamReader(
                DataLayerTest.class.getResourceAsStream("/stub/server/restaurant.json"), StandardCharsets.UTF_8)) {
            restaurant = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The third menu entry, product 100012, gets null image URLs and a new name, so the test
        // can tell the reloaded entry from the old one.
        JsonObject coffee = restaurant.getAsJsonArray("menu").get(2).getAsJsonObject();
        coffee.add("preview_url", JsonNull.INSTANCE);
        coffee.add("image_url", JsonNull.INSTANCE);
        coffee.addProperty("name", "Кофе без картинки");

        // Loaded over the restaurant from setUp; the new name shows the entry was stored despite
        // the null URLs.
        logic.loadBrand(GsonParser.buildGson(8).fromJson(restaurant, Brand.class), true);
        assertEquals("Кофе без картинки", logic.getProductById("100012").name);
    }

    @Test
    public void smartCursorReadsDefaultsForMissingColumnsAndNullCursors() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name"});
        // The first row's name is null, read back below as an empty string.
        rows.addRow(new Object[]{7L, null});
        rows.addRow(new Object[]{9L, "x"});
        SmartCursor cur = new SmartCursor(rows);
        assertTrue(cur.prepare());
        // prepare answers true again on a second call.
        assertTrue(cur.prepare());
        assertEquals(7L, cur.getLong("_id"));
        assertEquals("", cur.getString("name"));
        // A column the cursor lacks reads as "", 0 or false rather than failing.
        assertEquals("", cur.getString("absent"));
        assertEquals(0, cur.getInt("absent"));
        assertFalse(cur.getBoolean("absent"));
        // getLongArray collects the column from every row: 7 and 9.
        assertArrayEquals(new long[]{7L, 9L}, cur.getLongArray("_id"));

        // Wrapping a null cursor is allowed; it reports nothing to read and no rows, and closing
        // it does not fail.
        SmartCursor none = new SmartCursor(null);
        assertFalse(none.prepare());
        assertFalse(none.moveToNext());
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void booleansTravelAsOneAndZero() {
        Gson gson = GsonParser.buildGson(6);
        assertEquals("1", gson.toJson(true));
        assertEquals("0", gson.toJson(false));
        BooleanAsIntSerializer serializer = new BooleanAsIntSerializer();
        // Reading accepts 1, true and the string "1" as true.
        assertTrue(serializer.deserialize(JsonParser.parseString("1"), Boolean.class, null));
        assertFalse(serializer.deserialize(JsonParser.parseString("0"), Boolean.class, null));
        assertTrue(serializer.deserialize(JsonParser.parseString("true"), Boolean.class, null));
        assertTrue(serializer.deserialize(JsonParser.parseString("\"1\""), Boolean.class, null));
    }
}
