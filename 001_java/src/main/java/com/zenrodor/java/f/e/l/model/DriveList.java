/*
 * Jackson binding for a reply whose "value" array lists Drive objects. The field stays null when
 * the key is missing.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for drive list
 */
public class DriveList {

	@JsonProperty("value")
	private Drive[] value;

	public Drive[] getValue() {
		return value;
	}

	public void setValue(Drive[] value) {
		this.value = value;
	}
}
