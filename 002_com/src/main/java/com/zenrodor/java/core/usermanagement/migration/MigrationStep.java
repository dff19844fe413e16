package com.zenrodor.java.core.usermanagement.migration;

import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.keyserver.Session;
import com.zenrodor.java.keyserver.membership.User;

/**
 * One step that brings the keys of an account that signed in up to the current layout
 * (UserManagementServiceImpl.migrate runs them in order after the keys are unlocked). An optional
 * step that fails is logged and skipped.
 */
public interface MigrationStep {

    boolean isOptional();

    boolean isApplicable(User user);

    void apply(User user, Session api, SymmetricKey wrappingKey, CancellationToken cancellationToken) throws Exception;
}
