/*
 * Subscription levels, each with a display label and a parser from the constant name.
 * getDisplayName and fromString each handle every constant, and fromString falls back to UNKNOWN
 * for anything it does not recognize.
 */
package com.zenrodor.java.keyserver.membership;

public enum SubscriptionType {
    /**
     * The LOCAL_ constants mirror FREE, PERSONAL, BUSINESS and COMPANY_ADMIN, and their labels add
     * "Local" in front.
     */
    FREE, PERSONAL, BUSINESS, COMPANY_ADMIN, ADMIN, LOCAL_FREE, LOCAL_PERSONAL, LOCAL_BUSINESS, LOCAL_COMPANY_ADMIN, UNKNOWN;

    public final String getDisplayName() {
        // UNKNOWN and the default branch share the label, so every constant maps to some text.
        switch (this) {
            case FREE:
                return "Free";
            case PERSONAL:
                return "Personal";
            case BUSINESS:
                return "Business";
            case COMPANY_ADMIN:
                return "Company Admin";
            case ADMIN:
                return "Admin";
            case LOCAL_FREE:
                return "Local Free";
            case LOCAL_PERSONAL:
                return "Local Personal";
            case LOCAL_BUSINESS:
                return "Local Business";
            case LOCAL_COMPANY_ADMIN:
                return "Local Company Admin";
            case UNKNOWN:
            default:
                return "Unknown";
        }
    }

    /**
     * Exact, case-sensitive match against the constant names; null, another case or an unknown
     * name returns UNKNOWN instead of throwing as valueOf does. For example, "LOCAL_FREE" gives
     * LOCAL_FREE, while "free" gives UNKNOWN.
     */
    public static com.zenrodor.java.keyserver.membership.SubscriptionType fromString(String type) {
        if ("FREE".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.FREE;
        } else if ("PERSONAL".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.PERSONAL;
        } else if ("BUSINESS".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.BUSINESS;
        } else if ("COMPANY_ADMIN".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.COMPANY_ADMIN;
        } else if ("ADMIN".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.ADMIN;
        } else if ("LOCAL_FREE".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.LOCAL_FREE;
        } else if ("LOCAL_PERSONAL".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.LOCAL_PERSONAL;
        } else if ("LOCAL_BUSINESS".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.LOCAL_BUSINESS;
        } else if ("LOCAL_COMPANY_ADMIN".equals(type)) {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.LOCAL_COMPANY_ADMIN;
        } else {
            return com.zenrodor.java.keyserver.membership.SubscriptionType.UNKNOWN;
        }
    }
}
