/*
 * Exercises DatabaseManager's local storage, saving a random account and reinitialising the
 * database before each test. The tests cover message order, the 200-message history limit,
 * last-message previews and unread counts. They also cover the clean-up at reinit of messages past
 * retention and of expired contacts, and clearing all chats.
 */
package com.lorroza.util;

import com.lorroza.model.Contact;
import com.lorroza.model.Message;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseManagerTest {

    private final DatabaseManager db = DatabaseManager.getInstance();
    /**
     * One shared timestamp lets the test compare a stored time with the exact value it saved.
     */
    private final LocalDateTime now = LocalDateTime.now();

    @BeforeEach
    void freshUserDatabase() {
        SessionManager.getInstance().saveToken("t", "db-" + UUID.randomUUID(), "测试");
        db.reinit();
    }

    @Test
    void messagesComeBackInOrderWithPreviewAndUnreadCount() {
        db.saveContact(new Contact("c1", "小明", "xiaoming", 3));
        String longText = "长".repeat(40);
        // The messages are saved out of order, and getMessages is expected to return them oldest
        // first.
        save("c1", "第二条", false, now.minusMinutes(1));
        save("c1", "第一条", false, now.minusMinutes(2));
        save("c1", longText, true, now);
        save("c2", "别人的", false, now);

        List<Message> history = db.getMessages("c1");
        assertEquals(List.of("第一条", "第二条", longText), history.stream().map(Message::getContent).toList());
        assertTrue(history.get(2).isSentByMe());
        assertEquals(now, history.get(2).getTimestamp());
        // A 40-character message is previewed as its first 30 characters followed by ...
        assertEquals("长".repeat(30) + "...", db.getContacts().get(0).getLastMessage());

        // Only the two received messages in c1 count; the one sent by me does not.
        assertEquals(2, db.getUnreadCount("c1"));
        db.markAllRead("c1");
        assertEquals(0, db.getUnreadCount("c1"));
        assertEquals(1, db.getUnreadCount("c2"));
    }

    @Test
    void longConversationShowsTheNewest200() {
        // Saves 201 messages, with 第0条 the oldest at 200 minutes ago; only the newest 200 are
        // kept, so 第0条 is dropped.
        for (int i = 0; i <= 200; i++) save("c1", "第" + i + "条", false, now.minusMinutes(200 - i));

        List<Message> history = db.getMessages("c1");
        assertEquals(200, history.size());
        assertEquals("第1条", history.get(0).getContent());
        assertEquals("第200条", history.get(199).getContent());
    }

    @Test
    void initCleansMessagesPastRetentionAndExpiredContacts() throws Exception {
        db.setRetentionDays(3);
        // With retention at 3 days, the 5-day-old message should go and the 1-day-old one should
        // stay.
        save("c1", "五天前", false, now.minusDays(5));
        save("c1", "昨天", false, now.minusDays(1));
        Contact expired = new Contact("old", "过期", "old", 1);
        // This contact expired an hour ago, so reinit is expected to delete it, while new keeps
        // its one day.
        expired.setExpireAt(now.minusHours(1));
        db.saveContact(expired);
        db.saveContact(new Contact("new", "有效", "new", 1));

        db.reinit();
        // Polls up to 50 times at 100 ms each, for at most about 5 seconds, until clean-up leaves
        // one message.
        for (int i = 0; i < 50 && db.getMessages("c1").size() > 1; i++) Thread.sleep(100);

        assertEquals(List.of("昨天"), db.getMessages("c1").stream().map(Message::getContent).toList());
        assertEquals(List.of("new"), db.getContacts().stream().map(Contact::getId).toList());
        // The retention setting itself survives reinit.
        assertEquals(3, db.getRetentionDays());
    }

    @Test
    void clearAllMessagesEmptiesEveryChatAndPreview() {
        db.saveContact(new Contact("c1", "小明", "xiaoming", 3));
        save("c1", "你好", true, now);
        save("c2", "在吗", false, now);

        db.clearAllMessages();

        assertTrue(db.getMessages("c1").isEmpty());
        assertTrue(db.getMessages("c2").isEmpty());
        // Clearing also resets the contact's preview to null.
        assertNull(db.getContacts().get(0).getLastMessage());
    }

    private void save(String contactId, String content, boolean sentByMe, LocalDateTime time) {
        Message m = new Message();
        m.setContactId(contactId);
        m.setContent(content);
        m.setSentByMe(sentByMe);
        m.setTimestamp(time);
        db.saveMessage(m);
    }
}
