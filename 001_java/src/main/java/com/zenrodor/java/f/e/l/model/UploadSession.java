/*
 * Binds an upload session reply: the URL to upload to, an error object whose presence hasError
 * reports, and the byte ranges still expected.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for upload session
 */
public class UploadSession {

	@JsonProperty("nextExpectedRanges")
	private String[] ranges;

	@JsonProperty("error")
	private Object error;

	@JsonProperty("uploadUrl")
	private String uploadUrl;

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setError(Object error) {
		this.error = error;
	}

	public void setRanges(String[] ranges) {
		this.ranges = ranges;
	}

	public boolean hasError() {
		return error != null;
	}

	public long getOffset() {
		// Takes the number before the first "-" of the first range, so "512-1023" gives 512; null
		// or empty ranges give -1.
		if (ranges != null && ranges.length > 0)
			return Long.valueOf(ranges[0].substring(0, ranges[0].indexOf("-")));

		return -1;
	}

}
