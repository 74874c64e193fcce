/*
 * A stand-in for the payment gateway, which can't be had here. It runs on the JDK alone and
 * listens on the loopback address.
 *
 * POST /pay takes the form that Pay.buildPayUrlPost writes and records the order as unpaid: it
 * takes no money and checks no signature. POST /query takes the JSON that OrderQuery.doQuery posts
 * and answers a recorded order with 200 and its JSON, an unknown one with 404.
 *
 * Start it with: java stubs/GatewayStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The gateway stand-in: records posted orders and answers order queries.
 */
public class GatewayStub {

    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final AtomicLong trxSequence = new AtomicLong();

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port, or 0 for any free one
     * @return the running server
     * @throws IOException when the port can't be bound
     */
    public static HttpServer start(int port) throws IOException {
        GatewayStub gateway = new GatewayStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pay", gateway::pay);
        server.createContext("/query", gateway::query);
        server.start();
        return server;
    }

    /**
     * @param args the port to listen on
     * @throws IOException when the port can't be bound
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Gateway stand-in: pay URL " + base + "/pay, order query URL " + base + "/query");
    }

    private void pay(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
        String orderNo = form.get("orderNo");
        if (orderNo == null) {
            reply(exchange, 400, "No orderNo in the form.");
            return;
        }
        Map<String, String> order = new HashMap<>();
        order.put("merchantNo", form.get("merchantNo"));
        order.put("orderNo", orderNo);
        order.put("amount", form.get("amount"));
        // The form carries the product name URL-encoded, so it is decoded once more.
        order.put("productName", decode(form.get("productName")));
        order.put("trxNo", "T" + trxSequence.incrementAndGet());
        order.put("orderStatus", "UNPAID");
        orders.put(form.get("merchantNo") + "/" + orderNo, order);
        reply(exchange, 200, "Order " + orderNo + " recorded as unpaid: this stand-in takes no money.");
    }

    private void query(HttpExchange exchange) throws IOException {
        String json = body(exchange);
        Map<String, String> order = orders.get(jsonValue(json, "merchantNo") + "/" + jsonValue(json, "orderNo"));
        if (order == null) {
            reply(exchange, 404, "Unknown order.");
            return;
        }
        StringBuilder answer = new StringBuilder("{\"status\":\"100\",\"errorCode\":\"\",\"errorText\":\"\"");
        for (Map.Entry<String, String> field : order.entrySet()) {
            answer.append(",\"").append(field.getKey()).append("\":\"").append(jsonEscape(field.getValue())).append('"');
        }
        reply(exchange, 200, answer.append('}').toString());
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (text.startsWith("{") ? "application/json" : "text/plain") + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    private static String jsonValue(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String jsonEscape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
