/*
 * A group that keeps a list of GroupMembership entries where it is the group side, together with
 * its own group key, built from a key-server group record. The constructor reuses memberships
 * already registered in the shared relations map and builds the rest, pointing each one back to
 * this group. mergeGroup first lets the superclass reconcile the memberships this group holds
 * itself, then reconciles the member list by id with another copy, decrypting the keys of newly
 * adopted members. initialize sets the group key and the base key fields directly, while attachKey
 * stores an encrypted group key and unlocks the base keys with a cipher made from it.
 */
package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractGroup extends AbstractMembershipGroup implements MemberGroup {

    /**
     * Set either by initialize, as a plain key, or by attachKey, as the encrypted key object;
     * getKey returns whichever was set last.
     */
    protected SymmetricKey groupKey;

    /**
     * Memberships where this group is the group side; addMember and removeMember change it
     * directly, without the listener calls or cache clearing used for the superclass memberships
     * list.
     */
    protected List<GroupMembership> members = new ArrayList<>();

    protected AbstractGroup(KeyServerGroup ksGroup, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksGroup, relations, provider);

        // members
        for (MembershipKey ksMember : ksGroup.getMembers()) {

            GroupMembership groupMembership = null;
            // The relations map is shared across one build, so a membership already built for this
            // key-server record is reused instead of constructed twice; the GroupMembership
            // constructor registers itself in that map.
            if ((groupMembership = (GroupMembership) relations.get(ksMember)) == null) {
                groupMembership = new GroupMembership(ksMember, relations, provider);
            }

            if (groupMembership != null) {
                // Points the membership at this object, which also overwrites its group id with
                // this group's id.
                groupMembership.setGroup(this);
                members.add(groupMembership);
            } else {
                Logger.getCore().info("abstract-group constructor | could not add group member with id %s", ksMember.getId());
            }
        }
    }

    @Override
    public SymmetricKey getKey() {
        return this.groupKey;
    }

    @Override
    public abstract String getDisplayName();

    @Override
    public List<GroupMembership> getMembers() {
        return this.members;
    }

    @Override
    public void addMember(GroupMembership member) {
        this.members.add(member);
    }

    @Override
    public void removeMember(GroupMembership member) {
        this.members.remove(member);
    }

    /**
     * Compares by id rather than by object identity, so a different object for the same membership
     * counts as present; mergeGroup relies on this in both directions.
     */
    private boolean hasMember(GroupMembership member) {
        for (GroupMembership existingMember : members) {
            if (existingMember.getId().equals(member.getId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasOwner(Principal keyHolder) {
        // True when any member's type string equals the OWNER constant name and its key-holder id
        // equals the principal's id. For members (OWNER, "a") and (MEMBER, "b"), hasOwner(a) is
        // true and hasOwner(b) is false.
        for (GroupMembership member : members) {
            if (member.getType().equals(MemberType.OWNER.toString())
                    && member.getKeyHolderId().equals(keyHolder.getId())) {

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasOtherOwner(Principal keyHolder) {
        // The same scan, but it matches an owner whose key-holder id differs. With (OWNER, "a")
        // and (MEMBER, "b"), hasOtherOwner(b) is true and hasOtherOwner(a) is false.
        for (GroupMembership member : members) {
            if (member.getType().equals(MemberType.OWNER.toString())
                    && !member.getKeyHolderId().equals(keyHolder.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public GroupMembership getMemberByKeyHolderId(String keyHolderId) {
        // Returns the first member with that key-holder id, or null when none matches.
        for (GroupMembership member : members) {
            if (member.getKeyHolderId().equals(keyHolderId)) {
                return member;
            }
        }

        return null;

    }

    /**
     * Order matters: the superclass merge runs first, which clears the principal cache and
     * reconciles this object's own memberships; only then is the member list reconciled against
     * the other group.
     */
    protected void mergeGroup(AbstractGroup memberGroup, CancellationToken cancellationToken) throws CryptoException, CancelledException {

        Logger.getCore().debug("abstract-group merge", memberGroup.toString());

        // apply members
        super.mergeGroupMembers(memberGroup, cancellationToken);

        // remove outdated
        List<GroupMembership> itemsToRemove = new ArrayList<>();
        // Outdated members are collected first and removed afterwards, because removing from the
        // list while iterating it would throw ConcurrentModificationException.
        for (GroupMembership member : this.members) {
            if (!memberGroup.hasMember(member)) {
                itemsToRemove.add(member);
            }
        }

        for (GroupMembership membership : itemsToRemove) {
            removeMember(membership);
        }

        // add missing
        List<GroupMembership> itemsToAdd = new ArrayList<>();
        // Members present only in the other group are adopted as the same objects, not copies.
        for (GroupMembership member : memberGroup.members) {
            if (!hasMember(member)) {
                itemsToAdd.add(member);
            }
        }

        for (GroupMembership membership : itemsToAdd) {
            addMember(membership);
            // Needs either this group's encrypted private key or its GROUP_MEMBERSHIP key-map
            // entry to be non-null, otherwise decryptMembershipKey throws CryptoException; keyMap
            // itself must be set.
            membership.decryptMembershipKey(this.encryptedPrivateKey, this.keyMap.get(KeyAttribute.GROUP_MEMBERSHIP), cancellationToken);
        }
    }

    @Override
    public void initialize(SymmetricKey groupKey, KeyHolder keyHolder) {
        // Copies the key fields from the key holder without decrypting anything, unlike attachKey.
        this.groupKey = groupKey;

        // update base group
        this.publicKey = keyHolder.getPublicKey();
        this.encryptedPrivateKey = keyHolder.getEncryptedPrivateKey();
        this.symmetricKey = keyHolder.getSymmetricKey();
        this.secondarySymmetricKey = keyHolder.getSecondarySymmetricKey();
        this.keyMap = keyHolder.getKeyMap();
    }

    @Override
    public void attachKey(EncryptedSymmetricKey groupKey, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        // The cipher is built from the encrypted group key just stored, and the superclass unlock
        // then decrypts this group's own membership keys. Each of those calls attachKey on its
        // group in turn, so unlocking walks up the chain of groups this one belongs to.
        this.groupKey = groupKey;

        Cipher groupCipher = this.provider.createCipher(groupKey);
        super.unlock(groupCipher, cancellationToken);
    }
}
