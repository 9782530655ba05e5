/*
 * Keeps each user's chat data in a local SQLite file with three tables: contacts, messages and
 * key/value settings. The class is a singleton, and init must run before any other call, since it
 * opens the shared connection, creates the tables and starts an hourly cleanup thread. reinit
 * closes the connection and scheduler and opens them again, so the file follows whoever is in the
 * session at that moment. Most public operations catch SQLException, print to stderr and return an
 * empty list, zero or the default. Times are stored as LocalDateTime text and compared as text in
 * SQL.
 */
package com.lorroza.util;

import com.lorroza.model.Contact;
import com.lorroza.model.Message;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DatabaseManager {

    /**
     * The path is built on every call from the current session user, so reinit after a login
     * switches files. For a user "user1" this gives ~/.lorroza/user1.db, and a null username gives
     * default.db.
     */
    private static String getDbPath() {
        String username = SessionManager.getInstance().getUsername();
        if (username == null) username = "default";
        return System.getProperty("user.home") + "/.lorroza/" + username + ".db";
    }

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static DatabaseManager instance;
    /**
     * This one connection is shared by caller threads and the cleanup thread. It stays null until
     * init runs.
     */
    private Connection conn;
    private ScheduledExecutorService scheduler;

    private DatabaseManager() {}

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) instance = new DatabaseManager();
        return instance;
    }

    /**
     * Errors while closing are ignored so that init still runs and replaces both the connection
     * and the scheduler. shutdown stops future periodic cleanup runs.
     */
    public void reinit() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
            if (scheduler != null) scheduler.shutdown();
        } catch (Exception ignored) {}
        init();
    }

    public void init() {
        try {
            // 确保 .lorroza 目录存在
            File dir = new File(System.getProperty("user.home") + "/.lorroza");
            // The SQLite driver does not create missing parent directories, so the folder has to
            // exist before the connection opens.
            if (!dir.exists()) dir.mkdirs();

            // The driver creates the database file if it is absent.
            conn = DriverManager.getConnection("jdbc:sqlite:" + getDbPath());

            // 启用WAL模式
            try (Statement st = conn.createStatement()) {
                // WAL mode lets readers go on while a write is in progress. The mode is stored in
                // the database file itself.
                st.execute("PRAGMA journal_mode=WAL");
            }

            // The tables must exist before the scheduler starts, because its first cleanup runs
            // right away.
            createTables();
            startCleanupScheduler();

        } catch (SQLException e) {
            // The error is rethrown unchecked with its cause, so callers of init and reinit get
            // the failure rather than a half-open manager.
            throw new RuntimeException("数据库初始化失败: " + e.getMessage(), e);
        }
    }

    private void createTables() throws SQLException {
        try (Statement st = conn.createStatement()) {
            // created_at gets its value from SQLite's datetime('now'). getContacts uses it for
            // ordering.
            st.execute("""
                CREATE TABLE IF NOT EXISTS contacts (
                    id          TEXT PRIMARY KEY,
                    nickname    TEXT NOT NULL,
                    account     TEXT NOT NULL,
                    avatar_color TEXT,
                    last_message TEXT,
                    expire_at   TEXT,
                    is_group    INTEGER DEFAULT 0,
                    created_at  TEXT DEFAULT (datetime('now'))
                )
            """);
            // timestamp holds LocalDateTime text. Cleanup and getMessages order and compare it as
            // a string.
            st.execute("""
                CREATE TABLE IF NOT EXISTS messages (
                    id          INTEGER PRIMARY KEY AUTOINCREMENT,
                    contact_id  TEXT NOT NULL,
                    content     TEXT NOT NULL,
                    sent_by_me  INTEGER NOT NULL,
                    timestamp   TEXT NOT NULL,
                    is_read     INTEGER DEFAULT 0
                )
            """);
            // The retention_days row seeded just after this is added with INSERT OR IGNORE, so a
            // value the user changed survives restarts.
            st.execute("""
                CREATE TABLE IF NOT EXISTS settings (
                    key   TEXT PRIMARY KEY,
                    value TEXT
                )
            """);
            // 初始化默认保留天数
            st.execute("""
                INSERT OR IGNORE INTO settings (key, value) VALUES ('retention_days', '7')
            """);
        }
    }

    // ===== 定期清理过期消息 =====
    private void startCleanupScheduler() {
        // The thread is a daemon, so it does not keep the JVM alive at exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lorroza-cleanup");
            t.setDaemon(true);
            return t;
        });
        // 启动时立即清理 + 每小时检查一次
        scheduler.scheduleAtFixedRate(this::runCleanup, 0, 1, TimeUnit.HOURS);
    }

    /**
     * With 7 retention days, a run at noon deletes every message stamped before noon seven days
     * earlier. Contacts are checked against the current time instead. Only SQLException is caught
     * here, and getRetentionDays never throws, which matters because an uncaught exception would
     * stop all later runs.
     */
    private void runCleanup() {
        try {
            int retentionDays = getRetentionDays();
            LocalDateTime cutoff = LocalDateTime.now().minusDays(retentionDays);

            // 删除过期消息
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM messages WHERE timestamp < ?")) {
                ps.setString(1, cutoff.toString());
                int deleted = ps.executeUpdate();
                if (deleted > 0) {
                    System.out.println("[清理] 已删除 " + deleted + " 条过期消息");
                }
            }

            // 删除过期联系人
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM contacts WHERE expire_at IS NOT NULL AND expire_at < ?")) {
                ps.setString(1, LocalDateTime.now().toString());
                int deleted = ps.executeUpdate();
                if (deleted > 0) {
                    System.out.println("[清理] 已删除 " + deleted + " 个过期联系人");
                }
            }

        } catch (SQLException e) {
            System.err.println("[清理] 失败: " + e.getMessage());
        }
    }

    // ==================== 消息操作 ====================

    public void saveMessage(Message msg) {
        // This runs under autocommit, so the insert and the preview update commit separately. If
        // the insert fails, the preview is left unchanged. is_read starts at 0 through the column
        // default.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO messages (contact_id, content, sent_by_me, timestamp) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, msg.getContactId());
            ps.setString(2, msg.getContent());
            ps.setInt(3, msg.isSentByMe() ? 1 : 0);
            // A null timestamp throws NullPointerException, which is not caught here and reaches
            // the caller.
            ps.setString(4, msg.getTimestamp().toString());
            ps.executeUpdate();

            // 更新联系人最后消息
            updateLastMessage(msg.getContactId(), msg.getContent());
        } catch (SQLException e) {
            System.err.println("保存消息失败: " + e.getMessage());
        }
    }

    public List<Message> getMessages(String contactId) {
        List<Message> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM (SELECT * FROM messages WHERE contact_id = ? ORDER BY timestamp DESC LIMIT 200) ORDER BY timestamp ASC")) {
            ps.setString(1, contactId);
            // Closing the PreparedStatement also closes this ResultSet.
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Message m = new Message();
                m.setId(rs.getLong("id"));
                m.setContactId(rs.getString("contact_id"));
                m.setContent(rs.getString("content"));
                m.setSentByMe(rs.getInt("sent_by_me") == 1);
                // This expects the text that saveMessage wrote with LocalDateTime.toString.
                m.setTimestamp(LocalDateTime.parse(rs.getString("timestamp")));
                list.add(m);
            }
        } catch (SQLException e) {
            System.err.println("读取消息失败: " + e.getMessage());
        }
        return list;
    }

    // 获取未读消息数
    public int getUnreadCount(String contactId) {
        // Only incoming messages count as unread, so the is_read flag on the user's own messages
        // has no effect on this number.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM messages WHERE contact_id = ? AND sent_by_me = 0 AND is_read = 0")) {
            ps.setString(1, contactId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            System.err.println("获取未读数失败: " + e.getMessage());
        }
        return 0;
    }

    // 标记所有消息为已读
    public void markAllRead(String contactId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE messages SET is_read = 1 WHERE contact_id = ? AND is_read = 0")) {
            ps.setString(1, contactId);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("标记已读失败: " + e.getMessage());
        }
    }

    /**
     * A 35-character message becomes its first 30 characters plus "...", 33 in all. Content of
     * exactly 30 characters is kept as is. If no contact has that id, nothing is updated.
     */
    private void updateLastMessage(String contactId, String content) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE contacts SET last_message = ? WHERE id = ?")) {
            // 最后消息预览最多30字
            String preview = content.length() > 30 ? content.substring(0, 30) + "..." : content;
            ps.setString(1, preview);
            ps.setString(2, contactId);
            ps.executeUpdate();
        }
    }

    // ==================== 联系人操作 ====================

    public void saveContact(Contact contact) {
        // On an id conflict, last_message and created_at are left alone, so saving a contact again
        // keeps its preview and its place in the list.
        try (PreparedStatement ps = conn.prepareStatement("""
            INSERT INTO contacts (id, nickname, account, avatar_color, expire_at, is_group)
            VALUES (?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET nickname = excluded.nickname, account = excluded.account,
                avatar_color = excluded.avatar_color, expire_at = excluded.expire_at, is_group = excluded.is_group
        """)) {
            ps.setString(1, contact.getId());
            ps.setString(2, contact.getNickname());
            ps.setString(3, contact.getAccount());
            ps.setString(4, contact.getAvatarColor());
            // A null expire_at makes the contact exempt from cleanup.
            ps.setString(5, contact.getExpireAt() != null ? contact.getExpireAt().toString() : null);
            ps.setInt(6, contact.isGroup() ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("保存联系人失败: " + e.getMessage());
        }
    }

    public List<Contact> getContacts() {
        List<Contact> list = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM contacts ORDER BY created_at DESC")) {
            while (rs.next()) {
                Contact c = new Contact();
                c.setId(rs.getString("id"));
                c.setNickname(rs.getString("nickname"));
                c.setAccount(rs.getString("account"));
                c.setAvatarColor(rs.getString("avatar_color"));
                c.setLastMessage(rs.getString("last_message"));
                c.setGroup(rs.getInt("is_group") == 1);
                String expStr = rs.getString("expire_at");
                if (expStr != null) c.setExpireAt(LocalDateTime.parse(expStr));
                list.add(c);
            }
        } catch (SQLException e) {
            System.err.println("读取联系人失败: " + e.getMessage());
        }
        return list;
    }

    // ==================== 设置操作 ====================

    public int getRetentionDays() {
        // Any failure returns the default of 7 days, including a missing row or a value that is
        // not a number.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT value FROM settings WHERE key = 'retention_days'")) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return Integer.parseInt(rs.getString("value"));
        } catch (Exception e) {
            System.err.println("读取设置失败: " + e.getMessage());
        }
        return 7;
    }

    public void setRetentionDays(int days) {
        // No range check is made. The new value takes effect at the next hourly cleanup run, not
        // immediately. With 0, that run deletes every message stamped before it.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO settings (key, value) VALUES ('retention_days', ?)")) {
            ps.setString(1, String.valueOf(days));
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("保存设置失败: " + e.getMessage());
        }
    }

    // 清除所有聊天记录
    public void clearAllMessages() {
        // The steps run in order: delete the rows, then VACUUM to shrink the file, then clear the
        // previews. If VACUUM fails, the previews are left in place.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM messages")) {
            ps.executeUpdate();
            // VACUUM 释放删除项占用的文件空间
            try (PreparedStatement vacuum = conn.prepareStatement("VACUUM")) {
                vacuum.executeUpdate();
            }
            // 同时清空联系人的最后消息
            try (PreparedStatement clearPreviews = conn.prepareStatement(
                    "UPDATE contacts SET last_message = NULL")) {
                clearPreviews.executeUpdate();
            }
            System.out.println("[清理] 已清除所有聊天记录");
        } catch (SQLException e) {
            System.err.println("清除聊天记录失败: " + e.getMessage());
        }
    }
}
