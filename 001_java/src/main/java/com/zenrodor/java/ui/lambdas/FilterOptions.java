/*
 * Holds the list display and filter settings as a mutable builder. create() returns the defaults,
 * and each setter returns the same instance so calls can chain, as in
 * FilterOptions.create().setShowHidden(false).setViewType(ViewType.LIST).
 */
package com.zenrodor.java.ui.lambdas;

import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.e.view.ViewType;

public class FilterOptions {

  private boolean showHidden;
  private SortOrder sortOrder;
  private ViewType viewType;
  private SelectableType selectableType;
  private ItemType itemType;

  /**
   * Defaults show hidden items, sort AZ, use the LIST view, and set both selectable type and item
   * type to NONE. Setters store any value as given, null included, without checks.
   */
  private FilterOptions() {
    showHidden = true;
    sortOrder = SortOrder.AZ;
    viewType = ViewType.LIST;
    selectableType = SelectableType.NONE;
    itemType = ItemType.NONE;
  }

  public static FilterOptions create() {
    return new FilterOptions();
  }

  public boolean isShowHidden() {
    return showHidden;
  }

  public FilterOptions setShowHidden(boolean showHidden) {
    this.showHidden = showHidden;
    return this;
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }

  public FilterOptions setSortOrder(SortOrder sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  public ViewType getViewType() {
    return viewType;
  }

  public FilterOptions setViewType(ViewType viewType) {
    this.viewType = viewType;
    return this;
  }

  public SelectableType getSelectableType() {
    return selectableType;
  }

  public FilterOptions setSelectableType(SelectableType selectableType) {
    this.selectableType = selectableType;
    return this;
  }

  public ItemType getItemType() {
    return itemType;
  }

  public FilterOptions setItemType(ItemType itemType) {
    this.itemType = itemType;
    return this;
  }
}
