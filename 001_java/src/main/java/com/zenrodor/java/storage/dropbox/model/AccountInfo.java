/*
 * Jackson binding for an account description that maps snake_case JSON keys, such as account_id
 * and email_verified, onto private fields readable only through getters. Nested objects bind to
 * AccountName, AccountType and TeamInfo, and TeamInfo in turn holds SharingPolicies. With no
 * setters, Jackson fills the fields directly and the object is read-only afterwards. Absent
 * boolean keys stay false and absent object keys stay null.
 */
package com.zenrodor.java.storage.dropbox.model;
import com.zenrodor.java.storage.services.dropbox.model.AccountType;


import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountInfo {
    @JsonProperty("account_id")
    private String accountId;
    @JsonProperty("name")
    private AccountName name;
    @JsonProperty("email")
    private String email;
    @JsonProperty("email_verified")
    private boolean emailVerified;
    @JsonProperty("disabled")
    private boolean disabled;
    @JsonProperty("locale")
    private String locale;
    @JsonProperty("referral_link")
    private String referralLink;
    /**
     * The JSON key is is_paired, and the getter drops the field prefix to isPaired.
     */
    @JsonProperty("is_paired")
    private boolean isPaired;
    @JsonProperty("account_type")
    private AccountType accountType;
    @JsonProperty("country")
    private String country;
    /**
     * Null unless the JSON carries a team object.
     */
    @JsonProperty("team")
    private TeamInfo team;
    @JsonProperty("team_member_id")
    private String teamMemberId;

    public String getAccountId() {
        return this.accountId;
    }

    public AccountName getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isEmailVerified() {
        return this.emailVerified;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getReferralLink() {
        return this.referralLink;
    }

    public boolean isPaired() {
        return this.isPaired;
    }

    public AccountType getAccountType() {
        return this.accountType;
    }

    public String getCountry() {
        return this.country;
    }

    public TeamInfo getTeam() {
        return this.team;
    }

    public String getTeamMemberId() {
        return this.teamMemberId;
    }
}
