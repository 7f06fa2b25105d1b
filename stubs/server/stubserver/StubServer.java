/*
 * Stub server: a small working replacement for the two outside servers that the app talks to and
 * that can't be had here. It plays the realtime database's REST face (GET /carriers/<code>.json)
 * and the carrier backend (every path the app calls under mobile/driver_api/ and
 * mobile/common_api/). It keeps its state in memory, started from stubs/server/seed.json, and
 * computes every answer from that state and the requests. It listens on 127.0.0.1 at the port
 * given (the start's setting stub.port; the tests pass 0, a free one).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Handlers run on four pool threads, but each request reads and changes state, tokens and version
 * inside synchronized (this), so requests go one at a time there; parsing the request and writing
 * the answer happen outside the lock.
 */
public class StubServer {
    private static final List<String> IN_VEHICLE = Arrays.asList("OUT_FOR_DELIVERY", "DRIVING_TO_CUSTOMER", "ARRIVED", "NOT_DELIVERED");
    private final HttpServer server;
    private final JsonObject state;
    /**
     * Login tokens mapped to driver ids, kept only in memory; each successful login adds a new
     * token and earlier ones stay valid.
     */
    private final Map<String, Integer> tokens = new HashMap<>();
    /**
     * A synchronized list because handle appends each path before it takes the lock.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One counter for all orders: a change gives the touched orders the next value, and get_orders
     * compares against it; seeded orders start at 1.
     */
    private int version = 1;

    public StubServer(int port, String seedFile) throws IOException {
        // Seed dates are offsets such as "+0" or "-1" and become days counted from when the server
        // starts, so date-based answers match whatever day it runs.
        state = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement order : state.getAsJsonArray("orders")) {
            JsonObject o = order.getAsJsonObject();
            o.addProperty("deliveryDate", dayFromOffset(o.get("deliveryDate").getAsString()));
            if (o.has("statusDate")) {
                o.addProperty("statusDate", dayFromOffset(o.get("statusDate").getAsString()));
            }
            o.addProperty("version", version);
        }
        // These lists are replaced by empty arrays, so anything the seed holds under these names
        // is dropped and they only collect what the app sends.
        for (String list : new String[]{"savedCustomers", "locations", "calls", "logs", "images"}) {
            state.add(list, new JsonArray());
        }
        // Backlog 0 lets the system choose its default; with port 0 the system also picks the
        // port, which baseUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The server's state, for a test to see what the app's requests changed. */
    public synchronized JsonObject state() {
        return state;
    }

