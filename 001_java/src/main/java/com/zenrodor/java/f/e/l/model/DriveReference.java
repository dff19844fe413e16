/*
 * Jackson binding that reads only the "driveId" key into a string.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DriveReference {

	@JsonProperty("driveId")
	private String driveId;

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}
}
