/*
 * Defers starting analytics on the account linker's client, with settings fixed when the task is
 * built.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.analytics.AnalyticsSettings;

class StartAnalyticsRunnable
  implements Runnable
{
  final AnalyticsSettings analyticsSettings;
  final AccountLinker accountLinker;
  
  StartAnalyticsRunnable(AccountLinker accountLinker, AnalyticsSettings analyticsSettings)
  {
    this.accountLinker = accountLinker;
    this.analyticsSettings = analyticsSettings;
  }
  
  @Override
  public void run()
  {
    // The client field is read at run time, not at construction.
    this.accountLinker.client.startAnalytics(this.analyticsSettings);
  }
}
