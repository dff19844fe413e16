/*
 * Asks whether an input string is available, and receives the one selected.
 */
package com.zenrodor.java.auth.callback;

public interface ValidationCallback
{
    boolean isAvailable(String input);

    void onSelected(String input);
}
