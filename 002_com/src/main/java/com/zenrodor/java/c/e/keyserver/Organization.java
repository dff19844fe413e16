/*
 * Models an organization with a name, a salt and a key-derivation iteration count, plus the users
 * and groups that belong to it. The dictionary constructor reads the scalar fields and then walks
 * the "users" and "groups" lists. For each entry it reuses an entity already present in
 * referencedObjects under the entry's "$id", and otherwise builds a new one, so an entity parsed
 * elsewhere is not duplicated. getDictionaryRepresentation extends the inherited map only when
 * serializing for an update.
 */
package com.zenrodor.java.c.e.keyserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Organization extends KeyServerKeyHolder
{
	/*****************************************************************************************************************/
	/*** Constants                                                                                                 ***/
	/*****************************************************************************************************************/

	public static final String GROUPS_JSON_KEY = "groups";

	public static final String KDF_ITERATIONS_JSON_KEY = "kdfIterations";

	public static final String NAME_JSON_KEY = "name";

	public static final String SALT_JSON_KEY = "salt";

	public static final String USERS_JSON_KEY = "users";

	/*****************************************************************************************************************/
	/*** Fields                                                                                                    ***/
	/*****************************************************************************************************************/

	/*** Private                                                                                                   ***/

	private int kdfIterations;

	private String name;

	private String salt;

	/**
	 * Both lists start empty, so the getters return a list even when the dictionary has no such
	 * entry, unless setUsers is given null; entries are appended in input order.
	 */
	private List<KeyServerGroup> groups = new ArrayList<KeyServerGroup>();

	private List<User> users = new ArrayList<User>();

	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	/*** Protected                                                                                                 ***/

	protected Organization() {}

	/*** Public                                                                                                    ***/

	public Organization(final String id, final String name)
	{
		// Only id and name are set; kdfIterations stays 0, salt stays null and both lists stay
		// empty.
		this.id = id;
		this.name = name;
	}

	public Organization(final Map<String, Object> dictionary)
	{
		// Callers without a shared reference table get a fresh, empty one.
		this(dictionary, new HashMap<Integer, KeyServerEntity>());
	}

	public Organization(final Map<String, Object> dictionary, final Map<Integer, KeyServerEntity> referencedObjects)
	{
		super(dictionary, referencedObjects);

		// An absent kdfIterations becomes 0; a present value is unboxed through an Integer cast,
		// so another numeric type such as a Long throws ClassCastException.
		kdfIterations = dictionary.get(KDF_ITERATIONS_JSON_KEY) == null ? 0 : ((int) dictionary.get(KDF_ITERATIONS_JSON_KEY));
		name = (String) dictionary.get(NAME_JSON_KEY);
		salt = (String) dictionary.get(SALT_JSON_KEY);

		// parse users
		final List<Map<String, Object>> usersDictionary = (List<Map<String, Object>>) dictionary.get(USERS_JSON_KEY);
		if (usersDictionary != null)
		{
			for (final Map<String, Object> userDictionary : usersDictionary)
			{
				// A "$id" that maps to a non-User entity throws ClassCastException on the cast. A
				// missing or unknown "$id" builds a new User from the entry and passes the same
				// table on, so nested references resolve against the same objects.
				final Integer userReferenceId = ((Integer) userDictionary.get("$id"));
				User user = userReferenceId == null ? null : (User) referencedObjects.get(userReferenceId);
				if (user == null)
				{
					user = new User(userDictionary, referencedObjects);
				}

				users.add(user);
			}
		}

		// parse groups
		final List<Map<String, Object>> groupsDictionary = (List<Map<String, Object>>) dictionary.get(GROUPS_JSON_KEY);
		if (groupsDictionary != null)
		{
			for (final Map<String, Object> groupDictionary : groupsDictionary)
			{
				// Groups follow the same reuse-or-build rule as users, cast to KeyServerGroup.
				final Integer groupReferenceId = ((Integer) groupDictionary.get("$id"));
				KeyServerGroup group = groupReferenceId == null ? null : (KeyServerGroup) referencedObjects.get(groupReferenceId);
				if (group == null)
				{
					group = new KeyServerGroup(groupDictionary, referencedObjects);
				}

				groups.add(group);
			}
		}
	}

	/*****************************************************************************************************************/
	/*** Getters                                                                                                   ***/
	/*****************************************************************************************************************/

	public List<KeyServerGroup> getGroups()
	{
		// Returns the live list, so changes made by the caller are seen by this organization.
		return groups;
	}

	public String getName()
	{
		return name;
	}

	public List<User> getUsers()
	{
		return users;
	}

	public void setUsers(List<User> users)
	{
		// Replaces the list reference outright; the entries are not copied.
		this.users = users;
	}

	public String getSalt()
	{
		return salt;
	}

	public int getKdfIterations()
	{
		return kdfIterations;
	}

	/*****************************************************************************************************************/
	/*** Public methods                                                                                            ***/
	/*****************************************************************************************************************/

	@Override
	public Map<String, Object> getDictionaryRepresentation(final boolean forUpdate)
	{
		// The inherited representation is the starting point; a non-update call adds nothing here,
		// and users and groups are not written in either mode.
		final Map<String, Object> dictionary = super.getDictionaryRepresentation(forUpdate);

		if (forUpdate)
		{
			dictionary.put("id", id);
			dictionary.put("name", name);
			dictionary.put("salt", salt);
			// kdfIterations is boxed from an int, so it is written even when it is 0.
			dictionary.put("kdfIterations", kdfIterations);
		}

		return DictionaryUtils.removeNullObjects(dictionary, true);
	}
}
