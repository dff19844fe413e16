/*
 * Marker type shared by task rows and operation label rows.
 */
package com.zenrodor.java.ui.model.folder;

public interface TaskListItem {

}
