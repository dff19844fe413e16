package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;

import java.util.HashMap;
import java.util.Map;

/**
 * A group created by name (the key server's regular group), as opposed to the ad-hoc HashGroup
 * named by the hash of its members' ids.
 */
public class RegularGroup extends AbstractGroup {

    private String name;

    public RegularGroup(KeyServerGroup ksGroup, CryptoProvider provider) throws CryptoException {
        this(ksGroup, new HashMap<KeyServerEntity, Object>(), provider);
    }

    public RegularGroup(KeyServerGroup ksGroup, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksGroup, relations, provider);
        this.name = ksGroup.getName();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        notifyBeforeChange();
        this.name = name;
        notifyAfterChange();
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    @Override
    public void mergeFrom(MemberGroup memberGroup, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        if (memberGroup instanceof RegularGroup) {
            this.name = ((RegularGroup) memberGroup).name;
        }
        super.mergeGroup((AbstractGroup) memberGroup, cancellationToken);
    }
}
