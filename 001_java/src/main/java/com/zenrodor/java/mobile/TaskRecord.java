/*
 * Persists a task as one row of the ORMLite "Task" table and turns such a row back into a live
 * task. The public constructor copies the task's common state and picks the item columns from
 * whichever item contract the task implements. It also stores a TaskType tag chosen by
 * determineType. getTask later switches on that tag and hands this record to the matching task
 * class's restore or fromRecord factory, which can read the item and path getters. isFinished
 * builds on getTask, so a record whose task cannot be rebuilt counts as finished.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.task.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.CopyDirectoryTask;
import com.zenrodor.java.task.directory.CryptDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.directory.MoveDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.MoveDirectoryTask;
import com.zenrodor.java.task.directory.UploadDirectoryTask;
import com.zenrodor.java.e.e.error.BaseError;
import com.zenrodor.java.e.e.error.ErrorPersister;
import com.zenrodor.java.e.e.filesystemtoapi.ApiDownloadTask;
import com.zenrodor.java.e.e.filesystemtoapi.ApiOverwriteTask;
import com.zenrodor.java.e.e.filesystemtoapi.ApiToFileSystemTask;
import com.zenrodor.java.e.e.filesystemtoapi.ApiUploadTask;
import com.zenrodor.java.e.e.filesystemtoapi.FilesystemToApiTask;
import com.zenrodor.java.e.e.task.CopyFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.task.CryptTask;
import com.zenrodor.java.e.e.task.DownloadTask;
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.e.e.task.MoveFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.MoveTask;
import com.zenrodor.java.e.e.task.OverwriteTask;
import com.zenrodor.java.e.e.task.RenameTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.e.taskcontracts.TaskType;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.zenrodor.java.e.e.taskcontracts.Zippable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Database record of a {@link Task}
 */
@DatabaseTable(tableName = "Task")
public class TaskRecord {

    /**
     * Package-visible column names; the field annotations below use these same constants, so a
     * query built from them names the mapped columns.
     */
    static final String ID_COLUMN = "id";
    static final String MOBILE_LOCATION_COLUMN = "mobile_location_fk";
    static final String STAGE_COLUMN = "current_stage";
    static final String CREATED_COLUMN = "created";
    static final String LAST_UPDATED_COLUMN = "last_updated";
    static final String ERROR_COLUMN = "error";
    static final String SOURCE_ITEM_COLUMN = "source_mobile_location_item_fk";
    static final String TARGET_ITEM_COLUMN = "target_mobile_location_item_fk";
    static final String LOCAL_PATH_COLUMN = "local_path";
    static final String TYPE_COLUMN = "type";

    /**
     * The task's own id is the primary key, giving one row per task id.
     */
    @DatabaseField(id = true, columnName = ID_COLUMN)
    protected String id;
    /**
     * Foreign reference without auto-refresh: when a record is read, ORMLite fills in only the
     * location's id, not its other fields.
     */
    @DatabaseField(foreign = true, columnName = MOBILE_LOCATION_COLUMN)
    protected MobileLocation mobileLocation;
    @DatabaseField(columnName = STAGE_COLUMN)
    protected TaskStatus stage;
    @DatabaseField(columnName = CREATED_COLUMN)
    protected Date created;
    @DatabaseField(columnName = LAST_UPDATED_COLUMN)
    protected Date lastUpdated;
    /**
     * ErrorPersister converts the BaseError to and from the stored column value.
     */
    @DatabaseField(columnName = ERROR_COLUMN, persisterClass = ErrorPersister.class)
    protected BaseError error;

    /**
     * No-argument constructor that ORMLite uses to instantiate records it reads; the fields are
     * then filled from the columns.
     */
    private TaskRecord() {
    }

