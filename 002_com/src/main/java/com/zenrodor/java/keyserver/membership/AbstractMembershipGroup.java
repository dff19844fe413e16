/*
 * Extends the base group with the principal side: an organization, the list of memberships where
 * this object is the key holder, and an optional linked organization. getAllPrincipals flattens
 * this object, every group reachable through memberships, and the principals of
 * linked-organization users into one list, cached in a volatile field whose building and clearing
 * are guarded by cacheLock. The id, hash and containment lookups all scan that flattened list.
 * Adding or removing memberships and changing the linked organization are wrapped in beforeChange
 * and afterChange listener calls, and afterChange also clears the cache. unlock extends the base
 * unlock by decrypting every membership key, which hands each key on to its group.
 */
package com.zenrodor.java.keyserver.membership;


import com.zenrodor.java.c.e.errors.RequestTimeoutException;
import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerUser;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.usermanagement.UserManagementServiceImpl;
import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractMembershipGroup extends BaseGroup implements Principal {

    /**
     * Separate from organization: only this field's users are folded into getAllPrincipals, and
     * setting or clearing it notifies the listener.
     */
    private Organization linkedOrganization;

    protected Organization organization;

    protected List<GroupMembership> memberships;

    /**
     * Also handed to every group added through addMembership, so changes inside those groups reach
     * the same listener.
     */
    private GroupChangeListener changeListener;

    /**
     * Volatile so the unlocked read at the start of getAllPrincipals sees a fully built list; null
     * means the list must be rebuilt.
     */
    private volatile List<Identity> cachedPrincipals;

    /**
     * AbstractGroup passes a KeyServerGroup here, so that type is a KeyServerUser by Java's typing
     * rules.
     */
    protected AbstractMembershipGroup(KeyServerUser ksUser, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksUser, relations, provider);

        // organization
        com.zenrodor.java.c.e.keyserver.Organization ksOrganization = ksUser.getOrganization();
        if (ksOrganization != null) {
            // Reuses an organization already built for this record in the shared relations map,
            // otherwise constructs one, which keeps one object per key-server entity.
            this.organization = (OrganizationImpl) relations.get(ksOrganization);

            if (this.organization == null) {
                this.organization = new OrganizationImpl(ksOrganization, relations, provider);
            }
        }

        // group memberships
        this.memberships = new ArrayList<>();

        List<MembershipKey> ksMemberships = ksUser.getGroupMemberShips();
        for (MembershipKey ksMembership : ksMemberships) {
            try {
                GroupMembership groupMembership = null;
                if ((groupMembership = (GroupMembership) relations.get(ksMembership)) == null) {
                    // A new membership is built only when both the membership record and its group
                    // are expanded; otherwise it stays null and is logged instead of added.
                    if (ksMembership.isExpanded() && ksMembership.getGroup().isExpanded()) {
                        groupMembership = new GroupMembership(ksMembership, relations, provider);
                    }
                }

                if (groupMembership != null) {
                    groupMembership.setKeyHolder(this);
                    this.memberships.add(groupMembership);
                } else {
                    Logger.getCore().info("group-member constructor | could not add group membership with id %s", this.getId());
                }
            } catch (Exception e) {
                // Any exception while building one membership is logged and that membership
                // skipped, so one bad record does not fail the whole constructor.
                Logger.getCore().error("group-member constructor | cannot parse GroupMembership %s", e, ksMembership.getId());
            }
        }
    }

    @Override
    public void setChangeListener(GroupChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public Organization getOrganization() {
        return this.organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Guards building and clearing of cachedPrincipals.
     */
    private final Object cacheLock = new Object();

    @Override
    public List<Identity> getAllPrincipals() {
        // recursive look for memberships
        List<Identity> principals = this.cachedPrincipals;
        if (principals == null) {
            synchronized (cacheLock) {
                principals = new ArrayList<>();

                principals.add(this);

                // groups
                for (GroupMembership membership : this.memberships) {
                    principals.addAll(membership.getGroup().getAllPrincipals());
                }

                // org
                if (this.linkedOrganization != null && this.linkedOrganization.getUsers() != null) {
                    for (User orgUser : this.linkedOrganization.getUsers()) {
                        // Each user's missing principals are checked against the list as it stood
                        // before that user, then appended together. For example, with the list [U]
                        // and an organization user giving [V, U], only V is added.
                        List<Identity> missingPrincipals = new ArrayList<>();
                        for (Identity principal : orgUser.getAllPrincipals()) {
                            if (!isPrincipalIn(principals, principal)) {
                                missingPrincipals.add(principal);
                            }
                        }

                        principals.addAll(missingPrincipals);
                    }
                }

                this.cachedPrincipals = principals;
            }
        }

        return principals;
    }

    /**
     * Rebuilds the id list on every call; containsPrincipal and containsPrincipalId both go
     * through it.
     */
    private List<String> getPrincipalIds() {
        List<String> ids = new ArrayList<>();
        for (Identity principal : this.getAllPrincipals()) {
            ids.add(principal.getId());
        }

        return ids;
    }

    @Override
    public Identity getPrincipalById(String id) {
        for (Identity principal : getAllPrincipals()) {
            if (principal.getId().equals(id)) {
                return principal;
            }
        }

        return null;
    }

    @Override
    public Identity findByHashes(List<String> hashes) throws GroupHashException {

        // The hash list is reduced to a single ad hoc group hash, which is then matched against
        // every HashGroup in the flattened principal list; the first match is returned, groups
        // with a null hash are skipped, and null means no match.
        String adhocGroupHash = UserManagementServiceImpl.calculateAdhocGroupHash(hashes);

        for (Identity principal : this.getAllPrincipals()) {
            if (principal instanceof HashGroup) {
                if (((HashGroup) principal).getHash() != null && ((HashGroup) principal).getHash().equals(adhocGroupHash)) {
                    return principal;
                }
            }
        }

        return null;
    }

    @Override
    public MemberGroup getGroupByHash(String nameHash) {

        // Matches the given hash directly against each HashGroup's hash and returns the first
        // match, or null when none matches.
        for (Identity principal : this.getAllPrincipals()) {

            if (principal instanceof HashGroup) {
                HashGroup hashGroup = (HashGroup) principal;

                if (hashGroup.getHash().equals(nameHash)) {
                    return hashGroup;
                }
            }
        }

        return null;
    }

    @Override
    public boolean containsPrincipal(Identity principal) {
        return getPrincipalIds().contains(principal.getId());
    }

    @Override
    public boolean containsPrincipalId(String id) {
        return getPrincipalIds().contains(id);
    }

    @Override
    public List<GroupMembership> getMemberships() {
        return this.memberships;
    }

    @Override
    public void addMembership(GroupMembership membership) {

        // The listener is told before and after the change, and afterChange clears the principal
        // cache so the new group's principals appear on the next lookup.
        notifyBeforeChange();
        this.memberships.add(membership);
        membership.getGroup().setChangeListener(this.changeListener);
        notifyAfterChange();
    }

    private void removeMembership(GroupMembership membership) {

        notifyBeforeChange();
        this.memberships.remove(membership);
        // Detaches the listener from the group, the reverse of addMembership.
        membership.getGroup().setChangeListener(null);
        notifyAfterChange();
    }

    private boolean hasMembership(GroupMembership membership) {
        // Compares by membership id, as mergeGroupMembers needs when matching two copies.
        for (GroupMembership existingMembership : this.memberships) {
            if (existingMembership.getId().equals(membership.getId())) {
                return true;
            }
        }

        return false;
    }

    // organization
    @Override
    public boolean hasLinkedOrganization() {
        if (this.linkedOrganization != null) {
            return true;
        }

        return false;
    }

    @Override
    public void setLinkedOrganization(Organization linkedOrganization) {
        notifyBeforeChange();
        this.linkedOrganization = linkedOrganization;
        notifyAfterChange();
    }

    @Override
    public void clearLinkedOrganization() {
        notifyBeforeChange();
        this.linkedOrganization = null;
        notifyAfterChange();
    }

    @Override
    public void removeMembershipOf(MemberGroup group) throws RequestTimeoutException {

        GroupMembership matchingMembership = null;
        // Takes the first membership whose group id equals the group's id; if none matches,
        // RequestTimeoutException is thrown and nothing changes.
        for (GroupMembership membership : this.memberships) {
            if (membership.getGroupId().equals(group.getId())) {
                matchingMembership = membership;
                break;
            }
        }
        if (matchingMembership == null) {
            throw new RequestTimeoutException();
        }

        removeMembership(matchingMembership);
    }

    @Override
    public boolean containsHash(String hash) {
        for (Identity principal : getAllPrincipals()) {
            if (principal instanceof HashGroup) {
                if (((HashGroup) principal).getHash().equals(hash)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void mergeGroupMembers(AbstractMembershipGroup membershipGroup, CancellationToken cancellationToken) throws CryptoException, CancelledException {

        Logger.getCore().debug("group-member merge", membershipGroup.toString());

        synchronized (cacheLock) {
            this.cachedPrincipals = null;
        }

        // remove outdated memberships
        List<GroupMembership> membershipsToRemove = new ArrayList<>();
        for (GroupMembership membership : this.memberships) {
            if (!membershipGroup.hasMembership(membership)) {
                membershipsToRemove.add(membership);
            }
        }
        // Removal goes through removeMembership, so the listener fires once for each removed
        // membership.
        for (GroupMembership membership : membershipsToRemove) {
            removeMembership(membership);
        }

        // merge remaining memberships
        for (GroupMembership membership : this.memberships) {
            // Every membership left here has a counterpart with the same id, because the unmatched
            // ones were removed just before.
            membership.mergeMembership(membershipGroup.getMembershipById(membership.getId()), cancellationToken);
        }

        // add missing memberships
        List<GroupMembership> membershipsToAdd = new ArrayList<>();
        for (GroupMembership membership : membershipGroup.memberships) {
            if (!this.hasMembership(membership)) {
                membershipsToAdd.add(membership);
            }
        }
        for (GroupMembership membership : membershipsToAdd) {
            addMembership(membership);
            // Needs this object's encrypted private key or its GROUP_MEMBERSHIP key-map entry to
            // be non-null, otherwise CryptoException is thrown.
            membership.decryptMembershipKey(this.encryptedPrivateKey, this.keyMap.get(KeyAttribute.GROUP_MEMBERSHIP), cancellationToken);
        }

        if (this.organization != null) {
            // Passes the other copy's organization, which is null whenever that copy has none.
            this.organization.mergeFrom(membershipGroup.getOrganization(), cancellationToken);
        }
    }

    @Override
    protected void unlock(Cipher cipher, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        // The base unlock runs first, so whatever it sets up is in place before any membership key
        // is decrypted.
        super.unlock(cipher, cancellationToken);

        // decrypt membership keys
        for (GroupMembership membership : this.memberships) {
            // Cancellation is checked before each membership, so a cancel stops the loop between
            // keys.
            cancellationToken.throwIfCancelled();
            membership.decryptMembershipKey(this.encryptedPrivateKey, this.keyMap.get(KeyAttribute.GROUP_MEMBERSHIP), cancellationToken);
        }
    }

    private boolean isPrincipalIn(List<Identity> principals, Identity principal) {
        // Compares by id, so a different object for the same principal counts as present.
        for (Identity iterrPrincipal : principals) {
            if (iterrPrincipal.getId().equals(principal.getId())) {
                return true;
            }
        }

        return false;
    }

    private GroupMembership getMembershipById(String id) {
        // Returns null when no membership has the id.
        for (GroupMembership membership : this.memberships) {
            if (membership.getId().equals(id)) {
                return membership;
            }
        }

        return null;
    }

    protected void notifyBeforeChange() {
        if (this.changeListener != null) {
            this.changeListener.beforeChange();
        }
    }

    protected void notifyAfterChange() {
        // The cache is cleared before the listener runs, so a listener that calls getAllPrincipals
        // sees the new state.
        synchronized (cacheLock) {
            this.cachedPrincipals = null;
        }

        if (this.changeListener != null) {
            this.changeListener.afterChange();
        }
    }
}
