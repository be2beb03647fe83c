/*
 * Stand-in for the restaurant order server that the tablet app logs in to and polls (the real
 * server cannot be had here). Plain JDK: com.sun.net.httpserver, bound to 127.0.0.1. It loads the
 * stores (with their users, passwords and environment settings), the orders (with customers, items
 * and options) and the alert times from a small JSON data file, keeps them in memory and serves
 * the app's requests under /api/v1/ (the app's server URL setting is http://127.0.0.1:PORT/):
 *
 *   POST login                           form userId, password, storeId -> {"apiKey", "properties"}
 *   GET  restaurants/{storeId}           -> {"restaurantId": the store's label}
 *   GET  restaurants/{storeId}/orders    -> the store's orders whose status is one of the status
 *                                           parameters (all of them when none is given)
 *   GET  restaurants/{storeId}/orders/{orderId}  -> that order
 *   PUT  orders/{orderId}/status         form status -> the order, changed and stored, its next
 *                                           step moved on (see below)
 *   GET  alerttimes                      -> the alert times
 *
 * Every request but login carries the API key that login issued (query parameter apiKey). A wrong
 * password or key answers 401, another store's id 403, an unknown store or order 404, a missing
 * field or unknown status 400.
 *
 * A status change sets the order's nextStatusToComplete and nextAvailableStatuses from the new
 * status and its collectionType, in the flow that the app's Order.OrderStatus encodes: Ordered or
 * Printed -> Confirmed -> Checked -> ReadyForCollection (Collection) or OnTheWay (Delivery) ->
 * Collected or Delivered. CanceledByRestaurant stays available until a status with no next step
 * (Collected, Delivered, Completed, CanceledByRestaurant), which has none available.
 *
 * The data file's dates are fixed: on loading, every time an order gives is moved by one and the
 * same amount, so that the latest created time falls at the moment the server starts and the gaps
 * between the times stay as the file has them.
 *
 * Start: java stubs/orders-server/OrdersServer.java PORT [datafile]
 * (the data file defaults to stubs/orders-server/orders-data.json, read from the project folder)
 */
package ordersserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrdersServer {

    private static final String BASE = "/api/v1/";

    /** The statuses a tablet may set (the server descriptions of the app's order statuses). */
    private static final List<String> SETTABLE_STATUSES = Arrays.asList("Ordered", "Printed",
            "Confirmed", "CanceledByRestaurant", "Completed", "Checked", "OnTheWay",
            "ReadyForCollection", "Delivered", "Collected");

    /** The format of the times in the data file and in the app's orders. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final List<Map<String, Object>> stores;
    private final List<Map<String, Object>> orders;
    private final List<Object> alertTimes;
    private final Map<String, Map<String, Object>> storesByApiKey = new HashMap<>();
    private String serverUrl;

    @SuppressWarnings("unchecked")
    private OrdersServer(Map<String, Object> data) {
        stores = (List<Map<String, Object>>) (List<?>) data.get("stores");
        orders = (List<Map<String, Object>>) (List<?>) data.get("orders");
        alertTimes = (List<Object>) data.get("alertTimes");
        moveOrderTimesToNow();
    }

    /** Moves every order's times by one amount, so that the latest created time is now. */
    private void moveOrderTimesToNow() {
        LocalDateTime latest = null;
        for (Map<String, Object> order : orders) {
            LocalDateTime created = LocalDateTime.parse((String) order.get("created"), TIME);
            latest = latest == null || created.isAfter(latest) ? created : latest;
        }
        Duration shift = Duration.between(latest, LocalDateTime.now());
        for (Map<String, Object> order : orders) {
            for (Map.Entry<String, Object> entry : order.entrySet()) {
                if (entry.getValue() instanceof String && ((String) entry.getValue()).matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
                    entry.setValue(LocalDateTime.parse((String) entry.getValue(), TIME).plus(shift).format(TIME));
                }
            }
        }
    }

    /** The step after a status in the app's order flow, or null where the flow ends. */
    private static String nextStep(String status, Object collectionType) {
        switch (status) {
            case "Ordered": case "Printed": return "Confirmed";
            case "Confirmed": return "Checked";
            case "Checked": return "Collection".equals(collectionType) ? "ReadyForCollection" : "OnTheWay";
            case "ReadyForCollection": return "Collected";
            case "OnTheWay": return "Delivered";
            default: return null;
        }
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) with the data from the file. */
    @SuppressWarnings("unchecked")
    public static HttpServer start(int port, Path dataFile) throws IOException {
        String json = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        OrdersServer state = new OrdersServer((Map<String, Object>) new Json(json).parse());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext(BASE, state::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/orders-server/OrdersServer.java PORT [datafile]");
            System.exit(2);
        }
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/orders-server/orders-data.json");
        HttpServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("orders-server: http://127.0.0.1:" + server.getAddress().getPort() + BASE
                + " (set the app's server URL to http://127.0.0.1:" + server.getAddress().getPort() + "/)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(BASE.length()).split("/");
            Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            Object answer;
            synchronized (this) {
                answer = route(method, path, query, exchange);
            }
            send(exchange, 200, Json.write(answer));
        } catch (HttpError e) {
            send(exchange, e.status, Json.write(Map.of("error", e.getMessage())));
        } catch (RuntimeException e) {
            send(exchange, 400, Json.write(Map.of("error", String.valueOf(e.getMessage()))));
        }
    }

    private Object route(String method, String[] path, Map<String, List<String>> query,
                         HttpExchange exchange) throws IOException {
        if (path.length == 1 && path[0].equals("login")) {
            expect(method, "POST");
            return login(parseForm(readBody(exchange)));
        }
        Map<String, Object> store = storesByApiKey.get(first(query, "apiKey"));
        if (store == null) {
            throw new HttpError(401, "unknown API key");
        }
        if (path.length == 1 && path[0].equals("alerttimes")) {
            expect(method, "GET");
            return alertTimes;
        }
        if (path.length >= 2 && path[0].equals("restaurants")) {
            expect(method, "GET");
            Map<String, Object> asked = findStore(decode(path[1]));
            if (asked != store) {
                throw new HttpError(403, "the API key is not for store " + decode(path[1]));
            }
            if (path.length == 2) {
                return Map.of("restaurantId", store.get("label"));
            }
            if (path.length == 3 && path[2].equals("orders")) {
                return ordersOf(store, query.get("status"));
            }
            if (path.length == 4 && path[2].equals("orders")) {
                return findOrder(store, path[3]);
            }
        }
        if (path.length == 3 && path[0].equals("orders") && path[2].equals("status")) {
            expect(method, "PUT");
            Map<String, Object> order = findOrder(store, path[1]);
            String status = first(parseForm(readBody(exchange)), "status");
            if (!SETTABLE_STATUSES.contains(status)) {
                throw new HttpError(400, "unknown status " + status);
            }
            order.put("status", status);
            String next = nextStep(status, order.get("collectionType"));
            if (next == null) {
                order.remove("nextStatusToComplete");
                order.put("nextAvailableStatuses", new ArrayList<>());
            } else {
                order.put("nextStatusToComplete", next);
                order.put("nextAvailableStatuses", Arrays.asList(next, "CanceledByRestaurant"));
            }
            order.put("recVersion", ((Number) order.getOrDefault("recVersion", 0L)).longValue() + 1);
            return order;
        }
        throw new HttpError(404, "no such resource");
    }

    private Object login(Map<String, List<String>> form) {
        String userId = first(form, "userId");
        String password = first(form, "password");
        Map<String, Object> store = findStore(first(form, "storeId"));
        for (Object user : (List<?>) store.get("users")) {
            Map<?, ?> u = (Map<?, ?>) user;
            if (u.get("userId").equals(userId) && u.get("password").equals(password)) {
                String apiKey = UUID.randomUUID().toString();
                storesByApiKey.put(apiKey, store);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("apiKey", apiKey);
                answer.put("properties", ((String) store.get("environment")).replace("${server}", serverUrl));
                return answer;
            }
        }
        throw new HttpError(401, "wrong user id or password");
    }

    private List<Object> ordersOf(Map<String, Object> store, List<String> statuses) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> order : orders) {
            if (store.get("label").equals(order.get("storeId"))
                    && (statuses == null || statuses.contains(order.get("status")))) {
                result.add(order);
            }
        }
        return result;
    }

    private Map<String, Object> findStore(String storeId) {
        for (Map<String, Object> store : stores) {
            if (store.get("id").equals(storeId)) {
                return store;
            }
        }
        throw new HttpError(404, "unknown store " + storeId);
    }

    private Map<String, Object> findOrder(Map<String, Object> store, String orderId) {
        for (Map<String, Object> order : orders) {
            if (String.valueOf(order.get("orderId")).equals(orderId) && store.get("label").equals(order.get("storeId"))) {
                return order;
            }
        }
        throw new HttpError(404, "unknown order " + orderId);
    }

    private static void expect(String method, String expected) {
        if (!expected.equals(method)) {
            throw new HttpError(405, method + " not allowed");
        }
    }

    private static String first(Map<String, List<String>> values, String name) {
        List<String> list = values.get(name);
        if (list == null || list.isEmpty()) {
            throw new HttpError(400, "missing " + name);
        }
        return list.get(0);
    }

    private static Map<String, List<String>> parseForm(String encoded) {
        Map<String, List<String>> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return values;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A small JSON reader (objects, arrays, strings, numbers, booleans, null) and writer. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (i != s.length()) {
                throw error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skipSpace();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    if (s.charAt(i++) != ':') {
                        throw error();
                    }
                    map.put(key, value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw error();
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw error();
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw error();
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (s.charAt(i++) != '"') {
                throw error();
            }
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at character " + i);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20 || c > 0x7e) {
                        // non-ASCII as unicode escapes, so the body reads the same in any charset
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
