package com.lorroza.ui;

import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * LorroZa JavaFX 应用：有保存的登录则直接进入主界面，否则显示登录窗口
 */
public class MainApp extends Application {

    private static final String APP_VERSION = "1.0.0";

    public static String getAppVersion() {
        return APP_VERSION;
    }

    @Override
    public void start(Stage stage) {
        if (SessionManager.getInstance().getSavedToken() != null) {
            DatabaseManager.getInstance().init();
            new MainWindow(stage).show();
        } else {
            new LoginWindow(stage).show();
        }
    }

    @Override
    public void stop() {
        // WebSocket 线程不是守护线程，关闭后程序才能退出
        if (MainWindow.wsClient != null) MainWindow.wsClient.close();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
