/*
 * Shared account state and drive selection for the OneDrive authenticators. The drive id and both
 * bearer tokens are persisted through Jackson and are volatile, so values written by other
 * threads, such as the runAsync callbacks, are seen by later readers. authorizeRequest stamps the
 * current access token on every outgoing request. Once a subclass holds valid tokens, fetchDriveId
 * lists the drives at the service endpoint and picks one: directly, by a documents-folder name
 * match, or by asking the user. Every path ends in applyDriveId, which reports success or an error
 * to the completion listener.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ResultCodeCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.f.e.l.model.Drive;
import com.zenrodor.java.f.e.l.model.DriveItem;
import com.zenrodor.java.f.e.l.model.DriveList;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.val;

import java.util.ArrayList;
import java.util.List;

public abstract class OneDriveAccountBase extends Authenticator {

	@JsonProperty("driveId")
	volatile String driveId;

	/**
	 * Not serialized; the subclass creates the operator lazily the first time it is asked for.
	 */
	@JsonIgnore
	CloudOperator operator;

	@JsonProperty("refreshToken")
	volatile String refreshToken;

	@JsonProperty("accessToken")
	volatile String accessToken;

	/**
	 * Leaves every field null; the tokens and the drive id are filled in later by the sign-in
	 * flow.
	 */
	OneDriveAccountBase() {

	}

	/**
	 * Used by Jackson to restore a saved account from its three persisted properties.
	 */
	@JsonCreator
	OneDriveAccountBase(@JsonProperty("driveId") String driveId, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken) {

		this.driveId = driveId;
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
	}

	@Deprecated
	public String getAccessToken() {

		return this.accessToken;
	}

	public abstract StorageType getStorageType();

	@Override
	public synchronized void authorizeRequest(HttpRequest httpRequest) {

		httpRequest.addHeader("Authorization", "Bearer " + this.accessToken);
	}

	/**
	 * Runs after tokens are valid. With exactly one drive, that drive is applied at once;
	 * otherwise each drive's root is fetched to get its URL and one drive is chosen from those.
	 * Any exception, including a failed request or a parse error, goes to the completion
	 * listener's onError instead of propagating.
	 */
	void fetchDriveId(final String serviceEndpointUri) {

		try {
			val url = HttpUrl2.parse(serviceEndpointUri).addPathSegments("drives");
			val request = new HttpRequest(HttpMethod.GET, url);
			this.authorizeRequest(request);
			request.addHeader("Content-Type", "application/json");

			val response = this.getClient().send(request, new CancelToken());
			val driveListPayload = ((ResponseBody) response.getBody()).getContentString();
			final DriveList driveList = JsonMapper.JsonSerializer.read(driveListPayload, DriveList.class);

			if (driveList.getValue().length == 1) {
				// default drive
				this.applyDriveId(driveList.getValue()[0].getId());
			} else {
				// Parallel to the drive array: entry i holds the root URL of drive i, so a
				// position in this list is also a position in driveList.getValue().
				final List<String> personalSubfolders = new ArrayList<String>();
				for (final Drive drive : driveList.getValue()) {
					val driveUrl = HttpUrl2.parse(serviceEndpointUri).addPathSegments("drives").addPathSegments(drive.getId()).addPathSegments("root");
					val driveRequest = new HttpRequest(HttpMethod.GET, driveUrl);
					this.authorizeRequest(driveRequest);
					driveRequest.addHeader("Content-Type", "application/json");

					val driveResponse = this.getClient().send(driveRequest, new CancelToken());
					val di = ((ResponseBody) driveResponse.getBody()).getContentString();
					final DriveItem driveItem = JsonMapper.JsonSerializer.read(di, DriveItem.class);
					// Root URLs are collected in drive order; a single failing request aborts the
					// whole selection through the catch below.
					personalSubfolders.add(driveItem.getUrl());
				}

				for (int i = 0; i < personalSubfolders.size(); i++) {
					final int index = i;
					final String personalSubfolder = personalSubfolders.get(i);
					// The first root URL containing one of these folder names wins, e.g. a second
					// drive whose URL ends in "/Documents" is chosen without any prompt.
					if (personalSubfolder.contains("Documents")
							|| personalSubfolder.contains("Dokumente")
							|| personalSubfolder.contains("Papiers")
							|| personalSubfolder.contains("Documentos")) {
						// prefer the drive whose root points to a documents library
						this.runAsync(new Runnable() {
							@Override
							public void run() {
								applyDriveId(driveList.getValue()[index].getId());
							}
						});
						// Returning here skips the user prompt; the drive id is applied later by
						// the async runnable.
						return;
					}
				}

				// With no name match, the URLs are published as a list, and the callback receives
				// the chosen position, which indexes the same drive in driveList.
				this.publishListEvent(this.getStorageType(), personalSubfolders, new ResultCodeCallback() {
					@Override
					public void onResultCode(final int index) {

						runAsync(new Runnable() {
							@Override
							public void run() {
								applyDriveId(driveList.getValue()[index].getId());
							}
						});
					}
				});
			}
		} catch (final Exception e) {
			this.authCompletionListener.onError(e);
		}
	}

	/**
	 * Final step of drive selection: a non-null id is stored and success is reported; a null id
	 * reports InvalidInputException and leaves the current id unchanged.
	 */
	final void applyDriveId(String driveId) {

		if (driveId != null) {
			this.driveId = driveId;

			this.authCompletionListener.onAuthenticationSuccess();
		} else {
			this.authCompletionListener.onError(new InvalidInputException("driveId is null"));
		}
	}
}
