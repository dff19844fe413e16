/*
 * Carries a list of path strings for one storage type together with a ListSelectionCallback, so a
 * bus handler receives both in one message.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.ListSelectionCallback;
import com.zenrodor.java.storage.model.StorageType;

import java.util.List;

public class ProviderPathsEvent extends ProviderEvent {

	private List<String> paths;
	private ListSelectionCallback callback;
	
	public ProviderPathsEvent(StorageType storageType, List<String> paths, ListSelectionCallback callback) {
		super(storageType);
		// The list reference is kept, not copied, so changes the publisher makes later are visible
		// to handlers.
		this.paths = paths;
		this.callback = callback;
	}
	
	public List<String> getPaths() {
		return paths;
	}
	
	public ListSelectionCallback getCallback() {
		return callback;
	}

}
