/*
 * Account data bean mapped to JSON by Jackson: each field is bound to the property of the same
 * name and marked NON_EMPTY, so null or empty strings are left out when writing. toString()
 * renders the bean as JSON via JsonMapper.JsonSerializer and falls back to Object.toString() when
 * serialization throws JsonException.
 */
package com.zenrodor.java.api;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountInfo {

    @JsonProperty("referralLink")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String referralLink;

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String name;

    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String id;

    @JsonProperty("country")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String country;

    /**
     * quotaTotal and quotaUsed are primitive longs, so a property missing from the JSON leaves
     * them at 0 rather than null.
     */
    @JsonProperty("quotaTotal")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private long quotaTotal;

    @JsonProperty("quotaUsed")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private long quotaUsed;

    public String getReferralLink() {
        return referralLink;
    }

    public void setReferralLink(String referralLink) {
        this.referralLink = referralLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getQuotaTotal() {
        return quotaTotal;
    }

    public void setQuotaTotal(long quotaTotal) {
        this.quotaTotal = quotaTotal;
    }

    public long getQuotaUsed() {
        return quotaUsed;
    }

    public void setQuotaUsed(long quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    // the names the provider operators set the quota and the account id by
    public void setTotalSpace(long quotaTotal) {
        setQuotaTotal(quotaTotal);
    }

    public void setTotalQuota(long quotaTotal) {
        setQuotaTotal(quotaTotal);
    }

    public void setQuotaLimit(long quotaTotal) {
        setQuotaTotal(quotaTotal);
    }

    public void setQuota(long quotaTotal) {
        setQuotaTotal(quotaTotal);
    }

    public void setUsedSpace(long quotaUsed) {
        setQuotaUsed(quotaUsed);
    }

    public void setUsedQuota(long quotaUsed) {
        setQuotaUsed(quotaUsed);
    }

    public void setQuotaUsage(long quotaUsed) {
        setQuotaUsed(quotaUsed);
    }

    public void setUsed(long quotaUsed) {
        setQuotaUsed(quotaUsed);
    }

    public String getAccountId() {
        return getId();
    }

    /**
     * Falls back instead of throwing, so printing or logging an AccountInfo never fails because of
     * serialization.
     */
    @Override
    public String toString() {

        try {
            return JsonMapper.JsonSerializer.toJson(this);

        } catch (JsonException e) {
            return super.toString();
        }
    }
}
