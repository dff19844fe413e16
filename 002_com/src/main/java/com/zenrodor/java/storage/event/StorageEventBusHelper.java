/*
 * Declares a class with no fields and no methods of its own.
 */
package com.zenrodor.java.storage.event;

public class StorageEventBusHelper {
}
