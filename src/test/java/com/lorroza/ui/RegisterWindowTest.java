/*
 * Drives LoginWindow into the register window against the stub server. An empty form is refused,
 * and a new account lands in the main window and can log in with the typed nickname. Registering
 * the same account again shows the stub's duplicate error, and the button stays usable.
 */
package com.lorroza.ui;

import com.lorroza.TestServer;
import com.lorroza.network.ApiClient;
import com.lorroza.util.SessionManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.*;

@ExtendWith(ApplicationExtension.class)
class RegisterWindowTest {

    private Stage stage;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.ensureStarted();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
        new LoginWindow(stage).show();
    }

    @Test
    void registerLandsInMainWindowAndDuplicateIsRefused(FxRobot robot) throws Exception {
        String account = "reg-" + UUID.randomUUID().toString().substring(0, 8);
        robot.clickOn("注 册 新 账 号");
        // Submitting the empty form must show the prompt asking for all three fields.
        robot.clickOn("注 册");
        assertTrue(robot.lookup("请输入账号、昵称和密码").tryQuery().isPresent());

        fill(robot, account);
        // Polls for up to 5 seconds for the main window's online label, which marks a finished
        // registration.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup("● 在线").tryQuery().isPresent());
        assertEquals(account, SessionManager.getInstance().getUsername());
        assertEquals("新朋友", ApiClient.getInstance().login(account, "pw")[1]);

        // interact runs the window creation on the JavaFX thread and reuses the same stage.
        robot.interact(() -> new RegisterWindow(stage).show());
        fill(robot, account);
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup("账号已存在").tryQuery().isPresent());
        assertFalse(robot.lookup("注 册").query().isDisabled());
    }

    private void fill(FxRobot robot, String account) {
        type(robot, "账号", account);
        type(robot, "昵称", "新朋友");
        type(robot, "密码", "pw");
        robot.clickOn("注 册");
    }

    private void type(FxRobot robot, String prompt, String text) {
        // Fields are located by their prompt text, and query takes the first match.
        Node field = robot.lookup((Node n) -> n instanceof TextInputControl t && prompt.equals(t.getPromptText())).query();
        robot.clickOn(field).write(text);
    }
}
