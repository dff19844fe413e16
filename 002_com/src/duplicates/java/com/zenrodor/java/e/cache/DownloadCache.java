package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class DownloadCache extends CacheStrategy {

	public DownloadCache(MobileLocation mobileLocation) {
		super(CacheType.DOWNLOAD, mobileLocation);
	}

	@Override
	protected String getCacheKey(MobileLocationItem item) {
		// cache key is built from parent id, file id, file name, file size and last modified
		StringBuilder id = new StringBuilder();
		id.append(Long.toString((item.getParentId() + item.getId() + item.getFileName() + item.getFileSize()
				+ item.getLastModified()).hashCode()));

		return id.toString();
	}

}
