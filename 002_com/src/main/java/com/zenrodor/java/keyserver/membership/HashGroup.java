/*
 * A group identified by a hash from its key-server record instead of a name; that hash also serves
 * as its display name. Merging delegates to AbstractGroup.mergeGroup, and the hash lookups in
 * AbstractMembershipGroup match groups of this type.
 */
package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;

import java.util.HashMap;
import java.util.Map;

public class HashGroup extends AbstractGroup {

    private String hash;

    public HashGroup(KeyServerGroup ksGroup, CryptoProvider provider) throws CryptoException {
        // Uses a fresh relations map, so entities built here are not shared with any other build.
        this(ksGroup, new HashMap<KeyServerEntity, Object>(), provider);
    }

    public HashGroup(KeyServerGroup ksGroup, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksGroup, relations, provider);
        this.hash = ksGroup.getHash();
    }

    public String getHash() {
        return this.hash;
    }

    @Override
    public String getDisplayName() {
        return this.hash;
    }

    @Override
    public void mergeFrom(MemberGroup memberGroup, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        super.mergeGroup((AbstractGroup) memberGroup, cancellationToken);
    }
}
