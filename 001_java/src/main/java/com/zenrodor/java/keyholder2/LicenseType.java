/*
 * 001 name of the account's licence type (002: SubscriptionType), with the same constants.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.keyserver.membership.SubscriptionType;

public enum LicenseType {
    FREE, PERSONAL, BUSINESS, COMPANY_ADMIN, ADMIN, LOCAL_FREE, LOCAL_PERSONAL, LOCAL_BUSINESS, LOCAL_COMPANY_ADMIN, UNKNOWN;

    public static LicenseType fromString(String type) {
        return valueOf(SubscriptionType.fromString(type).name());
    }

    public String getDisplayName() {
        return SubscriptionType.valueOf(name()).getDisplayName();
    }
}
