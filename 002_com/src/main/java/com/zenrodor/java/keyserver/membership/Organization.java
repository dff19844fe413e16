/*
 * An organization identity with a name and a list of users. setName takes a cancellation token and
 * can fail with crypto errors. AbstractMembershipGroup calls mergeFrom with the other copy's
 * organization and reads the user list when flattening principals.
 */
package com.zenrodor.java.keyserver.membership;


import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;

import java.util.List;

public interface Organization extends Identity {

    void mergeFrom(Organization newOrganization, CancellationToken cancellationToken);

    void setName(String name, CancellationToken cancellationToken) throws CryptoException, CancelledException, CryptoAbortException;

    String getName();

    List<User> getUsers();

}
