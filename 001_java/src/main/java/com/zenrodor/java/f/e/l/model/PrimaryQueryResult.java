/*
 * Jackson binding for the primary result of a search reply; its capitalised keys match the reply's
 * JSON. Relevant hits come through RelevantResults. Custom, refinement and special-term results
 * share the generic ResultSet shape. Every field is read-only after binding because none has a
 * setter.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for primary query result
 */
public class PrimaryQueryResult {
	@JsonProperty("CustomResults")
	private ResultSet customResults;

	@JsonProperty("QueryId")
	private String queryId;

	@JsonProperty("QueryRuleId")
	private String queryRuleId;

	@JsonProperty("RefinementResults")
	private ResultSet refinementResults;

	@JsonProperty("RelevantResults")
	private RelevantResults relevantResults;

	@JsonProperty("SpecialTermResults")
	private ResultSet specialTermResults;

	public ResultSet getCustomResults() {
		return customResults;
	}

	public String getQueryId() {
		return queryId;
	}

	public String getQueryRuleId() {
		return queryRuleId;
	}

	public ResultSet getRefinementResults() {
		return refinementResults;
	}

	public RelevantResults getRelevantResults() {
		return relevantResults;
	}

	public ResultSet getSpecialTermResults() {
		return specialTermResults;
	}

}
