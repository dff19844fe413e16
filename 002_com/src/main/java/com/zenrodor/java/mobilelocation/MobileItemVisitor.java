/*
 * Callback invoked once for each item a snapshot walk reaches.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

public abstract class MobileItemVisitor {

	public abstract void visit(MobileLocationItem item);
}
