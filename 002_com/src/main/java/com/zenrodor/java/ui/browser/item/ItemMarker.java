/*
 * Empty marker interface with no methods; BrowserItem implements it.
 */
package com.zenrodor.java.ui.browser.item;

public interface ItemMarker {
}
