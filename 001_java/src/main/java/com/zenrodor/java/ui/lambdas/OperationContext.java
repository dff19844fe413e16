/*
 * Describes an operation on browser items: the items involved, their MobileLocation and the
 * operation type. Subclasses add the data each operation needs.
 */
package com.zenrodor.java.ui.lambdas;

import com.zenrodor.java.mobile.MobileLocation;

import java.util.ArrayList;
import java.util.List;

public class OperationContext {

  protected List<BrowserItem> items;
  private MobileLocation location;
  private BrowserItemOperationType operation;

  public OperationContext(List<BrowserItem> items, BrowserItemOperationType operation) {
    this.items = items;
    this.operation = operation;
    // The location comes from the first item; with an empty list it stays null unless the
    // three-argument constructor sets it.
    if (items.size() > 0) {
      this.location = this.items.get(0).getMobileLocationItem().getMobileLocation();
    }
  }

  public OperationContext(MobileLocation location, List<BrowserItem> items, BrowserItemOperationType operation) {

    this(items, operation);
    // Assigned after the delegated constructor runs, so the explicit location replaces the one
    // taken from the first item.
    this.location = location;
  }

  public OperationContext(BrowserItem item, BrowserItemOperationType operation) {

    // Puts the single item into a new mutable list, so a subclass can still append to it.
    this.items = new ArrayList<>();
    this.items.add(item);
    this.operation = operation;
    this.location = item.getMobileLocationItem().getMobileLocation();
  }

  public List<BrowserItem> getItems() {
    return items;
  }

  public MobileLocation getLocation() {
    return location;
  }

  public BrowserItemOperationType getOperation() {
    return operation;
  }

  /**
   * The operation (see getOperation), under the name the browser's paste uses.
   */
  public BrowserItemOperationType getOperationType() {
    return operation;
  }

  /**
   * The location the items come from (see getLocation), under the name the browser's paste uses.
   */
  public MobileLocation getSourceLocation() {
    return location;
  }
}
