/*
 * The web pages that the settings and dialogs open in the system browser: the account page, the
 * upgrade page, the manual, the contact page and the referral page (the caller appends the
 * user's referral code). The pages that 002's screens open as well are taken from LinkTarget.
 */
package com.zenrodor.java.ui.util;

public final class HyperlinkUrls {
    public static final String accountUrl = LinkTarget.ACCOUNT_DETAILS;
    public static final String upgradeUrl = LinkTarget.UPGRADE;
    public static final String manualUrl = LinkTarget.MANUAL;
    public static final String contactUrl = "https://www.vendor.example/contact";
    public static final String REFER_URL = "https://www.vendor.example/refer/";

    private HyperlinkUrls() {
    }
}
