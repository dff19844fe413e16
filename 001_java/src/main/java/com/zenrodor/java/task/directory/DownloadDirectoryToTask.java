/*
 * Downloads a remote directory the same way as its parent class, then packs the temporary folder
 * into a zip named after the root item inside zipTargetPath. The class keeps the parent's walk,
 * path handling and cleanup, and overrides finishIfAllChildrenDone so the zip is built only after
 * the parent has set a finished status. zipTargetPath is stored in its own column and also serves
 * as the task's identifier.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.e.taskcontracts.Zippable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

@DatabaseTable(tableName = "Task_Download_Directory_To")
public class DownloadDirectoryToTask extends DownloadDirectoryTask implements Zippable, DirectoryTask {

	static final String ROOT_TARGET_PATH_TO = "root_target_path_to";

	@DatabaseField(columnName = ROOT_TARGET_PATH_TO)
	private String zipTargetPath;

	private DownloadDirectoryToTask() {

	}

	public DownloadDirectoryToTask(MobileLocationItem rootItem, String zipTargetPath) {
		super(rootItem);

		this.zipTargetPath = zipTargetPath;
		// The parent constructor skips init for subclasses, so init runs here after zipTargetPath
		// is set.
		this.init();
	}

	public static DownloadDirectoryToTask restore(TaskRecord taskRecord) {
		DownloadDirectoryToTask task = new DownloadDirectoryToTask();
        task.load(taskRecord);

		task.rootItem = taskRecord.getItem();
		// On restore the temporary root is computed directly from the root item's id, and the zip
		// destination comes from the record.
		task.rootTargetPath = FileUtils.getTempPath(task.rootItem.getId());

		task.zipTargetPath = taskRecord.getRootTargetPathTo();

		return task;
	}

	@Override
	public String getZipTargetPath() {
		return zipTargetPath;
	}

	@Override
	public String getIdentifier() {
		return zipTargetPath;
	}

	/**
	 * Same dispatch as the parent: a failure is recorded, and a finish or cancellation goes
	 * through this class's finishIfAllChildrenDone.
	 */
	@Override
	public void onSubTaskChanged(MobileTask sender, MobileLocationItem mobileLocationItem) {
		if (this.isCancelled())
			return;

		switch (sender.getStatus()) {
			case FAILED_WITH_ERROR:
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

	/**
	 * Every way the download ends finished (the last sub-task, the last folder of the walk, a
	 * skip or a cancelled sub-task) comes here, so the zip is made for each of them.
	 */
	@Override
	public boolean finishIfAllChildrenDone(MobileLocationItem... mobileLocationItems) {
		// Nothing is zipped unless the parent has set a final status.
		if (!super.finishIfAllChildrenDone(mobileLocationItems)) {
			return false;
		}
		// Example: zipTargetPath "/home/u/Downloads" and root item "Photos" give
		// "/home/u/Downloads/Photos.zip".
		String filePath = this.zipTargetPath + File.separator + this.getRootItem().getDisplayName() + ".zip";
		try {
			ZipFile zipFile = new ZipFile(filePath);
			ZipParameters parameters = new ZipParameters();
			// Without the root folder, the archive entries are the contents of the temporary
			// folder rather than the folder under its temporary name.
			parameters.setIncludeRootFolder(false);
			parameters.setCompressionLevel(5);

			zipFile.addFolder(this.rootTargetPath, parameters);
		} catch (ZipException e1) {
			Logger.getInstance().logException("download-directory-to-task on-sub-task-changed | zip creation failed", e1);
			this.setStatus(TaskStatus.FAILED_WITH_ERROR, this.getRootItem());
			// Returns true even on failure, because a final status has been set.
			return true;
		}

		// Success is judged by whether the zip file exists afterwards. On success the current
		// stage's status is applied again.
		if (LocalFile.get(filePath).exists()) {
			this.setStatus(this.getCurrentStage(), this.getRootItem());
		} else {
			Logger.getInstance().error("download-directory-to-task on-sub-task-changed | zip creation failed");
			this.setStatus(TaskStatus.FAILED_WITH_ERROR, this.getRootItem());
		}
		return true;
	}

	@Override
	public boolean isCompleted() {
		// Also counts as completed when no zip destination is set.
		return super.isCompleted() || this.getZipTargetPath() == null;
	}

}
