/*
 * An organization on the key side (OrganizationImpl): its name, its users, and the unlock of its
 * master key with the organization passphrase, which unlocks the users whose organization key it
 * holds.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.c.e.errors.ConnectionException;

import java.util.List;

public interface Organization extends KeyHolder {

    String getName();

    List<User> getUsers();

    void mergeOrganization(Organization organization, CancelToken cancelToken);

    void unlockWithPassphrase(String passphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException;
}
