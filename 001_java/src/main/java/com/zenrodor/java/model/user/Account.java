package com.zenrodor.java.model.user;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.key.KeySource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a user received from the key server.
 *
 */
public abstract class Account extends OrganizationEntity {
	public static final String GROUP_MEMBERSHIPS_JSON_KEY = "groupMemberships";
	private List<CloudItem> groupMemberShips = new ArrayList<>();

	protected Account() {
	}
	
	protected Account(KeySource keyHolder) throws CryptoException {
		super(keyHolder);
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a user
	 * @param entityMap      a map of all available entities
	 */
	@SuppressWarnings("unchecked")
	protected Account(Map<String, Object> jsonDictionary, Map<Integer, IdentifiedObject> entityMap) {
		super(jsonDictionary, entityMap);

		List<Map<String, Object>> userGroupMemberShips = (List<Map<String, Object>>) jsonDictionary.get(GROUP_MEMBERSHIPS_JSON_KEY);
		if (userGroupMemberShips != null) {
			for (Map<String, Object> memberShipsDictionary : userGroupMemberShips) {
				CloudItem membershipKey = null;
				Integer refId = (Integer) memberShipsDictionary.get(REF_ID_JSON_KEY);
				if (refId != null) {
					membershipKey = (CloudItem) entityMap.get(refId);
				}
				if (membershipKey == null) {
					membershipKey = new CloudItem(memberShipsDictionary, entityMap);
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
	public List<CloudItem> getGroupMemberShips() {
		return groupMemberShips;
	}

	/**
	 * Sets the group memberships.
	 *
	 * @param groupMemberShips the group memberships
	 */
	public void setGroupMemberShips(List<CloudItem> groupMemberShips) {
		this.groupMemberShips = groupMemberShips;
	}

}
