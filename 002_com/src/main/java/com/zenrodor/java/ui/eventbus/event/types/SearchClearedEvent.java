/*
 * Payload-free BaseEvent; only its type matters, and SearchClearedEventFilter matches it.
 */
package com.zenrodor.java.ui.eventbus.event.types;

import com.zenrodor.java.ui.common.utils.eventbus.event.BaseEvent;

public class SearchClearedEvent extends BaseEvent {

}
