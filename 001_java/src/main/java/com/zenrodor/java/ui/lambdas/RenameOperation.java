/*
 * Rename context for a single item; the new name stays null until setNewName is called.
 */
package com.zenrodor.java.ui.lambdas;

public class RenameOperation extends OperationContext {

  private String newName;

  public RenameOperation(BrowserItem item) {
    super(item, BrowserItemOperationType.RENAME);
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }

  public String getNewName() {
    return newName;
  }
}
