package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing an account of dropbox
 */
public class Account {

    /**
     * a unique id identifying this account
     */
    @JsonProperty("account_id")
    private String accountId;

    /**
     * the name of this account
     */
    @JsonProperty("name")
    private PersonName name;

    /**
     * the email address of this account
     */
    @JsonProperty("email")
    private String email;

    /**
     * whether the email of this account is verified
     */
    @JsonProperty("email_verified")
    private boolean emailVerified;

    /**
     * whether this account is disabled
     */
    @JsonProperty("disabled")
    private boolean disabled;

    /**
     * the locale of this account
     */
    @JsonProperty("locale")
    private String locale;

    /**
     * the referral link of this account
     */
    @JsonProperty("referral_link")
    private String referralLink;

    /**
     * whether this account is paired
     */
    @JsonProperty("is_paired")
    private boolean isPaired;

    /**
     * the type of this account
     */
    @JsonProperty("account_type")
    private AccountType accountType;

    /**
     * the home country of this account
     */
    @JsonProperty("country")
    private String country;

    /**
     * the team this account is a part of
     */
    @JsonProperty("team")
    private Team team;

    /**
     * the unique id of this account inside the team
     */
    @JsonProperty("team_member_id")
    private String teamMemberId;

    /**
     * returns the unique id
     * 
     * @return The accountId
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * returns the name
     * 
     * @return The name
     */
    public PersonName getName() {
        return name;
    }

    /**
     * returns the email
     * 
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * return whether the email is verified
     * 
     * @return True if the email is verified
     */
    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * returns whether the account is disabled
     * 
     * @return True if the account is disabled
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * returns the locale
     * 
     * @return The locale of this account
     */
    public String getLocale() {
        return locale;
    }

    /**
     * returns the referral link
     * 
     * @return The referral link
     */
    public String getReferralLink() {
        return referralLink;
    }

    /**
     * returns whether this account is paired
     * 
     * @return True if this account is paired
     */
    public boolean isPaired() {
        return isPaired;
    }

    /**
     * returns the type of this account
     * 
     * @return The type of this account
     */
    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * returns the home country of this account
     * 
     * @return The home country of the account
     */
    public String getCountry() {
        return country;
    }

    /**
     * returns the team of this account
     * 
     * @return The team of this account
     */
    public Team getTeam() {
        return team;
    }

    /**
     * returns the unique id of this account inside the team
     * 
     * @return The unique id of this account inside the team
     */
    public String getTeamMemberId() {
        return teamMemberId;
    }
}
