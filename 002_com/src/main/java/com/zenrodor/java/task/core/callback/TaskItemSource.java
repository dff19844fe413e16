package com.zenrodor.java.task.core.callback;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

public interface TaskItemSource {
	MobileLocationItem getMobileLocationItem();

	MobileLocationItem getTargetMobileLocationItem();
}
