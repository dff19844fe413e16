/*
 * Opens the session of the account behind a CloudApi (a local key file or the account server):
 * reads the account, builds its key side (UserImpl, with its groups and, when the server sent it
 * expanded, its organization) and wraps both in a SyncService. The user's keys are still locked.
 */
package com.zenrodor.java.protection.user;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.keyholder2.OrganizationImpl;
import com.zenrodor.java.keyholder2.UserImpl;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.model.user.User;
import com.zenrodor.java.protection.api.CloudApi;

import java.util.HashMap;
import java.util.Map;

public final class SyncServiceFactory {

    private SyncServiceFactory() {
    }

    public static SyncService create(CloudApi cloudApi, EncryptionService encryptionService, CancelToken cancelToken) throws ServerException, ConnectionException, CancelledException {
        User ksUser = cloudApi.getUser(cancelToken);
        cancelToken.throwIfCancelled();

        return new UserSession(cloudApi, toUser(ksUser, encryptionService), encryptionService);
    }

    /**
     * The key side of an account read from the server or the key file; an expanded organization
     * becomes the user's key holder.
     */
    static UserImpl toUser(User ksUser, EncryptionService encryptionService) throws ConnectionException {
        Map<IdentifiedObject, Object> friendKeyCache = new HashMap<>();
        UserImpl user = new UserImpl(ksUser, friendKeyCache, encryptionService);
        if (ksUser.getOrganization() != null && ksUser.getOrganization().isExpanded()) {
            new OrganizationImpl(ksUser.getOrganization(), friendKeyCache, encryptionService);
        }
        return user;
    }
}
