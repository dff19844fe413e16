package com.zenrodor.java.task.core.callback;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

public interface TaskItemSource {
	MobileLocationItem getMobileLocationItem();

	MobileLocationItem getTargetMobileLocationItem();

	/** The source item under the name the location's task list reads it by. */
	default MobileLocationItem getSourceMobileLocationItem() {
		return getMobileLocationItem();
	}
}
