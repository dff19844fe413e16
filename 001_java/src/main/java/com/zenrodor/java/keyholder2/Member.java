/*
 * A key holder that can be a member of groups: a user (UserImpl) or a group (Team, through
 * Entity). Besides the keys of KeyHolderBase it keeps the memberships built from the key-server
 * model, the key holder that its organization key is encrypted to, and the key map as KeyMap
 * (sharing the key objects of the encrypted map, so unlocking fills both). Unlocking its keys also
 * unlocks every membership and through it the groups. It answers the identity lookups that file
 * and file-name encryption make: itself and every group reachable through its memberships.
 */
package com.zenrodor.java.keyholder2;
import com.zenrodor.java.core.user.model.Key;


import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.core.keyholder.model.GroupMember;
import com.zenrodor.java.core.user.IdListUtil;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.key.KeyNames;
import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyType;
import com.zenrodor.java.crypto.keys.PemPublicKey;
import com.zenrodor.java.keyserver.membership.Identity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class Member extends KeyHolderBase implements Account, GroupMember {

    /**
     * The memberships of this key holder, in server order.
     */
    protected List<GroupMembership> groupMemberships;

    /**
     * The key holder that the organization key is encrypted to: the member itself until an
     * organization replaces it.
     */
    protected KeyHolder keyHolder;

    /**
     * The key map; null for a user whose key is expired.
     */
    protected KeyMap keys;

    protected Member(com.zenrodor.java.model.user.Account ksMember, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        super(ksMember, friendKeyCache, encryptionService);

        this.keys = toKeyMap(this.encryptedKeys);

        this.groupMemberships = new ArrayList<>();
        for (CloudItem ksMembership : ksMember.getGroupMemberShips()) {
            this.groupMemberships.add(new GroupMembership(ksMembership, friendKeyCache, encryptionService));
        }
    }

    /**
     * The same key objects under their entry names, so a key decrypted in the encrypted map is
     * decrypted in the key map too.
     */
    private static KeyMap toKeyMap(Map<KeyType, EncryptedKey> encryptedKeys) {
        if (encryptedKeys == null) {
            return null;
        }
        KeyMap map = new KeyMap();
        for (Map.Entry<KeyType, EncryptedKey> entry : encryptedKeys.entrySet()) {
            for (KeyNames name : KeyNames.values()) {
                if (name.getEntryName().equals(entry.getKey().getEntryName())) {
                    map.put(name, entry.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Unlocks the own keys, then every membership with them.
     */
    @Override
    protected void unlockKeys(SymmetricCipher cipher, CancelToken cancelToken) throws ConnectionException, CancelledException {
        super.unlockKeys(cipher, cancelToken);

        com.zenrodor.java.crypto.key.Key wrappingKey = this.keys != null ? this.keys.get(KeyNames.WRAPPING_KEY) : null;
        for (GroupMembership membership : this.groupMemberships) {
            membership.unlock(this.encryptedPrivateKey, wrappingKey, cancelToken);
        }
    }

    /**
     * Takes over the memberships of a newer copy of this key holder: known ones keep their
     * unlocked keys and take the type and group of the copy, new ones are unlocked with this key
     * holder's keys, and those the copy no longer has are dropped.
     */
    protected void mergeMember(Member member, CancelToken cancelToken) throws ConnectionException, CancelledException {
        List<GroupMembership> merged = new ArrayList<>();
        com.zenrodor.java.crypto.key.Key wrappingKey = this.keys != null ? this.keys.get(KeyNames.WRAPPING_KEY) : null;

        for (GroupMembership membership : member.groupMemberships) {
            GroupMembership known = null;
            for (GroupMembership own : this.groupMemberships) {
                if (own.getId() != null && own.getId().equals(membership.getId())) {
                    known = own;
                }
            }

            if (known != null) {
                known.setType(membership.getType());
                if (known.getGroup() != null && membership.getGroup() != null) {
                    ((Entity) known.getGroup()).updateFrom(membership.getGroup(), cancelToken);
                }
                merged.add(known);
            } else {
                if (this.encryptedPrivateKey != null && this.encryptedPrivateKey.getPrivateKey() != null) {
                    membership.unlock(this.encryptedPrivateKey, wrappingKey, cancelToken);
                }
                merged.add(membership);
            }
        }

        this.groupMemberships = merged;
    }

    public void setKeyHolder(KeyHolder keyHolder) {
        this.keyHolder = keyHolder;
    }

    public KeyHolder getKeyHolder() {
        return this.keyHolder;
    }

    @Override
    public List<GroupMembership> getMemberships() {
        return this.groupMemberships;
    }

    // The key map, the wrapping key and the account key, as the key migrations use them.

    @Override
    public KeyMap getKeys() {
        return this.keys;
    }

    public void setKeys(KeyMap keys) {
        this.keys = keys;
    }

    public com.zenrodor.java.crypto.key.Key getWrappingKey() {
        return this.encryptedWrappingKey;
    }

    public void setWrappingKey(com.zenrodor.java.crypto.key.Key wrappingKey) {
        this.encryptedWrappingKey = toEncryptedKey(wrappingKey);
    }

    public com.zenrodor.java.crypto.key.Account getAccountKey() {
        return this.encryptedAesKey;
    }

    private static EncryptedKey toEncryptedKey(com.zenrodor.java.crypto.key.Key key) {
        if (key == null || key instanceof EncryptedKey) {
            return (EncryptedKey) key;
        }
        BaseKey copy = new BaseKey(key.getValue());
        copy.setBytes(key.getBytes());
        return copy;
    }

    private static EncryptedSymmetricKey toSymmetricKey(com.zenrodor.java.crypto.key.Key key) {
        if (key == null || key instanceof EncryptedSymmetricKey) {
            return (EncryptedSymmetricKey) key;
        }
        BaseKey copy = new BaseKey(key.getValue());
        copy.setBytes(key.getBytes());
        return copy;
    }

    // The identity of this key holder, as file headers and file names use it.

    @Override
    public PemPublicKey getKeyPair() {
        if (this.publicKey == null || this.publicKey instanceof PemPublicKey) {
            return (PemPublicKey) this.publicKey;
        }
        return new PemPublicKey(this.publicKey.asString());
    }

    @Override
    public void setKeyPair(PemPublicKey keyPair) {
        this.publicKey = keyPair;
    }

    @Override
    public EncryptedPrivateKey getEncryptedKey() {
        return this.encryptedPrivateKey;
    }

    @Override
    public void setEncryptedKey(EncryptedPrivateKey encryptedKey) {
        this.encryptedPrivateKey = encryptedKey;
    }

    @Override
    public EncryptedSymmetricKey getEncryptedKeyData() {
        return toSymmetricKey(this.encryptedAesKey);
    }

    @Override
    public void setEncryptedKeyData(EncryptedSymmetricKey encryptedKeyData) {
        this.encryptedAesKey = toEncryptedKey(encryptedKeyData == null ? null : asKey(encryptedKeyData));
    }

    @Override
    public EncryptedSymmetricKey getAesEncryptedKeyData() {
        return toSymmetricKey(this.encryptedWrappingKey);
    }

    @Override
    public void setAesEncryptedKeyData(EncryptedSymmetricKey aesEncryptedKeyData) {
        this.encryptedWrappingKey = toEncryptedKey(aesEncryptedKeyData == null ? null : asKey(aesEncryptedKeyData));
    }

    private static com.zenrodor.java.crypto.key.Key asKey(EncryptedSymmetricKey key) {
        if (key instanceof com.zenrodor.java.crypto.key.Key) {
            return (com.zenrodor.java.crypto.key.Key) key;
        }
        BaseKey copy = new BaseKey(key.getValue());
        copy.setBytes(key.getBytes());
        return copy;
    }

    @Override
    public KeyMap getKeySettings() {
        return this.keys;
    }

    @Override
    public void setKeySettings(KeyMap keySettings) {
        this.keys = keySettings;
    }

    // Lookups over this key holder and the groups it reaches.

    /**
     * This key holder first, then every group reachable through memberships, each once.
     */
    @Override
    public List<com.zenrodor.java.core.user.model.Key> getKeyHolders() {
        List<com.zenrodor.java.core.user.model.Key> result = new ArrayList<>();
        collectKeyHolders(this, result);
        return result;
    }

    private static void collectKeyHolders(Member member, List<com.zenrodor.java.core.user.model.Key> result) {
        if (result.contains(member)) {
            return;
        }
        result.add(member);
        for (GroupMembership membership : member.groupMemberships) {
            if (membership.getGroup() instanceof Member) {
                collectKeyHolders((Member) membership.getGroup(), result);
            }
        }
    }

    @Override
    public com.zenrodor.java.core.user.model.Key getKeyById(String id) {
        for (com.zenrodor.java.core.user.model.Key key : getKeyHolders()) {
            if (key.getId() != null && key.getId().equals(id)) {
                return key;
            }
        }
        return null;
    }

    /**
     * The group whose members are exactly the key holders of the joined ids, in any order.
     */
    @Override
    public com.zenrodor.java.core.user.model.Key getKeyByIds(String joinedIds) {
        List<String> wanted = new ArrayList<>();
        Collections.addAll(wanted, joinedIds.split(IdListUtil.SEPARATOR));
        Collections.sort(wanted);
        for (com.zenrodor.java.core.user.model.Key key : getKeyHolders()) {
            if (key instanceof Entity) {
                List<String> members = new ArrayList<>(((Entity) key).getMemberIds());
                Collections.sort(members);
                if (!members.isEmpty() && members.equals(wanted)) {
                    return key;
                }
            }
        }
        return null;
    }

    @Override
    public List<Identity> getIdentities() {
        return new ArrayList<Identity>(getKeyHolders());
    }

    @Override
    public Identity getIdentity(String id) {
        return getKeyById(id);
    }

    @Override
    public Identity getGroupByHash(String hash) {
        for (com.zenrodor.java.core.user.model.Key key : getKeyHolders()) {
            if (key instanceof Entity && hash != null && hash.equals(((Entity) key).getHash())) {
                return key;
            }
        }
        return null;
    }
}
