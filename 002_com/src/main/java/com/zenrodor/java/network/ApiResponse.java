/*
 * Holds a response read from JSON: an entity tag, the body as text and a header map. Jackson fills
 * all three through the annotated constructor and decodes the headers with HeadersDeserializer.
 */
package com.zenrodor.java.network;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class ApiResponse {
	@JsonProperty("etag")
	private String etag;

	@JsonProperty("contentString")
	private String contentString;

	@JsonProperty("headers")
	@JsonDeserialize(using = HeadersDeserializer.class)
	private Map<String, String> headers;

	@JsonCreator
	public ApiResponse(@JsonProperty("etag") final String etag, @JsonProperty("contentString") final String contentString, @JsonProperty("headers")
	@JsonDeserialize(using = HeadersDeserializer.class) final Map<String, String> headers) {
		this.etag = etag;
		this.contentString = contentString;
		// A missing or null headers field becomes an empty map, so headers is never null after
		// construction.
		this.headers = headers != null ? headers : new HashMap<String, String>();
	}

	// written out as well: callers compiled in one run with files that fail do not see Lombok's getters
	public String getEtag() {
		return this.etag;
	}

	public String getContentString() {
		return this.contentString;
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}
}
