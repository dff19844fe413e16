/*
 * The app credentials of the OAuth providers (client id, client secret, redirect URI) are not part
 * of the source: they come from the setting zenrodor.credentials.<provider>.<key>, a system
 * property per value, for instance -Dzenrodor.credentials.dropbox.client_id=... . A value set as
 * zenrodor.credentials.<provider>.<revision id>.<key> applies to that API revision only.
 */
package com.zenrodor.java.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class CredentialSettings {

    public static final String PREFIX = "zenrodor.credentials.";

    private CredentialSettings() {
    }

    /**
     * @return the values set for the provider (keys such as client_id, client_secret and
     * redirect_uri); a key that is not set is absent
     */
    public static Map<String, String> read(String provider, int revisionId) {
        Map<String, String> result = new HashMap<>();
        String common = PREFIX + provider + ".";
        String revision = common + revisionId + ".";
        Properties properties = System.getProperties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(common) && name.indexOf('.', common.length()) < 0) {
                result.putIfAbsent(name.substring(common.length()), properties.getProperty(name));
            }
        }
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(revision)) {
                result.put(name.substring(revision.length()), properties.getProperty(name));
            }
        }
        return result;
    }

    /**
     * @return the values set for the provider, for any revision
     */
    public static Map<String, String> read(String provider) {
        return read(provider, 0);
    }
}
