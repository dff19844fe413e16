/*
 * Keeps items whose display name contains the query text, ignoring case, and lets every item
 * through while the query is empty. setQuery lower-cases the query once with Locale.US, and
 * matches lower-cases each name the same way, so both sides compare consistently. apply streams
 * the list through NameFilterPredicate, which calls matches for each item.
 */
package com.zenrodor.java.ui.filter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.List;
import java.util.Locale;

/** filter for items in the currently loaded children list */
public class NameFilter implements FileListFilter {

	/* Name for which items should be filtered */
	private String query;
	
	/**
	 * creates a new NameFilter and sets the query to an empty String
	 */
	public NameFilter() {
		this.query = "";
	}

	/**
	 * sets the query
	 * 
	 * @param query items should be filtered for
	 */
	public void setQuery(CharSequence query) {
		this.query = query.toString().toLowerCase(Locale.US);
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#apply(java.util.List)
	 */
	@Override
	public List<MobileLocationItem> apply(List<MobileLocationItem> files) {
		return (List) Stream.of(files).filter(NameFilterPredicate.of(this)).collect(Collectors.toList());
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#matches(com.zenrodor.java.mobile.MobileLocationItem)
	 */
	@Override
	public boolean matches(MobileLocationItem file) {
		// For example, the query "rep" matches "Report.PDF" because both sides are lower-cased.
		if (query.length() > 0) {
			return file.getDisplayName().toLowerCase(Locale.US).contains(query);
		}
		
		return true;
	}
}
