/*
 * Empty abstract supertype that every message on the MBassador<BaseEvent> buses must extend.
 */
package com.zenrodor.java.ui.common.utils.eventbus.event;

public abstract class BaseEvent {

}
