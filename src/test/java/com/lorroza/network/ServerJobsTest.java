/*
 * Runs ApiClient and LorroZaWebSocketClient against the stub server, which is started once for the
 * class, and each test registers fresh users over HTTP. A User's act() stores its token in the
 * shared SessionManager ahead of the api calls made for that user. connect() sends every socket
 * callback into one queue, and next() reads that queue with a 5-second wait. Each test pairs an
 * HTTP action by one user with the push that another user receives.
 */
package com.lorroza.network;

import com.google.gson.JsonObject;
import com.lorroza.TestServer;
import com.lorroza.model.Contact;
import com.lorroza.model.Message;
import com.lorroza.util.SessionManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ApiClient 与 LorroZaWebSocketClient 对接 stubs/ 中的聊天服务器替身
 */
class ServerJobsTest {

    private final ApiClient api = ApiClient.getInstance();
    private final List<LorroZaWebSocketClient> clients = new ArrayList<>();

    /** 一个已注册的用户及其 WebSocket 收到的推送 */
    private class User {
        /**
         * A random suffix keeps accounts unique, because the stub keeps users for the whole run
         * and refuses an account that is already registered.
         */
        final String account = "u-" + UUID.randomUUID().toString().substring(0, 8);
        final String token;
        /**
         * Receives Message objects, JsonObject friend pushes and the string banned; callers cast
         * what next() returns to the type they expect.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        LorroZaWebSocketClient ws;

        User() throws Exception {
            token = api.register(account, "pw", "昵称" + account)[0];
        }

        User act() {
            SessionManager.getInstance().saveToken(token, account, "昵称" + account);
            return this;
        }

        User connect() throws Exception {
            ws = new LorroZaWebSocketClient(token);
            ws.setOnMessageReceived(events::add);
            ws.setOnFriendRequest(json -> events.add(json));
            ws.setOnFriendAccepted(json -> events.add(json));
            ws.setOnFriendRejected(json -> events.add(json));
            ws.setOnBanned(() -> events.add("banned"));
            clients.add(ws);
            // Fails the test if the handshake takes more than 5 seconds; the stub closes any
            // socket whose token it does not know.
            assertTrue(ws.connectBlocking(5, TimeUnit.SECONDS));
            return this;
        }

        Object next() throws InterruptedException {
            Object e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "没有收到推送");
            return e;
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.ensureStarted();
    }

    @AfterEach
    void closeClients() throws InterruptedException {
        for (LorroZaWebSocketClient c : clients) c.closeBlocking();
    }

    @Test
    void registerThenLoginAndRefusals() throws Exception {
        User u = new User();
        String[] login = api.login(u.account, "pw");
        assertNotNull(login[0]);
        assertEquals("昵称" + u.account, login[1]);

        // The stub reports a wrong password and a taken account with these texts.
        assertEquals("账号或密码错误", assertThrows(Exception.class, () -> api.login(u.account, "错")).getMessage());
        assertEquals("账号已存在", assertThrows(Exception.class, () -> api.register(u.account, "pw", "x")).getMessage());
    }

    @Test
    void friendRequestIsPushedPendingAndAccepted() throws Exception {
        User a = new User().connect();
        User b = new User().connect();

        a.act();
        api.sendFriendRequest(b.account, 7);
        // The stub pushes a new request only to a target that is online, so b connects before the
        // request is sent.
        JsonObject push = (JsonObject) b.next();
        assertEquals(a.account, push.get("fromAccount").getAsString());

        b.act();
        List<Map<String, Object>> pending = api.getPendingFriendRequests();
        assertEquals(1, pending.size());
        assertEquals(push.get("requestId").getAsString(), pending.get(0).get("requestId"));
        assertEquals(7, pending.get(0).get("expireDays"));

        Contact contact = api.acceptFriendRequest((String) pending.get(0).get("requestId"));
        assertEquals(a.account, contact.getAccount());
        // The stub sets expireAt to now plus the 7 requested days, and the contact is expected to
        // read 6 days left.
        assertEquals("剩余6天", contact.getExpiryText());
        assertTrue(api.getPendingFriendRequests().isEmpty());

        JsonObject accepted = ((JsonObject) a.next()).getAsJsonObject("contact");
        assertEquals(b.account, accepted.get("account").getAsString());
        // Both values are a's user id: the push carries the requester's id, and accept returns the
        // requester as the contact.
        assertEquals(push.get("fromId").getAsString(), contact.getId());
    }

    @Test
    void rejectedRequestNotifiesRequester() throws Exception {
        User a = new User().connect();
        User b = new User();

        a.act();
        // The stub refuses a request to oneself and a request to an unknown account.
        assertThrows(Exception.class, () -> api.sendFriendRequest(a.account, 1));
        assertThrows(Exception.class, () -> api.sendFriendRequest("nobody-" + UUID.randomUUID(), 1));
        // b is offline, so no push is sent, and b finds the request in its pending list instead.
        api.sendFriendRequest(b.account, 1);

        b.act();
        api.rejectFriendRequest((String) api.getPendingFriendRequests().get(0).get("requestId"));
        assertEquals("friendRejected", ((JsonObject) a.next()).get("type").getAsString());
        assertTrue(api.getPendingFriendRequests().isEmpty());
    }

    @Test
    void messagesReachTheOtherClientAndWaitWhileOffline() throws Exception {
        User a = new User().connect();
        User b = new User();
        a.act();
        api.sendFriendRequest(b.account, 3);
        b.act();
        // aId comes from accept, which returns requester a; bId comes from a's friendAccepted
        // push, which carries b as the contact.
        String aId = api.acceptFriendRequest((String) api.getPendingFriendRequests().get(0).get("requestId")).getId();
        String bId = ((JsonObject) a.next()).getAsJsonObject("contact").get("id").getAsString();

        // The stub queues this message for the offline b and sends it when b's socket opens.
        a.ws.sendMessage(bId, "离线时发的");  // b 尚未连接
        b.connect();
        Message received = (Message) b.next();
        assertEquals(aId, received.getContactId());
        assertEquals("离线时发的", received.getContent());
        assertFalse(received.isSentByMe());

        b.ws.sendMessage(aId, "你好");
        assertEquals("你好", ((Message) a.next()).getContent());
    }

    @Test
    void bannedAccountIsPushedAndRefused() throws Exception {
        User a = new User().connect();
        // The ban call needs no Authorization header; the stub flags the account and pushes a
        // banned event to its socket.
        HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(System.getProperty("lorroza.server") + "/api/admin/ban"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"account\":\"" + a.account + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode());
        assertEquals("banned", a.next());
        // The stub checks the password before the ban flag, so the correct password is needed to
        // reach the ban message.
        assertEquals("账号已被封禁", assertThrows(Exception.class, () -> api.login(a.account, "pw")).getMessage());
    }
}
