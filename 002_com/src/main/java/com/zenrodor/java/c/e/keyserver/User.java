/*
 * Models a key-server user account: personal details, fields such as salt, kdfIterations and
 * password, account flags, and a list of policies. One constructor takes registration data and
 * hands a KeyHolder to the superclass. The other reads every field from a parsed dictionary,
 * defaulting absent numbers to 0 and absent flags to false, and turns each "policies" entry into a
 * KeyServerPolicy. getDictionaryRepresentation writes a subset back onto the inherited map, adding
 * the organization id for updates and the newsletter flag otherwise.
 */
package com.zenrodor.java.c.e.keyserver;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.key.KeyHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends KeyServerUser
{
	/*****************************************************************************************************************/
	/*** Constants                                                                                                 ***/
	/*****************************************************************************************************************/

	public static final String ACCOUNT_TYPE_JSON_KEY = "accountType";

	/**
	 * The "country" entry maps to the twoLetterIsoRegionName field, which getCountry and
	 * setCountry expose.
	 */
	public static final String COUNTRY_JSON_KEY = "country";

	/**
	 * The email address travels under the "username" entry, both when read and when written back.
	 */
	public static final String EMAIL_JSON_KEY = "username";

	public static final String FIRSTNAME_JSON_KEY = "firstname";

	public static final String KDF_ITERATIONS_JSON_KEY = "kdfIterations";

	public static final String KEY_EXPIRED_JSON_KEY = "keyExpired";

	public static final String LANGUAGE_JSON_KEY = "language";

	public static final String LASTNAME_JSON_KEY = "lastname";

	public static final String NEWSLETTER_JSON_KEY = "newsletter";

	public static final String ORGANIZATION_KEY_JSON_KEY = "organizationKey";

	public static final String PASSWORD_JSON_KEY = "password";

	public static final String PASSWORD_EXPIRED_JSON_KEY = "passwordExpired";

	public static final String POLICIES_JSON_KEY = "policies";

	public static final String REFERRAL_CODE_JSON_KEY = "referralCode";

	public static final String SALT_JSON_KEY = "salt";

	public static final String VERIFIED_JSON_KEY = "verified";

	/*****************************************************************************************************************/
	/*** Fields                                                                                                    ***/
	/*****************************************************************************************************************/

	/*** Private                                                                                                   ***/

	private String firstname;

	private String lastname;

	private String email;

	private String salt;

	private int kdfIterations;

	private String accountType;

	private boolean keyExpired;

	private boolean passwordExpired;

	private boolean verified;

	private String referralCode;

	/**
	 * Starts empty, so getPolicies returns a list even when the dictionary has no "policies"
	 * entry, unless setPolicies is given null.
	 */
	private List<KeyServerPolicy> policies = new ArrayList<KeyServerPolicy>();

	private String twoLetterIsoRegionName;

	private String language;

	private String password;

	private String organizationKey;

	private boolean newsletter;

	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	/*** Protected                                                                                                 ***/

	protected User() {}

	/*** Public                                                                                                    ***/

	public User(final String email, final String password, final String firstname, final String lastname, final int kdfIterations,
			final String salt, final String language, final String twoLetterIsoRegionName, final Boolean optInNewsletter, final KeyHolder keyHolder) throws JsonException
	{
		// The KeyHolder goes to the superclass constructor, which is declared to throw
		// JsonException; accountType, the expiry and verified flags, referralCode, organizationKey
		// and policies keep their defaults.
		super(keyHolder);

		this.email = email;
		this.firstname = firstname;
		this.kdfIterations = kdfIterations;
		this.language = language;
		this.lastname = lastname;
		// A null Boolean is read as false, so only an explicit TRUE opts in.
		this.newsletter = optInNewsletter != null && optInNewsletter;
		this.password = password;
		this.salt = salt;
		this.twoLetterIsoRegionName = twoLetterIsoRegionName;
	}

	public User(final Map<String, Object> dictionary)
	{
		this(dictionary, new HashMap<Integer, KeyServerEntity>());
	}

	public User(final Map<String, Object> dictionary, final Map<Integer, KeyServerEntity> referencedObjects)
	{
		super(dictionary, referencedObjects);

		accountType = (String) dictionary.get(ACCOUNT_TYPE_JSON_KEY);
		email = (String) dictionary.get(EMAIL_JSON_KEY);
		firstname = (String) dictionary.get(FIRSTNAME_JSON_KEY);
		// Integer and Boolean entries are unboxed through casts. An absent entry takes the 0 or
		// false default, while a present value of the wrong wrapper type, for example a Long for
		// kdfIterations, throws ClassCastException.
		kdfIterations = dictionary.get(KDF_ITERATIONS_JSON_KEY) == null ? 0 : ((int) dictionary.get(KDF_ITERATIONS_JSON_KEY));
		keyExpired = dictionary.get(KEY_EXPIRED_JSON_KEY) == null ? false : (boolean) dictionary.get(KEY_EXPIRED_JSON_KEY);
		language = (String) dictionary.get(LANGUAGE_JSON_KEY);
		lastname = (String) dictionary.get(LASTNAME_JSON_KEY);
		newsletter = dictionary.get(NEWSLETTER_JSON_KEY) == null ? false : (boolean) dictionary.get(NEWSLETTER_JSON_KEY);
		organizationKey = (String) dictionary.get(ORGANIZATION_KEY_JSON_KEY);
		password = (String) dictionary.get(PASSWORD_JSON_KEY);
		passwordExpired = dictionary.get(PASSWORD_EXPIRED_JSON_KEY) == null ? false : (boolean) dictionary.get(PASSWORD_EXPIRED_JSON_KEY);
		referralCode = (String) dictionary.get(REFERRAL_CODE_JSON_KEY);
		salt = (String) dictionary.get(SALT_JSON_KEY);
		twoLetterIsoRegionName = (String) dictionary.get(COUNTRY_JSON_KEY);
		verified = dictionary.get(VERIFIED_JSON_KEY) == null ? false : (boolean) dictionary.get(VERIFIED_JSON_KEY);

		// parse policies
		final List<Map<String, Object>> policiesDictionary = (List<Map<String, Object>>) dictionary.get(POLICIES_JSON_KEY);
		if (policiesDictionary != null)
		{
			for (final Map<String, Object> policyDictionary : policiesDictionary)
			{
				// Policies are appended in input order; each element must be a map, and
				// KeyServerPolicy takes its key and value from it.
				policies.add(new KeyServerPolicy(policyDictionary));
			}
		}
	}

	/*****************************************************************************************************************/
	/*** Getters                                                                                                   ***/
	/*****************************************************************************************************************/

	public String getFirstname()
	{
		return firstname;
	}

	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}

	public String getLastname()
	{
		return lastname;
	}

	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getCountry()
	{
		return twoLetterIsoRegionName;
	}

	public void setCountry(String twoLetterIsoRegionName)
	{
		this.twoLetterIsoRegionName = twoLetterIsoRegionName;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getSalt()
	{
		return salt;
	}

	public void setSalt(String salt)
	{
		this.salt = salt;
	}

	public int getKdfIterations()
	{
		return kdfIterations;
	}

	public void setKdfIterations(int kdfIterations)
	{
		this.kdfIterations = kdfIterations;
	}

	public String getAccountType()
	{
		return accountType;
	}

	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	/**
	 * keyExpired, passwordExpired and referralCode have no setters, so within this class they are
	 * set only by the dictionary constructor.
	 */
	public boolean getKeyExpired()
	{
		return keyExpired;
	}

	public boolean getPasswordExpired()
	{
		return passwordExpired;
	}

	public boolean getVerified()
	{
		return verified;
	}

	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	public String getReferralCode()
	{
		return referralCode;
	}

	public List<KeyServerPolicy> getPolicies()
	{
		// Returns the live list, so adding to it changes what this user holds.
		return policies;
	}

	public void setPolicies(List<KeyServerPolicy> policies)
	{
		this.policies = policies;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getOrganizationKey()
	{
		return organizationKey;
	}

	public void setOrganizationKey(String organizationKey)
	{
		this.organizationKey = organizationKey;
	}

	/*****************************************************************************************************************/
	/*** Public methods                                                                                            ***/
	/*****************************************************************************************************************/

	@Override
	public Map<String, Object> getDictionaryRepresentation(final boolean forUpdate)
	{
		// Starts from the inherited map and then puts the user's own fields, so any of these keys
		// already set by the superclass are replaced here.
		final Map<String, Object> dictionary = super.getDictionaryRepresentation(forUpdate);

		// accountType, the expiry and verified flags, referralCode and policies are not written.
		// kdfIterations is boxed from an int, so it is present even when it is 0.
		dictionary.put("id", id);
		dictionary.put("firstname", firstname);
		dictionary.put("lastname", lastname);
		dictionary.put("username", email);
		dictionary.put("country", twoLetterIsoRegionName);
		dictionary.put("language", language);
		dictionary.put("salt", salt);
		dictionary.put("kdfIterations", kdfIterations);
		dictionary.put("organizationKey", organizationKey);
		dictionary.put("password", password);

		// For an update the organization is sent as its id, and only when the inherited
		// organization is non-null; a non-update map carries the newsletter flag instead, which is
		// a boxed boolean and never null.
		if (forUpdate == true)
		{
			if (organization != null)
			{
				dictionary.put("organization", organization.getId());
			}
		}
		else
		{
			dictionary.put("newsletter", newsletter);
		}

		// The assembled map is passed through DictionaryUtils.removeNullObjects, and that result
		// is what callers receive.
		return DictionaryUtils.removeNullObjects(dictionary, true);
	}
}
