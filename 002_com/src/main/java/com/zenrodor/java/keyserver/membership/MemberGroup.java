/*
 * Contract for a group seen from its members: on top of Principal it exposes the group key, the
 * member list, owner checks and lookup by key-holder id. A group gets its key either through
 * initialize, with a plain key and a key holder, or through attachKey, which takes an encrypted
 * key and unlocks with it; mergeFrom reconciles a group with a fresher copy.
 */
package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;

import java.util.List;

public interface MemberGroup extends Principal {

    SymmetricKey getKey();

    String getDisplayName();

    List<GroupMembership> getMembers();

    void addMember(GroupMembership member);

    void removeMember(GroupMembership member);

    /**
     * In AbstractGroup, ownership is matched by the membership type string and the key-holder id.
     */
    boolean hasOwner(Principal keyHolder);

    boolean hasOtherOwner(Principal keyHolder);

    GroupMembership getMemberByKeyHolderId(String keyHolderId);

    void mergeFrom(MemberGroup memberGroup, CancellationToken cancellationToken) throws CancelledException, CryptoException;

    void attachKey(EncryptedSymmetricKey groupKey, CancellationToken cancellationToken) throws CryptoException, CancelledException;

    void initialize(SymmetricKey groupKey, KeyHolder keyHolder);
}
