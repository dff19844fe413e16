package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.exception.CryptoAbortException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organization of a user as the key server sends it: its keys, its name and its users (each
 * loaded once through the relations of the parse).
 */
public class OrganizationImpl extends BaseGroup implements Organization {

    private String name;

    private List<User> users = new ArrayList<>();

    public OrganizationImpl(com.zenrodor.java.c.e.keyserver.Organization ksOrganization, CryptoProvider provider) throws CryptoException {
        this(ksOrganization, new HashMap<KeyServerEntity, Object>(), provider);
    }

    public OrganizationImpl(com.zenrodor.java.c.e.keyserver.Organization ksOrganization, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksOrganization, relations, provider);
        this.name = ksOrganization.getName();

        if (ksOrganization.getUsers() != null) {
            for (com.zenrodor.java.c.e.keyserver.User ksUser : ksOrganization.getUsers()) {
                User user = (User) relations.get(ksUser);
                if (user == null) {
                    user = new RemoteUser(ksUser, relations, provider);
                }
                this.users.add(user);
            }
        }
    }

    /** Sets the organization up under its subdomain, which becomes its name. */
    public void initialize(String subdomain, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        try {
            setName(subdomain, cancellationToken);
        } catch (CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    @Override
    public void mergeFrom(Organization newOrganization, CancellationToken cancellationToken) {
        if (newOrganization == null) {
            return;
        }
        this.name = newOrganization.getName();
        this.users = new ArrayList<>(newOrganization.getUsers());
    }

    @Override
    public void setName(String name, CancellationToken cancellationToken) throws CryptoException, CancelledException, CryptoAbortException {
        cancellationToken.throwIfCancelled();
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<User> getUsers() {
        return this.users;
    }
}
