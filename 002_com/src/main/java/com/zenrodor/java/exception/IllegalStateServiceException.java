/*
 * Unchecked IllegalStateException subtype that takes only a message and sits outside
 * ServiceException.
 */
package com.zenrodor.java.exception;

public class IllegalStateServiceException extends IllegalStateException {
  public IllegalStateServiceException(String message) {
    super(message);
  }
}
