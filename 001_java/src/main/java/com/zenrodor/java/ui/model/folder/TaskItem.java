/*
 * Wraps one mobile Task as a list row. At construction it inspects the task's class once and fixes
 * an operation kind, two string pairs describing where the operation runs and what it touches, and
 * a display size. Identity and sort order come from the task id, while the date and name are read
 * live from the task on each call. Listeners registered with addListener get onItemChanged calls
 * whenever refresh, notifyListeners or update run; attach sends one call to a single listener
 * without registering it.
 */
package com.zenrodor.java.ui.model.folder;

import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.Task;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.task.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.CopyDirectoryTask;
import com.zenrodor.java.task.directory.CryptDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.directory.MoveDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.MoveDirectoryTask;
import com.zenrodor.java.task.directory.UploadDirectoryTask;
import com.zenrodor.java.e.e.task.CopyFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CryptTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.e.e.task.DownloadTask;
import com.zenrodor.java.e.e.task.MoveFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.MoveTask;
import com.zenrodor.java.e.e.task.OverwriteTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.ui.display.ProviderNames;
import com.zenrodor.java.ui.observable.Listener;
import com.zenrodor.java.ui.observable.ObservableItem;
import com.zenrodor.java.ui.model.SortableItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskItem implements ObservableItem, SortableItem, TaskListItem {

	private AbstractMobileLocationTask task;
	private OperationType operationType;
	/**
	 * The first part holds the provider value for where the operation starts and the second the
	 * value for where it ends, or an empty string when the operation has one side only.
	 */
	private Member<String, String> sourceLocations;
	/**
	 * The first part is the path or identifier of the item acted on and the second the destination
	 * path or name; as with sourceLocations, the second part is empty for one-sided operations.
	 */
	private Member<String, String> targetLocations;
	/**
	 * Captured once at construction; later size changes on the task's items do not show here.
	 */
	private long fileSize;
	/**
	 * Kept free of duplicates by addListener.
	 */
	private List<Listener> propertyChangedListeners = new ArrayList<Listener>();

	/**
	 * Any exception from the task's getters during classification propagates to the caller;
	 * TaskQueue.onTaskEvent catches it and drops the task from its sources.
	 */
	public TaskItem(AbstractMobileLocationTask task) throws Exception {
		initFromTask(task);
		this.refresh(task);
	}

	/**
	 * Branches are tried in order, and the first whose isSameClass check holds sets all four
	 * fields; file tasks are tested before directory tasks. A task matching none becomes UNKNOWN
	 * with empty string pairs and size 0, which TaskQueue ignores.
	 */
	private void initFromTask(AbstractMobileLocationTask task) throws Exception {
		this.task = task;
		// Runs from the local device to the location's storage. The target pair is the task's
		// identifier and the item's full path inside the location, and the size is that of the
		// uploaded item.
		if (task.isSameClass(UploadTask.class)) {
			this.operationType = OperationType.UPLOAD;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(StorageType.LOCAL), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			this.targetLocations = new Member<String, String>(((UploadTask) task).getIdentifier(), task.getMobileLocation().getFullPath(((UploadTask) task).getMobileLocationItem()));
			this.fileSize = ((UploadTask) task).getMobileLocationItem().getDisplayFileSize();
		} else if (task.isSameClass(OverwriteTask.class)) {
			this.operationType = OperationType.OVERWRITE;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(StorageType.LOCAL), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			this.targetLocations = new Member<String, String>(((OverwriteTask) task).getIdentifier(), task.getMobileLocation().getFullPath(((OverwriteTask) task).getMobileLocationItem()));
			this.fileSize = ((OverwriteTask) task).getMobileLocationItem().getDisplayFileSize();
		} else if (task.isSameClass(DownloadTask.class)) {
			this.operationType = OperationType.DOWNLOAD;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), "");
			String tempPath = task.getMobileLocation().getFullPath(((DownloadTask) task).getMobileLocationItem());
			this.targetLocations = new Member<String, String>(tempPath, "");
			this.fileSize = ((DownloadTask) task).getMobileLocationItem().getDisplayFileSize();
		} else if (task.isSameClass(DownloadFileTask.class)) {
			this.operationType = OperationType.DOWNLOADTO;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(StorageType.LOCAL));
			String tempPath = task.getMobileLocation().getFullPath(((DownloadFileTask) task).getMobileLocationItem());
			String name = ((DownloadFileTask) task).getIdentifier();
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((DownloadFileTask) task).getMobileLocationItem().getDisplayFileSize();
		} else if (task.isSameClass(CopyTask.class)) {
			this.operationType = OperationType.COPY;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			String tempPath = task.getMobileLocation().getFullPath(((CopyTask) task).getFirstItem());
			String name = task.getMobileLocation().getFullPath(((CopyTask) task).getSecondItem());
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((CopyTask) task).getSecondItem().getDisplayFileSize();
		} else if (task.isSameClass(CopyFromAnotherMobileLocationTask.class)) {
			MobileLocationItem source = ((CopyFromAnotherMobileLocationTask) task).getFirstItem();
			MobileLocationItem target = ((CopyFromAnotherMobileLocationTask) task).getSecondItem();
			this.operationType = OperationType.COPY;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(source.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(target.getMobileLocation().getStorageType()));
			String tempPath = source.getMobileLocation().getFullPath(source);
			String name = target.getMobileLocation().getFullPath(target);
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((CopyFromAnotherMobileLocationTask) task).getSecondItem().getDisplayFileSize();
		} else if (task.isSameClass(MoveTask.class)) {
			this.operationType = OperationType.MOVE;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			String tempPath = task.getMobileLocation().getFullPath(((MoveTask) task).getFirstItem());
			String name = task.getMobileLocation().getFullPath(((MoveTask) task).getSecondItem());
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((MoveTask) task).getSecondItem().getDisplayFileSize();
		} else if (task.isSameClass(MoveFromAnotherMobileLocationTask.class)) {
			MobileLocationItem source = ((MoveFromAnotherMobileLocationTask) task).getFirstItem();
			MobileLocationItem target = ((MoveFromAnotherMobileLocationTask) task).getSecondItem();
			this.operationType = OperationType.MOVE;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(source.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(target.getMobileLocation().getStorageType()));
			String tempPath = source.getMobileLocation().getFullPath(source);
			String name = target.getMobileLocation().getFullPath(target);
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((MoveFromAnotherMobileLocationTask) task).getSecondItem().getDisplayFileSize();
		} else if (task.isSameClass(CryptTask.class)) {
			this.operationType = (((CryptTask) task).isTargetEncrypted()) ? OperationType.ENCRYPT : OperationType.DECRYPT;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), "");
			this.targetLocations = new Member<String, String>(task.getMobileLocation().getFullPath(((CryptTask) task).getFirstItem()), "");
			this.fileSize = ((CryptTask) task).getSecondItem().getDisplayFileSize();
		} else if (task.isSameClass(DeleteTask.class)) {
			this.operationType = OperationType.DELETE;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), "");
			this.targetLocations = new Member<String, String>(task.getMobileLocation().getFullPath(((DeleteTask) task).getMobileLocationItem()), "");
			this.fileSize = ((DeleteTask) task).getMobileLocationItem().getDisplayFileSize();
		} else if (task.isSameClass(UploadDirectoryTask.class)) {
			this.operationType = OperationType.UPLOAD;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(StorageType.LOCAL), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			this.targetLocations = new Member<String, String>(((UploadDirectoryTask) task).getItem().getFileSystemPath(), task.getMobileLocation().getFullPath(((UploadDirectoryTask) task).getItem()));
			this.fileSize = ((UploadDirectoryTask) task).getItem().getDisplayFileSize();
		} else if (task.isSameClass(DownloadDirectoryTask.class)) {
			this.operationType = OperationType.DOWNLOAD;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), "");
			String tempPath = task.getMobileLocation().getFullPath(((DownloadDirectoryTask) task).getRootItem());
			this.targetLocations = new Member<String, String>(tempPath, "");
			this.fileSize = ((DownloadDirectoryTask) task).getRootItem().getDisplayFileSize();
		} else if (task.isSameClass(DownloadDirectoryToTask.class)) {
			this.operationType = OperationType.DOWNLOADTO;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(StorageType.LOCAL));
			String tempPath = task.getMobileLocation().getFullPath(((DownloadDirectoryToTask) task).getRootItem());
			String name = ((DownloadDirectoryToTask) task).getZipTargetPath() + File.separator + ((DownloadDirectoryToTask) task).getRootItem().getDisplayName();
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((DownloadDirectoryToTask) task).getRootItem().getDisplayFileSize();
		} else if (task.isSameClass(CopyDirectoryTask.class)) {
			this.operationType = OperationType.COPY;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			String tempPath = task.getMobileLocation().getFullPath(((CopyDirectoryTask) task).getSourceItem());
			String name = task.getMobileLocation().getFullPath(((CopyDirectoryTask) task).getTargetItem());
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((CopyDirectoryTask) task).getTargetItem().getDisplayFileSize();
		} else if (task.isSameClass(MoveDirectoryTask.class)) {
			this.operationType = OperationType.MOVE;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()));
			String tempPath = task.getMobileLocation().getFullPath(((MoveDirectoryTask) task).getSourceItem());
			String name = task.getMobileLocation().getFullPath(((MoveDirectoryTask) task).getTargetItem());
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((MoveDirectoryTask) task).getTargetItem().getDisplayFileSize();
		} else if (task.isSameClass(CryptDirectoryTask.class)) {
			this.operationType = (((CryptDirectoryTask) task).isEncryptedDirectory()) ? OperationType.ENCRYPT : OperationType.DECRYPT;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(task.getMobileLocation().getStorageType()), "");
			this.targetLocations = new Member<String, String>(task.getMobileLocation().getFullPath(((CryptDirectoryTask) task).getSourceItem()), "");
			this.fileSize = ((CryptDirectoryTask) task).getTargetItem().getDisplayFileSize();
		} else if (task.isSameClass(CopyDirectoryFromAnotherMobileLocationTask.class)) {
			MobileLocationItem source = ((CopyDirectoryFromAnotherMobileLocationTask) task).getSourceItem();
			MobileLocationItem target = ((CopyDirectoryFromAnotherMobileLocationTask) task).getTargetItem();
			this.operationType = OperationType.COPY;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(source.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(target.getMobileLocation().getStorageType()));
			String tempPath = source.getMobileLocation().getFullPath(source);
			String name = target.getMobileLocation().getFullPath(target);
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((CopyDirectoryFromAnotherMobileLocationTask) task).getTargetItem().getDisplayFileSize();
		} else if (task.isSameClass(MoveDirectoryFromAnotherMobileLocationTask.class)) {
			MobileLocationItem source = ((MoveDirectoryFromAnotherMobileLocationTask) task).getSourceItem();
			MobileLocationItem target = ((MoveDirectoryFromAnotherMobileLocationTask) task).getTargetItem();
			this.operationType = OperationType.MOVE;
			this.sourceLocations = new Member<String, String>(ProviderNames.getLogoForType(source.getMobileLocation().getStorageType()), ProviderNames.getLogoForType(target.getMobileLocation().getStorageType()));
			String tempPath = source.getMobileLocation().getFullPath(source);
			String name = target.getMobileLocation().getFullPath(target);
			this.targetLocations = new Member<String, String>(tempPath, name);
			this.fileSize = ((MoveDirectoryFromAnotherMobileLocationTask) task).getTargetItem().getDisplayFileSize();
		} else {
			this.operationType = OperationType.UNKNOWN;
			this.sourceLocations = new Member<String, String>("", "");
			this.targetLocations = new Member<String, String>("", "");
			this.fileSize = 0;
		}
	}

	/**
	 * Sort key and equality both rest on the task id, so a TaskItem rebuilt from a later event for
	 * the same task equals the one already listed; TaskQueue relies on this to update rows in
	 * place.
	 */
	@Override
	public Comparable getSortKey() {
		return this.task.getId();
	}

	/**
	 * Read from the task on every call, so it follows the task's current toString.
	 */
	@Override
	public String getName() {
		return this.task.toString();
	}

	public OperationType getOperationType() {
		return this.operationType;
	}

	public AbstractMobileLocationTask getTask() {
		return this.task;
	}

	public Member<String, String> getSourceLocation() {
		return this.sourceLocations;
	}

	public Member<String, String> getTargetLocation() {
		return this.targetLocations;
	}

	/**
	 * Read live from the task, unlike the fields fixed at construction.
	 */
	public Date getDate() {
		return this.task.getLastUpdated();
	}

	public long getFileSize() {
		return this.fileSize;
	}

	/**
	 * Adding a listener that is already present does nothing, so each listener receives at most
	 * one call per notification.
	 */
	@Override
	public void addListener(Listener listener) {
		if (!this.propertyChangedListeners.contains(listener))
			this.propertyChangedListeners.add(listener);
	}

	/**
	 * Removing a listener that is not registered leaves the list unchanged.
	 */
	@Override
	public void removeListener(Listener listener) {
		this.propertyChangedListeners.remove(listener);
	}

	/**
	 * Null listeners are skipped.
	 */
	public void notifyListener(Listener listener, Task task) {
		if (listener != null)
			listener.onItemChanged(this, task);
	}

	/**
	 * Iterates the live list, so a listener must not add or remove listeners on this item from
	 * within onItemChanged, or the ArrayList iterator throws ConcurrentModificationException.
	 */
	public void notifyListeners(Task task) {
		for (Listener listener : this.propertyChangedListeners) {
			this.notifyListener(listener, task);
		}
	}

	/**
	 * Does not reclassify the task: only listeners are told, so the operation kind, locations and
	 * size keep their values from construction.
	 */
	public void refresh(Task task) {
		this.notifyListeners(task);
	}

	/**
	 * Items for tasks with equal ids are equal whatever their operation kind; TaskQueue compares
	 * the kind separately.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof TaskItem && ((TaskItem) object).getSortKey().equals(this.getSortKey())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Derived from the task id, matching equals.
	 */
	@Override
	public int hashCode() {
		return this.getSortKey().hashCode();
	}

	/**
	 * The item itself serves as its key.
	 */
	@Override
	public Object getKey() {
		return this;
	}

	/**
	 * The argument must be a Task; anything else fails the cast with ClassCastException before any
	 * listener is called.
	 */
	@Override
	public void update(Object data) {
		this.notifyListeners((Task) data);
	}

	/**
	 * Notifies only the given listener, with data cast to Task, and does not add it to the
	 * registered list.
	 */
	@Override
	public void attach(Listener listener, Object data) {
		this.notifyListener(listener, (Task) data);
	}

	// The names the activities view uses for the members above.

	public OperationType getIdentifier() {
		return getOperationType();
	}

	/**
	 * The provider logo names of the two sides (see getSourceLocation).
	 */
	public Member<String, String> getProviderNames() {
		return getSourceLocation();
	}

	/**
	 * The item path or name of the two sides (see getTargetLocation).
	 */
	public Member<String, String> getItemNames() {
		return getTargetLocation();
	}

	public long getSize() {
		return getFileSize();
	}
}
