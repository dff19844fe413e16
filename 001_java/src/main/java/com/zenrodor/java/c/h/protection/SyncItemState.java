package com.zenrodor.java.c.h.protection;

import com.zenrodor.java.protection.AuthMethod;

/**
 * The outcome of one protection prompt. It is a success holding a value and method, a
 * cancellation, or an ignored prompt.
 */
public class SyncItemState {
    private String value;
    private AuthMethod method;
    private boolean canceled;
    private boolean ignored;

    private SyncItemState(String value, AuthMethod method) {
        this.value = value;
        this.method = method;
    }

    private SyncItemState(AuthMethod method, boolean canceled, boolean ignored) {
        this.method = method;
        this.canceled = canceled;
        this.ignored = ignored;
    }

    /**
     * The only way to set a value. The result always counts as success, even when the value or
     * method is null.
     */
    public static SyncItemState of(String value, AuthMethod method) {
        return new SyncItemState(value, method);
    }

    /**
     * Has a null method and a null value. It is canceled but not ignored, so isSuccess returns
     * false.
     */
    public static SyncItemState ofCanceled() {
        return new SyncItemState(null, true, false);
    }

    public static SyncItemState ofIgnored() {
        return new SyncItemState(null, false, true);
    }

    public String getValue() {
        return value;
    }

    public AuthMethod getMethod() {
        return method;
    }

    /**
     * True only for states built by `of`, because each of the other factories sets exactly one
     * flag.
     */
    public boolean isSuccess() {
        return !canceled && !ignored;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isIgnored() {
        return ignored;
    }
}
