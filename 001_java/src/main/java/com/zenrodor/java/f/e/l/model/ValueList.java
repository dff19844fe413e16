/*
 * Jackson binding for a reply whose "value" array lists Item objects. The field stays null when
 * the key is absent.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for values list
 */
public class ValueList {

	@JsonProperty("value")
	private Item[] value;

	public Item[] getValue() {
		return value;
	}

	public void setValue(Item[] value) {
		this.value = value;
	}
}
