/*
 * Builds a modal dialog in which the user types another account and picks a lifetime of one, three
 * or seven days for a temporary friendship, then sends a friend request through the shared
 * ApiClient. Each call to show creates a fresh Stage and fresh controls, so nothing typed is kept
 * between openings. The network call runs on a plain background thread, and every later change to
 * the controls is posted back to the JavaFX thread with Platform.runLater.
 */
package com.lorroza.ui;

import com.lorroza.network.ApiClient;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 添加临时好友窗口
 */
public class AddFriendWindow {

    private final MainWindow mainWindow;
    /**
     * Replaced on every show call, so it refers to the most recently opened dialog.
     */
    private Stage dialog;

    public AddFriendWindow(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    public void show() {
        dialog = new Stage();
        dialog.setTitle("添加临时好友");
        // APPLICATION_MODAL blocks input to every other window of the app until this dialog is
        // closed.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(400);
        dialog.setHeight(360);
        dialog.setResizable(false);

        VBox root = new VBox(16);
        root.setStyle("-fx-background-color: #1e2025;");
        root.setPadding(new Insets(30));

        Label title = new Label("添加临时好友");
        title.setStyle("-fx-text-fill: white; -fx-font-size: 20px; -fx-font-weight: bold;");

        Label sub = new Label("申请发送后需对方同意，好友时效到期后自动清除");
        sub.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 12px;");
        sub.setWrapText(true);

        // 账号输入
        TextField accountField = new TextField();
        accountField.setPromptText("输入对方账号");
        accountField.setStyle(
            "-fx-background-color: #2b2d31; -fx-text-fill: white;" +
            "-fx-prompt-text-fill: #6d7280; -fx-border-color: #3a3d44;" +
            "-fx-border-radius: 8px; -fx-background-radius: 8px;" +
            "-fx-padding: 11px 14px; -fx-font-size: 14px;"
        );

        // 时效选择
        Label expireLabel = new Label("临时好友时效");
        expireLabel.setStyle("-fx-text-fill: #b9bbbe; -fx-font-size: 13px;");

        ToggleGroup group = new ToggleGroup();
        HBox expireOptions = new HBox(10);
        // The labels and day counts are parallel arrays read by the same index, so the two must
        // keep the same length and order.
        String[] options = { "1天", "3天", "7天" };
        int[] days = { 1, 3, 7 };
        for (int i = 0; i < options.length; i++) {
            ToggleButton btn = new ToggleButton(options[i]);
            btn.setToggleGroup(group);
            btn.setUserData(days[i]); // 存储实际天数值
            btn.setStyle(
                "-fx-background-color: #2b2d31; -fx-text-fill: #b9bbbe;" +
                "-fx-background-radius: 8px; -fx-border-color: #3a3d44;" +
                "-fx-border-radius: 8px; -fx-padding: 8px 18px; -fx-cursor: hand;"
            );
            // The whole inline style is swapped on each selection change because setStyle replaces
            // the style string rather than merging it; the selected and plain styles differ only
            // in colours.
            btn.selectedProperty().addListener((obs, o, selected) -> {
                if (selected) {
                    btn.setStyle(
                        "-fx-background-color: #5865F2; -fx-text-fill: white;" +
                        "-fx-background-radius: 8px; -fx-border-color: #5865F2;" +
                        "-fx-border-radius: 8px; -fx-padding: 8px 18px; -fx-cursor: hand;"
                    );
                } else {
                    btn.setStyle(
                        "-fx-background-color: #2b2d31; -fx-text-fill: #b9bbbe;" +
                        "-fx-background-radius: 8px; -fx-border-color: #3a3d44;" +
                        "-fx-border-radius: 8px; -fx-padding: 8px 18px; -fx-cursor: hand;"
                    );
                }
            });
            if (i == 1) btn.setSelected(true); // 默认3天
            expireOptions.getChildren().add(btn);
        }

        Label errorLabel = new Label("");
        errorLabel.setStyle("-fx-text-fill: #ed4245; -fx-font-size: 12px;");

        Button sendBtn = new Button("发送申请");
        sendBtn.setMaxWidth(Double.MAX_VALUE);
        sendBtn.setStyle(
            "-fx-background-color: #5865F2; -fx-text-fill: white;" +
            "-fx-font-size: 15px; -fx-font-weight: bold;" +
            "-fx-background-radius: 8px; -fx-padding: 11px; -fx-cursor: hand;"
        );

        sendBtn.setOnAction(e -> {
            String account = accountField.getText().trim();
            // Trimming first means an entry of only spaces is rejected too, and the method returns
            // before the button is disabled, so the user can correct it and press again.
            if (account.isEmpty()) { errorLabel.setText("请输入对方账号"); return; }

            // 取当前选中的时效
            Toggle selected = group.getSelectedToggle();
            // A ToggleButton in a ToggleGroup can be unselected by clicking it again, leaving no
            // selected toggle, and the fallback of 3 covers that case; choosing "7天" gives
            // userData 7, unboxed here to 7.
            int expireDays = selected != null ? (int) selected.getUserData() : 3;

            // Disabling the button before the thread starts stops a second click from sending a
            // duplicate request while the first is still running.
            sendBtn.setDisable(true);
            sendBtn.setText("发送中...");
            errorLabel.setText("");

            new Thread(() -> {
                try {
                    // Any exception from the request lands in the catch below, whose message is
                    // shown after the "发送失败：" prefix.
                    ApiClient.getInstance().sendFriendRequest(account, expireDays);
                    Platform.runLater(() -> {
                        errorLabel.setStyle("-fx-text-fill: #3ba55d; -fx-font-size: 12px;");
                        errorLabel.setText("✓ 申请已发送，等待对方同意");
                        // On success the button stays disabled with new text, so the same dialog
                        // cannot send the request again.
                        sendBtn.setDisable(true);
                        sendBtn.setText("已发送");
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        // The colour is set back to red explicitly because the same label is
                        // turned green on success.
                        errorLabel.setStyle("-fx-text-fill: #ed4245; -fx-font-size: 12px;");
                        errorLabel.setText("发送失败：" + ex.getMessage());
                        // Only the failure path re-enables the button, restoring its original text
                        // so the user can retry.
                        sendBtn.setDisable(false);
                        sendBtn.setText("发送申请");
                    });
                }
            }).start();
        });

        root.getChildren().addAll(title, sub, accountField, expireLabel, expireOptions, errorLabel, sendBtn);

        Scene scene = new Scene(root);
        scene.setFill(Color.web("#1e2025"));
        dialog.setScene(scene);
        dialog.show();
    }
}
