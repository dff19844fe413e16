package com.zenrodor.java.core;

import com.zenrodor.java.analytics.AnalyticsSettings;

class GClosure
  implements Runnable
{
  final AnalyticsSettings analyticsSettings;
  final AccountLinker accountLinker;
  
  GClosure(AccountLinker accountLinker, AnalyticsSettings analyticsSettings)
  {
    this.accountLinker = accountLinker;
    this.analyticsSettings = analyticsSettings;
  }
  
  @Override
  public void run()
  {
    this.accountLinker.client.startAnalytics(this.analyticsSettings);
  }
}
