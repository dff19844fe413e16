/*
 * Holds one log record whose fields map to capitalised JSON keys through Jackson annotations. The
 * constructor stamps the creation time and current thread and fills data and tag with placeholder
 * text. Logger then sets id, tag, type, message and, when non-empty, data before the entry is
 * serialized or passed on. Getters for message, data and tag return placeholder text instead of
 * null, and equality depends only on the id.
 */
package com.zenrodor.java.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class representing a simple log entry
 */
public class LogEntry {
    @JsonProperty("Id")
    private long id;
    @JsonProperty("Time")
    private String time;
    @JsonProperty("ThreadId")
    private long threadId;
    @JsonProperty("Message")
    private String message;
    @JsonProperty("Data")
    private String data;
    @JsonProperty("Tag")
    private String tag;
    @JsonProperty("Type")
    private LogLevel type;
    @JsonProperty("OperationName")
    private String operationName;
    @JsonProperty("FileUserContext")
    private String fileUserContext;
    @JsonProperty("HandleUserContext")
    private String handleUserContext;
    @JsonProperty("Path")
    private String path;
    @JsonProperty("Process")
    private String process;

    /**
     * Create a new LogEntry
     */
    public LogEntry() {
        // Formats the current local time at construction, so the value records when the entry was
        // built, not when the worker later writes it.
        this.time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ").format(new Date());
        this.threadId = (int) Thread.currentThread().getId();
        // These defaults give data and tag text even when Logger passes no data, since Logger only
        // overrides data when it is non-empty.
        this.data = "No Data";
        this.tag = "No Tag";
    }

    /**
     * Get id of current log entry
     * @return long with id
     */
    public long getId() {
        return this.id;
    }

    /**
     * Set id of current log entry
     * @param id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Get time the log entry was created
     * @return String containing date
     */
    public String getTime() {
        return this.time;
    }

    /**
     * Set the time the log entry was created
     * @param time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Get the id of the thread the log entry was created in
     * @return long with the thread id
     */
    public long getThreadId() {
        return this.threadId;
    }

    /**
     * Set the id of the thread the log entry was created in
     * @param threadId
     */
    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    /**
     * Get the current message of the log entry
     * @return message as a string
     */
    public String getMessage() {
        // message has no constructor default, so a null message, e.g. from a logging call with a
        // null string, reads back as placeholder text.
        if (this.message != null) {
            return this.message;
        }

        return "No Message";
    }

    /**
     * Set the message of the log entry
     * @param message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the data field of the log entry
     * @return String with the data field values
     */
    public String getData() {
        if (this.data != null) {
            return this.data;
        }

        return "No Data";
    }
    /**
     * Set the data field of the log entry
     * @param data
     */
    public void setData(String data) { this.data = data; }

    /**
     * Get the tag attribute of the log entry
     * @return String containing the tag
     */
    public String getTag() {
        if (this.tag != null) {
            return this.tag;
        }

        return "No Tag";
    }

    /**
     * Set the tag attribute of the log entry
     * @param tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Get the type attribute of the log entry
     * @return LogLevel type
     */
    public LogLevel getType() {
        return this.type;
    }

    /**
     * Set the type attribute of the log entry
     * @param type
     */
    public void setType(LogLevel type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) return false;

        LogEntry logEntry = (LogEntry) o;

        // Only the id is compared; Logger assigns ids from one incrementing counter, so distinct
        // entries from a single run never compare equal.
        return this.id == logEntry.id;
    }
}
