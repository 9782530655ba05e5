/*
 * Mutable holder for one chat message: the contact it belongs to, its text, whether the local user
 * sent it, and its time. It is built with the no-argument constructor and filled through setters.
 */
package com.lorroza.model;

import java.time.LocalDateTime;

public class Message {

    private long id;
    private String contactId;
    private String content;
    /**
     * True when the message came from the local user rather than from the contact.
     */
    private boolean sentByMe;
    private LocalDateTime timestamp;

    public Message() {}

    public void   setId(long id)              { this.id = id; }
    public String getContactId()              { return contactId; }
    public void   setContactId(String c)      { this.contactId = c; }
    public String getContent()                { return content; }
    public void   setContent(String c)        { this.content = c; }
    public boolean isSentByMe()               { return sentByMe; }
    public void   setSentByMe(boolean s)      { this.sentByMe = s; }
    public LocalDateTime getTimestamp()       { return timestamp; }
    public void   setTimestamp(LocalDateTime t) { this.timestamp = t; }
}
