/*
 * Wraps the chat server's HTTP API for login, registration, friend requests and the version check,
 * using one shared OkHttp client and Gson for JSON. Most calls build a JSON body and send it
 * through post(), then read the reply's "success" flag and throw the server's "message" as an
 * Exception when it is false. Calls that need a user take the bearer token from SessionManager, so
 * they assume a login has already stored one. Network failures are rewritten into one generic
 * Chinese "check your network" message.
 */
package com.lorroza.network;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorroza.model.Contact;
import com.lorroza.util.SessionManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    /**
     * Read once, when the class loads, from the "lorroza.server" system property, so setting the
     * property later has no effect; every request URL is this prefix plus a path starting with
     * "/".
     */
    private static final String BASE_URL = System.getProperty("lorroza.server", "https://chat-server.example");

    private static ApiClient instance;
    private final OkHttpClient http;
    private final Gson gson = new Gson();

    private ApiClient() {
        // Connecting gives up after 10 seconds and waiting for response data after 15; such
        // failures surface as exceptions whose messages the catch blocks scan.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazily creates the single instance; synchronized so two threads calling at the same moment
     * still share one instance and one OkHttpClient.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    // ── 认证 ──────────────────────────────────────────────────────

    /**
     * 登录，返回 [token, nickname]
     */
    public String[] login(String account, String password) throws Exception {
        // No token is sent; because post() also returns 400 bodies, a rejected login still reaches
        // the success check and the server's message becomes the exception text.
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        body.addProperty("password", password);

        String responseJson = post("/api/auth/login", body.toString(), null);
        JsonObject response = gson.fromJson(responseJson, JsonObject.class);

        if (!response.get("success").getAsBoolean()) {
            throw new Exception(response.get("message").getAsString());
        }

        // Index 0 is the token and index 1 the nickname as the server returned it; a missing field
        // makes get() return null and the call throws NullPointerException.
        String token = response.get("token").getAsString();
        String nickname = response.get("nickname").getAsString();
        return new String[]{token, nickname};
    }

    /**
     * 注册，返回 [token, nickname]
     */
    public String[] register(String account, String password, String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        body.addProperty("password", password);
        body.addProperty("nickname", nickname);

        String responseJson = post("/api/auth/register", body.toString(), null);
        JsonObject response = gson.fromJson(responseJson, JsonObject.class);

        if (!response.get("success").getAsBoolean()) {
            throw new Exception(response.get("message").getAsString());
        }

        // Unlike login(), the nickname in the result is the caller's argument, not a value read
        // from the response.
        String token = response.get("token").getAsString();
        return new String[]{token, nickname};
    }

    // ── 好友 ──────────────────────────────────────────────────────

    /**
     * 发送好友申请
     * @param targetAccount 对方账号
     * @param expireDays 对方联系人过期天数
     */
    public void sendFriendRequest(String targetAccount, int expireDays) throws Exception {
        // If no token is stored, post() receives null and sends the request without an
        // Authorization header.
        String token = SessionManager.getInstance().getToken();

        JsonObject body = new JsonObject();
        body.addProperty("targetAccount", targetAccount);
        body.addProperty("expireDays", expireDays);

        String responseJson = post("/api/friends/request", body.toString(), token);
        JsonObject response = gson.fromJson(responseJson, JsonObject.class);

        if (!response.get("success").getAsBoolean()) {
            throw new Exception(response.get("message").getAsString());
        }
    }

    /**
     * 同意好友申请
     */
    public Contact acceptFriendRequest(String requestId) throws Exception {
        String token = SessionManager.getInstance().getToken();

        JsonObject body = new JsonObject();
        body.addProperty("requestId", requestId);

        String responseJson = post("/api/friends/accept", body.toString(), token);
        JsonObject response = gson.fromJson(responseJson, JsonObject.class);

        if (!response.get("success").getAsBoolean()) {
            throw new Exception(response.get("message").getAsString());
        }

        // The new contact comes from the "contact" object; if it is absent, getAsJsonObject
        // returns null and parseContact fails.
        return parseContact(response.getAsJsonObject("contact"));
    }

    /**
     * 拒绝好友申请
     */
    public void rejectFriendRequest(String requestId) throws Exception {
        String token = SessionManager.getInstance().getToken();

        JsonObject body = new JsonObject();
        body.addProperty("requestId", requestId);

        String responseJson = post("/api/friends/reject", body.toString(), token);
        JsonObject response = gson.fromJson(responseJson, JsonObject.class);

        if (!response.get("success").getAsBoolean()) {
            throw new Exception(response.get("message").getAsString());
        }
    }

    /**
     * 获取待处理的好友申请列表
     */
    public List<Map<String, Object>> getPendingFriendRequests() throws Exception {
        String token = SessionManager.getInstance().getToken();

        // Built directly instead of through post(), so the status code is never checked and any
        // body, including an error reply, is parsed as JSON.
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/friends/pending")
                .addHeader("Authorization", "Bearer " + token)
                .get()
                .build();

        try (Response response = http.newCall(request).execute()) {
            if (response.body() == null) throw new Exception("服务器无响应");
            String body = response.body().string();

            JsonObject json = gson.fromJson(body, JsonObject.class);

            if (!json.get("success").getAsBoolean()) {
                throw new Exception(json.get("message").getAsString());
            }

            List<Map<String, Object>> result = new ArrayList<>();
            JsonArray arr = json.getAsJsonArray("requests");

            // Each request becomes a map whose "expireDays" holds an Integer and whose other
            // values are Strings; an empty array yields an empty list.
            for (JsonElement el : arr) {
                JsonObject item = el.getAsJsonObject();
                Map<String, Object> map = new HashMap<>();
                map.put("requestId", item.get("requestId").getAsString());
                map.put("fromId", item.get("fromId").getAsString());
                map.put("fromAccount", item.get("fromAccount").getAsString());
                map.put("fromNickname", item.get("fromNickname").getAsString());
                map.put("expireDays", item.get("expireDays").getAsInt());
                result.add(map);
            }

            return result;
        } catch (Exception e) {
            // Exceptions thrown inside the try, including the server's own message, also land
            // here; any whose text contains "Failed to connect" or "timeout" is replaced by the
            // network message, and all others are rethrown unchanged.
            String msg = e.getMessage();
            if (msg != null && (msg.contains("Failed to connect") || msg.contains("timeout")))
                throw new Exception("连接超时，请检查网络");
            throw e;
        }
    }

    // ── 版本 ──────────────────────────────────────────────────────

    /**
     * 获取服务端最新版本号
     */
    public String getLatestVersion() throws Exception {
        // Sends no token and checks no status; any failure, such as a missing body or a missing
        // "version" field, becomes the same generic exception and its cause is dropped.
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/admin/version")
                .build();

        try (Response response = http.newCall(request).execute()) {
            String body = response.body().string();
            JsonObject json = gson.fromJson(body, JsonObject.class);
            return json.get("version").getAsString();
        } catch (Exception e) {
            throw new Exception("获取版本失败");
        }
    }

    // ── 工具方法 ──────────────────────────────────────────────────

    private Contact parseContact(JsonObject data) {
        Contact contact = new Contact();
        contact.setId(data.get("id").getAsString());
        contact.setAccount(data.get("account").getAsString());
        contact.setNickname(data.get("nickname").getAsString());
        // expireAt must be an ISO local date-time such as yyyy-MM-ddTHH:mm:ss with no zone offset,
        // or LocalDateTime.parse throws DateTimeParseException.
        contact.setExpireAt(LocalDateTime.parse(data.get("expireAt").getAsString()));

        // The colour is chosen from the id's hash, so a contact keeps the same colour every time;
        // for id "a" the hash is 97 and 97 % 5 = 2, giving "#faa61a".
        String[] colors = {"#5865F2", "#3ba55d", "#faa61a", "#ed4245", "#eb459e"};
        contact.setAvatarColor(colors[Math.abs(contact.getId().hashCode()) % colors.length]);
        return contact;
    }

    private String post(String path, String json, String token) throws Exception {
        RequestBody body = RequestBody.create(json, MediaType.get("application/json"));
        Request.Builder builder = new Request.Builder()
                .url(BASE_URL + path)
                .post(body);

        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token);
        }

        try (Response response = http.newCall(builder.build()).execute()) {
            if (response.body() == null) throw new Exception("服务器无响应");
            String responseBody = response.body().string();
            // A 400 reply is returned as normal so callers can read its success and message
            // fields; any other non-2xx code throws, for example 500 gives "服务器错误: 500".
            if (!response.isSuccessful() && response.code() != 400) {
                throw new Exception("服务器错误: " + response.code());
            }
            return responseBody;
        } catch (Exception e) {
            // Also catches the exceptions thrown just above; only messages containing one of these
            // four substrings are turned into the network message, and the match is
            // case-sensitive.
            String msg = e.getMessage();
            if (msg != null && (msg.contains("Failed to connect") || msg.contains("Connect") || msg.contains("timeout") || msg.contains("Unable to resolve")))
                throw new Exception("连接超时，请检查网络");
            throw e;
        }
    }
}
