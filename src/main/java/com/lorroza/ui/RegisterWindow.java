/*
 * Builds the registration form into the given Stage, replacing its current scene, and reuses
 * LoginWindow's field factories, button styles and error display. Submitting first checks the
 * three trimmed fields locally, then calls register on a background thread. On success it saves
 * the returned values with the account, reinitialises the database and shows MainWindow on the
 * same stage. On failure it shows the exception message and re-enables the button. The back button
 * returns to LoginWindow on the same stage.
 */
package com.lorroza.ui;

import com.lorroza.network.ApiClient;
import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * 注册新账号窗口（与登录窗口共用同一个 Stage）
 */
public class RegisterWindow {

    /**
     * Shared with LoginWindow and MainWindow: each show() swaps this stage's scene rather than
     * opening a new window.
     */
    private final Stage stage;

    public RegisterWindow(Stage stage) {
        this.stage = stage;
    }

    public void show() {
        stage.setTitle("LorroZa（畅言）- 注册");

        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: #1a1d21;");
        root.setAlignment(Pos.TOP_CENTER);

        VBox titleArea = new VBox(8);
        titleArea.setAlignment(Pos.CENTER);
        titleArea.setPadding(new Insets(50, 0, 36, 0));

        Label title = new Label("注册新账号");
        title.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label sub = new Label("加入 LorroZa，开始畅言");
        sub.setStyle("-fx-font-size: 13px; -fx-text-fill: #8a8f9c;");
        titleArea.getChildren().addAll(title, sub);

        VBox formArea = new VBox(12);
        formArea.setPadding(new Insets(0, 40, 0, 40));

        TextField accountField = LoginWindow.createTextField("账号");
        TextField nicknameField = LoginWindow.createTextField("昵称");
        PasswordField passwordField = LoginWindow.createPasswordField("密码");

        Label errorLabel = new Label("");
        errorLabel.setStyle("-fx-text-fill: #ed4245; -fx-font-size: 12px;");
        errorLabel.setVisible(false);

        Button registerBtn = new Button("注 册");
        // As default button, pressing Enter in any field triggers registration.
        registerBtn.setDefaultButton(true);
        registerBtn.setMaxWidth(Double.MAX_VALUE);
        registerBtn.setStyle(LoginWindow.PRIMARY_BUTTON_STYLE);

        Button backBtn = new Button("返 回 登 录");
        backBtn.setMaxWidth(Double.MAX_VALUE);
        backBtn.setStyle(LoginWindow.OUTLINE_BUTTON_STYLE);

        formArea.getChildren().addAll(accountField, nicknameField, passwordField, errorLabel, registerBtn, backBtn);
        root.getChildren().addAll(titleArea, formArea);

        // ── 注册逻辑 ───────────────────────────────────
        registerBtn.setOnAction(e -> {
            String account = accountField.getText().trim();
            String nickname = nicknameField.getText().trim();
            // The password is trimmed too, so a password of only spaces counts as empty and edge
            // spaces never reach the server.
            String password = passwordField.getText().trim();

            // All three are required; e.g. an account of "  " trims to empty and stops here before
            // any network call.
            if (account.isEmpty() || nickname.isEmpty() || password.isEmpty()) {
                LoginWindow.showError(errorLabel, "请输入账号、昵称和密码");
                return;
            }

            // Disabled before the thread starts so a second click or Enter can't send a duplicate
            // request while one is pending.
            registerBtn.setDisable(true);
            registerBtn.setText("注册中...");

            new Thread(() -> {
                try {
                    // Blocking call kept off the FX thread; result[0] and result[1] are passed to
                    // saveToken around the account.
                    String[] result = ApiClient.getInstance().register(account, password, nickname);
                    Platform.runLater(() -> {
                        // The session is saved first, so it already names this account when the
                        // database is reinitialised and MainWindow is built.
                        SessionManager.getInstance().saveToken(result[0], account, result[1]);
                        DatabaseManager.getInstance().reinit();
                        new MainWindow(stage).show();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        // The exception's message is shown as-is, and the button's text and state
                        // are restored so the user can retry.
                        LoginWindow.showError(errorLabel, ex.getMessage());
                        registerBtn.setDisable(false);
                        registerBtn.setText("注 册");
                    });
                }
            }).start();
        });

        // Opens a fresh LoginWindow on the same stage; anything typed here is discarded.
        backBtn.setOnAction(e -> new LoginWindow(stage).show());

        Scene scene = new Scene(root);
        scene.setFill(Color.web("#1a1d21"));
        stage.setScene(scene);
        stage.show();
    }
}
