/*
 * Kinds of operation an OperationContext can carry; NONE means no operation.
 */
package com.zenrodor.java.ui.lambdas;

public enum BrowserItemOperationType {

  SHARE,
  EXPORT,
  COPY,
  MOVE,
  DELETE,
  OPEN,
  UPLOAD,
  DOWNLOAD,
  ENCRYPT,
  DECRYPT,
  RENAME,
  CREATE,
  NONE
}
