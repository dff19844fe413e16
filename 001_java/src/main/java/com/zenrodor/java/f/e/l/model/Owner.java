/*
 * Jackson binding for a drive owner, which wraps the "user" object.
 */
package com.zenrodor.java.f.e.l.model;


import com.fasterxml.jackson.annotation.JsonProperty;

public class Owner {

	@JsonProperty("user")
	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
