/*
 * Contract for menus that can be shown and collapsed on demand.
 */
package com.zenrodor.java.ui.util.ui;

public interface CollapsableMenu {

    public void showElement();

    public void collapseElement();
}
