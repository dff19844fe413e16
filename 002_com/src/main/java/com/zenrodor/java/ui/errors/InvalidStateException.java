/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.zenrodor.java.ui.errors;

public class InvalidStateException extends Exception {

}
