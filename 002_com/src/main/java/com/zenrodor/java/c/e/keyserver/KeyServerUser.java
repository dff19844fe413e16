package com.zenrodor.java.c.e.keyserver;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.key.KeyHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a user received from the key server.
 *
 */
public abstract class KeyServerUser extends OrganizationHolder {
	public static final String GROUP_MEMBERSHIPS_JSON_KEY = "groupMemberships";
	private List<MembershipKey> groupMemberShips = new ArrayList<>();

	protected KeyServerUser() {
	}
	
	protected KeyServerUser(KeyHolder keyHolder) throws JsonException {
		super(keyHolder);
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a user
	 * @param entityMap      a map of all available entities
	 */
	@SuppressWarnings("unchecked")
	protected KeyServerUser(Map<String, Object> jsonDictionary, Map<Integer, KeyServerEntity> entityMap) {
		super(jsonDictionary, entityMap);

		List<Map<String, Object>> userGroupMemberShips = (List<Map<String, Object>>) jsonDictionary.get(GROUP_MEMBERSHIPS_JSON_KEY);
		if (userGroupMemberShips != null) {
			for (Map<String, Object> memberShipsDictionary : userGroupMemberShips) {
				MembershipKey membershipKey = null;
				Integer refId = (Integer) memberShipsDictionary.get(REF_ID_JSON_KEY);
				if (refId != null) {
					membershipKey = (MembershipKey) entityMap.get(refId);
				}
				if (membershipKey == null) {
					membershipKey = new MembershipKey(memberShipsDictionary, entityMap);
				}
				groupMemberShips.add(membershipKey);
			}
		}

	}

	/**
	 * A list with all group memberships.
	 *
	 * @return the group memberships
	 */
	public List<MembershipKey> getGroupMemberShips() {
		return groupMemberShips;
	}

	/**
	 * Sets the group memberships.
	 *
	 * @param groupMemberShips the group memberships
	 */
	public void setGroupMemberShips(List<MembershipKey> groupMemberShips) {
		this.groupMemberShips = groupMemberShips;
	}

}
