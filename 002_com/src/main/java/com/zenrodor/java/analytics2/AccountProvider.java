package com.zenrodor.java.analytics2;

import com.zenrodor.java.keyholder2.User;

public interface AccountProvider {
  User getCurrentAccount();
}
