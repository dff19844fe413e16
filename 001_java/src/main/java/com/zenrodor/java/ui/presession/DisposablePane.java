/*
 * Lets a pane release its resources, such as subscriptions, once discarded.
 */
package com.zenrodor.java.ui.presession;

public interface DisposablePane {
    void dispose();
}
