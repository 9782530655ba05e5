/*
 * Draws the login screen onto a Stage supplied by the caller, checks that both fields are filled,
 * and signs in through ApiClient on a background thread. A successful result is stored in
 * SessionManager, the local database is reinitialised, and the same stage is handed to MainWindow;
 * a failure puts the exception message under the form and re-enables the button. Keyboard handling
 * moves focus between the fields, submits on Enter, and quits the app only when ESC is pressed
 * twice within 1.5 seconds. The static button styles and field factories are package-visible so
 * other classes in the package can share the same look.
 */
package com.lorroza.ui;

import com.lorroza.network.ApiClient;
import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

public class LoginWindow {

    // 登录/注册窗口共用的按钮样式
    static final String PRIMARY_BUTTON_STYLE =
            "-fx-background-color: #5865F2;" +
            "-fx-text-fill: white;" +
            "-fx-font-size: 15px;" +
            "-fx-font-weight: bold;" +
            "-fx-background-radius: 8px;" +
            "-fx-padding: 12px;" +
            "-fx-cursor: hand;";
    static final String OUTLINE_BUTTON_STYLE =
            "-fx-background-color: transparent;" +
            "-fx-text-fill: #5865F2;" +
            "-fx-font-size: 14px;" +
            "-fx-font-weight: bold;" +
            "-fx-border-color: #5865F2;" +
            "-fx-border-radius: 8px;" +
            "-fx-background-radius: 8px;" +
            "-fx-padding: 11px;" +
            "-fx-cursor: hand;";

    /**
     * Passed on to MainWindow and RegisterWindow rather than opening new stages from here.
     */
    private final Stage stage;

    public LoginWindow(Stage stage) {
        this.stage = stage;
    }

