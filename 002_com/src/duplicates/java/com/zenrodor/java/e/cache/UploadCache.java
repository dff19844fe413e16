/*
 * Builds upload cache keys from the decimal hash of the parent id joined with the display name,
 * then a path separator, then the file name.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.io.File;

public class UploadCache extends CacheStrategy {

	public UploadCache(MobileLocation mobileLocation) {
		super(CacheType.UPLOAD, mobileLocation);
	}

	@Override
	protected String getCacheKey(MobileLocationItem item) {
		StringBuilder parent = new StringBuilder();
		// String.hashCode may be negative, which gives the key a leading minus sign.
		parent.append(Long.toString((item.getParentId() + item.getDisplayName()).hashCode()));
		parent.append(File.separator);
		parent.append(item.getFileName());

		return parent.toString();
	}

}
