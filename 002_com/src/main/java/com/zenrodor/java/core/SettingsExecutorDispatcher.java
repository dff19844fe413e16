/*
 * Hands each runnable to the executor that SettingsBuilder holds statically.
 */
package com.zenrodor.java.core;

class SettingsExecutorDispatcher
  implements Dispatcher
{
  final SettingsBuilder settingsBuilder;
  
  SettingsExecutorDispatcher(SettingsBuilder settingsBuilder)
  {
    this.settingsBuilder = settingsBuilder;
  }
  
  @Override
  public void dispatch(Runnable runnable)
  {
    // Uses the class-wide executor, not an instance field.
    SettingsBuilder.executor.execute(runnable);
  }
}
