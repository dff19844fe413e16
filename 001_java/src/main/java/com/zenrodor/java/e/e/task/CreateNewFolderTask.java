/*
 * Creates a folder in a mobile location's storage for a placeholder item that is announced to its
 * parent folder as soon as the task is built. For an encrypted item, run encrypts the display name
 * with the parent folder and builds a header. It then creates the folder under that name, uploads
 * the header into it as a key file, and stores the serialized header with the key file's hash on
 * the item. On failure the error is mapped to a task error, the placeholder is withdrawn from the
 * parent listing and a folder already created is deleted. deleteWithEmptyParents is called on the
 * key file on every path.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.mobile.task.ParentTask;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.AccessDeniedError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.NoInternetError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.error.TaskException;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.Tagged;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * task which handles the creation of a new folder
 */
@DatabaseTable(tableName = "Task_Create_New_Folder")
public class CreateNewFolderTask extends AbstractMobileLocationTask implements ProgressListener, Tagged, MobileLocationItemHolder {

	public static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MOBILE_LOCATION_ITEM_FK)
	private MobileLocationItem mobileLocationItem;

	/**
	 * Instantiates a new task.
	 */
	private CreateNewFolderTask() {
		super();
	}

	public CreateNewFolderTask(MobileLocationItem mobileLocationItem) {
		this(mobileLocationItem, null);
	}

	/**
	 * parent may be null; init runs at once, saving and announcing the placeholder.
	 */
	public CreateNewFolderTask(MobileLocationItem mobileLocationItem, ParentTask parent) {
		super(mobileLocationItem.getMobileLocation(), parent);
		this.mobileLocationItem = mobileLocationItem;
		init();
	}

	/**
	 * Restores the stored item without init; execute2 runs init before a re-run.
	 */
	public static CreateNewFolderTask restore(TaskRecord record) {
		final CreateNewFolderTask instance = new CreateNewFolderTask();
		instance.restoreState(record);
		instance.mobileLocationItem = record.getSourceItem();
		return instance;
	}

	@Override
	public MobileLocationItem getMobileLocationItem() {
		return this.mobileLocationItem;
	}

	@Override
	public void init() {
		getFileCache().saveItem (getMobileLocationItem());

		// set initial state of item
		setItemStage(TaskStatus.IDLE, getMobileLocationItem());

		// new item appears instantly
		this.publishParentEvent(FolderChildrenEvent.of(getMobileLocationItem().getParentId()).setItem(getMobileLocationItem()));
	}

	@Override
	public void run() {
		// Marked RUNNING before the first cancellation check, so a cancelled task passes through
		// RUNNING to CANCELLED.
		setItemStage(TaskStatus.RUNNING, getMobileLocationItem());

		// Declared outside the try so the catch can delete a folder that was created and finally
		// can delete the key file.
		LocalFile keyFile = null;
		StorageItem newFolderItem = null;

		try {
			getCancellationToken().throwIfCancelled();

			// generate new key for encrypted folders
			String newFolderName;
			Header header = null;

			if (getMobileLocationItem().isEncrypted()) {
				// The parent item comes from the file cache by parent id, and both the name and
				// the header are derived from it. The header therefore exists before the existence
				// check that uses the encrypted name.
				MobileLocationItem parentLocationItem = getFileCache().getItem(getMobileLocationItem().getParentId());
				newFolderName = getItemManager().encryptName(parentLocationItem, getMobileLocationItem().getDisplayName(), true);

				header = getItemManager().createHeader (parentLocationItem, newFolderName);
			}
			else {
				newFolderName = getMobileLocationItem().getDisplayName();
			}

			if (getSyncSettings ().hasCapability (Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
				throw new NotAuthenticatedException();
			}

			// The check uses the stored name, encrypted or not; a match throws TaskException,
			// which is mapped to ItemAlreadyExistsError.
			if (getSyncSettings().directoryExists(getMobileLocationItem().getParentStorageId(), newFolderName, this.cancellationToken)) {
				throw new TaskException("directory already exists");
			}

			getCancellationToken().throwIfCancelled();

			// create the new folder at the desired location
			newFolderItem = getSyncSettings().createDirectory(getMobileLocationItem().getParentStorageId(), newFolderName, this.cancellationToken);

			// updated the target item
			getMobileLocationItem().setFileName(newFolderName);

			// If updateFrom returns false, the placeholder flag and the ready event are skipped,
			// but the key file is still written.
			if (getMobileLocationItem().updateFrom(newFolderItem)) {
				getMobileLocationItem().setPlaceholder(false);

				// tell the location, that the item is ready
				publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());
			}

			// write the key file for encrypted hierarchies
			if (getMobileLocationItem().isEncrypted()) {
				// header is non-null here because it was built under the same isEncrypted
				// condition above.
				keyFile = header.writeToFile("FolderKey.bch");

				// The key file is uploaded into the new folder with this task as progress
				// listener. Its item's hash is kept with the serialized header, and saveItem
				// persists both.
				StorageItem keyFileItem = getSyncSettings ().upload (newFolderItem.getId(), keyFile.getUri(), this, this.cancellationToken);

				// and store the header
				String headerHashString = getItemManager().serializeHeader(header);
				getMobileLocationItem().setHeader(headerHashString, keyFileItem.computeHash());
				getFileCache().saveItem(getMobileLocationItem());
			}

			// the folder creation is finished
			setItemStage(TaskStatus.FINISHED, getMobileLocationItem());
		}
		catch (CancelledException e) {
			Logger.getMobileLocation().info("create-new-folder-task run | cancelled");
			setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
		}
		catch (Exception e) {
			// occurred an error
			Logger.getMobileLocation().errorWithException("create-new-folder-task run", e);

			// Access, connection and existing-folder errors mark the item failed right away;
			// storage and other errors are left to handleError below.
			if (e instanceof AccessDeniedException) {
				setError(new AccessDeniedError());
				setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
			}
			else if (e instanceof NotAuthenticatedException) {
				setError(new NoInternetError());
				setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
			}
			else if (e instanceof TaskException) {
				// folder already exists
				setError(new ItemAlreadyExistsError());
				setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
			}
			else if (e instanceof StorageException) {
				setError(new StorageError((StorageException) e));
			}
			else {
				setError(new GeneralError());
			}

			// Only StorageError and GeneralError reach handleError; the item is marked failed when
			// it returns true.
			if (getError () instanceof GeneralError || getError () instanceof StorageError) {
				// set status
				if (handleError(true, getMobileLocationItem())) {
					setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
				}
			}

			// remove new item from ui in this case
			this.publishParentEvent(FolderChildrenEvent.of(getMobileLocationItem().getParentId()).setId(getMobileLocationItem()));

			// also try to delete the directory
			if (newFolderItem != null) {
				try {
					getSyncSettings().delete(newFolderItem.getId(), this.cancellationToken);
				} catch (Exception deleteException) {
					Logger.getMobileLocation().errorWithException("create-new-folder-task run | error deleting directory", deleteException);
				}
			}
		}
		finally {
			// delete the key file (in all cases)
			FileUtils.deleteWithEmptyParents (keyFile);
		}
	}

	@Override
	public void execute2() throws Exception {
		// only execute a task which is not currently running
		if (isIdle() || isRunning()) {
			throw new Exception("Task is already running.");
		}
		this.reset();
		this.init();
		this.run();
	}

	@Override
	public void onProgress(Object result) {
		// Casts the result to Long; a result of any other type throws ClassCastException.
		setResultId ((Long) result);
	}

	public void setResultId(Long resultId) {
	}

	@Override
	public boolean isStopped() {
		// True when the base task is stopped or the item is missing or reports isValid().
		return super.isStopped() || getMobileLocationItem() == null || getMobileLocationItem ().isValid ();
	}
}
