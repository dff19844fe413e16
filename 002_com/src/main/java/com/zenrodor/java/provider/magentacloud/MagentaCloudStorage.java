/*
 * Reuses the HiDrive storage operator for MagentaCLOUD and changes only the API base URL and the
 * root display name.
 */
package com.zenrodor.java.provider.magentacloud;

import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.cloud.services.hidrive.HiDriveStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MagentaCloudStorage extends HiDriveStorageOperator {

	@JsonCreator
	public MagentaCloudStorage(@JsonProperty("authenticator") AbstractProvider authenticator, @JsonProperty("rootId") String rootId) {
		super(authenticator, rootId);
	}
	
	@Override
	protected UrlBuilder createApiUrl() {
		return UrlBuilder.create("https", "api.magentacloud.de").addPathSegment("2.1");
	}
	
	@Override
	public String getRootName() {
		return "Telekom MagentaCLOUD";
	}
}
