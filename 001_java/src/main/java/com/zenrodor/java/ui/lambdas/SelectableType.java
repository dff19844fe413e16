/*
 * Which item kinds may be selected: ALL allows both files and folders, and NONE allows neither.
 */
package com.zenrodor.java.ui.lambdas;

public enum SelectableType {

  ALL,
  FILES,
  FOLDERS,
  NONE;

  public final boolean isFoldersSelectable() {
    return this == ALL || this == FOLDERS;
  }

  public final boolean isFilesSelectable() {
    return this == ALL || this == FILES;
  }
}
