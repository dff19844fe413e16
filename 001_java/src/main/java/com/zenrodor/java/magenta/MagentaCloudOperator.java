/*
 * Storage operator that points the shared base storage logic at the versioned API root and gives
 * the root folder its display name.
 */
package com.zenrodor.java.magenta;

import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.network.error.AbstractStratoStorage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MagentaCloudOperator extends AbstractStratoStorage {

	@Override
	protected HttpUrl2 getBaseUri() {
		return HttpUrl2.create("https", "api.magentacloud.de").addPathSegments("2.1");
	}

	@Override
	public String getRootName() {
		return "Telekom MagentaCLOUD";
	}

	@JsonCreator
	public MagentaCloudOperator(@JsonProperty("authenticator") Authenticator authenticator, @JsonProperty("rootId") String rootId) {
		super(authenticator, rootId);
	}

}
