/*
 * Keeps a WebSocket connection to the chat server open for the logged-in user, turning each
 * incoming JSON frame into a call to a registered callback chosen by its "type" field. Chat frames
 * become Message objects, friend-request events pass their raw JSON through, and a ban event runs
 * a Runnable. Callbacks are set through setters before or after connecting, and sendMessage writes
 * outgoing chat frames. connect() is overridden to run the library's connect on a separate thread.
 */
package com.lorroza.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorroza.model.Message;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class LorroZaWebSocketClient extends WebSocketClient {

    /**
     * Read once from the "lorroza.ws" system property when the class loads.
     */
    private static final String WS_URL = System.getProperty("lorroza.ws", "wss://chat-server.example/ws");

    private final Gson gson = new Gson();
    /**
     * Each callback is optional; while one is null, events of its type are silently dropped.
     */
    private Consumer<Message>     onMessageReceived;
    private Consumer<JsonObject>  onFriendRequest;    // 收到好友申请
    private Consumer<JsonObject>  onFriendAccepted;   // 对方已同意
    private Consumer<JsonObject>  onFriendRejected;   // 对方已拒绝
    private Runnable              onBanned;           // 被封禁

    public LorroZaWebSocketClient(String token) {
        // The token travels as the "token" query parameter of the URL; no connection is made until
        // connect() is called.
        super(URI.create(WS_URL + "?token=" + token));
    }

    // ── 回调注册 ──────────────────────────────────────────────────

    public void setOnMessageReceived(Consumer<Message> callback) {
        this.onMessageReceived = callback;
    }

    public void setOnFriendRequest(Consumer<JsonObject> callback) {
        this.onFriendRequest = callback;
    }

    public void setOnFriendAccepted(Consumer<JsonObject> callback) {
        this.onFriendAccepted = callback;
    }

    public void setOnFriendRejected(Consumer<JsonObject> callback) {
        this.onFriendRejected = callback;
    }

    public void setOnBanned(Runnable callback) {
        this.onBanned = callback;
    }

    // ── WebSocket 事件 ────────────────────────────────────────────

    @Override
    public void onOpen(ServerHandshake handshake) {
        System.out.println("[WebSocket] 已连接到服务器");
    }

    @Override
    public void onMessage(String data) {
        try {
            JsonObject json = gson.fromJson(data, JsonObject.class);
            // A frame without "type" throws here and is caught below, so it is logged and ignored.
            String type = json.get("type").getAsString();

            switch (type) {
                case "message" -> {
                    // Incoming chat frames map "fromId" to the contact id; the timestamp is the
                    // local time of receipt, not a time taken from the frame.
                    Message msg = new Message();
                    msg.setContactId(json.get("fromId").getAsString());
                    msg.setContent(json.get("content").getAsString());
                    msg.setSentByMe(false);
                    msg.setTimestamp(LocalDateTime.now());
                    if (onMessageReceived != null) onMessageReceived.accept(msg);
                }
                case "friendRequest" -> {
                    // Friend events hand the whole parsed frame to the callback, which must read
                    // its own fields.
                    if (onFriendRequest != null) onFriendRequest.accept(json);
                }
                case "friendAccepted" -> {
                    if (onFriendAccepted != null) onFriendAccepted.accept(json);
                }
                case "friendRejected" -> {
                    if (onFriendRejected != null) onFriendRejected.accept(json);
                }
                case "banned" -> {
                    if (onBanned != null) onBanned.run();
                }
                default -> System.out.println("[WebSocket] 未知消息类型: " + type);
            }
        } catch (Exception e) {
            // Callbacks run inside this try on the socket's receiving thread, so an exception
            // thrown by a callback is logged here as a parse failure and does not close the
            // connection.
            System.err.println("[WebSocket] 消息解析失败: " + e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("[WebSocket] 连接断开: " + reason);
    }

    @Override
    public void onError(Exception ex) {
        System.err.println("[WebSocket] 错误: " + ex.getMessage());
    }

    // ── 发送方法 ──────────────────────────────────────────────────

    public void sendMessage(String toContactId, String content) {
        // When the socket is not open the message is dropped without error and nothing is queued
        // for later.
        if (!isOpen()) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "message");
        msg.addProperty("toId", toContactId);
        msg.addProperty("content", content);
        send(msg.toString());
    }

    // ── 后台线程连接 ──────────────────────────────────────────────

    @Override
    public void connect() {
        // Returns as soon as the thread named "lorroza-websocket" starts; exceptions from
        // super.connect() are only logged, so callers cannot detect them.
        new Thread(() -> {
            try {
                super.connect();
            } catch (Exception e) {
                System.err.println("[WebSocket] 连接失败: " + e.getMessage());
            }
        }, "lorroza-websocket").start();
    }
}
