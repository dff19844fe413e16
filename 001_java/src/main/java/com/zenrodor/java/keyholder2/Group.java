/*
 * Defines a group on the key side, as User defines an account: its own key map, the wrapping key
 * that protects that map, the account key the map wraps, and the memberships of the group.
 */
package com.zenrodor.java.keyholder2;
import com.zenrodor.java.core.user.model.Key;


import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.core.keyholder.model.GroupMember;

import java.util.List;

public interface Group extends Account, GroupMember {

    /**
     * Replaces the key map (the wrapped keys stored under "keys").
     */
    void setKeys(KeyMap keys);

    /**
     * Gets the key that wraps the key map, or null while the group has none
     */
    com.zenrodor.java.crypto.key.Key getWrappingKey();

    void setWrappingKey(com.zenrodor.java.crypto.key.Key wrappingKey);

    /**
     * Gets the account key of the group, the key its key map wraps
     */
    com.zenrodor.java.crypto.key.Account getAccountKey();

    /**
     * Gets the memberships of the group
     */
    List<GroupMembership> getMemberships();
}
