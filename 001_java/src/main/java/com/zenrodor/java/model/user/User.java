/*
 * Models a user account that is either assembled from explicit registration values plus a
 * KeySource, or read from a decoded JSON map together with its policies. Map reading goes through
 * Account with the shared objects table first, then fills the profile, credential and flag fields
 * here. getDictionaryRepresentation writes a subset of those fields back to a map, adding the
 * organization id in one mode and the newsletter flag in the other.
 */
package com.zenrodor.java.model.user;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.key.KeySource;
import com.zenrodor.java.c.e.keyserver.DictionaryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an User account
 *
 */
public class User extends Account {

    public static final String ACCOUNT_TYPE_JSON_KEY = "accountType";
    /**
     * The "country" entry fills twoLetterIsoRegionName, which getCountry and setCountry expose.
     */
    public static final String COUNTRY_JSON_KEY = "country";
    /**
     * The email address is read from and written to the "username" entry; there is no "email" key.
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


    private String accountType;
    private String email;
    private String firstname;
    private String language;
    private String lastname;
    private String password;
    private String salt;
    private String organizationKey;
    private String referralCode;
    private String twoLetterIsoRegionName;

    private boolean keyExpired;
    private boolean newsletter;
    private boolean passwordExpired;
    private boolean verified;

    private int kdfIterations;

    /**
     * Starts empty, so accounts without a "policies" entry get an empty list, not null.
     */
    private List<KeyServerPolicy> policies = new ArrayList<>();

    protected User() {
    }

    /**
     * Values not passed here (accountType, organizationKey, referralCode and the expiry and
     * verified flags) stay null or false.
     */
    public User(String username, String password, String firstname, String lastname, int kdfIterations, String salt, String language, String country, Boolean newsletter, KeySource source) throws CryptoException {
        super(source);
        this.email = username;
        this.firstname = firstname;
        this.kdfIterations = kdfIterations;
        this.language = language;
        this.lastname = lastname;
        // A null Boolean counts as false.
        this.newsletter = newsletter != null && newsletter;
        this.password = password;
        this.salt = salt;
        this.twoLetterIsoRegionName = country;
    }

    public User(Map<String, Object> userDictionary) {
        // Uses an empty objects table, so nothing decoded here is shared with other objects.
        this(userDictionary, new HashMap<>());
    }

    public User(Map<String, Object> rawJson, Map<Integer, IdentifiedObject> objectsTable) {
        super(rawJson, objectsTable);

        this.accountType = (String) rawJson.get(ACCOUNT_TYPE_JSON_KEY);
        this.email = (String) rawJson.get(EMAIL_JSON_KEY);
        this.firstname = (String) rawJson.get(FIRSTNAME_JSON_KEY);
        // Absent entries fall back to 0 or false; present ones must already be Integer or Boolean,
        // e.g. "verified": true gives true, while the string "true" throws ClassCastException.
        this.kdfIterations = rawJson.get(KDF_ITERATIONS_JSON_KEY) != null ? (int) rawJson.get(KDF_ITERATIONS_JSON_KEY) : 0;
        this.keyExpired = rawJson.get(KEY_EXPIRED_JSON_KEY) != null ? (boolean) rawJson.get(KEY_EXPIRED_JSON_KEY) : false;
        this.language = (String) rawJson.get(LANGUAGE_JSON_KEY);
        this.lastname = (String) rawJson.get(LASTNAME_JSON_KEY);
        this.newsletter = rawJson.get(NEWSLETTER_JSON_KEY) != null ? (boolean) rawJson.get(NEWSLETTER_JSON_KEY) : false;
        this.organizationKey = (String) rawJson.get(ORGANIZATION_KEY_JSON_KEY);
        this.password = (String) rawJson.get(PASSWORD_JSON_KEY);
        this.passwordExpired = rawJson.get(PASSWORD_EXPIRED_JSON_KEY) != null ? (boolean) rawJson.get(PASSWORD_EXPIRED_JSON_KEY) : false;
        this.referralCode = (String) rawJson.get(REFERRAL_CODE_JSON_KEY);
        this.salt = (String) rawJson.get(SALT_JSON_KEY);
        this.twoLetterIsoRegionName = (String) rawJson.get(COUNTRY_JSON_KEY);
        this.verified = rawJson.get(VERIFIED_JSON_KEY) != null ? (boolean) rawJson.get(VERIFIED_JSON_KEY) : false;


        // Each element of the list becomes one KeyServerPolicy, in order; a missing list keeps the
        // initial empty one.
        List<Map<String, Object>> policies = (List<Map<String, Object>>) rawJson.get(POLICIES_JSON_KEY);
        if (policies != null)
            for (Map<String, Object> policy : policies) {
                this.policies.add(new KeyServerPolicy(policy));
            }
    }

