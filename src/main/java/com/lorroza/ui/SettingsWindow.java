/*
 * Opens a modal settings dialog tied to the DatabaseManager singleton. Four toggle buttons in one
 * group show and change the chat retention period, and each writes its day count to the database
 * as soon as it becomes selected. A separate button deletes all stored messages immediately and
 * reports this in a label. Each show() builds a new dialog and reads the current retention when it
 * opens.
 */
package com.lorroza.ui;

import com.lorroza.util.DatabaseManager;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 设置窗口：聊天记录保留天数、清除聊天记录
 */
public class SettingsWindow {

    /**
     * Shared shape and padding appended to both colour variants, so selected and unselected
     * options differ only in colour.
     */
    private static final String OPTION_STYLE =
        "-fx-background-radius: 8px; -fx-border-radius: 8px; -fx-padding: 8px 18px; -fx-cursor: hand;";
    private static final String OPTION_OFF =
        "-fx-background-color: #2b2d31; -fx-text-fill: #b9bbbe; -fx-border-color: #3a3d44;" + OPTION_STYLE;
    private static final String OPTION_ON =
        "-fx-background-color: #5865F2; -fx-text-fill: white; -fx-border-color: #5865F2;" + OPTION_STYLE;

    public void show() {
        Stage dialog = new Stage();
        dialog.setTitle("设置");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setWidth(400);
        dialog.setHeight(340);
        dialog.setResizable(false);

        VBox root = new VBox(16);
        root.setStyle("-fx-background-color: #1e2025;");
        root.setPadding(new Insets(30));

        Label title = new Label("设置");
        title.setStyle("-fx-text-fill: white; -fx-font-size: 20px; -fx-font-weight: bold;");

        // ── 聊天记录保留天数 ──
        Label retentionLabel = new Label("聊天记录保留天数");
        retentionLabel.setStyle("-fx-text-fill: #b9bbbe; -fx-font-size: 13px;");

        DatabaseManager db = DatabaseManager.getInstance();
        int current = db.getRetentionDays();
        ToggleGroup group = new ToggleGroup();
        HBox retentionOptions = new HBox(10);
        // Fixed choices; if the stored retention matches none of them, e.g. 14, no button starts
        // selected.
        for (int day : new int[]{ 1, 3, 7, 30 }) {
            ToggleButton btn = new ToggleButton(day + "天");
            btn.setToggleGroup(group);
            btn.setStyle(OPTION_OFF);
            // Restyles on every change but writes only on selection; deselecting the previous
            // option just restyles it, and clicking the selected one again clears the group
            // without writing anything.
            btn.selectedProperty().addListener((obs, o, selected) -> {
                btn.setStyle(selected ? OPTION_ON : OPTION_OFF);
                if (selected) db.setRetentionDays(day);
            });
            // Set after the listener is attached so the initial choice gets OPTION_ON; for the
            // matching day this also writes the current value back to the database once on open.
            btn.setSelected(day == current);
            retentionOptions.getChildren().add(btn);
        }

        // ── 清除聊天记录 ──
        Label resultLabel = new Label("");
        resultLabel.setStyle("-fx-text-fill: #3ba55d; -fx-font-size: 12px;");

        Button clearBtn = new Button("清除所有聊天记录");
        clearBtn.setMaxWidth(Double.MAX_VALUE);
        clearBtn.setStyle(
            "-fx-background-color: #ed4245; -fx-text-fill: white;" +
            "-fx-font-size: 15px; -fx-font-weight: bold;" +
            "-fx-background-radius: 8px; -fx-padding: 11px; -fx-cursor: hand;"
        );
        // Deletes on the FX thread with no confirmation step; resultLabel starts empty and only
        // gets text here.
        clearBtn.setOnAction(e -> {
            db.clearAllMessages();
            resultLabel.setText("✓ 已清除所有聊天记录");
        });

        root.getChildren().addAll(title, retentionLabel, retentionOptions, clearBtn, resultLabel);

        Scene scene = new Scene(root);
        scene.setFill(Color.web("#1e2025"));
        dialog.setScene(scene);
        dialog.show();
    }
}
