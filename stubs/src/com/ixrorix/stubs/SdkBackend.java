/*
 * STAND-IN for the SDK backend, served on 127.0.0.1 with the JDK's HttpServer. It unframes each
 * request (1 byte version, 4 bytes gameId little-endian, XXTEA(JSON, gameKey)) and answers from
 * the request and its own state: accounts, sessions, orders and a component catalogue. Its test
 * payment answers unpaid; only test code may switch `testPaid`.
 */
package com.ixrorix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrorix.sdk.libx.encrypt.EncryptX;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xxtea.XXTEA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SdkBackend {
    private final int gameId;
    private final byte[] key;
    private HttpServer server;
    /** Paths in the order they were requested. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> accounts = new HashMap<>();   // username -> md5(password)
    private final Map<String, String> openIds = new HashMap<>();    // account key -> openid
    private final Map<String, String> sessions = new HashMap<>();   // token -> openid
    private final Map<String, JsonObject> orders = new HashMap<>(); // orderSN -> order
    private final Map<String, TreeMap<Integer, byte[]>> catalogue = new HashMap<>();
    private boolean testPaid = false;

    public SdkBackend(String gameId, String gameKey) {
        this.gameId = Integer.parseInt(gameId);
        this.key = gameKey.getBytes(StandardCharsets.UTF_8);
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String username, String password) {
        accounts.put(username, EncryptX.md5().encode(password));
    }

    /** Publishes a component version; its update zip holds {@code <component>.apk}. */
    public synchronized void publish(String component, int version, byte[] apk) {
        catalogue.computeIfAbsent(component, k -> new TreeMap<>()).put(version, apk);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path);
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("update/")) {
                byte[] zip = updateZip(path);
                send(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip);
                return;
            }
            JsonObject request = unframe(body);
            if (request == null) {
                send(exchange, 400, "bad frame".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = answer(path, request);
            if (answer == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject unframe(byte[] body) {
        if (body.length < 6 || body[0] != 1) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        buffer.get();
        if (buffer.getInt() != gameId) {
            return null;
        }
        byte[] plain = XXTEA.decrypt(java.util.Arrays.copyOfRange(body, 5, body.length), key);
        if (plain == null) {
            return null;
        }
        return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private synchronized JsonObject answer(String path, JsonObject req) {
        switch (path) {
            case "api/account/user/login": {
                String username = text(req, "username");
                String md5 = accounts.get(username);
                if (md5 == null) {
                    return result(1001, "账号不存在", null);
                }
                if (!md5.equals(text(req, "password"))) {
                    return result(1002, "密码错误", null);
                }
                return result(0, "ok", userInfo("user:" + username));
            }
            case "api/account/company/login": {
                String openId = text(req, "openid");
                if (openId.isEmpty() || text(req, "token").isEmpty()) {
                    return result(1, "参数错误", null);
                }
                return result(0, "ok", userInfo("company:" + text(req, "pid") + ":" + openId));
            }
            case "api/pay/order/create": {
                String openId = sessions.get(text(req, "_token"));
                if (openId == null) {
                    return result(401, "登录已失效", null);
                }
                int fee = req.has("fee") ? Integer.parseInt(text(req, "fee")) : 0;
                if (fee <= 0) {
                    return result(2, "金额错误", null);
                }
                String orderSN = "SN" + (100000 + orders.size());
                JsonObject order = new JsonObject();
                order.addProperty("openid", openId);
                order.addProperty("vorderid", text(req, "vorderid"));
                order.addProperty("fee", fee);
                order.addProperty("paid", false);
                orders.put(orderSN, order);
                JsonObject data = new JsonObject();
                data.addProperty("orderSN", orderSN);
                return result(0, "ok", data);
            }
            case "api/pay/order/test": {
                JsonObject order = orders.get(text(req, "order_sn"));
                if (order == null) {
                    return result(4, "订单不存在", null);
                }
                if (!testPaid) {
                    return result(3, "未支付", null);
                }
                order.addProperty("paid", true);
                return result(0, "ok", order);
            }
            case "api/component/check": {
                JsonArray components = new JsonArray();
                for (JsonElement element : req.getAsJsonArray("components")) {
                    String name = text(element.getAsJsonObject(), "component_name");
                    TreeMap<Integer, byte[]> versions = catalogue.get(name);
                    if (versions == null) {
                        continue;
                    }
                    JsonArray list = new JsonArray();
                    for (Integer version : versions.keySet()) {
                        JsonObject v = new JsonObject();
                        v.addProperty("version_num", version);
                        v.addProperty("update_url", url() + "update/" + name + "/" + version + ".zip");
                        list.add(v);
                    }
                    JsonObject component = new JsonObject();
                    component.addProperty("component_name", name);
                    component.add("versions", list);
                    components.add(component);
                }
                JsonObject data = new JsonObject();
                data.add("components", components);
                return result(0, "ok", data);
            }
            default:
                return null;
        }
    }

    /** Signs the account in: a lasting openid and a fresh session token. */
    private JsonObject userInfo(String accountKey) {
        String openId = openIds.computeIfAbsent(accountKey, k -> "zy" + (10000 + openIds.size()));
        String token = UUID.randomUUID().toString();
        sessions.put(token, openId);
        JsonObject user = new JsonObject();
        user.addProperty("openid", openId);
        user.addProperty("token", token);
        user.addProperty("isReal", false);
        user.addProperty("mobile", "");
        return user;
    }

    private synchronized byte[] updateZip(String path) throws IOException {
        String[] parts = path.split("/");
        TreeMap<Integer, byte[]> versions = parts.length == 3 ? catalogue.get(parts[1]) : null;
        byte[] apk = versions == null ? null : versions.get(Integer.parseInt(parts[2].replace(".zip", "")));
        if (apk == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(parts[1] + ".apk"));
            zip.write(apk);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonObject result(int code, String message, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        result.add("data", data);
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
