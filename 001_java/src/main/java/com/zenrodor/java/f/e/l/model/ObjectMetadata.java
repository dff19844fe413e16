/*
 * Jackson fills the private "type" field directly, since it has no setter.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ObjectMetadata {
	@JsonProperty("type")
	private String type;

	public String getType() {
		return type;
	}
}
