package com.zenrodor.java.model.user;

import com.zenrodor.java.c.e.keyserver.DictionaryUtils;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.key.KeySource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a group received from the key server.
 *
 */
public class CloudFile extends Account {
	public static final String GROUP_MEMBERS_JSON_KEY = "groupMembers";
	public static final String HASH_JSON_KEY = "hash";
	public static final String NAME_JSON_KEY = "name";
	public static final String TYPE_JSON_KEY = "type";

	private String name;
	private String hash;
	private String type;
	private List<CloudItem> members = new ArrayList<>();

	protected CloudFile() {
	}
	
	public CloudFile(String name, String hash, KeySource keyHolder) throws CryptoException {
		super(keyHolder);
		
		this.name = name;
		this.hash = hash;
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a group
	 */
	public CloudFile(Map<String, Object> jsonDictionary) {
		this(jsonDictionary, new HashMap<Integer, IdentifiedObject>());
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a group
	 * @param entityMap  	 a map of all available entities
	 */
	@SuppressWarnings("unchecked")
	public CloudFile(Map<String, Object> jsonDictionary, Map<Integer, IdentifiedObject> entityMap) {
		super(jsonDictionary, entityMap);

		this.name = (String) jsonDictionary.get(NAME_JSON_KEY);
		this.hash = (String) jsonDictionary.get(HASH_JSON_KEY);
		this.type = (String) jsonDictionary.get(TYPE_JSON_KEY);

		List<Map<String, Object>> groupMembers = (List<Map<String, Object>>) jsonDictionary.get(GROUP_MEMBERS_JSON_KEY);
		if (groupMembers != null) {
			for (Map<String, Object> groupMembersDictionary : groupMembers) {
				CloudItem membershipKey = null;
				Integer refId = (Integer) groupMembersDictionary.get(REF_ID_JSON_KEY);
				if (refId != null) {
					membershipKey = (CloudItem) entityMap.get(refId);
				}
				if (membershipKey == null) {
					membershipKey = new CloudItem(groupMembersDictionary, entityMap);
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
	public List<CloudItem> getMembers() {
		return members;
	}

	/**
	 * Sets the group memberships.
	 *
	 * @param members the group memberships
	 */
	public void setMembers(List<CloudItem> members) {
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
			for (CloudItem memberShipKey : this.members) {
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
		output.append(String.format("CloudFile %s [Name: %s, Hash: %s, Type: %s, Members: %s]", this.getId(), this.getName(), this.getHash(), this.type, this.getMembers().toString()));
		return output.toString();
	}
}