    /**
     * Builds a record from a live task; the fields are read from the task's getters at this
     * moment.
     */
    public TaskRecord(Task task) {
        this.id = task.getId();
        this.mobileLocation = task.getMobileLocation();
        this.stage = task.getStage();
        this.created = task.getCreated();
        this.lastUpdated = task.getLastUpdated();
        this.error = task.getError();

        // Only the first matching contract is used, so a task implementing several of these
        // interfaces gets its items from the earliest branch. A ItemPairTask stores its first item
        // as sourceItem and its second as targetItem, while an DirectoryTask leaves targetItem null. A
        // task matching none of them leaves both null.
        if (task instanceof MobileLocationItemHolder) {
            this.sourceItem = ((MobileLocationItemHolder) task).getMobileLocationItem();
        } else if (task instanceof ItemPairTask) {
            this.sourceItem = ((ItemPairTask) task).getFirstItem();
            this.targetItem = ((ItemPairTask) task).getSecondItem();
        } else if (task instanceof DirectoryTask) {
            this.sourceItem = ((DirectoryTask) task).getItem();
        } else if (task instanceof SourceTargetTask) {
            this.sourceItem = ((SourceTargetTask) task).getSourceItem();
            this.targetItem = ((SourceTargetTask) task).getTargetItem();
        }

        // Independent of the item branches: any Zippable also keeps its identifier in the
        // local_path column.
        if (task instanceof Zippable) {
            this.localPath = ((Zippable) task).getIdentifier();
        }
        // Computed last; for a task class that determineType does not know, it throws, so no
        // record can be built for that task.
        this.type = determineType(task);
    }

    /**
     * Auto-refreshed foreign items are loaded in full when the record is read, so the restore code
     * gets complete items; either stays null when the task had no such item.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = SOURCE_ITEM_COLUMN)
    protected MobileLocationItem sourceItem;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = TARGET_ITEM_COLUMN)
    protected MobileLocationItem targetItem;
    @DatabaseField(columnName = LOCAL_PATH_COLUMN)
    private String localPath;
    @DatabaseField(columnName = TYPE_COLUMN)
    private TaskType type;

    /**
     * Returns the tasks representation stored in this record
     *
     * @return the task
     */
    public AbstractMobileLocationTask getTask() {
        // Switching on a null type throws a NullPointerException before any case is reached. Each
        // case passes this record to that task class's static factory.
        switch (this.type) {
            case API_DOWNLOAD:
                return ApiDownloadTask.restore(this);
            case API_OVERWRITE:
                return ApiOverwriteTask.restore(this);
            case API_TO_FILESYSTEM:
                return ApiToFileSystemTask.restore(this);
            case API_UPLOAD:
                return ApiUploadTask.restore(this);
            case FILESYSTEM_TO_API:
                return FilesystemToApiTask.restore(this);
            case MOVE_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION:
                return MoveDirectoryFromAnotherMobileLocationTask.restore(this);
            case COPY_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION:
                return CopyDirectoryFromAnotherMobileLocationTask.fromRecord(this);
            case MOVE_DIRECTORY:
                return MoveDirectoryTask.fromRecord(this);
            case COPY_DIRECTORY:
                return CopyDirectoryTask.fromRecord(this);
            case CRYPT_DIRECTORY:
                return CryptDirectoryTask.restore(this);
            case DOWNLOAD_DIRECTORY_TO:
                return DownloadDirectoryToTask.restore(this);
            case DOWNLOAD_DIRECTORY:
                return DownloadDirectoryTask.restore(this);
            case UPLOAD_DIRECTORY:
                return UploadDirectoryTask.fromRecord(this);
            case MOVE_FROM_ANOTHER_MOBILE_LOCATION:
                return MoveFromAnotherMobileLocationTask.fromRecord(this);
            case COPY_FROM_ANOTHER_MOBILE_LOCATION:
                return CopyFromAnotherMobileLocationTask.restore(this);
            case COPY:
                return CopyTask.restore(this);
            case CREATE_NEW_FOLDER:
                return CreateNewFolderTask.restore(this);
            case CRYPT:
                return DeleteTask.fromRecord(this);
            case DELETE:
                return CryptTask.fromRecord(this);
            case DOWNLOAD:
                return DownloadTask.fromRecord(this);
            case DOWNLOAD_TO:
                return DownloadFileTask.fromRecord(this);
            case MOVE:
                return MoveTask.fromRecord(this);
            case OVERWRITE:
                return OverwriteTask.fromRecord(this);
            case RENAME:
                return RenameTask.fromRecord(this);
            case UPLOAD:
                return UploadTask.restore(this);
            // Reached for a TaskType constant that has no case here.
            default:
                throw new RuntimeException("getTask not found");
        }
    }

    /**
     * Returns the source of the tasks related item if applicable
     *
     * @return the source item, null if none
     */
    public MobileLocationItem getSourceItem() {
        return sourceItem;
    }