    /** The path of every request served, in order. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> params = new HashMap<>();
        // Query parameters go in first, so a body field with the same name replaces them.
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // The boundary is taken as everything after "boundary=" in the header.
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String answer;
        synchronized (this) {
            if (path.startsWith("/carriers")) {
                answer = carrier(path);
            } else {
                // Only the last path segment picks the action, so the folder part (driver_api or
                // common_api) makes no difference.
                answer = backend(path.substring(path.lastIndexOf('/') + 1), params);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Only the literal answer "not found", given for an unknown action, becomes a 404; FAIL
        // answers still go out as 200.
        exchange.sendResponseHeaders(answer.equals("not found") ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The realtime database's REST face: carriers/<code>.json, or all carriers. */
    private String carrier(String path) {
        JsonObject carriers = state.getAsJsonObject("carriers");
        JsonObject all = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : carriers.entrySet()) {
            JsonObject carrier = new JsonObject();
            // Each carrier's url is this server's own base URL, so an app that looks up its
            // carrier is sent back here as its backend; only url and type leave the server.
            carrier.addProperty("url", baseUrl());
            carrier.addProperty("type", entry.getValue().getAsJsonObject().get("type").getAsString());
            all.add(entry.getKey(), carrier);
        }
        // "/carriers/ABC.json" gives the code ABC, while "/carriers.json" or "/carriers" leaves
        // the code empty and returns the whole map.
        String code = path.replaceFirst("^/carriers/?", "").replaceFirst("\\.json$", "");
        if (code.isEmpty()) {
            return all.toString();
        }
        try {
            code = URLDecoder.decode(code, "UTF-8");
        } catch (IOException e) {
            return "null";
        }
        // An unknown code answers the JSON literal null, as the database does for a missing path.
        JsonElement carrier = all.get(code);
        return carrier == null ? "null" : carrier.toString();
    }

    private String backend(String action, Map<String, String> params) {
        if (action.equals("login_driver")) {
            for (JsonElement element : state.getAsJsonArray("drivers")) {
                JsonObject driver = element.getAsJsonObject();
                // Both values must match exactly; an absent form field gives null, which equals no
                // stored string, so that login fails.
                if (driver.get("username").getAsString().equals(params.get("username"))
                        && driver.get("password").getAsString().equals(params.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, driver.get("id").getAsInt());
                    JsonObject user = new JsonObject();
                    // Only these fields go back, so the password stays on the server.
                    for (String key : new String[]{"id", "nameAr", "nameEn", "phoneNumber", "latitude", "longitude"}) {
                        user.add(key, driver.get(key));
                    }
                    user.addProperty("token", token);
                    JsonObject payload = new JsonObject();
                    payload.add("driver", user);
                    return ok(payload);
                }
            }
            return fail("Wrong user name or password");
        }
        // Every action but login needs a token from an earlier login_driver; an unknown action
        // with a bad token gets this FAIL, not a 404.
        Integer driverId = tokens.get(params.get("token"));
        if (driverId == null) {
            return fail("Invalid token");
        }
        JsonObject driver = driver(driverId);
        switch (action) {
            case "save_notification_token":
                // An absent field is stored as JSON null over the old value; save_driver_info
                // below behaves the same way.
                driver.addProperty("notificationToken", params.get("notificationToken"));
                return ok(JsonNull.INSTANCE);
            case "save_driver_info":
                for (String key : new String[]{"nameAr", "nameEn", "phoneNumber"}) {
                    driver.addProperty(key, params.get(key));
                }
                return ok(JsonNull.INSTANCE);
            case "init_app": {
                // Copied so that adding vendors and reasons to the answer leaves the stored
                // settings unchanged.
                JsonObject payload = state.getAsJsonObject("settings").deepCopy();
                payload.add("vendors", state.get("vendors"));
                payload.add("reasons", state.get("reasons"));
                return ok(payload);
            }
            case "get_orders":
                return ok(orderUpdates(driverId, params.get("timestamp")));
            case "update_order_status":
                return updateOrderStatus(driverId, params.get("orders"));
            case "save_call_customer": {
                JsonObject order = order(driverId, Integer.parseInt(params.get("orderId")));
                if (order == null) {
                    return fail("Unknown order");
                }
                // Raising the version makes the next get_orders send this order again with its new
                // call count; lastCalledDate keeps the part of the timestamp before the first
                // space.
                order.addProperty("numberOfCalls", intOf(order, "numberOfCalls") + 1);
                order.addProperty("lastCalledDate", params.get("timestamp").split(" ")[0]);
                order.addProperty("version", ++version);
                record("calls", driverId, params);
                return ok(JsonNull.INSTANCE);
            }
            case "get_driver_kpi":
                return ok(kpi(driverId, params.get("date")));
            case "get_delivered_orders":
                return ok(deliveredOrders(driverId));
            case "get_driver_notifications": {
                JsonArray notifications = new JsonArray();
                for (JsonElement element : state.getAsJsonArray("notifications")) {
                    if (element.getAsJsonObject().get("driverId").getAsInt() == driverId) {
                        notifications.add(element);
                    }
                }
                return ok(notifications);
            }
            case "save_customer":
                // Each saved location is tagged with the driver and kept; the answer is the
                // dashboard recomputed with it.
                for (JsonElement element : new JsonParser().parse(params.get("locationList")).getAsJsonArray()) {
                    JsonObject saved = element.getAsJsonObject();
                    saved.addProperty("driverId", driverId);
                    state.getAsJsonArray("savedCustomers").add(saved);
                }
                return ok(dashboard(driverId));
            case "get_dashboard_data":
                return ok(dashboard(driverId));
            case "get_driver_customers": {
                JsonObject customers = customers(driverId);
                JsonObject payload = new JsonObject();
                payload.add("zones", state.get("zones"));
                payload.add("groceries", customers.get("groceries"));
                payload.add("subscribers", customers.get("subscribers"));
                JsonObject warehouse = new JsonObject();
                warehouse.add("latitude", state.getAsJsonObject("settings").get("warehouseLatitude"));
                warehouse.add("longitude", state.getAsJsonObject("settings").get("warehouseLongitude"));
                payload.add("warehouse", warehouse);
                return ok(payload);
            }
            case "save_driver_location": {
                JsonArray locations = new JsonParser().parse(params.get("locationList")).getAsJsonArray();
                for (JsonElement element : locations) {
                    JsonObject location = element.getAsJsonObject();
                    location.addProperty("driverId", driverId);
                    state.getAsJsonArray("locations").add(location);
                    // The driver's position ends as the last location in the list; an empty list
                    // leaves it unchanged.
                    driver.add("latitude", location.get("latitude"));
                    driver.add("longitude", location.get("longitude"));
                }
                return ok(JsonNull.INSTANCE);
            }
            case "save_driver_alive":
                driver.addProperty("aliveAt", params.get("timestamp"));
                driver.addProperty("gps", params.get("gps"));
                return ok(JsonNull.INSTANCE);
            case "monitor_driver_entering_warehouse":
                // Only the action "entered" counts as inside; any other value, or none, sets
                // false.
                driver.addProperty("insideWarehouse", "entered".equals(params.get("action")));
                return ok(JsonNull.INSTANCE);
            case "save_order_img":
                // The order must belong to this driver and a field or part named image must be
                // present.
                if (order(driverId, Integer.parseInt(params.get("orderId"))) == null || !params.containsKey("image")) {
                    return fail("Unknown order or no image");
                }
                record("images", driverId, params);
                return ok(JsonNull.INSTANCE);
            case "log_not_picked_up_orders":
            case "update_notification_log":
            case "update_custom_notification_log":
                // The action name goes into the stored row, since all three logs share one list.
                params.put("action", action);
                record("logs", driverId, params);
                return ok(JsonNull.INSTANCE);
            default:
                return "not found";
        }
    }

    private String updateOrderStatus(int driverId, String ordersJson) {
        // Every order id is checked before anything changes, so one unknown id, or one that
        // belongs to another driver, fails the whole batch with no order touched.
        JsonArray updates = new JsonParser().parse(ordersJson).getAsJsonArray();
        for (JsonElement element : updates) {
            if (order(driverId, element.getAsJsonObject().get("orderId").getAsInt()) == null) {
                return fail("Unknown order " + element.getAsJsonObject().get("orderId"));
            }
        }
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // One version step for the whole batch: all orders updated here share the new value, which
        // is also returned as the timestamp.
        version++;
        for (JsonElement element : updates) {
            JsonObject update = element.getAsJsonObject();
            JsonObject order = order(driverId, update.get("orderId").getAsInt());
            String status = update.get("status").getAsString();
            order.addProperty("status", status);
            order.addProperty("statusDate", today);
            order.addProperty("version", version);
            // Only failed deliveries store a reason and count an attempt; intOf reads a missing
            // attempts as 0, so the first failure sets 1.
            if (status.equals("NOT_DELIVERED") || status.equals("REFUSED")) {
                order.add("reasonId", update.get("reasonId"));
                order.addProperty("attempts", intOf(order, "attempts") + 1);
            }
            // Optional fields are copied only when sent, so an update without them keeps the
            // earlier values.
            for (String key : new String[]{"note", "paymentMethod", "paidAmount", "nationalId"}) {
                if (update.has(key)) {
                    order.add(key, update.get(key));
                }
            }
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", String.valueOf(version));
        return ok(payload);
    }

    /** The driver's orders changed since the given version: new or changed, taken away, confirmed. */
    private JsonObject orderUpdates(int driverId, String since) {
        // An empty or absent timestamp means 0, a first full load.
        int sinceVersion = since == null || since.isEmpty() ? 0 : Integer.parseInt(since);
        JsonArray orders = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonArray confirmed = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject();
            // Example: the seed gives every order version 1; a first call with no timestamp sends
            // all the driver's orders in full and returns "1"; after update_order_status raises
            // the counter to 2, a call with "1" sees only the orders it updated.
            if (order.get("version").getAsInt() <= sinceVersion) {
                continue;
            }
            if (order.get("driverId").getAsInt() != driverId) {
                // An order now assigned to another driver is reported as deleted only to the
                // driver named in its previousDriverId.
                if (order.has("previousDriverId") && order.get("previousDriverId").getAsInt() == driverId) {
                    deleted.add(order.get("id"));
                }
            } else if (sinceVersion > 0 && order.get("status").getAsString().equals("OUT_FOR_DELIVERY")) {
                confirmed.add(order.get("id"));
            } else {
                JsonObject copy = order.deepCopy();
                // These fields are stripped from the copy only, so the stored order keeps them.
                for (String key : new String[]{"driverId", "previousDriverId", "version", "statusDate", "note", "paymentMethod", "paidAmount", "nationalId"}) {
                    copy.remove(key);
                }
                orders.add(copy);
            }
        }
        JsonObject payload = new JsonObject();
        payload.add("orders", orders);
        payload.add("deletedOrders", deleted);
        payload.add("confirmOrders", confirmed);
        // The current version goes back as the timestamp for the next call.
        payload.addProperty("timestamp", String.valueOf(version));
        return payload;
    }

    /** Counts and cash sums by status of the driver's orders due on the d-M-yyyy date, and the calls made that day. */
    private JsonObject kpi(int driverId, String date) {
        String day;
        try {
            // The app sends d-M-yyyy; turning it into dd/MM/yyyy lets it match the deliveryDate
            // that dayFromOffset wrote. A date that does not parse gives an empty object inside an
            // OK answer.
            day = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new SimpleDateFormat("d-M-yyyy", Locale.ENGLISH).parse(date));
        } catch (Exception e) {
            return new JsonObject();
        }
        Map<String, double[]> sums = new HashMap<>();
        for (String group : new String[]{"delivered_orders", "pending_orders", "refused_orders"}) {
            sums.put(group, new double[2]);
        }
        // Example: due that day, one DELIVERED order with COD_AMT 10 and one ARRIVED with 5 give
        // delivered count 1 and 10.0, pending 1 and 5.0, refused 0 and 0.0.
        for (JsonElement element : state.getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("driverId").getAsInt() != driverId || !order.get("deliveryDate").getAsString().equals(day)) {
                continue;
            }
            String status = order.get("status").getAsString();
            // DELIVERED and REFUSED have their own groups and every other status counts as
            // pending; index 0 holds the count, index 1 the COD_AMT sum.
            double[] sum = sums.get(status.equals("DELIVERED") ? "delivered_orders" : status.equals("REFUSED") ? "refused_orders" : "pending_orders");
            sum[0]++;
            sum[1] += order.get("COD_AMT").getAsDouble();
        }
        JsonObject payload = new JsonObject();
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("count", (int) entry.getValue()[0]);
            group.addProperty("cod_amount", entry.getValue()[1]);
            payload.add(entry.getKey(), group);
        }
        int calls = 0;
        for (JsonElement element : state.getAsJsonArray("calls")) {
            JsonObject call = element.getAsJsonObject();
            // Calls are the rows that save_call_customer recorded; the day part of their timestamp
            // is normalized so a single-digit day or month still matches.
            if (call.get("driverId").getAsInt() == driverId && normalDay(call.get("timestamp").getAsString().split(" ")[0]).equals(day)) {
                calls++;
            }
        }
        payload.addProperty("calls", calls);
        return payload;
    }

    private JsonArray deliveredOrders(int driverId) {
        JsonArray delivered = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("driverId").getAsInt() == driverId && order.get("status").getAsString().equals("DELIVERED")) {
                JsonObject row = new JsonObject();
                row.add("vendorId", order.get("vendorId"));
                row.add("name", order.get("name"));
                row.add("awb", order.get("barcode"));
                // awb carries the barcode, createdDate the delivery date and deliveredDate the day
                // the status was last set.
                row.add("createdDate", order.get("deliveryDate"));
                row.add("deliveredDate", order.get("statusDate"));
                // A vendor missing from the list gives an empty object, so vendorImage comes out
                // as null.
                row.add("vendorImage", vendor(order.get("vendorId").getAsInt()).get("image"));
                delivered.add(row);
            }
        }
        return delivered;
    }

    /** The driver's customers, how many have a saved location, and the saved codes that are none of them. */
    private JsonObject dashboard(int driverId) {
        // A set, so saving the same client code twice counts once.
        Set<String> saved = new HashSet<>();
        for (JsonElement element : state.getAsJsonArray("savedCustomers")) {
            if (element.getAsJsonObject().get("driverId").getAsInt() == driverId) {
                saved.add(element.getAsJsonObject().get("clientCode").getAsString());
            }
        }
        JsonObject customers = customers(driverId);
        JsonObject payload = new JsonObject();
        Set<String> known = new HashSet<>();
        // Each row names the list in the customers data, then the keys for its total, its saved
        // count and the rest.
        String[][] groups = {{"groceries", "allGroceries", "doneGroceries", "toDoGroceries"}, {"subscribers", "allSub", "doneSub", "toDoSub"}};
        for (String[] group : groups) {
            int all = 0;
            int done = 0;
            for (JsonElement element : customers.getAsJsonArray(group[0])) {
                String code = element.getAsJsonObject().get("code").getAsString();
                known.add(code);
                all++;
                done += saved.contains(code) ? 1 : 0;
            }
            payload.addProperty(group[1], all);
            payload.addProperty(group[2], done);
            payload.addProperty(group[3], all - done);
        }
        saved.removeAll(known);
        payload.addProperty("extra", saved.size());
        return payload;
    }

    private JsonObject customers(int driverId) {
        // Customers are keyed by the driver id as a string; a driver with no entry gets two empty
        // lists, so every count comes out 0.
        JsonObject customers = state.getAsJsonObject("customers").getAsJsonObject(String.valueOf(driverId));
        if (customers == null) {
            customers = new JsonObject();
            customers.add("groceries", new JsonArray());
            customers.add("subscribers", new JsonArray());
        }
        return customers;
    }

    private JsonObject driver(int id) {
        return find("drivers", id);
    }

    private JsonObject vendor(int id) {
        JsonObject vendor = find("vendors", id);
        return vendor != null ? vendor : new JsonObject();
    }

    private JsonObject order(int driverId, int id) {
        JsonObject order = find("orders", id);
        // An order assigned to another driver comes back as null, so actions on it fail as for an
        // unknown id.
        return order != null && order.get("driverId").getAsInt() == driverId ? order : null;
    }

    private JsonObject find(String list, int id) {
        for (JsonElement element : state.getAsJsonArray(list)) {
            // Linear scan that returns the first entry with that id, or null when none has it.
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private void record(String list, int driverId, Map<String, String> params) {
        // The whole request form becomes the row, minus the token and plus the driver id.
        JsonObject row = new Gson().toJsonTree(params).getAsJsonObject();
        row.remove("token");
        row.addProperty("driverId", driverId);
        if (row.has("image")) {
            // Only the image's length in characters is kept; file parts are ISO-8859-1 text, so
            // that equals its size in bytes.
            row.addProperty("image", params.get("image").length());
        }
        state.getAsJsonArray(list).add(row);
    }

    private static int intOf(JsonObject object, String key) {
        // A missing key or a JSON null counts as 0.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
    }

    /** "+0" or "-1" in the seed: today or a day before, as dd/MM/yyyy. */
    private static String dayFromOffset(String offset) {
        Calendar calendar = Calendar.getInstance();
        // "+0" gives today and "-1" the day before.
        calendar.add(Calendar.DATE, Integer.parseInt(offset.replace("+", "")));
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    /** The app writes days as d/M/yyyy or dd/MM/yyyy; this gives dd/MM/yyyy. */
    private static String normalDay(String day) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            // Parsing and formatting again pads single digits, so day 5 of month 3 comes out as
            // 05/03; text that does not parse is returned unchanged and so matches no stored day.
            return format.format(format.parse(day));
        } catch (Exception e) {
            return day;
        }
    }

    private static String ok(JsonElement payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("payload", payload);
        return answer.toString();
    }

    private static String fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAIL");
        answer.addProperty("message", message);
        return answer.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream reports its end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped, a later pair with the same name
            // replaces an earlier one, and decoding turns + into a space.
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Each part's name and content; file parts keep their bytes as ISO-8859-1 text. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        // ISO-8859-1 maps each byte to one char and back, so binary file content survives the
        // string handling.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            // The preamble and the closing "--" piece lack a header end or a name and are skipped,
            // as is a part whose name=" appears only in its content.
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            // Drops the CRLF that comes before the next delimiter.
            String content = part.substring(headerEnd + 4, part.length() - 2);
            boolean isFile = part.substring(0, headerEnd).contains("filename=");
            // Text fields are turned back into UTF-8 strings; file parts stay as ISO-8859-1 text.
            params.put(name, isFile ? content : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
