/*
 * Launches MainApp several times against the stub server, restarted at different versions, and
 * checks which launches show the new-version notice. After a version is skipped, the next launch
 * at that version is silent. A newer version shows the notice again, and the app's own version
 * shows none.
 */
package com.lorroza.ui;

import com.lorroza.TestServer;
import com.lorroza.util.SessionManager;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.*;

class MainAppUpdateTest {

    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void primaryStage() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    @Test
    void noticeShowsForNewerVersionsUntilSkipped() throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.clearSession();
        // Clearing the session and the skip version keeps earlier runs from hiding the notice.
        session.setSkipVersion("");

        TestServer.start("2.0.0");
        assertEquals("发现新版本 v2.0.0", startAndWaitForNotice().orElseThrow());
        robot.clickOn("跳过此版本");
        assertTrue(session.shouldSkipUpdate("2.0.0"));
        assertTrue(startAndWaitForNotice().isEmpty());

        TestServer.start("3.0.0");
        assertEquals("发现新版本 v3.0.0", startAndWaitForNotice().orElseThrow());
        robot.clickOn("知道了");

        TestServer.start(MainApp.getAppVersion());
        assertTrue(startAndWaitForNotice().isEmpty());
    }

    /** 启动程序，等待更新提示出现（最多 2 秒），返回其标题 */
    private Optional<String> startAndWaitForNotice() throws Exception {
        Application app = FxToolkit.setupApplication(MainApp.class);
        try {
            // A timeout throws and is read as no notice; cleanupApplication runs on both paths
            // before the title label is looked up.
            WaitForAsyncUtils.waitFor(2, TimeUnit.SECONDS, () -> notice() != null);
        } catch (Exception timeout) {
            return Optional.empty();
        } finally {
            FxToolkit.cleanupApplication(app);
        }
        return robot.lookup(".label").queryAllAs(javafx.scene.control.Label.class).stream()
            .map(javafx.scene.control.Label::getText).filter(t -> t.startsWith("发现新版本")).findFirst();
    }

    /**
     * Window.getWindows lists only windows that are showing, so a closed notice gives null.
     */
    private static Window notice() {
        return Window.getWindows().stream()
            .filter(w -> w instanceof Stage s && "发现新版本".equals(s.getTitle())).findFirst().orElse(null);
    }
}
