/*
 * Downloads a remote directory tree into a local temporary folder derived from the root item's id.
 * run takes a FileSnapshot of the tree, creates a local folder for each directory entry and queues
 * a DownloadFileTask for each file; targetPaths maps a directory item's id to its local folder, so
 * later items can find their parent's path. pendingItemCount starts at the number of snapshot
 * items and drops by one for each directory, so it ends equal to the number of file sub-tasks,
 * which finishIfAllChildrenDone and getProgress compare against. File sub-tasks report back
 * through onSubTaskChanged, and onCompleted removes the temporary tree.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.e.walk.walker.FileSnapshot;
import com.zenrodor.java.mobile.task.ParentTask;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.mobile.task.file.FileTask;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

@DatabaseTable(tableName = "Task_Download_Directory")
public class DownloadDirectoryTask extends ParentedTask implements ParentTask, DirectoryTask {

	public static final String ROOT_MOBILE_LOCATION_ITEM_FK = "root_mobile_location_item_fk";
	static final String ROOT_TARGET_PATH = "root_target_path";

	/**
	 * The root item is stored as a foreign key and refreshed automatically when the row is loaded.
	 */
	@DatabaseField(columnName = ROOT_MOBILE_LOCATION_ITEM_FK, foreign = true, foreignAutoRefresh = true)
	protected MobileLocationItem rootItem;

	@DatabaseField(columnName = ROOT_TARGET_PATH)
	protected String rootTargetPath;
	/**
	 * Starts with no permits, so resolveTargetPath blocks on it until a permit is released.
	 */
	private Semaphore targetPathSemaphore = new Semaphore(0);
	private int pendingItemCount = 0;
	/**
	 * Concurrent map from directory item id to the absolute local folder created for that item.
	 */
	private ConcurrentHashMap<String, String> targetPaths = new ConcurrentHashMap<String, String>();

	protected DownloadDirectoryTask() {

	}

	public DownloadDirectoryTask(MobileLocationItem rootItem) {
		this(rootItem, null);
	}

	public DownloadDirectoryTask(MobileLocationItem rootItem, ParentTask parentTask) {
		super(rootItem.getMobileLocation(), parentTask);

		this.rootItem = rootItem;
		// The temporary root is derived from the root item's id, and restore and reset derive it
		// again the same way.
		this.rootTargetPath = this.createTargetPath();

		// subclasses call init() themselves once their own fields are set
		if (isExactClass(DownloadDirectoryTask.class)) {
			this.init();
		}
	}

	/**
	 * Restores without calling init, and recomputes the temporary root instead of reading a stored
	 * one.
	 */
	public static DownloadDirectoryTask restore(TaskRecord taskRecord) {
		DownloadDirectoryTask task = new DownloadDirectoryTask();
        task.load(taskRecord);

		task.rootItem = taskRecord.getItem();
		task.rootTargetPath = task.createTargetPath();

		return task;
	}

	@Override
	public MobileLocationItem getRootItem() {
		return rootItem;
	}

	@Override
	public MobileLocationItem getItem() {
		return rootItem;
	}

	ConcurrentHashMap<String, String> getTargetPaths() {
		return targetPaths;
	}

	int getPendingItemCount() {
		return pendingItemCount;
	}

	Semaphore getTargetPathSemaphore() {
		return targetPathSemaphore;
	}

    String getRootTargetPath() {
        return rootTargetPath;
    }

	@Override
	public void init() {
		this.setStatus(TaskStatus.IDLE, this.getRootItem());
		this.update();
	}

	@Override
	public void run() {
		this.setStatus(TaskStatus.RUNNING, this.getRootItem());

		try {
			// If the snapshot cannot be built, the task fails before any sub-task exists.
			this.walker = new FileSnapshot(this.getMobileLocation(), this.getRootItem(), this.cancellationToken);
		} catch (Exception e) {
			Logger.getInstance().logException("download-directory-task run | could not create snapshot", e);
			this.setStatus(TaskStatus.FAILED_WITH_ERROR, this.getRootItem());
			return;
		}

		// Example: a snapshot with 2 folders and 3 files starts the count at 5, and it ends at 3
		// after the two folders, matching the three file sub-tasks.
		this.pendingItemCount = this.getSnapshot().getItems().size();
		try {
			for (MobileLocationItem currentItem : this.getSnapshot().getItems()) {
				this.getCancellationToken().throwIfCancelled();
				// While no folder is registered, each item goes directly under the temporary root.
				// Once one is, every item's location is looked up by its parent id, and the lookup
				// may block.
				String currentTargetPath = this.rootTargetPath;

				if (!this.getTargetPaths().isEmpty()) {
					currentTargetPath = this.resolveTargetPath(currentItem);
					// resolveTargetPath returns null only when its wait was interrupted, and that
					// is treated as a cancellation.
					if (currentTargetPath == null) {
						this.setStatus(TaskStatus.CANCELLED, this.getRootItem());
						return;
					}
				}

				if (currentItem.isDirectory()) {
					this.pendingItemCount--;

					File file = new File(currentTargetPath + File.separator + currentItem.getDisplayName());
					// The folder is created only if its canonical path lies strictly inside the
					// temporary root. A display name such as "../x" resolves outside the root, so
					// nothing is created and the task fails.
					boolean insideRoot = this.isInsideRootTargetPath(file);
					if (insideRoot) {
						// The JVM is asked to delete the folder on exit before it is created.
						file.deleteOnExit();
						file.mkdirs();
					}
					if (insideRoot && file.exists()) {
						// Registering the absolute path lets the folder's children resolve their
						// location.
						this.getTargetPaths().put(currentItem.getId(), file.getAbsolutePath());

						// When the walk's last item is a folder and all file downloads are already
						// done, the task can finish here.
						this.finishIfAllChildrenDone(this.getRootItem());
					} else {
						this.setStatus(TaskStatus.FAILED_WITH_ERROR, this.getRootItem());
					}
				} else {
					// Each file becomes a download sub-task with this task as parent. It is
					// tracked in the sub-task list and queued on the mobile location.
					DownloadFileTask fileTask = new DownloadFileTask(this, currentItem, currentTargetPath);
					this.getSubTasks().add(fileTask);

					this.getMobileLocation().addTask(fileTask);

				}
			}
		} catch (CancelledException e) {
			Logger.getInstance().info("download-directory-task run | task cancelled");
			this.setStatus(TaskStatus.CANCELLED, this.getRootItem());
		}
	}

	// blocks until the local path of the item's parent directory has been registered
	String resolveTargetPath(MobileLocationItem item) {
		// The lookup loops because a released permit may belong to a different folder, so the map
		// is checked again after each acquire. An interrupt restores the thread's interrupted flag
		// and returns null.
		String currentTargetPath = null;
		while (currentTargetPath == null) {
			currentTargetPath = this.getTargetPaths().get(item.getParentId());
			if (currentTargetPath == null) {
				try {
					this.getTargetPathSemaphore().acquire();
				} catch (InterruptedException e) {
					Logger.getInstance().logException("download-directory-task get-current-target-path", e);
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}

		return currentTargetPath;
	}

	@Override
	public void onSubTaskAdded(FileTask task) {

	}

	@Override
	public void onSubTaskRemoved(FileTask task) {

	}

	@Override
	public void onChildFinished(MobileTask child) {

	}

	@Override
	public void onChildFailed(MobileTask child) {

	}

	@Override
	public void onChildrenReady() {

	}

	/*
	 * A folder download runs only file downloads as sub-tasks: it creates no folder remotely
	 * (onMerge, onRename) and overwrites nothing remotely (onOverwrite), so whatever is decided on
	 * a failed download leaves it as skipped; once the rest is done the task finishes with a
	 * sub-task error. A cancelled or failed download removes its partial local copy.
	 */

	@Override
	public void onMerge(CreateNewFolderTask createFolderTask) {
		this.onSkip(createFolderTask);
	}

	@Override
	public void onRename(CreateNewFolderTask subTask) {
		this.onSkip(subTask);
	}

	@Override
	public void onOverwrite(AbstractMobileLocationTask subTask) {
		this.onSkip(subTask);
	}

	@Override
	public void onSkip(AbstractMobileLocationTask task) {
		this.finishIfAllChildrenDone(this.getRootItem());
	}

	@Override
	public void onCompleted() {
		// Deletes the whole temporary tree, including all downloaded files.
		FileUtils.deleteRecursivelyByPath(this.rootTargetPath);
	}

	@Override
	public void restart() throws Exception {
		// A task still pending or running cannot be restarted. Otherwise it is reset, initialised
		// and run again.
		if (this.isPending() || this.isRunning()) {
			throw new Exception("Task is already running.");
		}

		this.reset();
		this.init();
		this.run();
	}

	@Override
	public boolean finishIfAllChildrenDone(MobileLocationItem... mobileLocationItems) {
		// The task finishes only once every file has a sub-task (sub-task count equals
		// pendingItemCount) and no failure is recorded. Example: 3 files with 2 sub-tasks created
		// returns false.
		if (this.getSubTasks().size() == this.getPendingItemCount() && this.getFailedSubTasks().isEmpty()) {
			boolean failedWithError = false;
			for (MobileTask task : this.getSubTasks()) {
				// Any sub-task that is still pending or running postpones finishing.
				if (task.isPending() || task.isRunning()) {
					return false;
				}

				if (!failedWithError && task.isFailedWithError()) {
					failedWithError = true;
				}
			}

			// If any sub-task failed with an error, the result is FINISHED_WITH_SUBTASK_ERROR,
			// otherwise FINISHED. Returning true tells callers that a final status was set.
			this.setStatus(failedWithError ? TaskStatus.FINISHED_WITH_SUBTASK_ERROR : TaskStatus.FINISHED, mobileLocationItems);
			return true;
		}

		return false;
	}

	@Override
	public TaskProgress getProgress() {
		// An idle task with no sub-tasks, or a task that has already ended, reports empty
		// progress.
		if (this.getSubTasks().isEmpty() && !this.isPending() && !this.isRunning()) {
			return TaskProgress.empty();
		} else if (this.isFinished() || this.isFinishedWithSubTaskError() || this.isCancelled() || this.isFailedWithError()) {
			return TaskProgress.empty();
		}

		List<TaskProgress> progressList = new ArrayList<>();
		for (MobileTask task : this.getSubTasks()) {
			// Active sub-tasks whose progress is indeterminate are left out of the combined value.
			if (task.getProgress().isIndeterminate() && (task.isPending() || task.isRunning())) {
				continue;
			}

			progressList.add(task.getProgress());
		}

		// The list is padded with pending entries up to pendingItemCount so files not yet handled
		// still count; for example, 3 files with 1 entry add 2 pending entries.
		while (progressList.size() < this.getPendingItemCount()) {
			progressList.add(TaskProgress.pending());
		}

		return TaskProgress.combine(progressList);
	}

	@Override
	public void onSubTaskChanged(MobileTask sender, MobileLocationItem mobileLocationItem) {
		// Once this task is cancelled, updates from its sub-tasks are ignored.
		if (this.isCancelled())
			return;

		switch (sender.getStatus()) {
			case FAILED_WITH_ERROR:
				// A failure is only recorded here, and while it stays recorded
				// finishIfAllChildrenDone returns false.
				this.getFailedSubTasks().add(sender);
				break;
			case RUNNING:
				this.setStatus(TaskStatus.RUNNING, this.getRootItem());
				break;
			case FINISHED:
				this.finishIfAllChildrenDone(this.getRootItem());
				break;
			case CANCELLED:
				this.handleCancellation(this.getRootItem());
				this.finishIfAllChildrenDone(this.getRootItem());
				break;
		}
	}

	@Override
	public boolean isCompleted() {
		// Also counts as completed when the root item is missing or invalid.
		return super.isCompleted() || this.getRootItem() == null || this.getRootItem().isInvalid();
	}

	@Override
	public void reset() {
		super.reset();

		// Reset gives a fresh permit-less semaphore, a zero count, a newly derived temporary root
		// and an empty path map, so a restart walks the tree from scratch.
		this.targetPathSemaphore = new Semaphore(0);
		this.pendingItemCount = 0;
		this.rootTargetPath = this.createTargetPath();
		this.getTargetPaths().clear();
	}

	private boolean isInsideRootTargetPath(File file) {
		try {
			// Canonical paths resolve ".." and links. Adding the separator keeps a sibling such as
			// "/tmp/abcd" from matching the root "/tmp/abc", and the root itself does not match.
			// An IOException counts as outside.
			String root = new File(this.rootTargetPath).getCanonicalPath();
			return file.getCanonicalPath().startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private String createTargetPath() {
		String targetPath = FileUtils.getTempPath(this.getRootItem().getId());
		// The temporary root is registered for deletion on JVM exit.
		new File(targetPath).deleteOnExit();

		return targetPath;
	}

}
