/*
 * Saves a mobile-location task as an ORMLite row in the "Task" table and rebuilds it later. The
 * public constructor copies the task's id, location, state, timestamps and error. It pulls the
 * source and target items through whichever item interface the task implements, and `resolveType`
 * tags the row with a `TaskType`. `getTask` switches on that tag and passes this holder to the
 * matching class's factory, which reads the stored values back through the getters here. A new
 * task class needs a branch in both `resolveType` and `getTask`, or saving or restoring it throws.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.e.sync.api.ApiDownloadTask;
import com.zenrodor.java.e.sync.api.ApiOverwriteTask;
import com.zenrodor.java.e.sync.api.ApiToFileSystemTask;
import com.zenrodor.java.e.sync.api.ApiUploadTask;
import com.zenrodor.java.e.sync.api.FileSystemToApiTask;
import com.zenrodor.java.mobilelocation.task.callback.HasLocalPath;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.task.core.callback.ItemSource;
import com.zenrodor.java.task.core.callback.TaskItemSource;
import com.zenrodor.java.task.core.callback.TaskType;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.zenrodor.java.task.core.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.core.directory.CopyDirectoryTask;
import com.zenrodor.java.task.core.directory.CrossMoveFolderTask;
import com.zenrodor.java.task.core.directory.CryptDirectoryTask;
import com.zenrodor.java.mobilelocation.task.directory.DownloadDirectoryTask;
import com.zenrodor.java.mobilelocation.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.core.directory.MoveFolderTask;
import com.zenrodor.java.task.core.directory.UploadFolderTask;
import com.zenrodor.java.e.e.error.ErrorPersister;
import com.zenrodor.java.mobilelocation.task.error.TaskError;
import com.zenrodor.java.mobilelocation.task.file.CopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CreateFolderTask;
import com.zenrodor.java.mobilelocation.task.file.CrossCopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CrossMoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.CryptFileTask;
import com.zenrodor.java.mobilelocation.task.file.DeleteFileTask;
import com.zenrodor.java.mobilelocation.task.file.DownloadFileTask;
import com.zenrodor.java.mobilelocation.task.file.DownloadFileToTask;
import com.zenrodor.java.mobilelocation.task.file.MoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.OverwriteFileTask;
import com.zenrodor.java.mobilelocation.task.file.RenameFileTask;
import com.zenrodor.java.mobilelocation.task.file.UploadFileTask;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Task")
public class DatabaseTaskHolder {

	/**
	 * The column names are package-visible, so other code in this package can refer to the columns
	 * without repeating the strings.
	 */
	static final String ID_COLUMN = "id";
	static final String MOBILE_LOCATION_COLUMN = "mobile_location_fk";
	static final String CURRENT_STAGE_COLUMN = "current_stage";
	static final String CREATED_COLUMN = "created";
	static final String LAST_UPDATED_COLUMN = "last_updated";
	static final String ERROR_COLUMN = "error";
	static final String SOURCE_ITEM_COLUMN = "source_mobile_location_item_fk";
	static final String TARGET_ITEM_COLUMN = "target_mobile_location_item_fk";
	static final String LOCAL_PATH_COLUMN = "local_path";
	static final String TYPE_COLUMN = "type";

	/**
	 * The task's own id is the primary key, so saving a holder for an already stored task targets
	 * the same row.
	 */
	@DatabaseField(columnName = ID_COLUMN, id = true)
	protected String id;

	/**
	 * This reference has no `foreignAutoRefresh`, so on load ORMLite fills in only the location's
	 * id, not its other fields.
	 */
	@DatabaseField(columnName = MOBILE_LOCATION_COLUMN, foreign = true)
	protected MobileLocation mobileLocation;

	/**
	 * ORMLite stores enums by constant name by default, so renaming a `TaskState` constant makes
	 * existing rows unreadable.
	 */
	@DatabaseField(columnName = CURRENT_STAGE_COLUMN)
	protected TaskState currentStage;

	@DatabaseField(columnName = CREATED_COLUMN)
	protected Date created;

	@DatabaseField(columnName = LAST_UPDATED_COLUMN)
	protected Date lastUpdated;

	/**
	 * `ErrorPersister` converts the `TaskError` to and from the stored column value.
	 */
	@DatabaseField(columnName = ERROR_COLUMN, persisterClass = ErrorPersister.class)
	protected TaskError error;

	/**
	 * `foreignAutoRefresh` makes ORMLite load the referenced item's fields whenever this row is
	 * read, so restored tasks get a usable item and not just its id.
	 */
	@DatabaseField(columnName = SOURCE_ITEM_COLUMN, foreign = true, foreignAutoRefresh = true)
	protected MobileLocationItem sourceItem;

	@DatabaseField(columnName = TARGET_ITEM_COLUMN, foreign = true, foreignAutoRefresh = true)
	protected MobileLocationItem targetItem;
	

	@DatabaseField(columnName = LOCAL_PATH_COLUMN)
	private String localPath;

	/**
	 * This is the discriminator `getTask` switches on, and it is stored by enum name like
	 * `currentStage`.
	 */
	@DatabaseField(columnName = TYPE_COLUMN)
	private TaskType type;
	
	// used by ORMLite when loading rows
	private DatabaseTaskHolder(){
		
	}

	/**
	 * The task must already carry its id and location, because these are copied as they are at
	 * construction time. Later changes to the task are not reflected until a new holder is built.
	 */
	public DatabaseTaskHolder(AbstractMobileLocationTask task) {
		
		this.id = task.getId();
		this.mobileLocation = task.getMobileLocation();
		this.currentStage = task.getState();

		this.created = task.getCreated();
		this.lastUpdated = task.getLastUpdated();
		this.error = task.getError();
		
		// This is an if/else chain, so only the first matching interface supplies items. A task
		// implementing both `HasMobileLocationItem` and `TaskItemSource` stores no target item.
		// For a task matching none of the four, both item columns stay null.
		if(task instanceof HasMobileLocationItem){
			this.sourceItem = ((HasMobileLocationItem)task).getMobileLocationItem();
		}
		else if(task instanceof TaskItemSource){
			this.sourceItem = ((TaskItemSource)task).getMobileLocationItem();
			this.targetItem = ((TaskItemSource)task).getTargetMobileLocationItem();
		}
		else if(task instanceof ItemSource){
			this.sourceItem = ((ItemSource)task).getItem();
		}
		else if(task instanceof TransferItemPair) {
			this.sourceItem = ((TransferItemPair)task).getSourceItem();
			this.targetItem = ((TransferItemPair)task).getTargetItem();
		}
		// The local path is checked separately from the item chain, so any task type can carry one
		// alongside its items.
		if(task instanceof HasLocalPath){
			this.localPath = ((HasLocalPath)task).getLocalPath();
		}
		// `resolveType` throws for a task class it does not list, so building a holder for such a
		// task fails here.
		this.type = resolveType(task);
	}

	// rebuilds the concrete task from this stored record
	public AbstractMobileLocationTask getTask() {
		// A null `type` makes this switch throw a `NullPointerException` before any case is
		// reached.
		switch (type) {
			case API_DOWNLOAD:
				return ApiDownloadTask.fromRecord(this);
			case API_OVERWRITE:
				return ApiOverwriteTask.fromRecord(this);
			case API_TO_FILESYSTEM:
				return ApiToFileSystemTask.fromRecord(this);
			case API_UPLOAD:
				return ApiUploadTask.fromRecord(this);
			
			case FILESYSTEM_TO_API:
				return FileSystemToApiTask.fromRecord(this);
				
			// These three directory cases call `restore` or `create` instead of `fromRecord`, so
			// their factory names differ from the rest.
			case COPY_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION:
				return CopyDirectoryFromAnotherMobileLocationTask.restore(this);
			case COPY_DIRECTORY:
				return CopyDirectoryTask.create(this);
			case CRYPT_DIRECTORY:
				return CryptDirectoryTask.create(this);
			case DOWNLOAD_DIRECTORY:
				return DownloadDirectoryTask.fromRecord(this);
			case DOWNLOAD_DIRECTORY_TO:
				return DownloadDirectoryToTask.fromRecord(this);
			case MOVE_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION:
				return CrossMoveFolderTask.fromRecord(this);
			case MOVE_DIRECTORY:
				return MoveFolderTask.fromRecord(this);
			case UPLOAD_DIRECTORY:
				return UploadFolderTask.fromRecord(this);
				
			case COPY_FROM_ANOTHER_MOBILE_LOCATION:
				return CrossCopyFileTask.fromRecord(this);
			case COPY:
				return CopyFileTask.fromRecord(this);
			case CREATE_NEW_FOLDER:
				return CreateFolderTask.fromRecord(this);
			case CRYPT:
				return CryptFileTask.fromRecord(this);
			case DELETE:
				return DeleteFileTask.fromRecord(this);
			case DOWNLOAD:
				return DownloadFileTask.fromRecord(this);
			case DOWNLOAD_TO:
				return DownloadFileToTask.fromRecord(this);	
			case MOVE_FROM_ANOTHER_MOBILE_LOCATION:
				return CrossMoveFileTask.fromRecord(this);
			case MOVE:
				return MoveFileTask.fromRecord(this);
			case OVERWRITE:
				return OverwriteFileTask.fromRecord(this);
			case RENAME:
				return RenameFileTask.fromRecord(this);
			case UPLOAD:
				return UploadFileTask.fromRecord(this);
			// Any enum constant without a case above reaches this branch and then the exception
			// below.
			default:
				break;
		}
		throw new RuntimeException("getTask not found");
	}
	
	public MobileLocationItem getSourceItem(){
		return this.sourceItem;
	}
	
	public MobileLocationItem getTargetItem(){
		return this.targetItem;
	}
	
	public String getLocalPath(){
		return this.localPath;
	}

	/** The name the restored single-item tasks read the stored item by (= getSourceItem). */
	public MobileLocationItem getMobileLocationItem(){
		return this.sourceItem;
	}

	/** The names the restored folder tasks read the stored items by (= getSourceItem / getTargetItem). */
	public MobileLocationItem getStoredSourceItem(){
		return this.sourceItem;
	}

	public MobileLocationItem getStoredTargetItem(){
		return this.targetItem;
	}
	
	
	// subclasses are checked before their base classes
	private TaskType resolveType(AbstractMobileLocationTask task){
		if(task instanceof ApiDownloadTask)
		 return TaskType.API_DOWNLOAD;
		
		if(task instanceof ApiOverwriteTask)
			 return TaskType.API_OVERWRITE;
		
		if(task instanceof ApiToFileSystemTask)
			 return TaskType.API_TO_FILESYSTEM;
		
		if(task instanceof ApiUploadTask)
			 return TaskType.API_UPLOAD;
		
		if(task instanceof FileSystemToApiTask)
			 return TaskType.FILESYSTEM_TO_API;
		
		
		if(task instanceof CrossMoveFolderTask)
			 return TaskType.MOVE_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION;
		
		if(task instanceof CopyDirectoryFromAnotherMobileLocationTask)
			 return TaskType.COPY_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION;
		
		if(task instanceof MoveFolderTask)
			 return TaskType.MOVE_DIRECTORY;
		
		if(task instanceof CopyDirectoryTask)
			 return TaskType.COPY_DIRECTORY;

		if(task instanceof CryptDirectoryTask)
			 return TaskType.CRYPT_DIRECTORY;
		
		if(task instanceof DownloadDirectoryToTask)
			 return TaskType.DOWNLOAD_DIRECTORY_TO;
		
		if(task instanceof DownloadDirectoryTask)
			 return TaskType.DOWNLOAD_DIRECTORY;
		
		if(task instanceof UploadFolderTask)
			 return TaskType.UPLOAD_DIRECTORY;
		
		
		if(task instanceof CrossMoveFileTask)
			 return TaskType.MOVE_FROM_ANOTHER_MOBILE_LOCATION;

		if(task instanceof CrossCopyFileTask)
			 return TaskType.COPY_FROM_ANOTHER_MOBILE_LOCATION;
		
		if(task instanceof CopyFileTask)
			 return TaskType.COPY;

		if(task instanceof CreateFolderTask)
			 return TaskType.CREATE_NEW_FOLDER;
		
		if(task instanceof CryptFileTask)
			 return TaskType.CRYPT;
		
		if(task instanceof DeleteFileTask)
			 return TaskType.DELETE;
		
		if(task instanceof DownloadFileToTask)
			 return TaskType.DOWNLOAD_TO;
		
		if(task instanceof DownloadFileTask)
			 return TaskType.DOWNLOAD;
		
		if(task instanceof MoveFileTask)
			 return TaskType.MOVE;
		
		if(task instanceof OverwriteFileTask)
			 return TaskType.OVERWRITE;
		
		if(task instanceof RenameFileTask)
			 return TaskType.RENAME;
		
		if(task instanceof UploadFileTask)
			 return TaskType.UPLOAD;


		
		// Reached for any task whose class matches none of the checks above, which aborts
		// construction of the holder.
		throw new RuntimeException("getType not found");
	}

	/**
	 * Checks whether the stored task has been successfully finished.
	 * A task that cannot be restored counts as completed.
	 * 
	 * @return Returns true if this task is completed.
	 */
	public boolean isCompleted() {
		// Any exception from restoring counts as completed. That includes the "getTask not found"
		// exception and the `NullPointerException` from a null type. A row that cannot be rebuilt
		// is therefore reported as finished rather than pending.
		try{
			return this.getTask().isCompleted();
		}catch(Exception e){
			return true;
		}
		
	}
}
