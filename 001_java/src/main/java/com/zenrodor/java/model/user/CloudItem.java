package com.zenrodor.java.model.user;

import com.zenrodor.java.c.e.keyserver.DictionaryUtils;

import java.util.HashMap;
import java.util.Map;

public class CloudItem extends IdentifiedObject
{
	/*****************************************************************************************************************/
	/*** Constants                                                                                                 ***/
	/*****************************************************************************************************************/

	public static final String AES_ENCRYPTED_MEMBERSHIP_KEY_JSON_KEY = "aesEncryptedMembershipKey";

	public static final String ENCRYPTED_MEMBERSHIP_KEY_JSON_KEY = "encryptedMembershipKey";

	public static final String GROUP_JSON_KEY = "group";

	public static final String GROUP_ID_JSON_KEY = "groupId";

	public static final String KEY_HOLDER_JSON_KEY = "keyHolder";

	public static final String KEY_HOLDER_ID_JSON_KEY = "keyHolderId";

	public static final String KEY_HOLDER_USER_JSON_KEY = "keyHolderUser";

	public static final String KEY_HOLDER_GROUP_JSON_KEY = "keyHolderGroup";

	public static final String MEMBERSHIP_KEY_JSON_KEY = "membershipKey";

	public static final String TYPE_JSON_KEY = "type";

	/*****************************************************************************************************************/
	/*** Fields                                                                                                    ***/
	/*****************************************************************************************************************/

	/*** Private                                                                                                   ***/

	private CloudFile group;

	private BaseObject keyHolder;

	private String encryptedMembershipKey;

	private String aesEncryptedMembershipKey;

	private String type;

	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	/*** Protected                                                                                                 ***/

	protected CloudItem() {}

	/*** Public                                                                                                    ***/

	public CloudItem(final String groupId, final String keyHolderGroupId, final String keyHolderUserId, final String encryptedMembershipKey,
							final String aesEncryptedMembershipKey, final String type)
	{
		if (groupId != null)
		{
			group = new CloudFile();
			group.setId(groupId);
		}

		this.encryptedMembershipKey = encryptedMembershipKey;
		this.aesEncryptedMembershipKey = aesEncryptedMembershipKey;
		this.type = type;

		if (keyHolderGroupId != null)
		{
			keyHolder = new CloudFile();
			keyHolder.setId(keyHolderGroupId);
		}
		else if (keyHolderUserId != null)
		{
			keyHolder = new User();
			keyHolder.setId(keyHolderUserId);
		}
		else
		{
			throw new IllegalArgumentException("keyHolderGroupId or keyHolderUserId must be set!");
		}
	}

	public CloudItem(final Map<String, Object> dictionary)
	{
		this(dictionary, new HashMap<Integer, IdentifiedObject>());
	}

