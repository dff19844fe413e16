/*
 * Jackson-mapped holder for a drive response's user and storage quota objects, read and written
 * only through plain getters and setters.
 */
package com.zenrodor.java.mailru.response;


import com.fasterxml.jackson.annotation.JsonProperty;

public class DriveAbout {
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public StorageQuota getStorageQuota() {
		return storageQuota;
	}

	public void setStorageQuota(StorageQuota storageQuota) {
		this.storageQuota = storageQuota;
	}

	@JsonProperty("user")
	private User user;
	
	@JsonProperty("storageQuota")
	private StorageQuota storageQuota;

	// Drive v2 "about" reports the quota as two plain figures (read by 002's operator)
	@JsonProperty("quotaBytesTotal")
	private long quotaBytesTotal;

	@JsonProperty("quotaBytesUsed")
	private long quotaBytesUsed;

	public long getQuotaBytesTotal() {
		return quotaBytesTotal;
	}

	public long getQuotaBytesUsed() {
		return quotaBytesUsed;
	}
}
