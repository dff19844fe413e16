/*
 * Holds the TableRow array found under the "results" key of "Rows".
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for rows
 */
public class TableRows {

	@JsonProperty("results")
	TableRow[] results;

	public TableRow[] getResults() {
		return results;
	}
}
