/*
 * Shows MainWindow for a session with token t and three locally saved contacts. It then types into
 * the search box and the message box through TestFX, checking which contacts stay visible and that
 * an unsent message stays in the box.
 */
package com.lorroza.ui;

import com.lorroza.model.Contact;
import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import java.util.UUID;

import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import static org.junit.jupiter.api.Assertions.*;

@ExtendWith(ApplicationExtension.class)
class MainWindowTest {

    @Start
    void start(Stage stage) {
        SessionManager.getInstance().saveToken("t", "search-" + UUID.randomUUID(), "搜索者");
        DatabaseManager db = DatabaseManager.getInstance();
        db.reinit();
        db.saveContact(new Contact("1", "Alice", "alice01", 3));
        db.saveContact(new Contact("2", "Bob", "bob02", 3));
        db.saveContact(new Contact("3", "小卡", "carol03", 3));
        new MainWindow(stage).show();
    }

    @Test
    void typingNarrowsContactsByNicknameOrAccount(FxRobot robot) {
        // LIC matches only Alice, so the filter is expected to ignore case.
        robot.clickOn("🔍  搜索").write("LIC");
        assertShown(robot, true, false, false);

        // carol matches only 小卡's account carol03 and no nickname.
        robot.eraseText(3).write("carol");
        assertShown(robot, false, false, true);

        // With the box empty, all three contacts show again.
        robot.eraseText(5);
        assertShown(robot, true, true, true);
    }

    @Test
    void sendingWhileDisconnectedKeepsTheTextAndStoresNothing(FxRobot robot) {
        robot.clickOn("Alice").write("在吗").type(KeyCode.ENTER);

        assertEquals("在吗", robot.lookup(".text-area").queryAs(TextArea.class).getText());
        // Nothing is stored for contact 1 when the send does not go out.
        assertTrue(DatabaseManager.getInstance().getMessages("1").isEmpty());
    }

    /**
     * shown gives the expected visibility of Alice, Bob and 小卡, in that order.
     */
    private void assertShown(FxRobot robot, boolean... shown) {
        String[] names = { "Alice", "Bob", "小卡" };
        for (int i = 0; i < names.length; i++)
            assertEquals(shown[i], robot.lookup(names[i]).tryQuery().isPresent(), names[i]);
    }
}
