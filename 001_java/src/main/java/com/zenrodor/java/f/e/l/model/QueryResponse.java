/*
 * Jackson binding for the query part of a search reply, reached through ResponseData.getQuery. It
 * holds the PrimaryQueryResult with the hits, several generic ResultSet sections, a spelling
 * suggestion and the "__metadata" type, all read-only after binding.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for query response
 */
public class QueryResponse {
	/**
	 * Stays 0 when the key is absent, since a primitive int cannot hold null.
	 */
	@JsonProperty("ElapsedTime")
	private int elapsedTime;

	@JsonProperty("PrimaryQueryResult")
	private PrimaryQueryResult primaryQueryResult;

	@JsonProperty("Properties")
	private ResultSet properties;

	@JsonProperty("SecondaryQueryResult")
	private ResultSet secondaryQueryResult;

	@JsonProperty("SpellingSuggestion")
	private String spellingSuggestion;

	/**
	 * Bound to the "TriggeredRules" key, and getSpellingRules returns it.
	 */
	@JsonProperty("TriggeredRules")
	private ResultSet spellingRules;

	@JsonProperty("__metadata")
	private ObjectMetadata metadata;

	public int getElapsedTime() {
		return elapsedTime;
	}

	public PrimaryQueryResult getPrimaryQueryResult() {
		return primaryQueryResult;
	}

	public ResultSet getProperties() {
		return properties;
	}

	public ResultSet getSecondaryQueryResult() {
		return secondaryQueryResult;
	}

	public String getSpellingSuggestion() {
		return spellingSuggestion;
	}

	public ResultSet getSpellingRules() {
		return spellingRules;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}

}
