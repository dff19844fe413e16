package com.zenrodor.java.mobile;


import com.zenrodor.java.e.e.error.TaskException;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.AttributeFlags;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.persist.ColumnPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * MobileLocationItem represents a folder or file of a cloud storage on mobile devices.
 */
@DatabaseTable(tableName = "Mobile_Location_Items")
public class MobileLocationItem implements Validatable {

    /* Field names for database generation and CRUD operations. */
    static final String ID_COLUMN = "id";
    static final String MOBILE_LOCATION_COLUMN = "mobile_location_fk";
    static final String PARENT_ID_COLUMN = "parent_id";
    static final String PARENT_STORAGE_ID_COLUMN = "parent_storage_id";
    static final String STORAGE_ID_COLUMN = "storage_id";
    static final String STORAGE_PATH_COLUMN = "storage_path";
    static final String DISPLAY_NAME_COLUMN = "display_name";
    static final String DISPLAY_FILE_SIZE_COLUMN = "display_file_size";
    static final String FILE_NAME_COLUMN = "file_name";
    static final String FILE_SIZE_COLUMN = "file_size";
    static final String CREATED_COLUMN = "created";
    static final String LAST_MODIFIED_COLUMN = "last_modified";
    static final String LAST_ACCESSED_COLUMN = "last_accessed";
    static final String ATTRIBUTES_COLUMN = "attributes";
    static final String HEADER_STRING_COLUMN = "header_string";
    static final String HEADER_HASH_COLUMN = "header_hash";
    static final String FILE_SYSTEM_PATH_COLUMN = "file_system_path";

    /**
     * String representing a unique id for this item.
     */
    @DatabaseField(id = true, columnName = ID_COLUMN)
    protected String id;

    /**
     * String representing id of the parent of this.
     */
    @DatabaseField(columnName = PARENT_ID_COLUMN)
    protected String parentId;

    /**
     * MobileLocation containing this item.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MOBILE_LOCATION_COLUMN)
    protected MobileLocation mobileLocation;

    /**
     * String representing id of the storage parent of this item.
     */
    @DatabaseField(columnName = PARENT_STORAGE_ID_COLUMN, persisterClass = ColumnPersister.class)
    private String parentStorageId;

    /**
     * String containing id of this at the cloud storage.
     */
    @DatabaseField(columnName = STORAGE_ID_COLUMN, persisterClass = ColumnPersister.class)
    private String storageId;

    /**
     * String containing path of this at the cloud storage.
     */
    @DatabaseField(columnName = STORAGE_PATH_COLUMN, persisterClass = ColumnPersister.class)
    private String storagePath;

    /**
     * String containing display name of this.
     */
    @DatabaseField(columnName = DISPLAY_NAME_COLUMN, persisterClass = ColumnPersister.class)
    private String displayName;

    /**
     * Long representing display file size of this.
     */
    @DatabaseField(columnName = DISPLAY_FILE_SIZE_COLUMN)
    private long displayFileSize;

    /**
     * String containing name of this from the backend of its cloud storage.
     */
    @DatabaseField(columnName = FILE_NAME_COLUMN, persisterClass = ColumnPersister.class)
    private String fileName;

    /**
     * Long representing size of this file at the cloud storage.
     */
    @DatabaseField(columnName = FILE_SIZE_COLUMN)
    private long fileSize;

    /**
     * Date representing creation date of this at the cloud storage.
     */
    @DatabaseField(columnName = CREATED_COLUMN, dataType = DataType.DATE_STRING)
    private Date created;

    /**
     * Date representing last modification date of this at the cloud storage.
     */
    @DatabaseField(columnName = LAST_MODIFIED_COLUMN, dataType = DataType.DATE_STRING)
    private Date lastModified;

    /**
     * Date representing last accessed date of this at the cloud storage.
     */
    @DatabaseField(columnName = LAST_ACCESSED_COLUMN, dataType = DataType.DATE_STRING)
    private Date lastAccessed;

