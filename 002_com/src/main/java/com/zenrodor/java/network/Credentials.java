/*
 * Carries a user name, password and AuthType for a request. The no-argument form means no
 * authentication, the two-argument form marks the type UNDEFINED, and the three-argument form
 * takes the type as given.
 */
package com.zenrodor.java.network;
import com.zenrodor.java.network.request.AuthType;


import lombok.Getter;

public class Credentials {
    @Getter
	private AuthType authType;
    private String username;
    private String password;

    public Credentials() {
        this.authType = AuthType.NONE;
    }

    public Credentials(final String username, final String password) {
        this.username = username;
        this.password = password;

        this.authType = AuthType.UNDEFINED;
    }

    public Credentials(final String username, final String password, final AuthType authType) {
        this.username = username;
        this.password = password;
        this.authType = authType;
    }

    // written out as well: callers compiled in one run with files that fail do not see Lombok's getter
    public AuthType getAuthType() {
        return this.authType;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

	@Override
	public String toString() {
		// Only the auth type is printed, so logging a Credentials never shows the user name or
		// password; a null authType makes this throw.
		return this.authType.toString();
	}
}
