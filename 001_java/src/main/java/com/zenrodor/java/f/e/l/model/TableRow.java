/*
 * Holds one table row as Jackson reads it from JSON: its cells and its metadata.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for row
 */
public class TableRow {

	@JsonProperty("Cells")
	ResultSet cells;

	@JsonProperty("__metadata")
	ObjectMetadata metadata;

	/**
	 * Returns null when the JSON has no "Cells" key, since Jackson then leaves the field unset.
	 */
	public ResultSet getCells() {
		return cells;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}
}