    /**
     * Integer containing the attributes as bit flags. See: {@link AttributeFlags} and {@link Permission}
     */
    @DatabaseField(columnName = ATTRIBUTES_COLUMN)
    private int attributes;

    /**
     * String containing the header of this item.
     */
    @DatabaseField(columnName = HEADER_STRING_COLUMN, persisterClass = ColumnPersister.class)
    private String headerString;

    /**
     * String containing the header hash of this item.
     */
    @DatabaseField(columnName = HEADER_HASH_COLUMN)
    private String headerHash;

    /**
     * String containing the path of local stored file of this item.
     */
    @DatabaseField(columnName = FILE_SYSTEM_PATH_COLUMN, persisterClass = ColumnPersister.class)
    private String fileSystemPath;

    /**
     * String containing local path where data of this file is cached for upload.
     */
    private String uploadCachePath;

    /**
     * String containing local path where data of this file is cached for download.
     */
    private String downloadCachePath;

    /**
     * String containing local path where decrypted data of this file is cached for presentation.
     */
    private String presentationCachePath;

    /**
     * Set all running tasks with this file.
     */
    private Set<Task> runningTasks = new HashSet<>();

    private MobileLocationItem() {
    }

    /**
     * Creates a new item with a random id.
     *
     * @param mobileLocation MobileLocation parent of this.
     * @param parentId String containing id of the parent of this.
     */
    public MobileLocationItem(MobileLocation mobileLocation, String parentId) {

        // set id to UUID string
        this.mobileLocation = mobileLocation;
        this.id = UUID.randomUUID().toString();
        this.parentId = parentId;

        Date date = new Date();
        this.created = date;
        this.lastModified = date;
        this.lastAccessed = date;

        // default attributes
        setAccess(true);
        setPlaceholder(true);
    }

    /**
     * Creates a new item with a random id.
     *
     * @param mobileLocation MobileLocation parent of this.
     * @param parentStorageId String containing id of this parent at the cloud storage.
     * @param parentId String containing id of the parent of this.
     * @param displayName String containing name of this.
     * @param displayFileSize File size of this.
     * @param isEncrypted Indicates if data of this is encrypted.
     * @param isDirectory Indicates if this a directory or a file.
     */
    public MobileLocationItem(MobileLocation mobileLocation, String parentStorageId, String parentId, String displayName, long displayFileSize, boolean isEncrypted, boolean isDirectory) {

        this(mobileLocation, parentId);

        // set params
        this.parentStorageId = parentStorageId;
        this.displayName = displayName;
        this.displayFileSize = displayFileSize;


        setEncrypted(isEncrypted);
        setDirectory(isDirectory);
    }

    /**
     * Getters and setters methods.
     */
    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public MobileLocation getMobileLocation() { return mobileLocation; }

    public String getParentStorageId() { return parentStorageId; }

    public void setParentStorageId(String parentStorageId) { this.parentStorageId = parentStorageId; }

    public String getParentId() { return parentId; }

    public void setParentId(String parentId) { this.parentId = parentId; }

