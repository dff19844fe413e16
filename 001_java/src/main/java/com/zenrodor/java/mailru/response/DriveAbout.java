/*
 * Jackson-mapped holder for a drive response's user and storage quota objects, read and written
 * only through plain getters and setters.
 */
package com.zenrodor.java.mailru.response;
import com.zenrodor.java.f.e.quota.StorageQuota;
import com.zenrodor.java.keyholder2.User;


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
}
