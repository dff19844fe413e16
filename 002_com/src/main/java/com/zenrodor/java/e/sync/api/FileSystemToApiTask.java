/*
 * Prepares a local source file for upload and places the item in the item cache, encrypting it
 * first when the item is encrypted. run checks that the source exists and calls
 * ensureNoRunningUpload, which locks the item and throws if a source path and an upload path
 * already exist. It then encrypts with the item's key, or the parent's key, or uses the file as it
 * is, updates the item's name, size and header, and adds it to the cache. On cancel or failure it
 * unlocks the item and clears its header. The finally block deletes the encrypted temp file, and
 * the source file if it lies under the platform temp path. Construction, fromRecord, init and
 * restart follow the same lifecycle as ApiUploadTask.
 */
package com.zenrodor.java.e.sync.api;

import com.zenrodor.java.common.log.Log;
import com.zenrodor.java.common.operation.OperationCanceledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.common.util.FileUtil;
import com.zenrodor.java.common.support.Platform;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.core.crypto.header.KeyHeader;
import com.zenrodor.java.mobilelocation.AbstractTask;
import com.zenrodor.java.mobilelocation.MobileLocationFile;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.observer.item.listener.ItemObserver;
import com.zenrodor.java.mobilelocation.observer.item.listener.ParentObserver;
import com.zenrodor.java.mobilelocation.task.TaskManager;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.mobilelocation.task.error.ConflictException;
import com.zenrodor.java.mobilelocation.task.error.EncryptionError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.UploadRunningError;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;

/**
 * ORMLite stores these tasks in table Task_FileSystem_To_Api.
 */
