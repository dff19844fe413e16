/*
 * The key side of a user account: the user is a key holder identity (Key) of its own and reaches the identities
 * of its groups, by id, by a joined id list (001) or by the hash of an ad-hoc group (002).
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.keyserver.membership.Identity;

import java.util.List;

public interface Account extends Key {

    /** @return this user's key map (the wrapped keys stored under "keys") */
    KeyMap getKeys();

    /** @return this user's identity and those of its groups (001 form) */
    List<Key> getKeyHolders();

    /** @return the identity with this id, null if the user has none */
    Key getKeyById(String id);

    /** @return the group identity of these ids (IdListUtil.join), null if none */
    Key getKeyByIds(String joinedIds);

    /** @return this user's identity and those of its groups (002 form) */
    List<Identity> getIdentities();

    Identity getIdentity(String id);

    /** @return the ad-hoc group whose member ids hash to hash, null if none */
    Identity getGroupByHash(String hash);
}
