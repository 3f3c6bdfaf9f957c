/*
 * Stand-in for the restaurant server, written from the app's calls (server/ServerCommunication,
 * server/ServerConnection, MainService, and how the app's database logic reads the answers).
 * It keeps real state in memory: devices, orders and their items, messages, favourites and
 * statistics. The restaurant it starts from is stub/server/restaurant.json on the class path.
 * It never grants a licence: bind_waiter never answers 1, check_authorization always answers 0.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** Push types the app reacts to (MainService.connectionHandler). */
    public static final int PUSH_LOAD_BRAND = 1, PUSH_NEW_MESSAGES = 6, PUSH_LOGOUT = 7;

    private static final String HOST = "127.0.0.1";
    private static final List<String> NOT_BRAND_KEYS = Arrays.asList("_comment", "login", "password", "restaurant_key");
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Map<String, JsonObject> menu = new HashMap<>();
    private final HttpServer http;
    private final Sockets sockets;

    private long lastUpdate = System.currentTimeMillis() / 1000;
    private long nextOrderId = 1, nextFoId = 1001, nextMessageId = 1;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();     // device_hash -> device
    private final Map<Long, JsonObject> orders = new LinkedHashMap<>();        // server id -> order with items
    private final Map<Long, Long> orderChanged = new HashMap<>();              // server id -> last_update
    private final Map<String, Long> orderOrigins = new HashMap<>();            // device_hash/mo_id -> server id
    private final List<JsonObject> messages = new ArrayList<>();               // ascending id, with pin_hash
    private final Map<String, JsonObject> favorites = new LinkedHashMap<>();   // pin|type|fo_code -> favourite
    private long favoritesChanged;
    private final JsonArray statistics = new JsonArray();
    private final Map<String, Integer> requests = new HashMap<>();             // path -> POSTs answered

    /** Starts HTTP on 127.0.0.1:httpPort (0 = a free port) and the WebSocket on a free port. */
    public StubServer(int httpPort) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("restaurant.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        in.close();
        for (JsonElement product : data.getAsJsonArray("menu")) {
            menu.put(product.getAsJsonObject().get("fo_code").getAsString(), product.getAsJsonObject());
        }

        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        sockets = new Sockets();
        sockets.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (sockets.getPort() <= 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("WebSocket server did not start");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        http.createContext("/", this::handle);
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getWsPort() {
        return sockets.getPort();
    }

    /** What the app's server_url setting takes: host:port, no scheme. */
    public String getUrl() {
        return HOST + ":" + getHttpPort();
    }

    public void stop() {
        http.stop(0);
        try {
            sockets.stop();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- kitchen actions ----

    /** Sets an item's status (e.g. 40 ready, 50 shipped); returns false if no order has that item. */
    public synchronized boolean setItemStatus(String itemUid, int status) {
        for (Map.Entry<Long, JsonObject> order : orders.entrySet()) {
            for (JsonElement item : order.getValue().getAsJsonArray("items")) {
                if (itemUid.equals(item.getAsJsonObject().get("id").getAsString())) {
                    item.getAsJsonObject().addProperty("status", status);
                    orderChanged.put(order.getKey(), bump());
                    sockets.pushAll(PUSH_LOAD_BRAND);
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds a new message for a waiter (type 2 = dish ready); foId is the order's fo_id. Returns its id. */
    public synchronized long addMessage(String pinHash, int type, String title, String body, long foId) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextMessageId++);
        message.addProperty("time", System.currentTimeMillis() / 1000);
        message.addProperty("title", title);
        message.addProperty("body", body);
        message.addProperty("type", type);
        message.addProperty("status", 0);
        message.addProperty("fo_id", foId);
        message.addProperty("pin_hash", pinHash);
        messages.add(message);
        sockets.pushAll(PUSH_NEW_MESSAGES);
        return message.get("id").getAsLong();
    }

    /** Drops the waiter from every device that presented it and tells those devices to log out. */
    public synchronized void unbindWaiter(String pinHash) {
        for (JsonObject device : devices.values()) {
            if (pinHash.equals(device.get("waiter").getAsString())) {
                device.addProperty("waiter", "");
                sockets.push(device.get("device_hash").getAsString(), PUSH_LOGOUT);
            }
        }
    }

    // ---- read access for tests (copies) ----

    /** Stored orders as get_brand sends them, each with its items. */
    public synchronized JsonArray getOrders() {
        JsonArray handedOut = new JsonArray();
        for (JsonObject order : orders.values()) {
            handedOut.add(handOut(order));
        }
        return handedOut;
    }

    public synchronized JsonObject getItem(String itemUid) {
        for (JsonObject order : orders.values()) {
            for (JsonElement item : order.getAsJsonArray("items")) {
                if (itemUid.equals(item.getAsJsonObject().get("id").getAsString())) {
                    return item.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    /** A waiter's messages with their current statuses. */
    public synchronized JsonArray getMessages(String pinHash) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : messages) {
            if (pinHash.equals(message.get("pin_hash").getAsString())) {
                found.add(message);
            }
        }
        return copy(found);
    }

    public synchronized JsonArray getFavorites() {
        return copy(favorites.values());
    }

    public synchronized JsonArray getStatistics() {
        return statistics.deepCopy();
    }

    /** Registered devices: device_hash, os_type, os_version, device_name and waiter (last pin hash presented). */
    public synchronized JsonArray getDevices() {
        return copy(devices.values());
    }

    /** How many POSTs this path has been sent, e.g. "/trwaiter/get_brand". */
    public synchronized int getRequestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = "GET".equals(exchange.getRequestMethod())
                    ? "[1]" : answer(exchange.getRequestURI().getPath(), readForm(exchange.getRequestBody()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = "[false]";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String path, Map<String, String> p) {
        synchronized (this) {
            requests.merge(path, 1, Integer::sum);
        }
        switch (path) {
            case "/trwaiter/device_registration":
                return GSON.toJson(registerDevice(p));
            case "/trwaiter/bind_waiter":
                return "[" + bindWaiter(p.get("device_hash"), p.get("waiter_pin_hash")) + "]";
            case "/trwaiter/check_authorization":
                // Binding never succeeds, so no waiter is ever authorized.
                return "[0]";
            case "/trwaiter/get_brand":
                return GSON.toJson(brand(p));
            case "/trwaiter/add_order_positions":
                return GSON.toJson(addOrders(p.get("device_hash"), JsonParser.parseString(p.get("order_json")).getAsJsonObject()));
            case "/trwaiter/get_messages":
                return GSON.toJson(messages(p));
            case "/trwaiter/set_messages_status":
                setMessagesStatus(p.get("waiter_pin_hash"), JsonParser.parseString(p.get("messages")).getAsJsonObject());
                return "[true]";
            case "/trwaiter/set_favorites":
                setFavorites(p.get("device_hash"), JsonParser.parseString(p.get("favorites")).getAsJsonArray());
                return "[true]";
            case "/check":
            case "/trwaiter/check":
                return "[1]";
            case "/trwaiterlog/addStatistics":
                addStatistics(JsonParser.parseString(p.get("data")).getAsJsonArray());
                return "[1]";
            default:
                return "[false]";
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    // ---- methods ----

    private synchronized JsonObject registerDevice(Map<String, String> p) {
        JsonObject device = device(p.get("device_hash"));
        for (String key : new String[] {"os_type", "os_version", "device_name"}) {
            device.addProperty(key, p.getOrDefault(key, ""));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("host", HOST);
        answer.addProperty("port", getWsPort());
        answer.addProperty("server_url", getUrl());
        return answer;
    }

    /**
     * 2 (no licence) for a known waiter, 4 for an unknown one. The empty pin hash the app sends
     * after a local logout unbinds the device and gets 32 (logout): MainActivity takes 1 as a
     * successful login and would open the orders screen for nobody, or for the next waiter.
     */
    private synchronized int bindWaiter(String deviceHash, String pinHash) {
        if (pinHash == null || pinHash.isEmpty()) {
            device(deviceHash).addProperty("waiter", "");
            return 32;
        }
        for (JsonElement employee : data.getAsJsonArray("employees")) {
            if (pinHash.equals(employee.getAsJsonObject().get("employee_pin_hash").getAsString())) {
                device(deviceHash).addProperty("waiter", pinHash);
                return 2;
            }
        }
        return 4;
    }

    /** Full brand when time is 0 or newer than this server's last_update, otherwise what changed since time. */
    private synchronized JsonObject brand(Map<String, String> p) {
        JsonObject brand = new JsonObject();
        if (!data.get("login").getAsString().equals(p.get("login"))
                || !data.get("password").getAsString().equals(p.get("password"))) {
            brand.addProperty("answer", -1);
            return brand;
        }
        if (!data.get("restaurant_key").getAsString().equals(p.get("restaurant_key"))) {
            brand.addProperty("answer", -2);
            return brand;
        }
        long time = Long.parseLong(p.getOrDefault("time", "0"));
        boolean full = time == 0 || time > lastUpdate;
        brand.addProperty("answer", 0);
        brand.addProperty("full", full ? 1 : 0);
        brand.addProperty("last_update", lastUpdate);
        if (full) {
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                if (!NOT_BRAND_KEYS.contains(entry.getKey())) {
                    brand.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
        }
        JsonArray changed = new JsonArray();
        for (Map.Entry<Long, JsonObject> order : orders.entrySet()) {
            if (full ? order.getValue().get("status").getAsInt() != 1 : orderChanged.get(order.getKey()) > time) {
                changed.add(handOut(order.getValue()));
            }
        }
        if (changed.size() > 0) {
            brand.add("orders", changed);
        }
        if ((full || favoritesChanged > time) && !favorites.isEmpty()) {
            brand.add("favorites", copy(favorites.values()));
        }
        return brand;
    }

    /**
     * Stores the orders of an order_json and answers per order with mo_id and per item. An order's
     * answer names its rejected items in its info, which the app adds to its error message: the
     * items' own info is gone once the reload this pushes replaces them.
     */
    private synchronized JsonObject addOrders(String deviceHash, JsonObject request) {
        long stamp = bump();
        JsonArray answered = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("orders")) {
            JsonObject sent = element.getAsJsonObject();
            long moId = sent.get("mo_id").getAsLong();
            String origin = deviceHash + "/" + moId;
            long id = sent.get("id").getAsLong() != 0 ? sent.get("id").getAsLong() : orderOrigins.getOrDefault(origin, 0L);
            JsonObject order = orders.get(id);
            if (order == null) {
                id = nextOrderId++;
                order = new JsonObject();
                order.addProperty("fo_id", nextFoId++);
                order.add("items", new JsonArray());
                orders.put(id, order);
                orderOrigins.put(origin, id);
            }
            for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
                if (!Arrays.asList("items", "mo_id", "id", "fo_id").contains(field.getKey())) {
                    order.add(field.getKey(), field.getValue().deepCopy());
                }
            }
            order.addProperty("id", id);
            order.addProperty("sync_status", 0);
            order.addProperty("info", "");

            JsonArray answeredItems = new JsonArray();
            StringBuilder rejected = new StringBuilder();
            for (JsonElement item : sent.getAsJsonArray("items")) {
                JsonObject answeredItem = addItem(order.getAsJsonArray("items"), item.getAsJsonObject());
                answeredItems.add(answeredItem);
                if (answeredItem.get("sync_status").getAsInt() == 3) {
                    rejected.append(rejected.length() > 0 ? "; " : "").append(answeredItem.get("info").getAsString());
                }
            }
            JsonObject answer = order.deepCopy();
            answer.addProperty("mo_id", moId);
            answer.addProperty("info", rejected.toString());
            answer.add("items", answeredItems);
            answered.add(answer);
            orderChanged.put(id, stamp);
        }
        sockets.pushAll(PUSH_LOAD_BRAND);
        JsonObject reply = new JsonObject();
        reply.add("orders", answered);
        return reply;
    }

    /**
     * New items get status 30. A new item whose product is on the stop list with no rest is
     * rejected (sync_status 3) and kept as 72 (stop list), so the app shows it as such. An item
     * keeps the kitchen's status, except that the waiter marks it served (50). A deletion
     * request (to_delete) takes its count off the item, or cancels it (60).
     */
    private JsonObject addItem(JsonArray items, JsonObject sent) {
        String uid = sent.get("id").getAsString();
        int index = 0;
        while (index < items.size() && !uid.equals(items.get(index).getAsJsonObject().get("id").getAsString())) {
            index++;
        }
        JsonObject old = index < items.size() ? items.get(index).getAsJsonObject() : null;
        JsonObject product = menu.get(sent.get("fo_code").getAsString());
        boolean rejected = old == null && product != null
                && product.get("stop_list").getAsInt() == 1 && product.get("rest").getAsFloat() <= 0;

        JsonObject item = sent.deepCopy();
        int status = rejected ? 72 : old == null ? 30
                : sent.get("status").getAsInt() == 50 ? 50 : old.get("status").getAsInt();
        if (item.has("to_delete")) {
            float count = item.get("count").getAsFloat() - item.getAsJsonObject("to_delete").get("count").getAsFloat();
            if (count > 0) {
                item.addProperty("count", count);
                item.addProperty("total", count * item.get("price").getAsFloat());
            } else {
                status = 60;
            }
            item.remove("to_delete");
        }
        item.addProperty("status", status);
        item.addProperty("blocked", 0);
        item.addProperty("sync_status", 0);
        item.addProperty("info", "");
        if (old != null) {
            items.set(index, item);
        } else {
            items.add(item);
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("id", uid);
        answer.addProperty("status", status);
        answer.addProperty("blocked", 0);
        answer.addProperty("sync_status", rejected ? 3 : 0);
        answer.add("sync_date", sent.get("sync_date"));
        answer.addProperty("info", rejected ? "Стоп-лист: " + product.get("name").getAsString() : "");
        return answer;
    }

    /**
     * A copy of the order with its discount lines: the manual discount (discount_manual, a
     * discount's fo_code), its value a percentage of the items that count toward the bill (below
     * 60, as in the app: not cancelled, refused or hidden). No manual discount, no line.
     */
    private JsonObject handOut(JsonObject order) {
        JsonObject copy = order.deepCopy();
        JsonArray lines = new JsonArray();
        String code = order.has("discount_manual") ? order.get("discount_manual").getAsString() : "";
        for (JsonElement element : data.getAsJsonArray("discounts")) {
            JsonObject discount = element.getAsJsonObject();
            if (!code.isEmpty() && code.equals(discount.get("fo_code").getAsString())) {
                float total = 0;
                for (JsonElement item : order.getAsJsonArray("items")) {
                    if (item.getAsJsonObject().get("status").getAsInt() < 60) {
                        total += item.getAsJsonObject().get("total").getAsFloat();
                    }
                }
                JsonObject line = new JsonObject();
                line.add("Text", discount.get("name"));
                line.addProperty("Value", String.format(Locale.US, "%.2f", total * discount.get("value").getAsFloat() / 100));
                line.addProperty("Manual", code);
                lines.add(line);
            }
        }
        copy.add("discounts", lines);
        return copy;
    }

    /** after_id: the oldest `count` messages newer than it; before_id: the newest `count` older than it (0 = any). */
    private synchronized JsonArray messages(Map<String, String> p) {
        String pinHash = p.getOrDefault("waiter_pin_hash", "");
        int count = Integer.parseInt(p.getOrDefault("count", "30"));
        boolean after = p.containsKey("after_id");
        long anchor = Long.parseLong(after ? p.get("after_id") : p.getOrDefault("before_id", "0"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : messages) {
            long id = message.get("id").getAsLong();
            if (pinHash.equals(message.get("pin_hash").getAsString()) && (after ? id > anchor : anchor <= 0 || id < anchor)) {
                found.add(message);
            }
        }
        int size = found.size();
        JsonArray page = copy(after ? found.subList(0, Math.min(count, size)) : found.subList(Math.max(0, size - count), size));
        for (JsonElement message : page) {
            message.getAsJsonObject().remove("pin_hash");
        }
        return page;
    }

    /** messages = {"<status>":[id, ...], ...} */
    private synchronized void setMessagesStatus(String pinHash, JsonObject statuses) {
        for (Map.Entry<String, JsonElement> entry : statuses.entrySet()) {
            for (JsonElement id : entry.getValue().getAsJsonArray()) {
                for (JsonObject message : messages) {
                    if (message.get("id").getAsLong() == id.getAsLong() && message.get("pin_hash").getAsString().equals(pinHash)) {
                        message.addProperty("status", Integer.parseInt(entry.getKey()));
                    }
                }
            }
        }
    }

    /** The app sends no waiter: favourites go to the waiter last presented on that device. */
    private synchronized void setFavorites(String deviceHash, JsonArray sent) {
        String pinHash = device(deviceHash).get("waiter").getAsString();
        for (JsonElement element : sent) {
            JsonObject favorite = new JsonObject();
            favorite.add("fo_code", element.getAsJsonObject().get("fo_code"));
            favorite.add("type", element.getAsJsonObject().get("type"));
            favorite.addProperty("pin_hash", pinHash);
            favorite.addProperty("active", element.getAsJsonObject().has("active") ? element.getAsJsonObject().get("active").getAsInt() : 1);
            favorites.put(pinHash + "|" + favorite.get("type") + "|" + favorite.get("fo_code"), favorite);
        }
        favoritesChanged = bump();
    }

    private synchronized void addStatistics(JsonArray events) {
        statistics.addAll(events);
    }

    // ---- helpers ----

    private JsonObject device(String deviceHash) {
        JsonObject device = devices.get(deviceHash);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("device_hash", deviceHash);
            device.addProperty("waiter", "");
            devices.put(deviceHash, device);
        }
        return device;
    }

    private long bump() {
        lastUpdate = Math.max(lastUpdate + 1, System.currentTimeMillis() / 1000);
        return lastUpdate;
    }

    private static JsonArray copy(Iterable<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object.deepCopy());
        }
        return array;
    }

    /**
     * WebSocket at /device<device id>/, one connection kept per device. Not synchronized: stop() holds its monitor while joining.
     * The library's stop() closes each connection holding the connection set's monitor, and a closing connection, holding its
     * own, removes itself under that set's monitor: so the set is concurrent and added to and removed from without it.
     */
    private static class Sockets extends WebSocketServer {
        private final Map<String, WebSocket> byDevice = new ConcurrentHashMap<>();
        private final Set<WebSocket> connections;

        Sockets() {
            this(ConcurrentHashMap.<WebSocket>newKeySet());
        }

        private Sockets(Set<WebSocket> connections) {
            super(new InetSocketAddress(HOST, 0), WebSocketServer.DECODERS, null, connections);
            this.connections = connections;
        }

        @Override
        protected boolean addConnection(WebSocket conn) {
            return connections.add(conn);
        }

        @Override
        protected boolean removeConnection(WebSocket conn) {
            return connections.remove(conn);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            byDevice.put(handshake.getResourceDescriptor().replaceFirst("^/device", "").replaceFirst("/$", ""), conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            byDevice.values().remove(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        void push(String deviceHash, int type) {
            WebSocket conn = byDevice.get(deviceHash);
            if (conn != null && conn.isOpen()) {
                conn.send("{\"type\":" + type + "}");
            }
        }

        void pushAll(int type) {
            for (String deviceHash : byDevice.keySet()) {
                push(deviceHash, type);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HTTP http://" + server.getUrl() + " (server_url setting: " + server.getUrl()
                + "), WebSocket port " + server.getWsPort());
        System.out.println("Commands: status <item uid> <status> | message <pin hash> <order fo_id> <text> | unbind <pin hash> | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" +", 4);
            try {
                switch (words[0]) {
                    case "status":
                        System.out.println(server.setItemStatus(words[1], Integer.parseInt(words[2])) ? "ok" : "no such item");
                        break;
                    case "message":
                        System.out.println("message " + server.addMessage(words[1], 2, "Готово", words[3], Long.parseLong(words[2])));
                        break;
                    case "unbind":
                        server.unbindWaiter(words[1]);
                        break;
                    case "quit":
                        server.stop();
                        return;
                    default:
                        System.out.println("?");
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
        }
    }
}