@DatabaseTable(tableName = "Task_FileSystem_To_Api")
public class FileSystemToApiTask extends AbstractTask implements ProgressListener, HasMobileLocationItem {
	public final static String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MOBILE_LOCATION_ITEM_FK)
	private MobileLocationItem mobileLocationItem;
	/**
	 * Not persisted; a reloaded task starts at 0.
	 */
	private long transferredBytes;

	private FileSystemToApiTask() {
	}

	public FileSystemToApiTask(TaskManager taskManager, MobileLocationItem mobileLocationItem) {
		super(mobileLocationItem.getMobileLocation(), taskManager);
		this.mobileLocationItem = mobileLocationItem;

		init();
	}

	public static FileSystemToApiTask fromRecord(DatabaseTaskHolder entry) {
		FileSystemToApiTask task = new FileSystemToApiTask();
		task.load(entry);
		task.mobileLocationItem = entry.getMobileLocationItem();
		return task;
	}

	@Override
	public MobileLocationItem getMobileLocationItem() {
		return mobileLocationItem;
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	@Override
	public void init() {
		getItemCache().register(getMobileLocationItem());
		setState(TaskState.IDLE, getMobileLocationItem());

		// register the listener provided by the parent's observer
		addListener(ParentObserver.forParent(getMobileLocationItem().getParentId()).createChildListener(getMobileLocationItem()));
	}

	@Override
	public void run() {
		MobileLocationItem item = getMobileLocationItem();
		setState(TaskState.RUNNING, item);

		// Declared outside try so finally can delete them; if getSourcePath returns null, new File
		// throws before assignment and sourceFile stays null.
		File encFile = null;
		File sourceFile = null;

		try {
			// A missing source ends as GeneralError through the IOException.
			if (!(sourceFile = new File(item.getSourcePath())).exists()) {
				throw new IOException("could not find source file");
			}

			// First guard, run before any key lookup or encryption.
			ensureNoRunningUpload();

			boolean addedToUploadCache;
			if (item.isEncrypted()) {
				// When the item's own key is not found, the parent's key is tried; if the parent
				// is not in the cache, keyPair stays null and is passed to encrypt as it is.
				KeyHeader keyPair = getCryptoService().getKey(item.getKeyId());

				// fall back to the parent's key
				if (keyPair == null){
					MobileLocationItem parentItem = getItemCache().findById(item.getParentId());
					if (parentItem != null){
						keyPair = getCryptoService().getKey(parentItem.getKeyId());
					}
				}

				getScheduler().waitForSlot();
				// This task is the progress listener, so transferredBytes tracks encryption
				// progress.
				MobileLocationFile mobileLocationFile = getCryptoService().encrypt(item.getSourcePath(), item.getDisplayName(), keyPair, this, cancellationToken);
				encFile = new File(mobileLocationFile.getFilePath());
				// Copies the source's modification time to the encrypted file.
				encFile.setLastModified(sourceFile.lastModified());

				// An existing file name is kept unless it is null or the crypto service says that
				// name already exists.
				if(item.getFileName() == null || getCryptoService().fileNameExists(item.getFileName())){
					item.setFileName(mobileLocationFile.getFileName());
				}
				item.setFileSize(mobileLocationFile.getTargetSize());
				item.setDisplayName(mobileLocationFile.getDisplayName());
				item.setDisplayFileSize(mobileLocationFile.getSourceSize());
				item.setHeader(mobileLocationFile.getKeyId(), item.getHash());

				item.setCachedFilePath(mobileLocationFile.getFilePath());
				addListener(ItemObserver.forItem(item).getListener());
				// Checked again just before adding to the cache, after encryption may have taken a
				// long time.
				ensureNoRunningUpload();
				addedToUploadCache = getItemCache().addToCache(item, true);
			} else {
				// Without encryption the file name and size are taken from the display values, and
				// progress jumps straight to the full size.
				getScheduler().waitForSlot();
				item.setFileName(item.getDisplayName());
				item.setFileSize(item.getDisplayFileSize());
				addListener(ItemObserver.forItem(item).getListener());
				ensureNoRunningUpload();
				addedToUploadCache = getItemCache().addToCache(item, false);
				setTransferredBytes(item.getDisplayFileSize());
			}

			// A false result from addToCache ends as GeneralError.
			if (!addedToUploadCache) {
				throw new IOException("could not add file to upload cache");
			}

			(new File(item.getUploadPath())).setLastModified(sourceFile.lastModified());

			setState(TaskState.FINISHED, item);
		} catch (OperationCanceledException e) {
			Log.getLogger().info("filesystem-to-api-task run | cancelled");
			// Unlocking happens here and in the failure handler, not in finally, because a
			// successful preparation leaves the item locked.
			getItemCache().unlock(item);
			item.setHeader(null, null);
			setState(TaskState.CANCELLED, item);
		} catch (Exception e) {
			Log.getLogger().error("filesystem-to-api-task run", e);

			if (e instanceof CryptoException) {
				setError(new EncryptionError());
			} else if (e instanceof ConflictException) {
				// A ConflictException here means another upload of the item, so it maps to
				// UploadRunningError.
				setError(new UploadRunningError());
			} else {
				setError(new GeneralError());
			}

			getItemCache().unlock(item);
			item.setHeader(null, null);

			setState(TaskState.FAILED_WITH_ERROR, item);
		} finally {
			// encFile is null when the item is not encrypted or encryption failed.
			FileUtil.deleteQuietly(encFile);

			if (sourceFile != null && sourceFile.getPath().startsWith(Platform.getTempPath())) {
				sourceFile.delete();
			}
		}
	}

	@Override
	public void restart() throws Exception {
		if (isPending() || isRunning()) {
			throw new Exception("Task is already running.");
		}

		reset();

		init();
		run();
	}

	/**
	 * Locks the item and leaves it locked on a normal return. When both paths are set it always
	 * throws: with source time 1000 and cache time 2000 it cancels, and with equal times of 2000
	 * it reports a running upload.
	 */
	public void ensureNoRunningUpload() throws ConflictException, OperationCanceledException {
		MobileLocationItem item = getMobileLocationItem();
		getItemCache().lock(item);

		String sourcePath = item.getSourcePath();
		String cachePath = item.getUploadPath();

		if (sourcePath != null && cachePath != null) {
			File sourceStorageNode = new File(sourcePath);
			File targetStorageNode = new File(cachePath);

			// cancel if the cached upload is newer than the source, otherwise an upload is still running
			if (sourceStorageNode.lastModified() < targetStorageNode.lastModified()) {
				throw new OperationCanceledException();
			} else {
				throw new ConflictException("an upload of this file is currently running");
			}
		}
	}

	/**
	 * Indeterminate in terminal states, otherwise transferred bytes against the item's file size.
	 */
	@Override
	public TaskProgress getProgress() {
		if (isFinished() || hasFailed() || isCancelled()) {
			return TaskProgress.createIndeterminate();
		} else {
			return TaskProgress.of(getTransferredBytes(), getMobileLocationItem().getFileSize());
		}
	}

	/**
	 * A null Long fails when unboxed; RUNNING is reapplied only while the task is in progress.
	 */
	public void setTransferredBytes(Long l) {
		transferredBytes = l;

		if (isInProgress()) {
			setState(TaskState.RUNNING, getMobileLocationItem());
		}
	}

	@Override
	public void onProgress(Object result) {
		setTransferredBytes((Long) result);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FileSystemToApiTask) {
			if (super.equals(o)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isInvalid() {
		if (super.isInvalid() || getMobileLocationItem() == null || getMobileLocationItem().isInvalid()) {
			return true;
		}

		return false;
	}
}
