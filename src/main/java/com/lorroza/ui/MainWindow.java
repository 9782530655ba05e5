/*
 * Builds and drives the main chat window: a left sidebar with the user bar, contact search, a
 * friend-request entry and the contact list, and a right-hand StackPane where the chat area and a
 * friend-request panel sit on top of each other. show() must run first. It builds every control
 * the other methods use, then starts the WebSocket client and loads contacts from the local
 * database. Socket callbacks and HTTP calls on worker threads hand their results to the JavaFX
 * thread through Platform.runLater, and only there are pendingRequests, the badge, the panel and
 * the message list changed. currentContact chooses which conversation receives new bubbles, and
 * lastMessageTime decides where time separators go.
 */
package com.lorroza.ui;

import com.google.gson.JsonObject;
import com.lorroza.model.Contact;
import com.lorroza.model.Message;
import com.lorroza.network.ApiClient;
import com.lorroza.network.LorroZaWebSocketClient;
import com.lorroza.util.DatabaseManager;
import com.lorroza.util.SessionManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Owns one Stage. Apart from the constructor and the static createAvatar, every method relies on
 * controls that show() creates, so none of them may run before it.
 */
public class MainWindow {

    /**
     * Parent of the toasts and the ban dialog, and the frame that toast positions are computed
     * from.
     */
    private final Stage stage;
    private VBox messageList;
    private ScrollPane messageScroll;
    private TextArea messageInput;
    private Label chatTitleLabel;
    private Label chatSubtitleLabel;
    private Label charCountLabel;
    private VBox contactListBox;
    private TextField searchField;
    /**
     * Stays null until openChat picks a contact. While it is null, sendMessage does nothing and
     * the send button stays disabled.
     */
    private Contact currentContact;
    /**
     * This field is static, so all MainWindow instances and other classes share it. Each
     * connectWebSocket call that finds a token replaces it.
     */
    public static LorroZaWebSocketClient wsClient;

    // 离线好友申请缓存
    private final List<Map<String, Object>> pendingRequests = new ArrayList<>();
    /**
     * Shows pendingRequests.size() and is hidden when the count is zero; updateBadge is its only
     * writer after creation.
     */
    private Label requestBadge;
    private VBox requestPanel; // 好友申请面板
    private VBox requestListBox;
    /**
     * Mirrors both the visible and the managed flags of requestPanel. toggleRequestPanel is the
     * only method that flips it.
     */
    private boolean requestPanelVisible = false;

    /**
     * Limit on total length, counted in UTF-16 chars with String.length.
     */
    private static final int MAX_CHARS    = 6048;
    /**
     * Separate limit on ideographs as countCJK counts them. The input listener enforces whichever
     * limit is hit first.
     */
    private static final int MAX_CJK      = 3024;
    /**
     * Timestamp of the last bubble added to messageList. openChat resets it to null, so the first
     * message of a conversation always gets a separator.
     */
    private LocalDateTime lastMessageTime = null;

    /**
     * Only stores the stage; nothing is built until show().
     */
    public MainWindow(Stage stage) {
        this.stage = stage;
    }

    public void show() {
        stage.setTitle("LorroZa（畅言）");
        stage.setWidth(980);
        stage.setHeight(660);
        stage.setMinWidth(800);
        stage.setMinHeight(500);

        HBox root = new HBox(0);
        root.setStyle("-fx-background-color: #1a1d21;");

        VBox sidebar = buildSidebar();
        sidebar.setPrefWidth(280);
        sidebar.setMinWidth(250);
        sidebar.setMaxWidth(320);

        // 右侧用 StackPane 叠加聊天区和申请面板
        StackPane rightArea = new StackPane();
        // Lets the right area take all width left over after the sidebar, which is held between
        // 250 and 320 px.
        HBox.setHgrow(rightArea, Priority.ALWAYS);

        VBox chatArea = buildChatArea();
        requestPanel = buildRequestPanel();
        requestPanel.setVisible(false);
        // Making the panel unmanaged as well as invisible means the StackPane leaves it out of
        // layout until it is toggled on.
        requestPanel.setManaged(false);

        // requestPanel is added after chatArea, so it paints over the chat when it is visible.
        rightArea.getChildren().addAll(chatArea, requestPanel);
        root.getChildren().addAll(sidebar, rightArea);

        Scene scene = new Scene(root);
        // The stylesheet is inline CSS passed as a data: URI. It strips the TextArea's own
        // background, border and scroll bars so the input blends into its wrapper, and it gives
        // every ScrollPane a thin 6 px vertical thumb with no arrows and no horizontal bar.
        scene.getStylesheets().add(
            "data:text/css,.text-area {" +
            "-fx-background-color: transparent;" +
            "-fx-border-color: transparent;" +
            "-fx-border-width: 0;" +
            "}" +
            ".text-area:focused {" +
            "-fx-background-color: transparent;" +
            "-fx-border-color: transparent;" +
            "}" +
            ".text-area .content {" +
            "-fx-background-color: transparent;" +
            "-fx-background-radius: 0;" +
            "}" +
            ".text-area .scroll-pane {" +
            "-fx-background-color: transparent;" +
            "-fx-border-color: transparent;" +
            "}" +
            ".text-area .scroll-pane .scroll-bar:vertical {" +
            "-fx-pref-width: 0;" +
            "-fx-opacity: 0;" +
            "}" +
            ".text-area .scroll-pane .scroll-bar:horizontal {" +
            "-fx-pref-height: 0;" +
            "-fx-opacity: 0;" +
            "}" +
            ".text-area .scroll-pane .corner {" +
            "-fx-background-color: transparent;" +
            "}" +
            ".text-area .scroll-pane > .viewport {" +
            "-fx-background-color: transparent;" +
            "}" +
            ".scroll-pane > .scroll-bar:vertical {" +
            "-fx-pref-width: 6px;" +
            "-fx-background-color: transparent;" +
            "}" +
            ".scroll-pane > .scroll-bar:vertical .track {" +
            "-fx-background-color: transparent;" +
            "-fx-border-color: transparent;" +
            "}" +
            ".scroll-pane > .scroll-bar:vertical .thumb {" +
            "-fx-background-color: #4a4f5a;" +
            "-fx-background-radius: 3px;" +
            "}" +
            ".scroll-pane > .scroll-bar:vertical .thumb:hover {" +
            "-fx-background-color: #6d7280;" +
            "}" +
            ".scroll-pane > .scroll-bar:vertical .increment-button," +
            ".scroll-pane > .scroll-bar:vertical .decrement-button {" +
            "-fx-pref-height: 0;" +
            "-fx-opacity: 0;" +
            "}" +
            ".scroll-pane > .scroll-bar:horizontal {" +
            "-fx-pref-height: 0;" +
            "-fx-opacity: 0;" +
            "}"
        );
        scene.setFill(Color.web("#1a1d21"));
        stage.setScene(scene);

        // The order matters. connectWebSocket returns early without a token and leaves wsClient as
        // it was, and loadContacts needs searchField and contactListBox, which buildSidebar
        // created above.
        connectWebSocket();
        loadContacts();
        stage.show();
        stage.toFront();
    }