    public void show() {
        stage.setTitle("LorroZa（畅言）");
        stage.setWidth(420);
        stage.setHeight(580);
        stage.setResizable(false);

        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: #1a1d21;");
        root.setAlignment(Pos.TOP_CENTER);

        VBox logoArea = new VBox(10);
        logoArea.setAlignment(Pos.CENTER);
        logoArea.setPadding(new Insets(50, 0, 40, 0));

        Label logo = new Label("畅");
        logo.setStyle(
            "-fx-font-size: 52px;" +
            "-fx-font-weight: bold;" +
            "-fx-text-fill: white;" +
            "-fx-background-color: #5865F2;" +
            "-fx-min-width: 80px;" +
            "-fx-min-height: 80px;" +
            "-fx-max-width: 80px;" +
            "-fx-max-height: 80px;" +
            "-fx-background-radius: 20px;" +
            "-fx-alignment: center;"
        );

        Label appName = new Label("LorroZa");
        appName.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: white;");

        Label tagline = new Label("安全 · 私密 · 自由");
        tagline.setStyle("-fx-font-size: 13px; -fx-text-fill: #8a8f9c;");

        logoArea.getChildren().addAll(logo, appName, tagline);

        VBox formArea = new VBox(12);
        formArea.setPadding(new Insets(0, 40, 0, 40));

        TextField usernameField = createTextField("账号");
        PasswordField passwordField = createPasswordField("密码");

        Label errorLabel = new Label("");
        errorLabel.setStyle("-fx-text-fill: #ed4245; -fx-font-size: 12px;");
        // Hidden until showError or the ESC hint makes it visible; both write to this one label,
        // so the hint replaces any error text.
        errorLabel.setVisible(false);

        Button loginBtn = new Button("登 录");
        loginBtn.setDefaultButton(true);
        loginBtn.setMaxWidth(Double.MAX_VALUE);
        loginBtn.setStyle(PRIMARY_BUTTON_STYLE);

        Button registerBtn = new Button("注 册 新 账 号");
        registerBtn.setMaxWidth(Double.MAX_VALUE);
        registerBtn.setStyle(OUTLINE_BUTTON_STYLE);

        formArea.getChildren().addAll(usernameField, passwordField, errorLabel, loginBtn, registerBtn);

        Label version = new Label("v" + MainApp.getAppVersion() + "  ·  端对端加密保护");
        version.setStyle("-fx-text-fill: #4a4f5a; -fx-font-size: 11px;");
        VBox.setMargin(version, new Insets(30, 0, 20, 0));

        root.getChildren().addAll(logoArea, formArea, version);

        // ── 登录逻辑 ───────────────────────────────────
        loginBtn.setOnAction(e -> {
            String username = usernameField.getText().trim();
            // The password is trimmed as well, so leading and trailing spaces are dropped before
            // both the empty check and the login call.
            String password = passwordField.getText().trim();

            if (username.isEmpty() || password.isEmpty()) {
                showError(errorLabel, "请输入账号和密码");
                return;
            }

            // Disabled before the thread starts so a second click or Enter cannot start a parallel
            // login.
            loginBtn.setDisable(true);
            loginBtn.setText("登录中...");

            new Thread(() -> {
                try {
                    // The returned array must hold at least two entries: index 0 is passed as the
                    // token and index 1 as the third argument to saveToken.
                    String[] result = ApiClient.getInstance().login(username, password);
                    Platform.runLater(() -> {
                        SessionManager.getInstance().saveToken(result[0], username, result[1]);
                        // These steps run in order on the JavaFX thread: the session is saved
                        // first, then the database is reinitialised, and only then is MainWindow
                        // built on the same stage.
                        DatabaseManager.getInstance().reinit();
                        new MainWindow(stage).show();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        showError(errorLabel, ex.getMessage());
                        // Only the failure path re-enables the button; on success it is left
                        // disabled.
                        loginBtn.setDisable(false);
                        loginBtn.setText("登 录");
                    });
                }
            }).start();
        });

        // 注册：跳转注册窗口
        registerBtn.setOnAction(e -> new RegisterWindow(stage).show());

        // ── 键盘快捷操作 ───────────────────────────────
        // 用户名框按 Enter → 焦点移到密码框
        usernameField.setOnAction(e -> passwordField.requestFocus());
        // 密码框按 Enter → 触发登录（setDefaultButton 也会生效）
        passwordField.setOnAction(e -> loginBtn.fire());

        // 上/下 方向键在两个输入框之间快速切换
        usernameField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DOWN) passwordField.requestFocus();
        });
        passwordField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.UP) usernameField.requestFocus();
        });

        // 注意：scene.setOnKeyPressed（ESC双击退出）必须写在 scene 创建之后
        Scene scene = new Scene(root);
        scene.setFill(Color.web("#1a1d21"));
        stage.setScene(scene);
        stage.show();

        // ── 双击 ESC 退出 ────────────────────────────
        // 单次 ESC 只弹出提示，防止误触直接关闭
        final long[] lastEscPressTime = {0};
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                long now = System.currentTimeMillis();
                // Example: a press at 10000 ms stores 10000; a second at 11200 gives 1200, under
                // 1500, and exits, while a second at 11600 gives 1600 and only stores the new time
                // and shows the hint again.
                if (now - lastEscPressTime[0] < 1500) {
                    Platform.exit();
                } else {
                    lastEscPressTime[0] = now;
                    showEscHint(errorLabel);
                }
            }
        });

        // ── 淡入+滑入动画 ────────────────────────────
        formArea.setOpacity(0);
        // The form starts 20 px low and fully transparent so the parallel 350 ms fade and slide
        // bring it to its laid-out position.
        formArea.setTranslateY(20);

        FadeTransition fade = new FadeTransition(Duration.millis(350), formArea);
        fade.setFromValue(0); fade.setToValue(1);

        TranslateTransition slide = new TranslateTransition(Duration.millis(350), formArea);
        slide.setFromY(20); slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_BOTH);

        new ParallelTransition(fade, slide).play();

        // ── 登录按钮按压缩放动画 ──────────────────────
        loginBtn.setOnMousePressed(e -> scale(loginBtn, 0.96));
        // Press shrinks the button to 96 percent and release returns it to full size, each through
        // a new 80 ms transition.
        loginBtn.setOnMouseReleased(e -> scale(loginBtn, 1.0));
    }

    private void showEscHint(Label label) {
        label.setText("再按一次 ESC 退出");
        // Opacity is reset because an earlier fade-out may have left the label at 0.
        label.setOpacity(1);
        label.setVisible(true);
        // The hint stays fully visible for 1.5 s, then fades over another 1.5 s and is hidden,
        // about 3 s in all.
        PauseTransition delay = new PauseTransition(Duration.seconds(1.5));
        delay.setOnFinished(e -> {
            FadeTransition fadeOut = new FadeTransition(Duration.seconds(1.5), label);
            fadeOut.setFromValue(1); fadeOut.setToValue(0);
            fadeOut.setOnFinished(ev -> label.setVisible(false));
            fadeOut.play();
        });
        delay.play();
    }

    private void scale(Button btn, double value) {
        ScaleTransition st = new ScaleTransition(Duration.millis(80), btn);
        // Only the target is set, so the animation runs from whatever scale the button currently
        // has.
        st.setToX(value); st.setToY(value);
        st.setInterpolator(Interpolator.EASE_BOTH);
        st.play();
    }

    static TextField createTextField(String placeholder) {
        TextField field = new TextField();
        field.setPromptText(placeholder);
        field.setStyle(
            "-fx-background-color: #2b2d31;" +
            "-fx-text-fill: white;" +
            "-fx-prompt-text-fill: #6d7280;" +
            "-fx-border-color: #3a3d44;" +
            "-fx-border-radius: 8px;" +
            "-fx-background-radius: 8px;" +
            "-fx-padding: 12px 14px;" +
            "-fx-font-size: 14px;"
        );
        return field;
    }

    /**
     * Same style as createTextField, but a PasswordField masks what is typed.
     */
    static PasswordField createPasswordField(String placeholder) {
        PasswordField field = new PasswordField();
        field.setPromptText(placeholder);
        field.setStyle(
            "-fx-background-color: #2b2d31;" +
            "-fx-text-fill: white;" +
            "-fx-prompt-text-fill: #6d7280;" +
            "-fx-border-color: #3a3d44;" +
            "-fx-border-radius: 8px;" +
            "-fx-background-radius: 8px;" +
            "-fx-padding: 12px 14px;" +
            "-fx-font-size: 14px;"
        );
        return field;
    }

    static void showError(Label label, String msg) {
        label.setText(msg);
        // Resetting opacity and visibility lets a message appear even after the ESC hint has faded
        // the label out and hidden it.
        label.setOpacity(1);
        label.setVisible(true);
    }
}
