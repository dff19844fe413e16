/*
 * Operation kinds that OperationItem wraps as group keys.
 */
package com.zenrodor.java.ui.grouping.operation;

public enum Operation {
    UPLOAD, DOWNLOAD, DOWNLOADTO, COPY, MOVE, ENCRYPT, DECRYPT, DELETE, UNKNOWN
}
