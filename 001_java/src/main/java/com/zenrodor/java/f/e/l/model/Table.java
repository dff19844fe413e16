/*
 * Jackson binding for the table of relevant hits, holding the TableRows wrapper under "Rows" and
 * its "__metadata" type.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for table
 */
public class Table {

	@JsonProperty("Rows")
	private TableRows rows;

	@JsonProperty("__metadata")
	private ObjectMetadata metadata;

	public TableRows getRows() {
		return rows;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}
}
