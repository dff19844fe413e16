package com.zenrodor.java.support;

/**
 * Looks up strings by key, optionally with extra argument values.
 */
public interface Localization {
	public String getString(String key);
	public String getString(String key, Object... values);
}
