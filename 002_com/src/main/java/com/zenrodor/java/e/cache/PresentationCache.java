package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.io.File;

public class PresentationCache extends CacheStrategy {

	public PresentationCache(MobileLocation mobileLocation) {
		super(CacheType.PRESENTATION, mobileLocation);
	}

	@Override
	protected String getCacheKey(MobileLocationItem item) {
		// cache key is built from parent id, file id, file name, file size and last modified, followed by the display name
		StringBuilder id = new StringBuilder();
		id.append(Long.toString((item.getParentId() + item.getId() + item.getFileName() + item.getFileSize()
				+ item.getLastModified()).hashCode()));
		id.append(File.separator);
		id.append(item.getDisplayName());

		return id.toString();
	}
}
