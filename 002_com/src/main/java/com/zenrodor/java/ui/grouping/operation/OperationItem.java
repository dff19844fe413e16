/*
 * Group key that wraps an Operation. It gives the operation a display name, spelling DOWNLOADTO as
 * two words, and counts two items as equal when their operations match.
 */
package com.zenrodor.java.ui.grouping.operation;

import com.zenrodor.java.ui.grouping.GroupKey;

public class OperationItem extends GroupKey implements TransferItemLike {


	public OperationItem(Operation op){
		super(op);
	}

	@Override
	public String getName() {
		if(key == Operation.DOWNLOADTO) return "DOWNLOAD TO";
		return key.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof OperationItem && ((OperationItem) obj).getKey().equals(key));
	}
}
