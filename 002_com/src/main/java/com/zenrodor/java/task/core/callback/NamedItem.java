/*
 * Exposes a single string name through getName.
 */
package com.zenrodor.java.task.core.callback;

public interface NamedItem {
	String getName();
}
