package com.zenrodor.java.c.e.keyserver;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.key.KeyHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a group received from the key server.
 *
 */
public class KeyServerGroup extends KeyServerUser {
	public static final String GROUP_MEMBERS_JSON_KEY = "groupMembers";
	public static final String HASH_JSON_KEY = "hash";
	public static final String NAME_JSON_KEY = "name";
	public static final String TYPE_JSON_KEY = "type";

	private String name;
	private String hash;
	private String type;
	private List<MembershipKey> members = new ArrayList<>();

	protected KeyServerGroup() {
	}
	
	public KeyServerGroup(String name, String hash, KeyHolder keyHolder) throws JsonException {
		super(keyHolder);
		
		this.name = name;
		this.hash = hash;
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a group
	 */
	public KeyServerGroup(Map<String, Object> jsonDictionary) {
		this(jsonDictionary, new HashMap<Integer, KeyServerEntity>());
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a group
	 * @param entityMap  	 a map of all available entities
	 */
	@SuppressWarnings("unchecked")
	public KeyServerGroup(Map<String, Object> jsonDictionary, Map<Integer, KeyServerEntity> entityMap) {
		super(jsonDictionary, entityMap);

		this.name = (String) jsonDictionary.get(NAME_JSON_KEY);
		this.hash = (String) jsonDictionary.get(HASH_JSON_KEY);
		this.type = (String) jsonDictionary.get(TYPE_JSON_KEY);

		List<Map<String, Object>> groupMembers = (List<Map<String, Object>>) jsonDictionary.get(GROUP_MEMBERS_JSON_KEY);
		if (groupMembers != null) {
			for (Map<String, Object> groupMembersDictionary : groupMembers) {
				MembershipKey membershipKey = null;
				Integer refId = (Integer) groupMembersDictionary.get(REF_ID_JSON_KEY);
				if (refId != null) {
					membershipKey = (MembershipKey) entityMap.get(refId);
				}
				if (membershipKey == null) {
					membershipKey = new MembershipKey(groupMembersDictionary, entityMap);
				}
				this.members.add(membershipKey);
			}
		}
	}

	/**
	 * The name of the group.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the group.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A hash of the group name.
	 *
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * Sets the hash of the group name.
	 *
	 * @param hash the new hash
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * A list of all group memberships.
	 *
	 * @return the group memberships
	 */
	public List<MembershipKey> getMembers() {
		return members;
	}

	/**
	 * Sets the group memberships.
	 *
	 * @param members the group memberships
	 */
	public void setMembers(List<MembershipKey> members) {
		this.members = members;
	}

	/**
	 * Checks if it is a regular group
	 *
	 * @return true if it is a regular group, otherwise false
	 */
	public boolean isRegular() {
		return "regular".equals(type);
	}

	@Override
	public Map<String, Object> getDictionaryRepresentation(boolean withExpansion) {
		Map<String, Object> dictionary = super.getDictionaryRepresentation(withExpansion);

		// add fields
		dictionary.put(ID_JSON_KEY, this.id);

		dictionary.put(HASH_JSON_KEY, this.hash);

		dictionary.put(NAME_JSON_KEY, this.name);

		dictionary.put(TYPE_JSON_KEY, this.type);

		// set memberships that can be created/updated by client
		if (!withExpansion) {
			List<Map<String, Object>> groupMembersDictionary = new ArrayList<Map<String, Object>>();
			for (MembershipKey memberShipKey : this.members) {
				Map<String, Object> memberShipKeyDictionary = new HashMap<>();
				memberShipKeyDictionary.put("encryptedMembershipKey", memberShipKey.getEncryptedMembershipKey());
				memberShipKeyDictionary.put("aesEncryptedMembershipKey", memberShipKey.getAesEncryptedMembershipKey());
				memberShipKeyDictionary.put("keyHolder", memberShipKey.getKeyHolder() != null ? memberShipKey.getKeyHolder().getId() : null);
				memberShipKeyDictionary.put("type", memberShipKey.getType());
				groupMembersDictionary.add(memberShipKeyDictionary);
			}

			dictionary.put(GROUP_MEMBERS_JSON_KEY, groupMembersDictionary);
		}

		// remove all null values from dictionary
		dictionary = DictionaryUtils.removeNullObjects(dictionary, true);

		return dictionary;
	}

	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append(String.format("KeyServerGroup %s [Name: %s, Hash: %s, Type: %s, Members: %s]", this.getId(), this.getName(), this.getHash(), this.type, this.getMembers().toString()));
		return output.toString();
	}
}
