/*
 * Extends the OneDrive for Business item provider for SharePoint Online. It is built from a
 * SharePointOnlineAuthenticator and an endpoint URL, and it names each created drive after the
 * site host.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.errors.StorageException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SharePointOnlineOperator extends OneDriveBusinessItemProvider {
    @JsonCreator
    public SharePointOnlineOperator(
        @JsonProperty("authenticator") SharePointOnlineAuthenticator authenticator,
        @JsonProperty("baseUrl") String baseUrl) {
        super(authenticator, baseUrl);
    }

    @Override
    public String getRootName() {
        // A fixed label, the same whichever site is selected.
        return "SharePoint Online";
    }

    @Override
    public AccountInfo getClient(CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        final AccountInfo accountInfo = super.getClient(cancellationToken);
        final SharePointOnlineAuthenticator authenticator = (SharePointOnlineAuthenticator) getAuthenticator();
        accountInfo.setName(authenticator.serviceResourceId.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replace("/", ""));
        return accountInfo;
    }
}