	public CloudItem(final Map<String, Object> dictionary, final Map<Integer, IdentifiedObject> referencedObjects)
	{
		super(dictionary, referencedObjects);

		encryptedMembershipKey = (String) dictionary.get(ENCRYPTED_MEMBERSHIP_KEY_JSON_KEY);
		aesEncryptedMembershipKey = (String) dictionary.get(AES_ENCRYPTED_MEMBERSHIP_KEY_JSON_KEY);
		type = (String) dictionary.get(TYPE_JSON_KEY);

		final String groupId = (String) dictionary.get(GROUP_ID_JSON_KEY);
		final Map<String, Object> groupDictionary = (Map<String, Object>) dictionary.get(GROUP_JSON_KEY);

		if (groupId != null)
		{
			final HashMap<String, Object> groupDictionaryFromId = new HashMap<String, Object>();
			groupDictionaryFromId.put("id", groupId);
			group = new CloudFile(groupDictionaryFromId, referencedObjects);
		}
		else if (groupDictionary != null)
		{
			final Integer referenceId = ((Integer) groupDictionary.get("$id"));
			group = referenceId == null ? null : (CloudFile) referencedObjects.get(referenceId);
			if (group == null)
			{
				group = new CloudFile(groupDictionary, referencedObjects);
			}
		}

		final String keyHolderId = (String) dictionary.get(KEY_HOLDER_ID_JSON_KEY);
		final Map<String, Object> keyHolderDictionary = (Map<String, Object>) dictionary.get(KEY_HOLDER_JSON_KEY);

		if (keyHolderId != null)
		{
			final HashMap<String, Object> keyHolderDictionaryFromId = new HashMap<String, Object>();
			keyHolderDictionaryFromId.put("id", keyHolderId);
			keyHolder = new CloudFile(keyHolderDictionaryFromId, referencedObjects);
		}
		else if (keyHolderDictionary != null)
		{
			final Integer referenceId = ((Integer) keyHolderDictionary.get("$id"));
			keyHolder = referenceId == null ? null : (BaseObject) referencedObjects.get(referenceId);
			if (keyHolder == null)
			{
				final String keyHolderHref = (String) keyHolderDictionary.get("href");

				if (keyHolderHref.contains("user"))
				{
					keyHolder = new User(keyHolderDictionary, referencedObjects);
				}
				else if (keyHolderHref.contains("group"))
				{
					keyHolder = new CloudFile(keyHolderDictionary, referencedObjects);
				}
				else
				{
					throw new AssertionError("Unkown key holder");
				}
			}
		}
	}

	/*****************************************************************************************************************/
	/*** Getters                                                                                                   ***/
	/*****************************************************************************************************************/

	@Override
	public String getId()
	{
		return id;
	}

	public CloudFile getGroup()
	{
		return group;
	}

	public BaseObject getKeyHolder()
	{
		return keyHolder;
	}

	public String getEncryptedMembershipKey()
	{
		return encryptedMembershipKey;
	}

	public String getAesEncryptedMembershipKey()
	{
		return aesEncryptedMembershipKey;
	}

	public String getType()
	{
		return type;
	}

	/*****************************************************************************************************************/
	/*** Setters                                                                                                   ***/
	/*****************************************************************************************************************/

	@Override
	public void setId(String id)
	{
		this.id = id;
	}

	public void setGroup(CloudFile group)
	{
		this.group = group;
	}

	public void setKeyHolder(BaseObject keyHolder)
	{
		this.keyHolder = keyHolder;
	}

	public void setEncryptedMembershipKey(String encryptedMembershipKey)
	{
		this.encryptedMembershipKey = encryptedMembershipKey;
	}

	public void setAesEncryptedMembershipKey(String aesEncryptedMembershipKey)
	{
		this.aesEncryptedMembershipKey = aesEncryptedMembershipKey;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/*****************************************************************************************************************/
	/*** Public methods                                                                                            ***/
	/*****************************************************************************************************************/

	@Override
	public Map<String, Object> getDictionaryRepresentation(final boolean forUpdate)
	{
		final Map<String, Object> dictionary = new HashMap<String, Object>();

		dictionary.put("id", id);
		dictionary.put("encryptedMembershipKey", encryptedMembershipKey);
		dictionary.put("aesEncryptedMembershipKey", aesEncryptedMembershipKey);
		dictionary.put("type", type);

		if (forUpdate == true)
		{
			dictionary.put("groupId", group != null ? group.getId() : null);
			dictionary.put("keyHolderId", keyHolder != null ? keyHolder.getId() : null);
		}
		else
		{
			dictionary.put("group", group != null ? group.getId() : null);

			if (keyHolder instanceof User)
			{
				dictionary.put("keyHolderUser", keyHolder != null ? keyHolder.getId() : null);
			}
			else
			{
				dictionary.put("keyHolderGroup", keyHolder != null ? keyHolder.getId() : null);
			}
		}

		return DictionaryUtils.removeNullObjects(dictionary, true);
	}
}
