/*
 * Watches a file-system tree through JNotify for created or renamed entries and reports each one
 * whose own name equals the display name, unless it lies inside the app's internals directory.
 * start registers one recursive watch, on the root separator or on the user's home on Linux, and
 * stop removes it. Both check watchId first, so repeated calls do nothing. The create and rename
 * callbacks both pass into checkFile, which prefers the root path over the entry name and notifies
 * at most once per event. removeListener silences notifications but keeps the watch running.
 */
package com.zenrodor.java.ui.session.browser.dragdrop;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.logging.Logger;

import java.io.File;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

public class DragDropFileSystemWatcher implements JNotifyListener {
	
	/**
	 * Null while no watch is registered; start and stop use it as their guard, and stop resets it
	 * so start can register again.
	 */
	private Integer watchId;
	private DragDropFileSystemWatcherListener listener;
	private String displayName;
	
	public DragDropFileSystemWatcher(DragDropFileSystemWatcherListener listener, String displayName) {
		this.listener = listener;
		this.displayName = displayName;
	}
	
	public void start() throws JNotifyException {
		if (watchId == null) {
			String path = File.separator;
			if (AppInfo.isLinux()) {
				path = System.getProperty("user.home");
			}
			// The true argument also covers subdirectories, and the mask limits callbacks to
			// creations and renames.
			watchId = JNotify.addWatch(path, JNotify.FILE_CREATED | JNotify.FILE_RENAMED, true, this);
			Logger.getInfoLogger().info("drag-drop-file-system-watcher start | watchId: '%d' path: '%s'", watchId, path);
		}
	}
	
	public void stop() throws JNotifyException {
		if (watchId != null) {
			JNotify.removeWatch(watchId);
			Logger.getInfoLogger().info("drag-drop-file-system-watcher stop | watchId: '%d'", watchId);
			watchId = null;
		}
	}
	
	public void removeListener() {
		listener = null;
	}

	@Override
	public void fileCreated(int wd, String rootPath, String name) {
		// Only events whose paths mention the display name are logged, but checkFile runs for
		// every event.
		if(rootPath.contains(displayName) || name.contains(displayName)) {
			Logger.getInfoLogger().info("drag-drop-file-system-watcher file-created | root: '%s' location: '%s'", rootPath, name);
		}
		
		checkFile(rootPath, name);
	}

	@Override
	public void fileDeleted(int wd, String rootPath, String name) {
		// intentionally left blank
	}

	@Override
	public void fileModified(int wd, String rootPath, String name) {
		// intentionally left blank
	}

	@Override
	public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
		if(rootPath.contains(displayName) || oldName.contains(displayName) || newName.contains(displayName)) {
			Logger.getInfoLogger().info("drag-drop-file-system-watcher file-renamed | root: '%s' oldLocation: '%s newLocation: '%s'", rootPath, oldName, newName);
		}
		
		// Only the new name is checked, since that is where the renamed entry now lives.
		checkFile(rootPath, newName);
	}
	
	private void checkFile(String rootPath, String newName) {
		String path = AppInfo.getInternalsDirectory();		
		// Dropping the leading separator lets contains() also find the internals path inside paths
		// that lack that separator.
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		
		var rootFile = new File(rootPath);		
		var location = new File(newName);
		
		// paths inside the internal path are ignored
		boolean rootMatches = (!rootPath.contains(path) && rootFile.getName().equals(this.displayName));
		boolean locationMatches = (!newName.contains(path) && location.getName().equals(this.displayName));
		
		// The root takes precedence: with displayName "Drop" and rootPath "/home/u/Drop",
		// getName() is "Drop", so rootPath is reported and the entry name is ignored.
		if (rootMatches == true) {
			Logger.getInfoLogger().info("drag-drop-file-system-watcher check-file | root matches. root: '%s' location: '%s'", rootPath, newName);
			if (listener != null) {
				listener.onFileSystemDropped(rootPath);
			}
		}
		
		// Reached only when the root did not match, so the listener is never called twice for one
		// event.
		if (rootMatches == false && locationMatches == true) {
			Logger.getInfoLogger().info("drag-drop-file-system-watcher check-file | location matches. root: '%s' location: '%s'", rootPath, newName);
			if (listener != null) {
				listener.onFileSystemDropped(newName);
			}
		}
		
		// Logs near misses, for example a name "a/Drop.txt", which contains "Drop" but whose
		// getName() is "Drop.txt".
		if(rootMatches == false && locationMatches == false && (rootPath.contains(this.displayName) || newName.contains(this.displayName))) {
			Logger.getInfoLogger().info("drag-drop-file-system-watcher check-file | no match. root: '%s' location: '%s'", rootPath, newName);
		}
	}

	public interface DragDropFileSystemWatcherListener {
		
		void onFileSystemDropped(String path);
	}
}
