/*
 * A key holder with group memberships and a key map, as the key migrations walk it: the user and,
 * through its memberships, every group (keyholder2.Member).
 */
package com.zenrodor.java.core.keyholder.model;

import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.keyholder2.GroupMembership;

import java.util.List;

public interface GroupMember {

    List<GroupMembership> getMemberships();

    KeyMap getKeys();
}
