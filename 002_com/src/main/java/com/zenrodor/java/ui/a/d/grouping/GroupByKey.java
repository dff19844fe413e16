/*
 * Groups transfer items by their operation, one group per distinct operation value. addItem joins
 * the matching group or creates one through insertGroup, inserts the item at its flat row index
 * and then refreshes group positions. Groups are ordered by operation in descending natural order
 * unless reversed, and items within a group are ordered newest first.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.grouping.operation.Operation;
import com.zenrodor.java.ui.grouping.operation.OperationItem;
import com.zenrodor.java.ui.grouping.operation.TransferItem;
import com.zenrodor.java.ui.grouping.operation.TransferItemList;

public class GroupByKey extends Grouper<TransferItem, TransferItemList> {

	public void addItem(GroupCollection<TransferItemList> transferItemListCollection, TransferItem transferItem) {
		Operation operation = transferItem.getOperation();
		int index = 0;
		for (TransferItemList group : transferItemListCollection) {
			index += (transferItemListCollection.isListActive() ? 1 : 0);
			if (group.getGroup().getKey().equals(operation)) {
				group.insertSorted(this, transferItem, index);
				updatePositions(transferItemListCollection);
				return;
			}
			index += group.size();
		}
		// The group key wraps the operation so that later items can match it with equals.
		TransferItemList newGroup = new TransferItemList(transferItemListCollection.getId(), new OperationItem(operation));
		index = (transferItemListCollection.isListActive() ? 1 : 0);
		int groupIndex = insertGroup(transferItemListCollection, newGroup, getDirection());
		for (int j = 0; j < groupIndex; j++) {
			index += transferItemListCollection.get(j).size() + (transferItemListCollection.isListActive() ? 1 : 0);
		}
		newGroup.insertSorted(this, transferItem, index);
		updatePositions(transferItemListCollection);
	}

	@Override
	public int compareGroups(TransferItemList g1, TransferItemList g2, int direction) {
		if (g1 == null) return 1;
		if (g2 == null) return -1;
		// The arguments are swapped (g2 against g1), which gives descending operation order for
		// direction 1; direction -1 makes it ascending.
		return ((Operation) g2.getGroup().getKey()).compareTo((Operation) g1.getGroup().getKey()) * direction;
	}

	@Override
	public int compareItems(TransferItem t1, TransferItem t2) {
		if (t1 == null) return 1;
		if (t2 == null) return -1;
		// Unlike the browser groupers, an item with no date sorts before dated items.
		if (t1.getDate() == null) return -1;
		if (t2.getDate() == null) return 1;
		return -(getDirection() * t1.getDate().compareTo(t2.getDate()));
	}
}
