/*
 * Context for creating a named item under parentItem. It starts with an empty list, so its
 * location stays null, and addItem appends the created items to that list afterwards.
 */
package com.zenrodor.java.ui.lambdas;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.ArrayList;

public class CreateOperation extends OperationContext {

  private String name;
  private MobileLocationItem parentItem;

  public CreateOperation(String name, MobileLocationItem parentItem) {
    super(new ArrayList<BrowserItem>(), BrowserItemOperationType.CREATE);
    this.name = name;
    this.parentItem = parentItem;
  }

  public String getName() {
    return name;
  }

  public void addItem(BrowserItem item) {
    this.items.add(item);
  }

  public MobileLocationItem getParentItem() {
    return parentItem;
  }
}
