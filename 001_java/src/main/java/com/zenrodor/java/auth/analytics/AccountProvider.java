/*
 * Supplies the current User; AnalyticsClient treats a null result as no account and reloads.
 */
package com.zenrodor.java.auth.analytics;

import com.zenrodor.java.keyholder2.User;

public interface AccountProvider
{
    User getCurrentAccount();
}
