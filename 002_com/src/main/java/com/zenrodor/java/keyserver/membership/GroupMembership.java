/*
 * Links one key holder, a user or a group, to one group, with a role type string and the group key
 * encrypted for that link. The constructor registers itself in the shared relations map before
 * building its group and key holder, so the recursive build finds this object again instead of
 * constructing a second one. decryptMembershipKey recovers the plain group key, first from the AES
 * copy using a group key and otherwise with the key holder's private key, then hands it to the
 * group through attachKey. Group and key-holder ids are kept even when the related records are not
 * expanded and no objects are built for them.
 */
package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.KeyBytes;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class GroupMembership {

    private String id;

    private String groupId;

    private String keyHolderId;

    private String type;

    private Identity keyHolder;

    private MemberGroup group;

    /**
     * Built from the record on every construction; its bytes are filled in once
     * decryptMembershipKey unlocks it or updateKeyBytes sets them.
     */
    private EncryptedSymmetricKey membershipKey;

    /**
     * Optional second encrypted copy, unlocked with a group key instead of the key holder's key;
     * null when the record has none.
     */
    private EncryptedSymmetricKey aesMembershipKey;

    private CryptoProvider provider;

    public GroupMembership(MembershipKey ksMembership, CryptoProvider provider) throws CryptoException {
        // Uses a fresh relations map, so nothing built here is shared with objects from other
        // builds.
        this(ksMembership, new HashMap<KeyServerEntity, Object>(), provider);
    }

    public GroupMembership(MembershipKey ksMembership, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {

        if (ksMembership == null) {
            throw new IllegalArgumentException("ksMembership null");
        }

        // Registered before the group and key holder are built, since their constructors may look
        // this same record up while building their own memberships.
        relations.put(ksMembership, this);

        this.id = ksMembership.getId();
        this.type = ksMembership.getType();
        this.provider = provider;

        KeyServerGroup ksGroup = ksMembership.getGroup();
        if (ksGroup != null) {
            this.groupId = ksGroup.getId();

            // The group object is built only for an expanded record, as RegularGroup or HashGroup
            // depending on isRegular; otherwise only groupId is set.
            if (ksGroup.isExpanded()) {
                this.group = (MemberGroup) relations.get(ksGroup);

                if (this.group == null) {
                    if (ksGroup.isRegular()) {
                        this.group = new RegularGroup(ksGroup, relations, provider);
                    } else {
                        this.group = new HashGroup(ksGroup, relations, provider);
                    }
                }
            }
        }

        // Get key holder
        KeyServerKeyHolder ksKeyHolder = ksMembership.getKeyHolder();
        if (ksKeyHolder != null) {
            this.keyHolderId = ksKeyHolder.getId();

            if (ksKeyHolder.isExpanded()) {
                this.keyHolder = (Identity) relations.get(ksKeyHolder);

                if (this.keyHolder == null) {
                    // A user record becomes a RemoteUser, a group record becomes a RegularGroup or
                    // HashGroup, and any other key-holder type raises AssertionError.
                    if (ksKeyHolder instanceof com.zenrodor.java.c.e.keyserver.User) {
                        com.zenrodor.java.c.e.keyserver.User ksRemoteUser = (com.zenrodor.java.c.e.keyserver.User) ksKeyHolder;
                        this.keyHolder = new RemoteUser(ksRemoteUser, relations, provider);
                    } else if (ksKeyHolder instanceof KeyServerGroup) {
                        KeyServerGroup ksMemberGroup = (KeyServerGroup) ksKeyHolder;

                        if (ksMemberGroup.isRegular()) {
                            this.keyHolder = new RegularGroup(ksMemberGroup, relations, provider);
                        } else {
                            this.keyHolder = new HashGroup(ksMemberGroup, relations, provider);
                        }
                    } else {
                        throw new AssertionError("Unknown key server key holder");
                    }
                }
            }
        }

        this.membershipKey = provider.createEncryptedSymmetricKey(ksMembership.getEncryptedMembershipKey());
        if (ksMembership.getAesEncryptedMembershipKey() != null) {
            this.aesMembershipKey = provider.createEncryptedSymmetricKey(ksMembership.getAesEncryptedMembershipKey());
        }
    }

    /**
     * The caller passes the counterpart with the same id; the type is overwritten from it, and the
     * group is merged only when this membership has a group object.
     */
    protected void mergeMembership(GroupMembership groupMembership, CancellationToken cancellationToken) throws CryptoException, CancelledException {

        Logger.getCore().debug("group-membership merge", groupMembership.toString());

        this.setType(groupMembership.getType());

        if (this.group != null) {
            this.group.mergeFrom(groupMembership.group, cancellationToken);
        }
    }

    protected void decryptMembershipKey(EncryptedPrivateKey keyHolderKey, EncryptedSymmetricKey groupKey, CancellationToken cancellationToken) throws CryptoException, CancelledException {

        cancellationToken.throwIfCancelled();

        // At least one of the two keys must be given, or CryptoException is thrown before any
        // work.
        if (keyHolderKey == null && groupKey == null) {
            throw new CryptoException();
        }

        // check if a dependent key is present
        if (this.aesMembershipKey != null && groupKey != null && groupKey.getBytes() != null) {

            Cipher groupCipher = this.provider.createCipher(groupKey);
            this.aesMembershipKey.unlock(groupCipher, cancellationToken);
            this.membershipKey.setBytes(this.aesMembershipKey.getBytes());
        }

        // use keyholder key if group key is not available
        if (this.membershipKey.getBytes() == null) {
            KeyBytes keyHolderCipher = this.provider.createKeyBytes(keyHolderKey);
            this.membershipKey.unlock(keyHolderCipher, cancellationToken);
        }
        cancellationToken.throwIfCancelled();

        // Requires a group object; attachKey then unlocks that group's keys and its own
        // memberships in turn.
        this.group.attachKey(this.membershipKey, cancellationToken);
    }

    /**
     * Overwrites both encrypted copies with the plain group key's bytes, so they read as already
     * unlocked.
     */
    public void updateKeyBytes(SymmetricKey groupKey) {
        this.membershipKey.setBytes(groupKey.getBytes());

        if (this.aesMembershipKey != null) {
            this.aesMembershipKey.setBytes(groupKey.getBytes());
        }
    }

    public String getId() {
        return this.id;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getKeyHolderId() {
        return this.keyHolderId;
    }

    public String getType() {
        return this.type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public MemberGroup getGroup() {
        return this.group;
    }

    /**
     * A null group clears the object but keeps the previous groupId.
     */
    public void setGroup(MemberGroup group) {
        this.group = group;

        if (group != null) {
            this.groupId = group.getId();
        }
    }

    public Identity getKeyHolder() {
        return keyHolder;
    }

    /**
     * A null key holder clears the object but keeps the previous keyHolderId.
     */
    public void setKeyHolder(Identity keyHolder) {
        this.keyHolder = keyHolder;

        if (keyHolder != null) {
            this.keyHolderId = keyHolder.getId();
        }
    }

    public EncryptedSymmetricKey getMembershipKey() {
        return this.membershipKey;
    }

    public EncryptedSymmetricKey getAesMembershipKey() {
        return this.aesMembershipKey;
    }

    public void setAesMembershipKey(EncryptedSymmetricKey aesMembershipKey) {
        this.aesMembershipKey = aesMembershipKey;
    }
}
