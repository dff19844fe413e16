/*
 * Animation states a BrowserItem reports after a change; FINISHED is the resting state.
 */
package com.zenrodor.java.ui.lambdas;

public enum  AnimationState {

  FINISHED,
  PENDING_SELECT,
  PENDING_CUT,
  PENDING_ENABLE
}