    // --------------------------------------------
    // Getters & Setters & Overwrites
    // --------------------------------------------

    public String getFirstname() {
        return this.firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return this.lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * @param email (String) The new Email.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return this.twoLetterIsoRegionName;
    }

    public void setCountry(String country) {
        this.twoLetterIsoRegionName = country;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSalt() {
        return this.salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public int getKdfIterations() {
        return this.kdfIterations;
    }

    public void setKdfIterations(int kdfIterations) {
        this.kdfIterations = kdfIterations;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * keyExpired and passwordExpired have no setters and change only through map construction.
     */
    public boolean getKeyExpired() {
        return this.keyExpired;
    }

    public boolean getPasswordExpired() {
        return this.passwordExpired;
    }

    public boolean getVerified() {
        return this.verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getReferralCode() {
        return this.referralCode;
    }

    /**
     * Returns the live list; setPolicies swaps in the caller's list without copying it.
     */
    public List<KeyServerPolicy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<KeyServerPolicy> policies) {
        this.policies = policies;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOrganizationKey() {
        return this.organizationKey;
    }

    public void setOrganizationKey(String organizationKey) {
        this.organizationKey = organizationKey;
    }

    @Override
    public Map<String, Object> getDictionaryRepresentation(boolean useIdsAsKeys) {
        // Starts from the map built by Account and overwrites or adds the profile, salt, iteration
        // and credential fields under the same keys the map constructor reads.
        Map<String, Object> dictionary = super.getDictionaryRepresentation(useIdsAsKeys);
        // accountType, the expiry and verified flags, referralCode and policies are read by the
        // map constructor but not written here.
        dictionary.put("id", id);
        dictionary.put(FIRSTNAME_JSON_KEY, this.firstname);
        dictionary.put(LASTNAME_JSON_KEY, this.lastname);
        dictionary.put(EMAIL_JSON_KEY, this.email);
        dictionary.put(COUNTRY_JSON_KEY, this.twoLetterIsoRegionName);
        dictionary.put(LANGUAGE_JSON_KEY, this.language);
        dictionary.put(SALT_JSON_KEY, this.salt);
        // kdfIterations is a primitive, so it is written even as 0 when never set.
        dictionary.put(KDF_ITERATIONS_JSON_KEY, this.kdfIterations);
        dictionary.put(ORGANIZATION_KEY_JSON_KEY, this.organizationKey);
        dictionary.put(PASSWORD_JSON_KEY, this.password);

        // With ids as keys, the organization is stored as its id alone and only when set;
        // otherwise the newsletter flag is written instead, e.g. "newsletter": false.
        if (useIdsAsKeys) {
            if (organization != null) {
                dictionary.put(OrganizationEntity.ORGANIZATION_JSON_KEY, organization.getId());
            }
        } else {
            dictionary.put(NEWSLETTER_JSON_KEY, this.newsletter);
        }

        return DictionaryUtils.removeNullObjects(dictionary, true);
    }
}
