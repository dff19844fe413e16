package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerUser;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.error2.CryptoException;

import java.util.HashMap;
import java.util.Map;

/**
 * A user as loaded from the key server (the signed-in user, or a member reached through a group
 * membership or an organization), with its profile taken from the server's user record.
 */
public class RemoteUser extends User {

    public RemoteUser(KeyServerUser ksUser, CryptoProvider provider) throws CryptoException {
        this(ksUser, new HashMap<KeyServerEntity, Object>(), provider);
    }

    public RemoteUser(KeyServerUser ksUser, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksUser, relations, provider);
        loadFrom(ksUser);
    }
}
