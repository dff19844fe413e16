/*
 * Reports which list entry was chosen, by its zero-based position.
 */
package com.zenrodor.java.callbacks;

public interface ListSelectionCallback {

    void onSelected(int index);

}
