/*
 * Minimal contract for a UI element that can be shown and later disposed.
 */
package com.zenrodor.java.ui;

public interface View {

    void show();

    void dispose();
}
