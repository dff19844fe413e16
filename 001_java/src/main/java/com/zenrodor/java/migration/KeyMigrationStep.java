/*
 * Contract for one key migration step: isOptional marks it optional, isMigrationNeeded tests a
 * User, and execute carries it out against the CloudApi, cancellable through the CancelToken.
 */
package com.zenrodor.java.migration;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.key.Account;

public interface KeyMigrationStep {

    /**
     * States if the migration is optional.
     *
     * @return
     */
    boolean isOptional();

    boolean isMigrationNeeded(User user);

    void execute(User user, CloudApi cloudApi, Account keyHolder, CancelToken cancelToken) throws Exception;
}
