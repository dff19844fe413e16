/*
 * Holds account details that Jackson reads from or writes to JSON: four text fields and two quota
 * counts, each with a plain getter and setter. toString renders the object through the shared
 * Parsers.json serializer, so its output uses the same property names and inclusion rules as
 * stored data.
 */
package com.zenrodor.java.cloud;

import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountInfo {
    /**
     * The JSON key comes from the annotation, not the field name, so renaming the field leaves the
     * wire format unchanged. NON_EMPTY drops the key when the string is null or empty.
     */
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
     * Quota counts are primitive longs, so a missing key leaves them at 0 rather than null.
     */
    @JsonProperty("quotaTotal")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private long quotaTotal;

    @JsonProperty("quotaUsed")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private long quotaUsed;

    public String getReferralLink() {
        return this.referralLink;
    }

    public void setReferralLink(String referralLink) {
        this.referralLink = referralLink;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getQuotaTotal() {
        return this.quotaTotal;
    }

    public void setQuotaTotal(long quotaTotal) {
        this.quotaTotal = quotaTotal;
    }

    public long getQuotaUsed() {
        return this.quotaUsed;
    }

    public void setQuotaUsed(long quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    @Override
    public String toString() {
        // A ParserException never escapes: on failure the default Object.toString text is returned
        // instead.
        try {
            return Parsers.json.serialize(this);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
