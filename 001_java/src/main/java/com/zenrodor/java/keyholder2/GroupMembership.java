/*
 * The membership of a user or a group in a group, built from the key-server model (CloudItem):
 * the group it grants, the membership key RSA-wrapped to the member's public key and, once the AES
 * key cache is in use, the same key AES-encrypted under the member's wrapping key. unlock recovers
 * the membership key (from the AES copy when the member's wrapping key is known, else with the
 * member's private key) and with it unlocks the group's own keys.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.Key;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;

import java.util.Map;

public class GroupMembership {

    private final String id;

    private String type;

    /**
     * Null when the server sent the membership without its group expanded.
     */
    private Team group;

    private final Key membershipKey;

    private Key aesEncryptedMembershipKey;

    private final EncryptionService encryptionService;

    public GroupMembership(CloudItem ksMembership, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        if (ksMembership == null) {
            throw new IllegalArgumentException("ksMembership null");
        }

        this.id = ksMembership.getId();
        this.type = ksMembership.getType();
        this.encryptionService = encryptionService;

        // A group met twice in one object graph is built once and shared through the cache.
        CloudFile ksGroup = ksMembership.getGroup();
        if (ksGroup != null && ksGroup.isExpanded()) {
            Object known = friendKeyCache.get(ksGroup);
            this.group = known instanceof Team ? (Team) known : new Team(ksGroup, friendKeyCache, encryptionService);
        }

        this.membershipKey = ksMembership.getEncryptedMembershipKey() != null ? encryptionService.createEncryptedKeyFromString(ksMembership.getEncryptedMembershipKey()) : null;
        if (ksMembership.getAesEncryptedMembershipKey() != null) {
            this.aesEncryptedMembershipKey = encryptionService.createEncryptedKeyFromString(ksMembership.getAesEncryptedMembershipKey());
        }
    }

    /**
     * Recovers the membership key for a member whose keys are unlocked and unlocks the group with
     * it. memberWrappingKey is the member's decrypted wrapping key, or null when it has none.
     */
    void unlock(EncryptedPrivateKey memberPrivateKey, Key memberWrappingKey, CancelToken cancelToken) throws ConnectionException, CancelledException {
        cancelToken.throwIfCancelled();
        if (this.membershipKey == null) {
            throw new ConnectionException();
        }

        if (this.aesEncryptedMembershipKey != null && memberWrappingKey != null && memberWrappingKey.getBytes() != null) {
            this.aesEncryptedMembershipKey.decrypt(this.encryptionService.createCipherFromKey(memberWrappingKey), cancelToken);
            this.membershipKey.setBytes(this.aesEncryptedMembershipKey.getBytes());
        }

        if (this.membershipKey.getBytes() == null) {
            if (memberPrivateKey == null) {
                throw new ConnectionException();
            }
            this.membershipKey.unwrap(this.encryptionService.createKeyWrapper(memberPrivateKey), cancelToken);
        }

        if (this.group != null) {
            this.group.unlockWithMembershipKey(this.membershipKey, cancelToken);
        }
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    void setType(String type) {
        this.type = type;
    }

    public Group getGroup() {
        return this.group;
    }

    /**
     * The membership key, the key that the group's private key is encrypted with.
     */
    public Account getAccount() {
        return this.membershipKey;
    }

    public Key getAesEncryptedMembershipKey() {
        return this.aesEncryptedMembershipKey;
    }

    public void setAesEncryptedMembershipKey(Key aesEncryptedMembershipKey) {
        this.aesEncryptedMembershipKey = aesEncryptedMembershipKey;
    }
}
