package com.zenrodor.java.ui.filter;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.List;

/** Used for filtered List of FileItems i.e. search or filtering by type */
public interface FileListFilter {
	
	/**
	 * applies filter to the given list
	 * 
	 * @param files list that should be filtered
	 * @return a new filtered instance of the list
	 */
	public List<MobileLocationItem> apply(List<MobileLocationItem> files);
	
	/**
	 * checks if the given file should be shown
	 * 
	 * @param file that should be checked
	 * @return true, if file should be shown
	 */
	public boolean matches(MobileLocationItem file);
}
