package com.zenrodor.java.storage.event;

/**
 * all storage events need to extend this class to successfully pass a event
 * bus
 */
public abstract class StorageEvent {
}
