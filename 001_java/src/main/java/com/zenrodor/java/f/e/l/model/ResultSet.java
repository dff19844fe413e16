/*
 * Generic section of a search reply: a ResultEntry array under "results" plus the "__metadata"
 * type, reused by several QueryResponse sections.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for result set
 */
public class ResultSet {
	@JsonProperty("__metadata")
	private ObjectMetadata metadata;

	@JsonProperty("results")
	private ResultEntry[] results;

	public ObjectMetadata getMetadata() {
		return metadata;
	}

	public ResultEntry[] getResults() {
		return results;
	}
}
