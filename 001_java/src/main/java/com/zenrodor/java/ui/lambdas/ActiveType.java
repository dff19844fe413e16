/*
 * Scope of activity for list items: ALL activates both files and folders, while NONE activates
 * neither.
 */
package com.zenrodor.java.ui.lambdas;

public enum ActiveType {

  ALL,
  FILES,
  FOLDERS,
  NONE;

  public final boolean isFoldersActive() {
      return this == ALL || this == FOLDERS;
  }

  public final boolean isFilesActive() {
      return this == ALL || this == FILES;
  }
}
