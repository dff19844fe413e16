/*
 * Declares a source for the account that is currently signed in.
 */
package com.zenrodor.java.analytics2;

import com.zenrodor.java.keyserver.membership.User;

public interface AccountProvider {
  User getCurrentAccount();
}
