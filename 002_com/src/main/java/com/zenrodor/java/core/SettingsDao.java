/*
 * Storage for a single settings string. ZenrodorSettings keeps its Base64-encoded encrypted
 * settings here.
 */
package com.zenrodor.java.core;

public abstract interface SettingsDao
{
  public abstract String getSettingsData();
  
  public abstract void setSettingsData(String settingsData);
  
  public abstract void clear();
}
