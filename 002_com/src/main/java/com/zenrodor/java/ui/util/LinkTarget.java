package com.zenrodor.java.ui.util;

/**
 * The web pages, mail addresses and download pages that 002's screens open through
 * AppContext.linkPressed: the product's own pages, the purchase pages (the caller appends the
 * user and platform path), the social pages and the home pages of the third-party libraries named
 * in the About page.
 */
public final class LinkTarget {

    private static final String SITE = "https://www.vendor.example/";

    public static final String MANUAL = SITE + "manual";
    public static final String BLOG = SITE + "blog";
    public static final String FORUMS = SITE + "forums";
    public static final String KNOWLEDGE_BASE = SITE + "knowledge-base";
    public static final String ACCOUNT_DETAILS = SITE + "account";
    public static final String UPGRADE = SITE + "pricing";
    public static final String PRIVACY = SITE + "privacy";
    public static final String PRIVACY_POLICY = SITE + "privacy-policy";
    public static final String TERMS = SITE + "terms";
    public static final String TERMS_OF_SERVICE = SITE + "terms-of-service";
    public static final String EMAIL = "mailto:info@vendor.example";
    public static final String EMAIL_US = "mailto:support@vendor.example";

    public static final String PERSONAL_PURCHASE_URL = "https://www.store.example/l/purchase-personal";
    public static final String BUSINESS_PURCHASE_URL = "https://www.store.example/l/purchase-business";

    public static final String DEFAULT_DOWNLOAD = SITE + "download";
    public static final String WINDOWS_DOWNLOAD = SITE + "download/windows";
    public static final String MAC_DOWNLOAD = SITE + "download/mac";
    public static final String LINUX_DOWNLOAD = SITE + "download/linux";

    public static final String FACEBOOK_URL = "https://www.facebook.com/";
    public static final String TWITTER_URL = "https://twitter.com/";

    public static final String HTTP_ANDROID_LINK = "https://github.com/smarek/httpclient-android";
    public static final String PRETTY_TIME_LINK = "https://www.ocpsoft.org/prettytime/";
    public static final String SQLITE_LINK = "https://github.com/xerial/sqlite-jdbc";
    public static final String JACKSON_LINK = "https://github.com/FasterXML/jackson";
    public static final String SIMPLE_XML_LINK = "https://simple.sourceforge.net/";
    public static final String BOUNCY_CASTLE_LINK = "https://www.bouncycastle.org/";

    private LinkTarget() {
    }
}
