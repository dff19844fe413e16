package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for response data
 */
public class ResponseData {
	@JsonProperty("results")
	private ResultEntry[] results;

	@JsonProperty("query")
	private QueryResponse query;

	final ResponseWrapper responseWrapper;

	public ResponseData(ResponseWrapper responseWrapper) {
		this.responseWrapper = responseWrapper;
	}

	// Jackson builds it while reading the reply's ResponseWrapper, which it does not hand on
	ResponseData() {
		this(null);
	}

	public ResultEntry[] getResults() {
		return results;
	}

	public QueryResponse getQuery() {
		return query;
	}
}
