/*
 * Opens the settings dialog of MainWindow over a freshly reinitialised database. It checks that
 * the chosen message retention is stored and survives closing the dialog and reopening the
 * database. It also checks that clearing removes the messages of every chat.
 */
package com.lorroza.ui;

import com.lorroza.model.Contact;
import com.lorroza.model.Message;
import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import java.time.LocalDateTime;
import java.util.UUID;

import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import static org.junit.jupiter.api.Assertions.*;

@ExtendWith(ApplicationExtension.class)
class SettingsWindowTest {

    private final DatabaseManager db = DatabaseManager.getInstance();

    @Start
    void start(Stage stage) {
        SessionManager.getInstance().saveToken("t", "set-" + UUID.randomUUID(), "设置者");
        db.reinit();
        // Only c1 is a contact, while c2 has messages without one, so clearing is checked for both
        // cases.
        db.saveContact(new Contact("c1", "小明", "xiaoming", 3));
        for (String contactId : new String[]{ "c1", "c2" }) {
            Message m = new Message();
            m.setContactId(contactId);
            m.setContent("你好");
            m.setTimestamp(LocalDateTime.now());
            db.saveMessage(m);
        }
        new MainWindow(stage).show();
    }

    @Test
    void retentionChoiceIsKeptAndClearingRemovesEveryChat(FxRobot robot) {
        robot.clickOn("⚙");
        // 7 days is expected to be the default choice.
        assertTrue(option(robot, "7天").isSelected());
        robot.clickOn("30天");
        // The new choice is written to the database at once, before the dialog closes.
        assertEquals(30, db.getRetentionDays());

        // 关闭对话框并重新打开数据库（如同重启程序）
        robot.interact(() -> {
            // Runs on the JavaFX thread inside interact; orElseThrow fails the test if no settings
            // window is open.
            Window.getWindows().stream().filter(w -> w instanceof Stage s && "设置".equals(s.getTitle()))
                .findFirst().orElseThrow().hide();
            db.reinit();
        });
        robot.clickOn("⚙");
        assertTrue(option(robot, "30天").isSelected());
        assertFalse(option(robot, "7天").isSelected());

        robot.clickOn("清除所有聊天记录");
        assertTrue(robot.lookup("✓ 已清除所有聊天记录").tryQuery().isPresent());
        assertTrue(db.getMessages("c1").isEmpty());
        assertTrue(db.getMessages("c2").isEmpty());
    }

    /**
     * Finds a retention option by its exact text among all toggle buttons.
     */
    private ToggleButton option(FxRobot robot, String text) {
        return robot.lookup(".toggle-button").queryAllAs(ToggleButton.class).stream()
            .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }
}
