/*
 * 聊天服务器替身（stub）：LorroZa 的真实聊天服务器在此无法获得，这是一个小而可用的替代品，
 * 只实现客户端调用的接口。用户、令牌、好友申请和离线消息都只存放在内存中，重启即清空。
 * HTTP 使用 JDK 的 com.sun.net.httpserver，WebSocket 使用 Java-WebSocket 的 WebSocketServer。
 *
 * 启动：mvn -q test-compile exec:java@server [-Dexec.args="HTTP端口 WS端口 版本号"]（默认 8080 8081 1.0.0）
 */
package com.lorroza.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServerStub {

    // ── 内存数据 ──────────────────────────────────────────────────

    private static class User {
        String id, account, password, nickname;
        boolean banned;
    }

    private static class FriendRequest {
        String id;
        User from, to;
        int expireDays;
    }

    private final Gson gson = new Gson();
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, FriendRequest> requests = new LinkedHashMap<>();
    private final Map<String, WebSocket> online = new HashMap<>();           // 用户ID → 连接
    private final Map<String, List<String>> offline = new HashMap<>();       // 用户ID → 未送达的推送
    private int nextUserId = 1;

    private final String version;
    private final HttpServer http;
    private final WebSocketServer ws;
    private final CountDownLatch wsStarted = new CountDownLatch(1);

    public ChatServerStub(int httpPort, int wsPort, String version) throws IOException {
        this.version = version;
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::handle);
        ws = new WebSocketServer(new InetSocketAddress("localhost", wsPort)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { wsOpen(conn, handshake); }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { wsClose(conn); }
            @Override public void onMessage(WebSocket conn, String message) { wsMessage(conn, message); }
            @Override public void onError(WebSocket conn, Exception ex) { System.err.println("[stub] WebSocket 错误: " + ex.getMessage()); }
            @Override public void onStart() { wsStarted.countDown(); }
        };
        ws.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        http.start();
        ws.start();
        wsStarted.await();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        String version = args.length > 2 ? args[2] : "1.0.0";
        new ChatServerStub(httpPort, wsPort, version).start();
        System.out.println("[stub] 聊天服务器替身已启动：http://localhost:" + httpPort
                + "  ws://localhost:" + wsPort + "/ws  版本 " + version);
        Thread.currentThread().join();
    }

    // ── HTTP ──────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        JsonObject res;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
            synchronized (this) {
                res = route(path, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (res == null) { code = 404; res = fail("未知接口: " + path); }
        } catch (IllegalArgumentException e) {
            code = 400;
            res = fail(e.getMessage());
        } catch (Exception e) {
            code = 500;
            res = fail("服务器内部错误: " + e.getMessage());
        }
        byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JsonObject route(String path, JsonObject body, String auth) {
        return switch (path) {
            case "/api/auth/register"   -> register(body);
            case "/api/auth/login"      -> login(body);
            case "/api/admin/version"   -> { JsonObject r = new JsonObject(); r.addProperty("version", version); yield r; }
            case "/api/admin/ban"       -> ban(body);
            case "/api/friends/request" -> friendRequest(caller(auth), body);
            case "/api/friends/pending" -> pending(caller(auth));
            case "/api/friends/accept"  -> accept(caller(auth), body);
            case "/api/friends/reject"  -> reject(caller(auth), body);
            default -> null;
        };
    }

    private JsonObject register(JsonObject body) {
        String account = str(body, "account");
        if (account.isEmpty() || str(body, "password").isEmpty()) throw new IllegalArgumentException("账号和密码不能为空");
        if (usersByAccount.containsKey(account)) throw new IllegalArgumentException("账号已存在");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.account = account;
        u.password = str(body, "password");
        u.nickname = str(body, "nickname").isEmpty() ? account : str(body, "nickname");
        usersByAccount.put(account, u);
        JsonObject r = ok();
        r.addProperty("token", newToken(u));
        return r;
    }

    private JsonObject login(JsonObject body) {
        User u = usersByAccount.get(str(body, "account"));
        if (u == null || !u.password.equals(str(body, "password"))) throw new IllegalArgumentException("账号或密码错误");
        if (u.banned) throw new IllegalArgumentException("账号已被封禁");
        JsonObject r = ok();
        r.addProperty("token", newToken(u));
        r.addProperty("nickname", u.nickname);
        return r;
    }

    private JsonObject ban(JsonObject body) {
        User u = usersByAccount.get(str(body, "account"));
        if (u == null) throw new IllegalArgumentException("账号不存在");
        u.banned = true;
        JsonObject push = new JsonObject();
        push.addProperty("type", "banned");
        push(u.id, push);
        return ok();
    }

    private JsonObject friendRequest(User me, JsonObject body) {
        User target = usersByAccount.get(str(body, "targetAccount"));
        if (target == null) throw new IllegalArgumentException("账号不存在");
        if (target == me) throw new IllegalArgumentException("不能添加自己为好友");
        FriendRequest fr = new FriendRequest();
        fr.id = UUID.randomUUID().toString();
        fr.from = me;
        fr.to = target;
        fr.expireDays = body.has("expireDays") ? body.get("expireDays").getAsInt() : 3;
        requests.put(fr.id, fr);
        JsonObject push = requestJson(fr);
        push.addProperty("type", "friendRequest");
        if (online.containsKey(target.id)) push(target.id, push);
        return ok();
    }

    private JsonObject pending(User me) {
        JsonArray arr = new JsonArray();
        for (FriendRequest fr : requests.values())
            if (fr.to == me) arr.add(requestJson(fr));
        JsonObject r = ok();
        r.add("requests", arr);
        return r;
    }

    private JsonObject accept(User me, JsonObject body) {
        FriendRequest fr = takeRequest(me, body);
        LocalDateTime expireAt = LocalDateTime.now().plusDays(fr.expireDays);
        JsonObject push = new JsonObject();
        push.addProperty("type", "friendAccepted");
        push.add("contact", contactJson(me, expireAt));
        push(fr.from.id, push);
        JsonObject r = ok();
        r.add("contact", contactJson(fr.from, expireAt));
        return r;
    }

    private JsonObject reject(User me, JsonObject body) {
        FriendRequest fr = takeRequest(me, body);
        JsonObject push = new JsonObject();
        push.addProperty("type", "friendRejected");
        push(fr.from.id, push);
        return ok();
    }

    // ── WebSocket ─────────────────────────────────────────────────

    private synchronized void wsOpen(WebSocket conn, ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        User u = query != null && query.startsWith("token=") ? usersByToken.get(query.substring(6)) : null;
        if (u == null) {
            conn.close(1008, "无效的令牌");
            return;
        }
        conn.setAttachment(u);
        online.put(u.id, conn);
        List<String> queued = offline.remove(u.id);
        if (queued != null) queued.forEach(conn::send);
    }

    private synchronized void wsClose(WebSocket conn) {
        User u = conn.getAttachment();
        if (u != null && online.get(u.id) == conn) online.remove(u.id);
    }

    private synchronized void wsMessage(WebSocket conn, String message) {
        User u = conn.getAttachment();
        JsonObject in = gson.fromJson(message, JsonObject.class);
        if (u == null || !"message".equals(str(in, "type"))) return;
        JsonObject out = new JsonObject();
        out.addProperty("type", "message");
        out.addProperty("fromId", u.id);
        out.addProperty("content", str(in, "content"));
        push(str(in, "toId"), out);
    }

    /** 推送给在线用户；不在线则保留，连接后送达 */
    private void push(String userId, JsonObject json) {
        WebSocket conn = online.get(userId);
        if (conn != null && conn.isOpen()) conn.send(json.toString());
        else offline.computeIfAbsent(userId, k -> new ArrayList<>()).add(json.toString());
    }

    // ── 工具方法 ──────────────────────────────────────────────────

    private User caller(String auth) {
        User u = auth != null && auth.startsWith("Bearer ") ? usersByToken.get(auth.substring(7)) : null;
        if (u == null) throw new IllegalArgumentException("登录已失效，请重新登录");
        return u;
    }

    private FriendRequest takeRequest(User me, JsonObject body) {
        FriendRequest fr = requests.get(str(body, "requestId"));
        if (fr == null || fr.to != me) throw new IllegalArgumentException("好友申请不存在");
        requests.remove(fr.id);
        return fr;
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, u);
        return token;
    }

    private static JsonObject requestJson(FriendRequest fr) {
        JsonObject j = new JsonObject();
        j.addProperty("requestId", fr.id);
        j.addProperty("fromId", fr.from.id);
        j.addProperty("fromAccount", fr.from.account);
        j.addProperty("fromNickname", fr.from.nickname);
        j.addProperty("expireDays", fr.expireDays);
        return j;
    }

    private static JsonObject contactJson(User u, LocalDateTime expireAt) {
        JsonObject j = new JsonObject();
        j.addProperty("id", u.id);
        j.addProperty("account", u.account);
        j.addProperty("nickname", u.nickname);
        j.addProperty("expireAt", expireAt.toString());
        return j;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        return r;
    }

    private static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("message", message);
        return r;
    }
}
