/*
 * Shared base for OneDrive authenticators. It keeps the drive id and token pair that subclasses
 * obtain, adds the access token to outgoing requests, and chooses a drive once tokens exist.
 * loadDrives either takes the only drive found or lets the user pick one from a published list.
 * Both routes end in setDriveId, which reports the sign-in result to the listener.
 */
package com.zenrodor.java.f.onedrive;

import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.callbacks.ListSelectionCallback;
import com.zenrodor.java.f.e.l.model.Drive;
import com.zenrodor.java.f.e.l.model.DriveList;
import com.zenrodor.java.provider.onedrive.model.DriveRoot;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOneDriveAuthenticator extends AbstractProvider {

	/**
	 * Left out of JSON; subclasses create it lazily in getProvider.
	 */
	@JsonIgnore
	protected CloudProvider operator;	
	/**
	 * These fields are volatile because runAsync threads write them while other threads read them
	 * to build requests.
	 */
	@JsonProperty("driveId")
	protected volatile String driveId;
	@JsonProperty("refreshToken")
	protected volatile String refreshToken;
	@JsonProperty("accessToken")
	protected volatile String accessToken;
	
	public AbstractOneDriveAuthenticator() {
	}
	
	@JsonCreator 
	protected AbstractOneDriveAuthenticator(@JsonProperty("driveId") String driveId, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken) {
		super();
		
		this.driveId = driveId;
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
	}
	
	/**
	 * Shares the instance lock with the subclass's synchronized refreshAuth, so a header built
	 * during a refresh waits for the new token. A null token yields the text "Bearer null".
	 */
	@Override
	public synchronized void authenticate(Request request) {
		request.addHeader("Authorization", "Bearer " + this.accessToken);
	}
	
	/**
	 * Each request here gets a fresh CancellationToken, so no caller can cancel it. Any failure,
	 * including a cast or parse error, goes to onAuthenticationError and is not thrown.
	 */
	protected void loadDrives(final String baseUrl) {
		try {
			Request request = new Request(HttpMethod.GET, UrlBuilder.parse(baseUrl).addPathSegment("drives"));
			this.authenticate(request);
			request.addHeader("Content-Type", "application/json");
			
			StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();

			final DriveList driveList = Parsers.json.read(response.getContentString(), DriveList.class);
			// Exactly one drive is taken without asking. Zero or several drives take the selection
			// path, where an empty array publishes an empty name list.
			if (driveList.getValue().length == 1) {
				this.setDriveId(driveList.getValue()[0].getId());
			} else {
				List<String> driveNames = new ArrayList<String>();
				for (Drive drive : driveList.getValue()) {
					UrlBuilder urlBuilder = UrlBuilder.parse(baseUrl).addPathSegment("drives").addPathSegment(drive.getId()).addPathSegment("root");
					Request driveRequest = new Request(HttpMethod.GET, urlBuilder);
					this.authenticate(driveRequest);
					driveRequest.addHeader("Content-Type", "application/json");
					
					StringContent driveResponse = (StringContent) this.getClient().execute(driveRequest, new CancellationToken()).getContent();
					DriveRoot userRoot = Parsers.json.read(driveResponse.getContentString(), DriveRoot.class);
					// Names are added in array order, so list index i maps back to
					// driveList.getValue()[i]. For example, choosing index 1 selects the second
					// drive's id.
					driveNames.add(userRoot.getUrl());
				}
				
				this.publishListEvent(StorageType.ONEDRIVE, driveNames, new ListSelectionCallback() {
					@Override
					public void onSelected(final int index) {
						runAsync(new Runnable() {
							@Override
							public void run() {
								AbstractOneDriveAuthenticator.this.setDriveId(driveList.getValue()[index].getId());
							}
						});
					}
				});
			}
		} catch(Exception e) {
			this.listener.onAuthenticationError(e);
		}
	}
	
	/**
	 * This is the only place in this class where success is reported. A null id reports
	 * InvalidInputException instead.
	 */
	final void setDriveId(String driveId) {
		if (driveId != null) {
			this.driveId = driveId;
			this.listener.onAuthenticationSuccess();
		} else {
			this.listener.onAuthenticationError(new InvalidInputException("driveId is null"));
		}
	}
}
