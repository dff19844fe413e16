/*
 * Builds a CloudApi from credentials and keeps KeyServerSettings consistent with the chosen mode.
 * A null local key file path selects an OAuth session. Its token-pair updates, cache-map updates
 * and client state changes are written back to the settings through listeners. Any other path
 * loads a LocalCloudApi from that file. Either way, the settings are then overwritten so that only
 * the active mode's fields are set.
 */
package com.zenrodor.java.protection.api;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.protection.ApiEnvironment;
import com.zenrodor.java.protection.Credentials2;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.server.OAuthSession;
import com.zenrodor.java.server.SessionListener;
import com.zenrodor.java.settings.KeyServerSettings;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class CloudApiFactory {

	/**
	 * Only the local key file path decides the mode; in local mode the credentials' tokens and
	 * client state are ignored.
	 */
	public CloudApi createApi(final ApiEnvironment environment, Credentials2 credentials, final KeyServerSettings keyServerSettings) throws ServerException {
		// check if a credentials set for a local key file is provided
		if (credentials.getLocalKeyFilePath() == null) {
			// create new OAuth session
			OAuthSession session = new OAuthSession(credentials.getRefreshToken(), credentials.getAccessToken(), environment.getClientId(),
				environment.getClientSecret(), environment.getApiUrl(), environment.getAllowedThumbprints(), environment.getAllowedHosts(),
				credentials.getClientState(), credentials.getEtagCacheEntries(), Locale.getDefault().getLanguage());
			// register account data listener to update the settings on token refresh
			session.setListener(new SessionListener() {

				// A lone access-token update is not stored; the settings change only when a full
				// token pair arrives.
				@Override
				public void onAccessTokenUpdated(String accessToken) {
					// intentionally empty
				}

				@Override
				public void onTokenPairUpdated(String accessToken, String refreshToken) {
					keyServerSettings.setAccessToken(accessToken);
					keyServerSettings.setRefreshToken(refreshToken);
				}

				@Override
				public void onCacheUpdated(ConcurrentHashMap<String, CacheEntry> map) {
					// The whole map replaces the settings' ETag cache entries on every update.
					keyServerSettings.setEtagCacheEntries(map);
				}

			});
			// register client state listener to update the settings on client state change
			session.getServerApi().setStateListener(CredentialUpdater.wrap(keyServerSettings));
			// store new account data in the settings
			keyServerSettings.setLocalKeyFilePath(null);
			// Seeds the settings with the starting values; later refreshes overwrite them through
			// the listener registered above.
			keyServerSettings.setAccessToken(credentials.getAccessToken());
			keyServerSettings.setRefreshToken(credentials.getRefreshToken());
			keyServerSettings.setClientState(credentials.getClientState());
			// return OAuth API
			return new OAuthCloudApi(session);
		}
		else {
			// create new local API instance
			LocalCloudApi local = new LocalCloudApi(credentials.getLocalKeyFilePath());
			// load the account data
			local.load();
			// store new account data in the settings
			keyServerSettings.setLocalKeyFilePath(credentials.getLocalKeyFilePath());
			// These are cleared only after load succeeded; if load throws, the settings are left
			// untouched.
			keyServerSettings.setAccessToken(null);
			keyServerSettings.setRefreshToken(null);
			keyServerSettings.setClientState(null);
			// return local API
			return local;
		}
	}

	/**
	 * Unlike createApi, this creates new account data at the path and never touches any settings.
	 */
	public CloudApi createNewApi(String localKeyFilePath) throws ServerException {
		// create new local API instance
		LocalCloudApi local = new LocalCloudApi(localKeyFilePath);
		// create new account data
		local.create();
		// return local API
		return local;
	}

	public void logout(CloudApi cloudApi) throws ServerException {
		if(cloudApi instanceof OAuthCloudApi){
			// Only OAuth APIs are logged out; any other CloudApi is ignored. A fresh CancelToken
			// means the caller cannot cancel, and a CancelledException is swallowed.
			try {
				((OAuthCloudApi) cloudApi).logout(new CancelToken());
			} catch (CancelledException e) {
				// nothing to do here...
			}
		}
	}

}
