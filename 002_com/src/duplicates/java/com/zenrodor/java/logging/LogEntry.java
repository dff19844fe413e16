/*
 * Data record for one log line, serialized by Jackson under the capitalized property names in the
 * annotations. Each instance records its creation time and creating thread in an initializer and
 * starts with placeholder data and tag. The Message, Data and Tag getters also return placeholders
 * when the field has been set to null. Equality depends on the id alone.
 */
package com.zenrodor.java.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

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

    {
        // Seven S letters pad the millisecond count to seven digits, e.g. 45 ms prints as 0000045,
        // followed by a zone offset such as +0200.
        time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ").format(new Date());
        // Records the thread that builds the entry, which for Logger is the caller of the log
        // method, not the writer thread.
        threadId = (int)Thread.currentThread().getId();
        data = "No Data";
        tag = "No Tag";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getMessage() {
        // A null message, for example from a log call with a null text, serializes as the
        // placeholder.
        return message != null ? message : "No Message";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data != null ? data : "No Data";
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTag() {
        return tag != null ? tag : "No Tag";
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public LogLevel getType() {
        return type;
    }

    public void setType(LogLevel type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries with the same id are equal even if every other field differs.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogEntry logEntry = (LogEntry) o;

        return id == logEntry.id;
    }
}
