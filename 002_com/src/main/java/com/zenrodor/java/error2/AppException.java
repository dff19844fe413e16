/*
 * Checked exception type with no members of its own beyond the implicit default constructor.
 */
package com.zenrodor.java.error2;

public class AppException extends Exception {
}