    // ─── 左侧边栏 ───
    private VBox buildSidebar() {
        VBox sidebar = new VBox(0);
        sidebar.setStyle("-fx-background-color: #1e2025; -fx-border-color: #2e3238; -fx-border-width: 0 1 0 0;");

        HBox userBar = new HBox(10);
        userBar.setAlignment(Pos.CENTER_LEFT);
        userBar.setPadding(new Insets(14, 12, 14, 12));
        userBar.setStyle("-fx-background-color: #17191c;");

        // createAvatar falls back to "?" when the session nickname is null, the same way the name
        // label falls back to its default text.
        StackPane avatar = createAvatar(SessionManager.getInstance().getNickname(), "#5865F2", 36);
        VBox userInfo = new VBox(2);
        HBox.setHgrow(userInfo, Priority.ALWAYS);
        String nickname = SessionManager.getInstance().getNickname();
        Label nameLabel = new Label(nickname != null ? nickname : "用户");
        nameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        // The status text is fixed; nothing in this class updates it from the socket state.
        Label statusLabel = new Label("● 在线");
        statusLabel.setStyle("-fx-text-fill: #3ba55d; -fx-font-size: 11px;");
        userInfo.getChildren().addAll(nameLabel, statusLabel);

        Button settingsBtn = new Button("⚙");
        settingsBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #8a8f9c;" +
            "-fx-font-size: 18px; -fx-cursor: hand; -fx-padding: 4px;");
        settingsBtn.setOnAction(e -> new SettingsWindow().show());
        userBar.getChildren().addAll(avatar, userInfo, settingsBtn);

        HBox searchBox = new HBox(8);
        searchBox.setPadding(new Insets(10, 12, 10, 12));
        searchBox.setAlignment(Pos.CENTER);

        searchField = new TextField();
        searchField.setPromptText("🔍  搜索");
        searchField.setStyle(
            "-fx-background-color: #2b2d31; -fx-text-fill: white;" +
            "-fx-prompt-text-fill: #6d7280; -fx-border-color: transparent;" +
            "-fx-background-radius: 8px; -fx-padding: 8px 12px; -fx-font-size: 13px;"
        );
        HBox.setHgrow(searchField, Priority.ALWAYS);
        // Every edit of the search text reloads the contacts from the database and filters them
        // again.
        searchField.textProperty().addListener((obs, o, n) -> loadContacts());

        Button addBtn = new Button("+");
        addBtn.setStyle(
            "-fx-background-color: #5865F2; -fx-text-fill: white;" +
            "-fx-font-size: 16px; -fx-font-weight: bold;" +
            "-fx-background-radius: 8px;" +
            "-fx-min-width: 34px; -fx-min-height: 34px;" +
            "-fx-max-width: 34px; -fx-max-height: 34px;" +
            "-fx-cursor: hand; -fx-padding: 0;"
        );
        addBtn.setTooltip(new Tooltip("添加临时好友"));
        addBtn.setOnAction(e -> new AddFriendWindow(this).show());
        searchBox.getChildren().addAll(searchField, addBtn);

        // 好友申请入口
        HBox requestEntry = new HBox(10);
        requestEntry.setAlignment(Pos.CENTER_LEFT);
        requestEntry.setPadding(new Insets(8, 12, 8, 12));
        requestEntry.setStyle("-fx-background-color: #17191c; -fx-cursor: hand;");

        StackPane requestIcon = new StackPane();
        requestIcon.setMinSize(36, 36); requestIcon.setMaxSize(36, 36);
        Circle iconBg = new Circle(18); iconBg.setFill(Color.web("#2b2d31"));
        Label iconLabel = new Label("👥");
        iconLabel.setStyle("-fx-font-size: 16px;");
        requestIcon.getChildren().addAll(iconBg, iconLabel);

        VBox requestInfo = new VBox(2);
        HBox.setHgrow(requestInfo, Priority.ALWAYS);
        Label requestTitle = new Label("好友申请");
        requestTitle.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
        Label requestSub = new Label("查看待处理的申请");
        requestSub.setStyle("-fx-text-fill: #6d7280; -fx-font-size: 11px;");
        requestInfo.getChildren().addAll(requestTitle, requestSub);

        // Created empty and hidden; updateBadge fills it in once requests arrive.
        requestBadge = new Label("");
        requestBadge.setStyle(
            "-fx-background-color: #ed4245; -fx-text-fill: white;" +
            "-fx-background-radius: 10px; -fx-font-size: 11px; -fx-font-weight: bold;" +
            "-fx-padding: 1px 6px; -fx-min-width: 20px; -fx-alignment: center;"
        );
        requestBadge.setVisible(false);

        requestEntry.getChildren().addAll(requestIcon, requestInfo, requestBadge);
        requestEntry.setOnMouseEntered(e -> requestEntry.setStyle("-fx-background-color: #1e2025; -fx-cursor: hand;"));
        requestEntry.setOnMouseExited(e -> requestEntry.setStyle("-fx-background-color: #17191c; -fx-cursor: hand;"));
        // Clicking anywhere on the entry row opens or closes the request panel.
        requestEntry.setOnMouseClicked(e -> toggleRequestPanel());

