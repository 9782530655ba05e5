/*
 * Starts the JavaFX app and picks the first screen: a saved token leads to the database being
 * initialised and the main window shown, otherwise the login window appears. Either way, a
 * background thread then fetches the server's latest version. If that differs from the built-in
 * one and is not marked skipped, a modal dialog is shown on the FX thread, and its skip button
 * records the version. On shutdown the shared WebSocket client is closed so the JVM can exit.
 */
package com.lorroza.ui;

import com.lorroza.network.ApiClient;
import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * LorroZa JavaFX 应用：有保存的登录则直接进入主界面，否则显示登录窗口
 */
public class MainApp extends Application {

    /**
     * Compared by plain string equality with the server's value, so any difference counts as an
     * update; e.g. server "1.0.1" against "1.0.0" shows the dialog.
     */
    private static final String APP_VERSION = "1.0.0";

    public static String getAppVersion() {
        return APP_VERSION;
    }

    @Override
    public void start(Stage stage) {
        // init() runs before MainWindow is constructed; the login branch does not touch the
        // database here.
        if (SessionManager.getInstance().getSavedToken() != null) {
            DatabaseManager.getInstance().init();
            new MainWindow(stage).show();
        } else {
            new LoginWindow(stage).show();
        }
        // Runs after either window is shown, so the dialog can appear over the login window or the
        // main window.
        checkForUpdate();
    }

    // ── 更新检查 ──────────────────────────────────────────────────
    private void checkForUpdate() {
        // The network call stays off the FX thread so startup isn't blocked; the dialog is handed
        // back through Platform.runLater because JavaFX stages must be created and shown on the FX
        // thread.
        new Thread(() -> {
            try {
                String latest = ApiClient.getInstance().getLatestVersion();
                // If getLatestVersion returned null, equals would throw and the catch below would
                // treat it as a failed check.
                if (!latest.equals(getAppVersion()) && !SessionManager.getInstance().shouldSkipUpdate(latest))
                    Platform.runLater(() -> showUpdateDialog(latest));
            } catch (Exception e) {
                // Failures are only logged; the app keeps running and no dialog appears.
                System.err.println("[更新] 检查失败: " + e.getMessage());
            }
        }).start();
    }

    private void showUpdateDialog(String latest) {
        Stage dialog = new Stage();
        dialog.setTitle("发现新版本");
        // APPLICATION_MODAL blocks input to the app's other windows until this dialog closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(340); dialog.setHeight(200);
        dialog.setResizable(false);

        VBox root = new VBox(14);
        root.setStyle("-fx-background-color: #1e2025;");
        root.setPadding(new Insets(30));
        root.setAlignment(Pos.CENTER);

        Label title = new Label("发现新版本 v" + latest);
        title.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        Label sub = new Label("当前版本 v" + getAppVersion());
        sub.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 13px;");

        Button skipBtn = new Button("跳过此版本");
        skipBtn.setStyle("-fx-background-color: #2e3035; -fx-text-fill: #b9bbbe;" +
            "-fx-background-radius: 8px; -fx-padding: 8px 20px; -fx-cursor: hand;");
        // Skipping stores this version so later checks can suppress it through shouldSkipUpdate;
        // the other button only closes, leaving the version to be offered again.
        skipBtn.setOnAction(e -> {
            SessionManager.getInstance().setSkipVersion(latest);
            dialog.close();
        });
        Button closeBtn = new Button("知道了");
        closeBtn.setStyle("-fx-background-color: #5865F2; -fx-text-fill: white;" +
            "-fx-background-radius: 8px; -fx-padding: 8px 20px; -fx-cursor: hand;");
        closeBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(10, skipBtn, closeBtn);
        buttons.setAlignment(Pos.CENTER);
        root.getChildren().addAll(title, sub, buttons);

        Scene scene = new Scene(root);
        scene.setFill(Color.web("#1e2025"));
        dialog.setScene(scene);
        dialog.show();
    }

    /**
     * The null check covers runs where MainWindow's static client was never assigned.
     */
    @Override
    public void stop() {
        // WebSocket 线程不是守护线程，关闭后程序才能退出
        if (MainWindow.wsClient != null) MainWindow.wsClient.close();
    }

    /**
     * launch creates the MainApp instance and calls start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
