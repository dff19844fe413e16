/*
 * Contract for a key holder that can belong to groups: its organization, a flattened list of
 * itself and every principal reachable through memberships, lookups by id and by hash, its
 * memberships, a linked organization and a change listener.
 */
package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.c.e.errors.RequestTimeoutException;

import java.util.List;

public interface Principal extends Identity {

    Organization getOrganization();

    void setOrganization(Organization organization);

    void setChangeListener(GroupChangeListener changeListener);

    /**
     * In AbstractMembershipGroup the first entry of the list is the principal itself, and the list
     * is cached until the next change.
     */
    List<Identity> getAllPrincipals();

    Identity getPrincipalById(String id);

    Identity findByHashes(List<String> hashes) throws GroupHashException;

    MemberGroup getGroupByHash(String nameHash);

    boolean containsPrincipal(Identity principal);

    boolean containsPrincipalId(String id);

    List<GroupMembership> getMemberships();

    void addMembership(GroupMembership membership);

    // organization
    boolean hasLinkedOrganization();

    void setLinkedOrganization(Organization linkedOrganization);

    void clearLinkedOrganization();

    /**
     * AbstractMembershipGroup throws this exception when no membership of the given group exists.
     */
    void removeMembershipOf(MemberGroup group) throws RequestTimeoutException;

    boolean containsHash(String hash);

}
