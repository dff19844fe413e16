/*
 * Pairs a PolicyType with the raw string value the server sent. parse maps a key-server policy
 * onto this pair and returns null with a warning for unknown keys; UserImpl drops those entries.
 * Values are never parsed here, and numeric policies are converted by their readers.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.model.user.KeyServerPolicy;

public class PolicyValue {
    private PolicyType policyType;
    private String value;

    public PolicyValue(PolicyType policyType, String value) {
        this.policyType = policyType;
        this.value = value;
    }

    public PolicyType getPolicy() {
        return policyType;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.policyType.toString() + " (" + this.value + ")";
    }
    
    /**
     * The policy argument must be non-null. Its value string is stored unchanged, even when it is
     * null.
     */
    public static PolicyValue parse(KeyServerPolicy policy) {
        PolicyType policyType = PolicyType.fromString(policy.getKey());
        if (policyType == null) {
            Logger.getCore().warn("Could not parse policy key: " + policy.getKey());
            return null;
        }

        return new PolicyValue(policyType, policy.getValue());
    }
}
