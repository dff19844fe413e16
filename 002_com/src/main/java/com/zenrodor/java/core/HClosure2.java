package com.zenrodor.java.core;

class HClosure2
  implements Dispatcher
{
  final SettingsBuilder settingsBuilder;
  
  HClosure2(SettingsBuilder settingsBuilder)
  {
    this.settingsBuilder = settingsBuilder;
  }
  
  @Override
  public void dispatch(Runnable runnable)
  {
    SettingsBuilder.executor.execute(runnable);
  }
}
