/*
 * Jackson binding for the relevant hits of a search, reached through
 * PrimaryQueryResult.getRelevantResults. The rows themselves sit three levels down, in
 * getTable().getRows().getResults(). RowCount, TotalRows and TotalRowsIncludingDuplicates carry
 * counts as ints, and the template ids, result title and title URL are plain strings.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for relevant results
 */
public class RelevantResults {
	@JsonProperty("GroupTemplateId")
	private String groupTemplateId;

	@JsonProperty("ItemTemplateId")
	private String itemTemplateId;

	@JsonProperty("Properties")
	private ResultSet properties;

	@JsonProperty("ResultTitle")
	private String resultTitle;

	@JsonProperty("ResultTitleUrl")
	private String resultTitleUrl;

	/**
	 * The three int counts read 0 when their keys are missing, since primitives cannot hold null.
	 */
	@JsonProperty("RowCount")
	private int rowCount;

	@JsonProperty("Table")
	private Table table;

	@JsonProperty("TotalRows")
	private int totalRows;

	@JsonProperty("TotalRowsIncludingDuplicates")
	private int totalRowsIncludingDuplicates;

	@JsonProperty("__metadata")
	private ObjectMetadata metadata;

	public String getGroupTemplateId() {
		return groupTemplateId;
	}

	public String getItemTemplateId() {
		return itemTemplateId;
	}

	public ResultSet getProperties() {
		return properties;
	}

	public String getResultTitle() {
		return resultTitle;
	}

	public String getResultTitleUrl() {
		return resultTitleUrl;
	}

	public int getRowCount() {
		return rowCount;
	}

	public Table getTable() {
		return table;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public int getTotalRowsIncludingDuplicates() {
		return totalRowsIncludingDuplicates;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}

}
