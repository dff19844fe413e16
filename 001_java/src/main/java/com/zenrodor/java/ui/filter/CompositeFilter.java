/*
 * Combines filters keyed by their class, so each kind of filter appears at most once and putting
 * another one under the same key replaces the old one. createDefault registers a NameFilter and a
 * FileTypeFilter, and both stay reachable by class for changing their query or type. matches
 * requires every stored filter to accept the item, and apply streams the list through
 * CompositeFilterPredicate.
 */
package com.zenrodor.java.ui.filter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.HashMap;
import java.util.List;

/** hash map of different query criteria */
public class CompositeFilter extends HashMap<Class, FileListFilter> implements FileListFilter {
	
	/**
	 * creates a new CompositeFilter
	 */
	private CompositeFilter() {

	}
	
	/**
	 * creates a new CompositeFilter with the default properties (Name and FileType)
	 * 
	 * @return a new CompositeFilter instance
	 */
	public static CompositeFilter createDefault() {
		final CompositeFilter compositeFilter = new CompositeFilter();
		compositeFilter.put(NameFilter.class, new NameFilter());
		compositeFilter.put(FileTypeFilter.class, new FileTypeFilter());
				
		return compositeFilter;
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#apply(java.util.List)
	 */
	@Override
	public List<MobileLocationItem> apply(List<MobileLocationItem> files) {
		return (List) Stream.of(files).filter(CompositeFilterPredicate.of(this)).collect(Collectors.toList());
	}
	
	/* (non-Javadoc)
	 * @see com.zenrodor.java.ui.filter.FileListFilter#matches(com.zenrodor.java.mobile.MobileLocationItem)
	 */
	@Override
	public boolean matches(MobileLocationItem file) {
		// Starting at true means an empty map matches every item; &= still runs every filter after
		// one has failed.
		boolean matches = true;
		for (FileListFilter filter : this.values()) {
			matches &= filter.matches(file);
		}
		
		return matches;
	}
}
