/*
 * Holds the cache byte limit, which Jackson serialises under maxSize; the default is 500 × 1024 ×
 * 1024 = 524,288,000 bytes.
 */
package com.zenrodor.java.e.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CacheSettings {

	public static final int DEFAULT_MAX_SIZE = 500 * 1024 * 1024;

	private static final String MAX_SIZE_KEY = "maxSize";

	@JsonProperty(MAX_SIZE_KEY)
	private long maxSize;

	CacheSettings() {
		this(DEFAULT_MAX_SIZE);
	}

	/**
	 * Jackson reads JSON through this constructor and binds maxSize to the argument.
	 */
	@JsonCreator
	private CacheSettings(@JsonProperty(MAX_SIZE_KEY) long maxSize) {
		this.maxSize = maxSize;
	}

	long getMaxSize() {
		return this.maxSize;
	}

	void setMaxSize(long size) {
		this.maxSize = size;
	}
}
