/*
 * Unchecked failure of a JsonHelper conversion; the cause is logged before it is thrown. 002's
 * JsonHelper throws it as util.UtilityException.
 */
package com.zenrodor.java.helper;

public class JsonHelperException extends RuntimeException {
    public JsonHelperException() {
        super();
    }
}
