package com.lorroza.model;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class Contact {

    private String id;
    private String nickname;
    private String account;
    private String avatarColor;
    private String lastMessage;
    private LocalDateTime expireAt;
    private boolean isGroup;
    private int unreadCount;

    private static final String[] COLORS = {
        "#5865F2", "#3ba55d", "#faa61a", "#ed4245", "#eb459e",
        "#1abc9c", "#e67e22", "#9b59b6"
    };

    public Contact() {}

    public Contact(String id, String nickname, String account, int expireDays) {
        this.id = id;
        this.nickname = nickname;
        this.account = account;
        this.expireAt = LocalDateTime.now().plusDays(expireDays);
        this.avatarColor = COLORS[Math.abs(id.hashCode()) % COLORS.length];
    }

    public boolean isExpired() {
        return expireAt != null && LocalDateTime.now().isAfter(expireAt);
    }

    public String getExpiryText() {
        if (expireAt == null) return "";
        long hoursLeft = ChronoUnit.HOURS.between(LocalDateTime.now(), expireAt);
        if (hoursLeft <= 0) return isExpired() ? "已过期" : "剩余不到1小时";
        if (hoursLeft < 24) return "剩余" + hoursLeft + "小时";
        long daysLeft = hoursLeft / 24;
        return "剩余" + daysLeft + "天";
    }

    public String getId()                  { return id; }
    public void   setId(String id)         { this.id = id; }
    public String getNickname()            { return nickname; }
    public void   setNickname(String n)    { this.nickname = n; }
    public String getAccount()             { return account; }
    public void   setAccount(String a)     { this.account = a; }
    public String getAvatarColor()         { return avatarColor; }
    public void   setAvatarColor(String c) { this.avatarColor = c; }
    public String getLastMessage()         { return lastMessage; }
    public void   setLastMessage(String m) { this.lastMessage = m; }
    public LocalDateTime getExpireAt()     { return expireAt; }
    public void   setExpireAt(LocalDateTime e) { this.expireAt = e; }
    public boolean isGroup()               { return isGroup; }
    public void   setGroup(boolean g)      { this.isGroup = g; }
    public int    getUnreadCount()         { return unreadCount; }
    public void   setUnreadCount(int n)    { this.unreadCount = n; }
}
