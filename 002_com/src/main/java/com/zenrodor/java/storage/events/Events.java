/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.zenrodor.java.storage.events;

public class Events {
}
