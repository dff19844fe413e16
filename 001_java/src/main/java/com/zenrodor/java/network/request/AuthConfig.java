/*
 * Credentials for a request together with the authentication scheme to apply.
 */
package com.zenrodor.java.network.request;

public class AuthConfig {

    private String username;
    private String password;
    private AuthType authType;

    /**
     * No credentials: the type is NONE, and the username and password stay null.
     */
    public AuthConfig() {
        this.authType = AuthType.NONE;
    }

    /**
     * Credentials whose type is UNDEFINED, which leaves the choice of scheme open.
     */
    public AuthConfig(String username, String password) {
        this.username = username;
        this.password = password;
        this.authType = AuthType.UNDEFINED;
    }

    public AuthConfig(String username, String password, AuthType authType) {
        this.username = username;
        this.password = password;
        this.authType = authType;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public AuthType getType() {
        return authType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Prints only the type, so the username and password never appear in string output.
     */
    @Override
    public String toString() {
        return authType.toString();
    }
}
