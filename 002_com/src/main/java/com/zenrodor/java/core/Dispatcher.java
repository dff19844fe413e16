/*
 * Runs a given Runnable on whatever thread or schedule the implementation chooses.
 */
package com.zenrodor.java.core;

public abstract interface Dispatcher
{
  public abstract void dispatch(Runnable runnable);
}