    /**
     * The folder tasks' name for getSourceItem: the item a restored task works on.
     */
    public MobileLocationItem getItem() {
        return getSourceItem();
    }

    /**
     * Returns the target of the tasks related item if applicable
     *
     * @return the target item, null if none
     */
    public MobileLocationItem getTargetItem() {
        return targetItem;
    }

    /**
     * Returns this task buffers local file path if applicable
     *
     * @return the local file path, null if none
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * The zip download's name for getLocalPath: the zip target path a Zippable stored there.
     */
    public String getRootTargetPathTo() {
        return getLocalPath();
    }

    /**
     * Determines the tasks {@link TaskType} based on his type
     *
     * @param task the task to analyze
     * @return the correct {@link TaskType}
     */
    private TaskType determineType(Task task) {
        // Checks run in order and the first instanceof match wins. If one of these classes extends
        // another, the subclass must be tested first, or it would be stored under the parent's
        // type and restored as the parent. DownloadDirectoryToTask is tested before
        // DownloadDirectoryTask, and DownloadFileTask before DownloadTask.
        if (task instanceof ApiDownloadTask) {
            return TaskType.API_DOWNLOAD;
        }
        if (task instanceof ApiOverwriteTask) {
            return TaskType.API_OVERWRITE;
        }
        if (task instanceof ApiToFileSystemTask) {
            return TaskType.API_TO_FILESYSTEM;
        }
        if (task instanceof ApiUploadTask) {
            return TaskType.API_UPLOAD;
        }
        if (task instanceof FilesystemToApiTask) {
            return TaskType.FILESYSTEM_TO_API;
        }
        if (task instanceof MoveDirectoryFromAnotherMobileLocationTask) {
            return TaskType.MOVE_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION;
        }
        if (task instanceof CopyDirectoryFromAnotherMobileLocationTask) {
            return TaskType.COPY_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION;
        }
        if (task instanceof MoveDirectoryTask) {
            return TaskType.MOVE_DIRECTORY;
        }
        if (task instanceof CopyDirectoryTask) {
            return TaskType.COPY_DIRECTORY;
        }
        if (task instanceof CryptDirectoryTask) {
            return TaskType.CRYPT_DIRECTORY;
        }
        if (task instanceof DownloadDirectoryToTask) {
            return TaskType.DOWNLOAD_DIRECTORY_TO;
        }
        if (task instanceof DownloadDirectoryTask) {
            return TaskType.DOWNLOAD_DIRECTORY;
        }
        if (task instanceof UploadDirectoryTask) {
            return TaskType.UPLOAD_DIRECTORY;
        }
        if (task instanceof MoveFromAnotherMobileLocationTask) {
            return TaskType.MOVE_FROM_ANOTHER_MOBILE_LOCATION;
        }
        if (task instanceof CopyFromAnotherMobileLocationTask) {
            return TaskType.COPY_FROM_ANOTHER_MOBILE_LOCATION;
        }
        if (task instanceof CopyTask) {
            return TaskType.COPY;
        }
        if (task instanceof CreateNewFolderTask) {
            return TaskType.CREATE_NEW_FOLDER;
        }
        if (task instanceof DeleteTask) {
            return TaskType.CRYPT;
        }
        if (task instanceof CryptTask) {
            return TaskType.DELETE;
        }
        if (task instanceof DownloadFileTask) {
            return TaskType.DOWNLOAD_TO;
        }
        if (task instanceof DownloadTask) {
            return TaskType.DOWNLOAD;
        }
        if (task instanceof MoveTask) {
            return TaskType.MOVE;
        }
        if (task instanceof OverwriteTask) {
            return TaskType.OVERWRITE;
        }
        if (task instanceof RenameTask) {
            return TaskType.RENAME;
        }
        if (task instanceof UploadTask) {
            return TaskType.UPLOAD;
        }
        // Any task class without a branch ends here, which makes the TaskRecord constructor throw.
        throw new RuntimeException("getType not found");
    }

    /**
     * Checks if the task is finished
     *
     * @return true if it is done, also if the task cannot be restored
     */
    public boolean isFinished() {
        // Rebuilding the task can throw, for example the RuntimeException from getTask's default
        // case. Any such exception falls through to return true, so a record that cannot be
        // restored reads as finished.
        try {
            return this.getTask().isStopped();
        } catch (Exception ignored) {
        }
        return true;
    }
}