        contactListBox = new VBox(2);
        contactListBox.setPadding(new Insets(4, 8, 4, 8));

        ScrollPane contactScroll = new ScrollPane(contactListBox);
        // fitToWidth stretches the contact rows to the sidebar width, so their HBox grow rules
        // have room to act.
        contactScroll.setFitToWidth(true);
        contactScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-border-color: transparent;");
        contactScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(contactScroll, Priority.ALWAYS);

        sidebar.getChildren().addAll(userBar, searchBox, requestEntry, contactScroll);
        return sidebar;
    }

    // ─── 好友申请面板 ───
    private VBox buildRequestPanel() {
        // Only the layout is built here; refreshRequestPanel fills requestListBox whenever the
        // panel is opened or the list changes while it is open.
        VBox panel = new VBox(0);
        panel.setStyle("-fx-background-color: #313338;");

        // 标题栏
        HBox titleBar = new HBox(10);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(16, 16, 16, 16));
        titleBar.setStyle("-fx-background-color: #313338; -fx-border-color: #2e3238; -fx-border-width: 0 0 1 0;");

        Label title = new Label("好友申请");
        title.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button closeBtn = new Button("✕");
        closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #8a8f9c;" +
            "-fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 4px 8px;");
        // The close button uses the same toggle as the sidebar entry, so requestPanelVisible stays
        // in step with the panel.
        closeBtn.setOnAction(e -> toggleRequestPanel());
        titleBar.getChildren().addAll(title, closeBtn);

        // 申请列表
        requestListBox = new VBox(8);
        requestListBox.setPadding(new Insets(12));

        ScrollPane scroll = new ScrollPane(requestListBox);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: #313338; -fx-background-color: #313338; -fx-border-color: transparent;");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        panel.getChildren().addAll(titleBar, scroll);
        return panel;
    }

    /**
     * The list is rebuilt only on opening, so changes made while the panel was closed appear the
     * next time it opens.
     */
    private void toggleRequestPanel() {
        requestPanelVisible = !requestPanelVisible;
        requestPanel.setVisible(requestPanelVisible);
        requestPanel.setManaged(requestPanelVisible);
        if (requestPanelVisible) refreshRequestPanel();
    }

    private void refreshRequestPanel() {
        // Rebuilds the whole list from pendingRequests each time instead of patching rows.
        requestListBox.getChildren().clear();
        if (pendingRequests.isEmpty()) {
            Label empty = new Label("暂无待处理的好友申请");
            empty.setStyle("-fx-text-fill: #6d7280; -fx-font-size: 13px; -fx-padding: 20px;");
            requestListBox.getChildren().add(empty);
            return;
        }
        // Iterates over a snapshot, so changes to pendingRequests while the rows are built cannot
        // break the loop.
        for (Map<String, Object> req : new ArrayList<>(pendingRequests)) {
            requestListBox.getChildren().add(buildRequestItem(req));
        }
    }

    /**
     * Expects requestId, fromNickname and fromAccount as Strings and expireDays as any Number,
     * such as an Integer or a Double. A missing expireDays or a value of the wrong type throws
     * here.
     */
    private HBox buildRequestItem(Map<String, Object> req) {
        String requestId = (String) req.get("requestId");
        String fromNickname = (String) req.get("fromNickname");
        String fromAccount = (String) req.get("fromAccount");
        int expireDays = ((Number) req.get("expireDays")).intValue();

        HBox item = new HBox(10);
        item.setAlignment(Pos.CENTER_LEFT);
        item.setPadding(new Insets(12));
        item.setStyle("-fx-background-color: #2b2d31; -fx-background-radius: 10px;");

        StackPane avatar = createAvatar(fromNickname, "#5865F2", 42);
        VBox info = new VBox(3);
        HBox.setHgrow(info, Priority.ALWAYS);
        Label nameLabel = new Label(fromNickname);
        nameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
        Label detailLabel = new Label("账号：" + fromAccount + "  ·  时效：" + expireDays + "天");
        detailLabel.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 11px;");
        info.getChildren().addAll(nameLabel, detailLabel);

        Button rejectBtn = new Button("拒绝");
        rejectBtn.setStyle("-fx-background-color: #2e3035; -fx-text-fill: #ed4245;" +
            "-fx-background-radius: 6px; -fx-padding: 6px 14px; -fx-cursor: hand; -fx-font-size: 12px;");
        Button acceptBtn = new Button("同意");
        acceptBtn.setStyle("-fx-background-color: #5865F2; -fx-text-fill: white;" +
            "-fx-background-radius: 6px; -fx-padding: 6px 14px; -fx-cursor: hand; -fx-font-size: 12px;");

        // 操作失败时恢复按钮并显示原因
        Consumer<Exception> showFailure = ex -> Platform.runLater(() -> {
            acceptBtn.setText("同意");
            acceptBtn.setDisable(false);
            rejectBtn.setDisable(false);
            detailLabel.setText("操作失败：" + ex.getMessage());
            detailLabel.setStyle("-fx-text-fill: #ed4245; -fx-font-size: 11px;");
        });

        rejectBtn.setOnAction(e -> {
            // Both buttons are disabled at once so one request cannot be rejected and accepted, or
            // submitted twice, while the call is in flight.
            rejectBtn.setDisable(true); acceptBtn.setDisable(true);
            new Thread(() -> {
                try { ApiClient.getInstance().rejectFriendRequest(requestId); }
                catch (Exception ex) { showFailure.accept(ex); return; }
                Platform.runLater(() -> {
                    // remove uses Map equality, which drops the entry this row was built from.
                    pendingRequests.remove(req);
                    updateBadge();
                    refreshRequestPanel();
                });
            }).start();
        });

        // The accept path mirrors the reject path but also receives a Contact from the server.
        acceptBtn.setOnAction(e -> {
            rejectBtn.setDisable(true); acceptBtn.setDisable(true);
            acceptBtn.setText("处理中...");
            new Thread(() -> {
                try {
                    Contact contact = ApiClient.getInstance().acceptFriendRequest(requestId);
                    // The contact is saved on the worker thread before the UI update is posted, so
                    // the loadContacts that refreshContacts triggers already sees it.
                    DatabaseManager.getInstance().saveContact(contact);
                    Platform.runLater(() -> {
                        pendingRequests.remove(req);
                        updateBadge();
                        refreshRequestPanel();
                        // refreshContacts posts another runLater, so the contact list is rebuilt
                        // after this block finishes.
                        refreshContacts();
                        showToast("✓ 已添加 " + contact.getNickname() + " 为好友");
                    });
                } catch (Exception ex) {
                    showFailure.accept(ex);
                }
            }).start();
        });

        HBox btnBox = new HBox(6, rejectBtn, acceptBtn);
        btnBox.setAlignment(Pos.CENTER_RIGHT);
        item.getChildren().addAll(avatar, info, btnBox);
        return item;
    }

    /**
     * With three pending requests the badge reads "3"; with none it is hidden and keeps its old
     * text.
     */
    private void updateBadge() {
        int count = pendingRequests.size();
        if (count > 0) {
            requestBadge.setText(String.valueOf(count));
            requestBadge.setVisible(true);
        } else {
            requestBadge.setVisible(false);
        }
    }

    /**
     * Both the socket push and the offline fetch can deliver the same request. Matching on
     * requestId keeps it to one entry. A map with a null requestId throws here.
     */
    private void addPendingRequest(Map<String, Object> req) {
        // 去重
        String id = (String) req.get("requestId");
        boolean exists = pendingRequests.stream()
            .anyMatch(r -> id.equals(r.get("requestId")));
        if (!exists) {
            pendingRequests.add(req);
            updateBadge();
            // When the panel is closed there is no need to rebuild it, because toggleRequestPanel
            // rebuilds it on opening.
            if (requestPanelVisible) refreshRequestPanel();
        }
    }

    private VBox buildChatArea() {
        VBox chatArea = new VBox(0);
        chatArea.setStyle("-fx-background-color: #313338;");

        HBox titleBar = new HBox(10);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(12, 16, 12, 16));
        titleBar.setStyle("-fx-background-color: #313338; -fx-border-color: #2e3238; -fx-border-width: 0 0 1 0;");
        titleBar.setMinHeight(58);

        chatTitleLabel = new Label("选择一个联系人开始聊天");
        chatTitleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        chatSubtitleLabel = new Label("");
        chatSubtitleLabel.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 12px;");
        VBox titleInfo = new VBox(2);
        titleInfo.getChildren().addAll(chatTitleLabel, chatSubtitleLabel);
        HBox.setHgrow(titleInfo, Priority.ALWAYS);
        titleBar.getChildren().add(titleInfo);

        messageList = new VBox(4);
        messageList.setPadding(new Insets(16, 16, 8, 16));
        messageList.setFillWidth(true);

        messageScroll = new ScrollPane(messageList);
        messageScroll.setFitToWidth(true);
        messageScroll.setStyle("-fx-background: #313338; -fx-background-color: #313338; -fx-border-color: transparent;");
        messageScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(messageScroll, Priority.ALWAYS);
        // messageList must exist before this call. The placeholder stays until openChat clears the
        // list.
        showEmptyState();

        VBox inputArea = buildInputArea();
        chatArea.getChildren().addAll(titleBar, messageScroll, inputArea);
        return chatArea;
    }

    // ─── 输入区 ───
    private VBox buildInputArea() {
        VBox wrapper = new VBox(0);
        wrapper.setStyle("-fx-background-color: #383a40; -fx-border-color: #2e3238; -fx-border-width: 1 0 0 0;");

        charCountLabel = new Label("");
        charCountLabel.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 11px; -fx-padding: 4px 16px 0 0;");
        // Hidden until the input listener finds the text close to a limit.
        charCountLabel.setVisible(false);
        HBox countRow = new HBox(charCountLabel);
        countRow.setAlignment(Pos.CENTER_RIGHT);

        messageInput = new TextArea();
        messageInput.setPromptText("输入消息...");
        messageInput.setWrapText(true);
        messageInput.setPrefRowCount(1);
        messageInput.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-text-fill: white; -fx-prompt-text-fill: #6d7280;" +
            "-fx-border-color: transparent; -fx-border-width: 0;" +
            "-fx-background-radius: 0;" +
            "-fx-padding: 12px 16px; -fx-font-size: 14px;" +
            "-fx-control-inner-background: transparent;" +
            "-fx-focus-color: transparent;" +
            "-fx-faint-focus-color: transparent;"
        );
        // Disabled until openChat enables it, so no text can be typed before a contact is chosen.
        messageInput.setDisable(true);
        messageInput.setMinHeight(80);
        messageInput.setPrefHeight(80);
        // The 80 to 154 px range matches the clamp in the text listener below.
        messageInput.setMaxHeight(154);
        HBox.setHgrow(messageInput, Priority.ALWAYS);

        Button sendBtn = new Button("➤");
        sendBtn.setStyle(
            "-fx-background-color: #5865F2; -fx-text-fill: white;" +
            "-fx-font-size: 16px; -fx-background-radius: 8px;" +
            "-fx-min-width: 44px; -fx-min-height: 44px;" +
            "-fx-max-width: 44px; -fx-max-height: 44px; -fx-cursor: hand;"
        );
        sendBtn.setDisable(true);

        HBox bottomRow = new HBox(sendBtn);
        bottomRow.setAlignment(Pos.CENTER_RIGHT);
        bottomRow.setPadding(new Insets(0, 16, 12, 16));

        wrapper.getChildren().addAll(countRow, messageInput, bottomRow);

        sendBtn.setOnAction(e -> sendMessage());
        // Enter sends the message. Consuming the event stops the TextArea from adding a newline,
        // while Shift+Enter still inserts one.
        messageInput.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER && !e.isShiftDown()) {
                e.consume(); sendMessage();
            }
        });

        messageInput.textProperty().addListener((obs, oldVal, newVal) -> {
            // The -1 limit keeps trailing empty strings, so a trailing newline counts as a line.
            // For "a\nb\nc" that gives 3 lines, 3*26+24 = 102 px. Six lines give 180, which is
            // capped to 154. "a\n" gives 2 lines and 76 px, which is raised to the 80 px minimum.
            int lines = newVal.split("\n", -1).length;
            double newHeight = Math.min(lines * 26 + 24, 154);
            newHeight = Math.max(newHeight, 80);
            messageInput.setPrefHeight(newHeight);

            int charCount = newVal.length();
            int cjkCount  = countCJK(newVal);

            // setText on the truncated text fires this listener again. That second pass is within
            // the limits, so it updates the counter and the send button. The return stops the
            // first pass from acting on the text that was too long.
            if (charCount > MAX_CHARS || cjkCount > MAX_CJK) {
                String truncated = truncateText(newVal);
                messageInput.setText(truncated);
                messageInput.positionCaret(truncated.length());
                shakeInputBox();
                return;
            }

            // The budget that is nearer to running out wins. With 2900 chars, 2800 of them CJK,
            // there are 3148 chars left but only 224 CJK left, so 224 is shown. The threshold is
            // 3024/10 = 302, so 224 shows in amber, and 100 or fewer shows in red.
            int remaining = Math.min(MAX_CHARS - charCount, MAX_CJK - cjkCount);
            int threshold = Math.min(MAX_CHARS, MAX_CJK) / 10;

            if (charCount > 0 && remaining <= threshold) {
                charCountLabel.setText(remaining + " 字符剩余");
                charCountLabel.setStyle(remaining <= 100
                    ? "-fx-text-fill: #ed4245; -fx-font-size: 11px; -fx-padding: 4px 16px 0 0;"
                    : "-fx-text-fill: #faa61a; -fx-font-size: 11px; -fx-padding: 4px 16px 0 0;");
                charCountLabel.setVisible(true);
            } else {
                charCountLabel.setVisible(false);
            }
            // Whitespace-only text, or no chosen contact, keeps the button disabled.
            sendBtn.setDisable(newVal.trim().isEmpty() || currentContact == null);
        });

        return wrapper;
    }

    // ─── WebSocket ───
    private void connectWebSocket() {
        String token = SessionManager.getInstance().getToken();
        if (token == null) return;

        wsClient = new LorroZaWebSocketClient(token);
        // onMessageReceived posts its own UI work to the FX thread, so the socket can call it from
        // any thread.
        wsClient.setOnMessageReceived(this::onMessageReceived);

        // 收到好友申请通知
        wsClient.setOnFriendRequest(json -> {
            // A missing field makes json.get return null, and getAsString then throws inside this
            // runLater block, so that request is dropped.
            Platform.runLater(() -> {
                Map<String, Object> req = new HashMap<>();
                req.put("requestId", json.get("requestId").getAsString());
                req.put("fromId", json.get("fromId").getAsString());
                req.put("fromAccount", json.get("fromAccount").getAsString());
                req.put("fromNickname", json.get("fromNickname").getAsString());
                req.put("expireDays", json.get("expireDays").getAsInt());
                addPendingRequest(req);
                showToast("👥 收到新的好友申请");
            });
        });

        // 对方同意 → 更新本地通讯录
        wsClient.setOnFriendAccepted(json -> {
            try {
                JsonObject contactJson = json.getAsJsonObject("contact");
                Contact contact = new Contact();
                contact.setId(contactJson.get("id").getAsString());
                contact.setAccount(contactJson.get("account").getAsString());
                contact.setNickname(contactJson.get("nickname").getAsString());
                // LocalDateTime.parse expects ISO-8601 date-time text without a zone offset.
                contact.setExpireAt(LocalDateTime.parse(contactJson.get("expireAt").getAsString()));
                DatabaseManager.getInstance().saveContact(contact);
                Platform.runLater(() -> {
                    refreshContacts();
                    showToast("✓ " + contact.getNickname() + " 已同意你的好友申请");
                });
            } catch (Exception e) {
                System.err.println("[好友] 解析同意通知失败: " + e.getMessage());
            }
        });

        // 对方拒绝
        wsClient.setOnFriendRejected(json -> Platform.runLater(() ->
            showToast("对方已拒绝你的好友申请")
        ));

        // 账号被封禁
        wsClient.setOnBanned(() -> Platform.runLater(this::handleBanned));

        wsClient.connect();

        // 拉取离线期间的待处理申请
        fetchPendingRequests();
    }

    /**
     * Results go through addPendingRequest, so requests that the socket has already delivered are
     * dropped. If the call fails, it is only logged.
     */
    private void fetchPendingRequests() {
        new Thread(() -> {
            try {
                List<Map<String, Object>> list = ApiClient.getInstance().getPendingFriendRequests();
                Platform.runLater(() -> {
                    for (Map<String, Object> req : list) addPendingRequest(req);
                });
            } catch (Exception e) {
                System.err.println("[好友] 拉取离线申请失败: " + e.getMessage());
            }
        }).start();
    }

    private void handleBanned() {
        // 断开WebSocket
        if (wsClient != null && wsClient.isOpen()) {
            try { wsClient.close(); } catch (Exception ignored) {}
        }
        // 弹框通知
        Stage dialog = new Stage();
        dialog.setTitle("账号已封禁");
        // The modal dialog, owned by the main stage, blocks the rest of the application until it
        // is dismissed.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(stage);
        dialog.setWidth(340); dialog.setHeight(200);
        dialog.setResizable(false);

        VBox root = new VBox(14);
        root.setStyle("-fx-background-color: #1e2025;");
        root.setPadding(new Insets(30));
        root.setAlignment(Pos.CENTER);

        Label icon = new Label("🚫");
        icon.setStyle("-fx-font-size: 32px;");
        Label title = new Label("账号已被封禁");
        title.setStyle("-fx-text-fill: #ed4245; -fx-font-size: 16px; -fx-font-weight: bold;");
        Label sub = new Label("请联系help@messenger.example了解详情");
        sub.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 13px;");

        Button okBtn = new Button("确认");
        okBtn.setStyle("-fx-background-color: #ed4245; -fx-text-fill: white;" +
            "-fx-background-radius: 8px; -fx-padding: 8px 32px; -fx-cursor: hand;");
        // Confirming clears the session, closes the main window and opens a new LoginWindow on a
        // fresh stage.
        okBtn.setOnAction(e -> {
            dialog.close();
            SessionManager.getInstance().clearSession();
            stage.close();
            new LoginWindow(new Stage()).show();
        });

        root.getChildren().addAll(icon, title, sub, okBtn);
        Scene scene = new Scene(root);
        scene.setFill(Color.web("#1e2025"));
        dialog.setScene(scene);
        // Closing the dialog with the window's close button leads to the same logout as the
        // confirm button, so no path leaves the user in the main window.
        dialog.setOnCloseRequest(e -> {
            dialog.close();
            SessionManager.getInstance().clearSession();
            stage.close();
            new LoginWindow(new Stage()).show();
        });
        dialog.show();
    }

    /**
     * Each call makes a new undecorated, transparent stage owned by the main window, so toasts
     * shown in quick succession stack at the same spot.
     */
    private void showToast(String message) {
        Stage toast = new Stage();
        toast.initStyle(StageStyle.TRANSPARENT);
        toast.initOwner(stage);
        Label label = new Label(message);
        label.setStyle("-fx-background-color: #23272a; -fx-text-fill: white;" +
            "-fx-background-radius: 8px; -fx-padding: 10px 20px; -fx-font-size: 13px;");
        Scene scene = new Scene(label);
        scene.setFill(Color.TRANSPARENT);
        toast.setScene(scene);
        // Placed 120 px left of the main window's horizontal center and 60 px below its top edge,
        // whatever the label's width.
        toast.setX(stage.getX() + stage.getWidth() / 2 - 120);
        toast.setY(stage.getY() + 60);
        toast.show();
        // A PauseTransition closes the toast after 2.5 s on the FX thread without blocking
        // anything.
        PauseTransition delay = new PauseTransition(Duration.seconds(2.5));
        delay.setOnFinished(e -> toast.close());
        delay.play();
    }

    // ─── 联系人数据 ───
    private void loadContacts() {
        // An empty filter keeps every contact, because contains("") is always true. "ab" keeps a
        // contact whose nickname or account contains "ab" in any letter case.
        List<Contact> contacts = DatabaseManager.getInstance().getContacts();
        String filter = searchField.getText().trim().toLowerCase();
        contacts.removeIf(c -> !c.getNickname().toLowerCase().contains(filter) && !c.getAccount().toLowerCase().contains(filter));
        contactListBox.getChildren().clear();
        if (contacts.isEmpty()) {
            Label empty = new Label("暂无联系人\n点击 + 添加临时好友");
            empty.setStyle("-fx-text-fill: #6d7280; -fx-font-size: 13px; -fx-text-alignment: center; -fx-padding: 20px;");
            empty.setWrapText(true);
            contactListBox.getChildren().add(empty);
        } else {
            for (Contact c : contacts) {
                // Unread counts are read from the database again on each rebuild instead of being
                // cached on Contact.
                c.setUnreadCount(DatabaseManager.getInstance().getUnreadCount(c.getId()));
                contactListBox.getChildren().add(buildContactItem(c));
            }
        }
    }

    private HBox buildContactItem(Contact contact) {
        HBox item = new HBox(10);
        item.setAlignment(Pos.CENTER_LEFT);
        item.setPadding(new Insets(8, 10, 8, 10));
        item.setStyle("-fx-background-radius: 8px; -fx-cursor: hand;");

        StackPane avatar = createAvatar(contact.getNickname(), contact.getAvatarColor(), 40);
        VBox info = new VBox(3);
        HBox.setHgrow(info, Priority.ALWAYS);

        HBox nameRow = new HBox();
        Label name = new Label(contact.getNickname());
        name.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        HBox.setHgrow(name, Priority.ALWAYS);
        Label expire = new Label(contact.getExpiryText());
        expire.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 10px;");
        nameRow.getChildren().addAll(name, expire);

        Label lastMsg = new Label(contact.getLastMessage() != null ? contact.getLastMessage() : "暂无消息");
        lastMsg.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 12px;");
        lastMsg.setMaxWidth(160);

        HBox bottomRow = new HBox();
        bottomRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(bottomRow, Priority.ALWAYS);
        HBox.setHgrow(lastMsg, Priority.ALWAYS);

        if (contact.getUnreadCount() > 0) {
            // More than 99 unread messages shows as "99+", so 150 shows "99+" and 42 shows "42".
            String badgeText = contact.getUnreadCount() > 99 ? "99+" : String.valueOf(contact.getUnreadCount());
            Label badge = new Label(badgeText);
            badge.setStyle("-fx-background-color: #ed4245; -fx-text-fill: white;" +
                "-fx-background-radius: 10px; -fx-font-size: 10px; -fx-font-weight: bold;" +
                "-fx-padding: 1px 5px; -fx-min-width: 18px; -fx-alignment: center;");
            // The badge starts at scale 0 and grows to full size in 200 ms. loadContacts rebuilds
            // every row, so the pop replays on each refresh.
            badge.setScaleX(0); badge.setScaleY(0);
            ScaleTransition st = new ScaleTransition(Duration.millis(200), badge);
            st.setToX(1); st.setToY(1);
            st.setInterpolator(Interpolator.EASE_OUT);
            st.play();
            bottomRow.getChildren().addAll(lastMsg, badge);
        } else {
            bottomRow.getChildren().add(lastMsg);
        }

        info.getChildren().addAll(nameRow, bottomRow);
        item.getChildren().addAll(avatar, info);

        item.setOnMouseEntered(e -> item.setStyle("-fx-background-color: #2e3035; -fx-background-radius: 8px; -fx-cursor: hand;"));
        // The ids are compared because loadContacts creates new Contact objects, so the selected
        // row must be recognised by id and not by reference.
        item.setOnMouseExited(e -> {
            if (currentContact != null && currentContact.getId().equals(contact.getId()))
                item.setStyle("-fx-background-color: #3a3d44; -fx-background-radius: 8px; -fx-cursor: hand;");
            else
                item.setStyle("-fx-background-radius: 8px; -fx-cursor: hand;");
        });
        // The row is passed along so openChat can highlight it.
        item.setOnMouseClicked(e -> openChat(contact, item));

        return item;
    }

    private void openChat(Contact contact, HBox item) {
        // Closes the request panel so the chat underneath becomes visible.
        if (requestPanelVisible) toggleRequestPanel();
        currentContact = contact;
        DatabaseManager.getInstance().markAllRead(contact.getId());
        // Resetting lastMessageTime before the history loop makes the first message of the history
        // get a separator.
        lastMessageTime = null;
        chatTitleLabel.setText(contact.getNickname());
        chatSubtitleLabel.setText("临时好友  ·  " + contact.getExpiryText());
        messageInput.setDisable(false);
        messageInput.requestFocus();

        messageList.getChildren().clear();
        List<Message> history = DatabaseManager.getInstance().getMessages(contact.getId());
        if (history.isEmpty()) {
            Label hint = new Label("开始交流吧👋");
            hint.setStyle("-fx-text-fill: #6d7280; -fx-font-size: 13px;");
            StackPane center = new StackPane(hint);
            center.setPrefHeight(200);
            messageList.getChildren().add(center);
        } else {
            for (Message m : history) {
                // Each message is compared with the one before it, not with the last separator.
                // Messages at 10:00, 10:03 and 10:09 give separators before 10:00 and 10:09 only.
                if (shouldShowTime(m.getTimestamp()))
                    messageList.getChildren().add(buildTimeLabel(m.getTimestamp()));
                lastMessageTime = m.getTimestamp();
                messageList.getChildren().add(buildMessageBubble(m));
            }
            scrollToBottom();
        }

        // Clears the highlight on every contact row, then highlights the chosen one.
        contactListBox.getChildren().forEach(node -> {
            if (node instanceof HBox) node.setStyle("-fx-background-radius: 8px; -fx-cursor: hand;");
        });
        item.setStyle("-fx-background-color: #3a3d44; -fx-background-radius: 8px; -fx-cursor: hand;");
    }

    private void sendMessage() {
        if (currentContact == null) return;
        String text = messageInput.getText().trim();
        if (text.isEmpty()) return;
        // 未连接时不保存也不显示，保留输入并重新连接，连上后可再发送
        if (wsClient == null || !wsClient.isOpen()) {
            showToast("未连接到服务器，消息未发送，请稍后重试");
            messageInput.setText(text);
            messageInput.end();
            if (wsClient != null) new Thread(wsClient::reconnect).start();
            return;
        }
        // clear fires the text listener, which disables the send button again; the height is reset
        // because the listener's clamp would only keep it at 80.
        messageInput.clear();
        messageInput.setPrefHeight(80);

        Message msg = new Message();
        msg.setContactId(currentContact.getId());
        msg.setContent(text);
        msg.setSentByMe(true);
        msg.setTimestamp(LocalDateTime.now());
        // The message is saved locally and shown before it is sent over the socket.
        DatabaseManager.getInstance().saveMessage(msg);
        Platform.runLater(() -> {
            // Removes the StackPane hint that openChat adds to an empty conversation. Message rows
            // and separators are HBoxes, so they are not touched.
            messageList.getChildren().removeIf(n -> n instanceof StackPane);
            if (shouldShowTime(msg.getTimestamp()))
                messageList.getChildren().add(buildTimeLabel(msg.getTimestamp()));
            lastMessageTime = msg.getTimestamp();
            messageList.getChildren().add(buildMessageBubble(msg));
            scrollToBottom();
        });

        wsClient.sendMessage(currentContact.getId(), text);
    }

    private void onMessageReceived(Message msg) {
        // The message is saved before the UI work is posted, so it is stored even if the chat is
        // not open.
        DatabaseManager.getInstance().saveMessage(msg);
        Platform.runLater(() -> {
            // The bubble is added only when the message belongs to the open conversation;
            // otherwise only the contact list is reloaded.
            if (currentContact != null && currentContact.getId().equals(msg.getContactId())) {
                messageList.getChildren().removeIf(n -> n instanceof StackPane);
                if (shouldShowTime(msg.getTimestamp()))
                    messageList.getChildren().add(buildTimeLabel(msg.getTimestamp()));
                lastMessageTime = msg.getTimestamp();
                messageList.getChildren().add(buildMessageBubble(msg));
                scrollToBottom();
                if (currentContact != null && currentContact.getId().equals(msg.getContactId()))
                    DatabaseManager.getInstance().markAllRead(msg.getContactId());
                loadContacts();
            }
            loadContacts();
        });
    }

    private boolean shouldShowTime(LocalDateTime time) {
        if (lastMessageTime == null) return true;
        // toMinutes truncates, so a gap of 4 min 59 s counts as 4 and adds no separator. A
        // timestamp earlier than the previous one gives a negative value and no separator either.
        return java.time.Duration.between(lastMessageTime, time).toMinutes() >= 5;
    }

    private HBox buildTimeLabel(LocalDateTime time) {
        LocalDateTime now = LocalDateTime.now();
        String timeStr;
        // The label shows the time alone for today, "yesterday" plus the time for the day before,
        // and month, day and time otherwise, with no year.
        if (time.toLocalDate().equals(now.toLocalDate())) {
            timeStr = time.format(DateTimeFormatter.ofPattern("HH:mm"));
        } else if (time.toLocalDate().equals(now.toLocalDate().minusDays(1))) {
            timeStr = "昨天 " + time.format(DateTimeFormatter.ofPattern("HH:mm"));
        } else {
            timeStr = time.format(DateTimeFormatter.ofPattern("MM月dd日 HH:mm"));
        }
        Label timeLabel = new Label(timeStr);
        timeLabel.setStyle("-fx-text-fill: #8a8f9c; -fx-font-size: 11px;" +
            "-fx-background-color: #3a3d44; -fx-background-radius: 10px; -fx-padding: 2px 10px;");
        HBox wrapper = new HBox(timeLabel);
        wrapper.setAlignment(Pos.CENTER);
        // The margin works because the wrapper goes straight into messageList, which is a VBox.
        VBox.setMargin(wrapper, new Insets(6, 0, 6, 0));
        return wrapper;
    }

    private HBox buildMessageBubble(Message msg) {
        HBox row = new HBox(8);
        row.setMaxWidth(Double.MAX_VALUE);
        row.setPadding(new Insets(2, 0, 2, 0));

        Label content = new Label(msg.getContent());
        content.setWrapText(true);
        // The 380 px cap, together with wrapText, makes long messages wrap inside the bubble.
        content.setMaxWidth(380);

        // A growing spacer pushes the bubble to the right for sent messages and to the left for
        // received ones. The tail corner, the one with the 4 px radius, is on the matching side.
        if (msg.isSentByMe()) {
            row.setAlignment(Pos.CENTER_RIGHT);
            content.setStyle("-fx-font-size: 14px; -fx-text-fill: white;");
            HBox bubble = new HBox(content);
            bubble.setStyle("-fx-background-color: #5865F2;" +
                "-fx-background-radius: 18px 18px 4px 18px; -fx-padding: 10px 14px;");
            bubble.setMaxWidth(380);
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            row.getChildren().addAll(spacer, bubble);
        } else {
            row.setAlignment(Pos.CENTER_LEFT);
            content.setStyle("-fx-font-size: 14px; -fx-text-fill: #dcddde;");
            HBox bubble = new HBox(content);
            bubble.setStyle("-fx-background-color: #2b2d31;" +
                "-fx-background-radius: 18px 18px 18px 4px; -fx-padding: 10px 14px;");
            bubble.setMaxWidth(380);
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            row.getChildren().addAll(bubble, spacer);
        }
        return row;
    }

    private void showEmptyState() {
        messageList.getChildren().clear();
        // This is a VBox, not a StackPane, so the removeIf in sendMessage and onMessageReceived
        // leaves it alone.
        VBox empty = new VBox(12);
        empty.setAlignment(Pos.CENTER);
        empty.setPrefHeight(300);
        Label icon = new Label("💬");
        icon.setStyle("-fx-font-size: 48px;");
        Label hint = new Label("选择联系人开始聊天");
        hint.setStyle("-fx-text-fill: #6d7280; -fx-font-size: 15px;");
        Label sub = new Label("所有消息均经过端对端加密保护");
        sub.setStyle("-fx-text-fill: #4a4f5a; -fx-font-size: 12px;");
        empty.getChildren().addAll(icon, hint, sub);
        messageList.getChildren().add(empty);
    }

    private void scrollToBottom() {
        // Deferring to a later FX event lets the new rows be added to the list before the scroll
        // is pinned to the bottom.
        Platform.runLater(() -> messageScroll.setVvalue(1.0));
    }

    /**
     * Counts UTF-16 chars in the CJK Unified Ideographs, Extension A and Compatibility Ideographs
     * blocks. "你好ab" counts 2. Characters outside the Basic Multilingual Plane are stored as
     * surrogate pairs and are not counted.
     */
    private int countCJK(String text) {
        int count = 0;
        for (char c : text.toCharArray())
            if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF))
                count++;
        return count;
    }

    private String truncateText(String text) {
        StringBuilder sb = new StringBuilder();
        int cjk = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean isCJK = (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF);
            if (isCJK) cjk++;
            // The check comes before append. For example, the 3025th ideograph raises cjk to 3025,
            // the loop breaks, and the result keeps exactly 3024 ideographs. At most MAX_CHARS
            // chars are kept.
            if (sb.length() >= MAX_CHARS || cjk > MAX_CJK) break;
            sb.append(c);
        }
        return sb.toString();
    }

    private void shakeInputBox() {
        // The input moves left and right by shrinking amounts over 360 ms and ends at 0, so it
        // settles back in place.
        Timeline shake = new Timeline(
            new KeyFrame(Duration.ZERO,        new KeyValue(messageInput.translateXProperty(), 0)),
            new KeyFrame(Duration.millis(60),  new KeyValue(messageInput.translateXProperty(), -6)),
            new KeyFrame(Duration.millis(120), new KeyValue(messageInput.translateXProperty(), 6)),
            new KeyFrame(Duration.millis(180), new KeyValue(messageInput.translateXProperty(), -4)),
            new KeyFrame(Duration.millis(240), new KeyValue(messageInput.translateXProperty(), 4)),
            new KeyFrame(Duration.millis(300), new KeyValue(messageInput.translateXProperty(), -2)),
            new KeyFrame(Duration.millis(360), new KeyValue(messageInput.translateXProperty(), 0))
        );
        shake.play();
    }

    /**
     * A circle with the first letter of the name. A null color uses the default blue, and a null
     * or empty name shows "?".
     */
    public static StackPane createAvatar(String name, String color, int size) {
        Circle circle = new Circle(size / 2.0);
        circle.setFill(Color.web(color != null ? color : "#5865F2"));
        // charAt(0) takes a single UTF-16 unit, which is then uppercased.
        String initial = name != null && !name.isEmpty() ? String.valueOf(name.charAt(0)).toUpperCase() : "?";
        Label letter = new Label(initial);
        // The font scales with the size, for example 40 / 2.8 ≈ 14.29 px.
        letter.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: " + (size / 2.8) + "px;");
        StackPane pane = new StackPane(circle, letter);
        pane.setMinSize(size, size);
        pane.setMaxSize(size, size);
        return pane;
    }

    public void refreshContacts() {
        // Safe to call from any thread, because the rebuild is always posted to the FX thread.
        Platform.runLater(this::loadContacts);
    }
}
