/*
 * ProgressEvent holding a password key, an access token and a refresh token, none of which changes
 * after construction. parseTokens builds one from JSON that has the password key at top level and
 * both tokens inside a nested "tokens" object.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.ProgressEvent;
import com.zenrodor.java.common.json.JsonMapper;

import java.util.Map;

public class Tokens extends ProgressEvent
{
    private String passwordKey;
    private String accessToken;
    private String refreshToken;
    
    public Tokens(final String passwordKey, final String accessToken, final String refreshToken) {
        super();
        this.passwordKey = passwordKey;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }
    
    public String getPasswordKey() {
        return this.passwordKey;
    }
    
    public String getAccessToken() {
        return this.accessToken;
    }
    
    public String getRefreshToken() {
        return this.refreshToken;
    }
    
    public static Tokens parseTokens(final String json) throws Exception {
        final Map root;
        // A missing "tokens" object makes tokens null, so the next get throws a
        // NullPointerException, while a missing key only yields a null field. Example:
        // {"passwordKey":"p","tokens":{"access_token":"a","refresh_token":"r"}} gives
        // Tokens("p","a","r").
        final Map tokens = (Map)(root = JsonMapper.JsonSerializer.parse(json)).get("tokens");
        final String passwordKey = (String)root.get("passwordKey");
        // A non-string value under either key fails its cast with a ClassCastException.
        final String accessToken = (String)tokens.get("access_token");
        final String refreshToken = (String)tokens.get("refresh_token");
        return new Tokens(passwordKey, accessToken, refreshToken);
    }
}
