/*
 * Jackson binding for one drive: its id plus nested owner and quota objects, read from the keys
 * named in the annotations. A field stays null when its key is absent.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for drive
 */
public class Drive {
	@JsonProperty("id")
	private String id;

	@JsonProperty("owner")
	private Owner owner;

	@JsonProperty("quota")
	private Quota quota;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Owner getOwner() {
		return owner;
	}

	public void setOwner(Owner owner) {
		this.owner = owner;
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
	}
}
