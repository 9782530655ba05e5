package com.lorroza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SessionManager {
    private static final String SESSION_FILE = System.getProperty("user.home") + "/.lorroza/session.properties";
    private static SessionManager instance;

    private String token;
    private String username;
    private String nickname;

    // 记住用户选择跳过的版本
    private boolean skipUpdateVersion = false;
    private String skipVersion = "";

    private SessionManager() {
        loadFromFile();
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // 保存登录信息
    public void saveToken(String token, String username, String nickname) {
        this.token = token;
        this.username = username;
        this.nickname = nickname;
        saveToFile();
    }

    public String getToken() { return token; }
    public String getSavedToken() { return (token != null && !token.isEmpty()) ? token : null; }
    public String getUsername() { return username; }
    public String getNickname() { return nickname; }

    // 版本跳过
    public boolean shouldSkipUpdate(String version) {
        return skipVersion != null && skipVersion.equals(version);
    }
    public void setSkipVersion(String version) {
        this.skipVersion = version;
        saveToFile();
    }

    // 登出清除
    public void clearSession() {
        this.token = null;
        this.username = null;
        this.nickname = null;
        saveToFile();
    }

    private void saveToFile() {
        try {
            File file = new File(SESSION_FILE);
            file.getParentFile().mkdirs();
            Properties props = new Properties();
            if (token != null) props.setProperty("token", token);
            if (username != null) props.setProperty("username", username);
            if (nickname != null) props.setProperty("nickname", nickname);
            if (skipVersion != null && !skipVersion.isEmpty()) props.setProperty("skipVersion", skipVersion);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                props.store(fos, "LorroZa Session");
            }
        } catch (IOException e) {
            System.err.println("保存Session失败: " + e.getMessage());
        }
    }

    private void loadFromFile() {
        try {
            File file = new File(SESSION_FILE);
            if (!file.exists()) return;
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            this.token = props.getProperty("token");
            this.username = props.getProperty("username");
            this.nickname = props.getProperty("nickname");
            this.skipVersion = props.getProperty("skipVersion", "");
        } catch (IOException e) {
            System.err.println("读取Session失败: " + e.getMessage());
        }
    }
}