    public String getStorageId() {
        return storageId;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public long getDisplayFileSize() { return displayFileSize; }

    public void setDisplayFileSize(long displayFileSize) { this.displayFileSize = displayFileSize; }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public boolean isEncrypted() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Encrypted);
    }

    public void setEncrypted(boolean encrypted) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (encrypted) {
            flags.add(Permission.Encrypted);
        } else {
            flags.remove(Permission.Encrypted);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isOfflineAvailable() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Offline);
    }

    public void setOfflineAvailable(boolean offlineAvailable) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (offlineAvailable) {
            flags.add(Permission.Offline);
        } else {
            flags.remove(Permission.Offline);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean hasAccess() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Access);
    }

    public void setAccess(boolean access) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (access) {
            flags.add(Permission.Access);
        } else {
            flags.remove(Permission.Access);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isDirectory() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Directory);
    }

    public void setDirectory(boolean directory) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (directory) {
            flags.add(Permission.Directory);
        } else {
            flags.remove(Permission.Directory);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isHidden() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Hidden);
    }

    public void setHidden(boolean hidden) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (hidden) {
            flags.add(Permission.Hidden);
        } else {
            flags.remove(Permission.Hidden);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isPlaceholder() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Placeholder);
    }

    public void setPlaceholder(boolean placeholder) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (placeholder) {
            flags.add(Permission.Placeholder);
        } else {
            flags.remove(Permission.Placeholder);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isFavorite() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Favorite);
    }

    public void setFavorite(boolean favorite) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (favorite) {
            flags.add(Permission.Favorite);
        } else {
            flags.remove(Permission.Favorite);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isCacheOnly() {
        return AttributeFlags.fromValue(attributes).contains(Permission.CacheOnly);
    }

    public void setCacheOnly(boolean cacheOnly) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (cacheOnly) {
            flags.add(Permission.CacheOnly);
        } else {
            flags.remove(Permission.CacheOnly);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public boolean isEmpty() {
        return AttributeFlags.fromValue(attributes).contains(Permission.Empty);
    }

    public void setEmpty(boolean empty) {
        EnumSet<Permission> flags = AttributeFlags.fromValue(attributes);
        if (empty) {
            flags.add(Permission.Empty);
        } else {
            flags.remove(Permission.Empty);
        }
        attributes = AttributeFlags.toValue(flags);
    }

    public int getAttributes() {
        return attributes;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public String getHeaderString() {
        return headerString;
    }

    public String getHeaderHash() {
        return headerHash;
    }

    public void setHeader(String headerString, String headerHash) {
        this.headerString = headerString;
        this.headerHash = headerHash;
    }

    public Set<Task> getRunningTasks() {
        return runningTasks;
    }

    public boolean hasRunningTasks() {
        return !runningTasks.isEmpty();
    }

    public void addRunningTask(Task task) throws TaskException {
        if (runningTasks.size() > 0 && !runningTasks.contains(task))
            throw new TaskException("Item has already a running task.");

        if (task.isPending() || task.isRunning())
            runningTasks.add(task);
    }

    public void removeRunningTask(Task task) {
        runningTasks.remove(task);
    }

    public String getFileSystemPath() {
        return fileSystemPath;
    }

    public void setFileSystemPath(String fileSystemPath) {
        this.fileSystemPath = fileSystemPath;
    }

    public String getUploadCachePath() {
        return uploadCachePath;
    }

    public void setUploadCachePath(String uploadCachePath) {
        this.uploadCachePath = uploadCachePath;
    }

    public String getDownloadCachePath() {
        return downloadCachePath;
    }

    public void setDownloadCachePath(String downloadCachePath) {
        this.downloadCachePath = downloadCachePath;
    }

    public String getPresentationCachePath() {
        return presentationCachePath;
    }

    public void setPresentationCachePath(String presentationCachePath) {
        this.presentationCachePath = presentationCachePath;
    }

    /**
     * Get hash of content to compare contents of two items.
     *
     * @return String containing hash.
     */
    public String getHash() {
        return String.valueOf((storageId + fileName + fileSize + lastModified + isDirectory() + parentStorageId).hashCode());
    }

    /**
     * Update this storage item instance with meta data from given item.
     *
     * @param item StorageItem to update this instance from.
     * @return true if anything of this item changed.
     */
    public boolean updateFrom(StorageItem item) {

        boolean hasChanges = false;

        boolean placeholder = isPlaceholder();
        boolean favorite = isFavorite();
        boolean cacheOnly = isCacheOnly();
        boolean empty = isEmpty();

        // update parent storage id
        if (parentStorageId == null || !parentStorageId.equals(item.getParentId())) {
            parentStorageId = item.getParentId();
            hasChanges = true;
        }

        // update storage id
        if (storageId == null || !storageId.equals(item.getId())) {
            storageId = item.getId();
            hasChanges = true;
            placeholder = false;
        }

        // update file name
        if (fileName == null || !fileName.equals(item.getName())) {
            fileName = item.getName();
            hasChanges = true;
        }

        // update file size
        if (fileSize != item.getFileSize()) {
            fileSize = item.getFileSize();
            hasChanges = true;
        }

        // update created date
        if (created == null || !created.equals(item.getCreated())) {
            if (item.getCreated() != null) {
                created = item.getCreated();
                hasChanges = true;
            } else {
                created = new Date(0);
            }
        }

        // update modified date
        if (lastModified == null || !lastModified.equals(item.getLastModified())) {
            if (item.getLastModified() != null) {
                lastModified = item.getLastModified();
                hasChanges = true;
            } else {
                lastModified = new Date(0);
            }
        }

        // update accessed date
        if (lastAccessed == null || !lastAccessed.equals(item.getLastAccessed())) {
            if (item.getLastAccessed() != null) {
                lastAccessed = item.getLastAccessed();
                hasChanges = true;
            } else {
                lastAccessed = new Date(0);
            }
        }

        // update permissions
        EnumSet<Permission> remote = item.getAttributes();
        EnumSet<Permission> local = AttributeFlags.fromValue(attributes);

        // add remote attributes
        for (Permission permission : remote) {
            if (!local.contains(permission)) {
                local.add(permission);
            }
        }

        // remove missing attributes except encryption, access, offline and hidden
        for (Permission permission : local) {
            if (!remote.contains(permission) && permission != Permission.Encrypted && permission != Permission.Access && permission != Permission.Offline && permission != Permission.Hidden) {
                local.remove(permission);
            }
        }

        if (placeholder) {
            local.add(Permission.Placeholder);
        } else {
            local.remove(Permission.Placeholder);
        }

        if (favorite) {
            local.add(Permission.Favorite);
        } else {
            local.remove(Permission.Favorite);
        }

        if (cacheOnly) {
            local.add(Permission.CacheOnly);
        } else {
            local.remove(Permission.CacheOnly);
        }

        if (empty) {
            local.add(Permission.Empty);
        } else {
            local.remove(Permission.Empty);
        }

        // calculate new bit flag value, an conditional update this items attributes
        int value = AttributeFlags.toValue(local);
        if (attributes != value) {
            attributes = value;
            hasChanges = true;
        }

        return hasChanges;
    }

    /*
     * Override methods to provide standard functionality.
     */
    @Override
    public boolean equals(Object o) {

        if (o != null && o instanceof MobileLocationItem) {
            MobileLocationItem another = (MobileLocationItem)o;
            return this.id.equals(another.id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MobileLocationItem{" +
                "id='" + id + '\'' +
                ", mobileLocation='" + (mobileLocation != null ? mobileLocation.getId() : null) + '\'' +
                ", parentStorageId='" + parentStorageId + '\'' +
                ", storageId='" + storageId + '\'' +
                ", storagePath='" + storagePath + '\'' +
                ", displayName='" + displayName + '\'' +
                ", displayFileSize=" + displayFileSize +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", created=" + created +
                ", lastModified=" + lastModified +
                ", lastAccessed=" + lastAccessed +
                ", attributes=" + attributes +
                ", isEncrypted=" + isEncrypted() +
                ", isOfflineAvailable=" + isOfflineAvailable() +
                ", hasAccess=" + hasAccess() +
                ", isDirectory=" + isDirectory() +
                ", isPlaceholder=" + isPlaceholder() +
                ", attributes=" + attributes +
                ", headerString='" + headerString + '\'' +
                ", headerHash='" + headerHash + '\'' +
                ", fileSystemPath='" + fileSystemPath + '\'' +
                ", uploadCachePath='" + uploadCachePath + '\'' +
                ", downloadCachePath='" + downloadCachePath + '\'' +
                ", presentationCachePath='" + presentationCachePath + '\'' +
                '}';
    }

    /**
     * Returns true if required fields are missing.
     */
    @Override
    public boolean isInvalid() {

        if (mobileLocation == null || id == null || created == null || lastModified == null || lastAccessed == null || !isPlaceholder() && storageId == null)
            return true;

        return false;
    }
}
