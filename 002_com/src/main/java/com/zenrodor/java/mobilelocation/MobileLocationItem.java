/*
 * Stores one file or folder entry of a mobile location as an ORMLite row: the remote storage ids,
 * names, sizes, three timestamps and an int that packs Permission flags, with several text columns
 * passed through EncryptedStringPersister. Each flag accessor decodes that int into an EnumSet,
 * changes one flag and encodes the set back. updateFrom merges a CloudItem into the row and
 * reports whether anything changed. The running-task set and the three cache paths have no column,
 * so they exist only in memory. equals and hashCode use the id alone, and the block at the end
 * maps the names the tasks call onto the same fields.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.location.EncryptedStringPersister;
import com.zenrodor.java.mobilelocation.task.exception.FileAlreadyExistsError;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.AttributeFlags;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@DatabaseTable(tableName = "Mobile_Location_Items")
public class MobileLocationItem implements Completable {

    static final String MOBILE_LOCATION_FK_COLUMN = "mobile_location_fk";
    static final String PARENT_ID_COLUMN = "parent_id";
    static final String PARENT_STORAGE_ID_COLUMN = "parent_storage_id";
    static final String STORAGE_ID_COLUMN = "storage_id";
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
     * This is the primary key, a random UUID string set by the public constructors. The private
     * constructor leaves it null until ORMLite fills it from the row.
     */
    @DatabaseField(id = true)
    protected String id;

    /**
     * Holds the local id of the parent item, not its storage id. MobileLocationItemDao.getChildren
     * selects children on this column, and MobileLocationItemCache.move rewrites it when a folder
     * moves.
     */
    @DatabaseField(columnName = PARENT_ID_COLUMN)
    protected String parentId;

    /**
     * Only the location's id is stored in the column. foreignAutoRefresh makes ORMLite load the
     * referenced MobileLocation whenever this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MOBILE_LOCATION_FK_COLUMN)
    protected MobileLocation mobileLocation;

    /**
     * This is the remote-side parent id, which updateFrom takes from CloudItem.getParentId.
     * parentId above is the local one.
     */
    @DatabaseField(columnName = PARENT_STORAGE_ID_COLUMN, persisterClass = EncryptedStringPersister.class)
    private String parentStorageId;

    @DatabaseField(columnName = STORAGE_ID_COLUMN, persisterClass = EncryptedStringPersister.class)
    private String storageId;

    @DatabaseField(columnName = DISPLAY_NAME_COLUMN, persisterClass = EncryptedStringPersister.class)
    private String displayName;

    /**
     * This size is set by the constructor and returned by getSize. fileSize below is the one
     * updateFrom copies from the cloud item.
     */
    @DatabaseField(columnName = DISPLAY_FILE_SIZE_COLUMN)
    private long displayFileSize;

    @DatabaseField(columnName = FILE_NAME_COLUMN, persisterClass = EncryptedStringPersister.class)
    private String fileName;

    @DatabaseField(columnName = FILE_SIZE_COLUMN)
    private long fileSize;

    /**
     * DATE_STRING stores the Date as text in the column.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, columnName = CREATED_COLUMN)
    private Date created;

    @DatabaseField(dataType = DataType.DATE_STRING, columnName = LAST_MODIFIED_COLUMN)
    private Date lastModified;

    @DatabaseField(dataType = DataType.DATE_STRING, columnName = LAST_ACCESSED_COLUMN)
    private Date lastAccessed;

    /**
     * A bitmask of Permission flags, read and written only through AttributeFlags.fromValue and
     * toValue, except in setAttributes.
     */
    @DatabaseField(columnName = ATTRIBUTES_COLUMN)
    private int attributes;

    @DatabaseField(columnName = HEADER_STRING_COLUMN, persisterClass = EncryptedStringPersister.class)
    private String headerString;

    /**
     * Stored without the encrypting persister, unlike headerString. setHeader always writes the
     * two together.
     */
    @DatabaseField(columnName = HEADER_HASH_COLUMN)
    private String headerHash;

    /**
     * This field has no column, so each instance, whether built by a constructor or loaded by
     * ORMLite, starts with its own empty set.
     */
    private Set<AbstractMobileLocationTask> runningTasks;

    @DatabaseField(columnName = FILE_SYSTEM_PATH_COLUMN, persisterClass = EncryptedStringPersister.class)
    private String fileSystemPath;

    /**
     * This path and the two below are not persisted. MobileLocationItemCache refills them through
     * updateCacheLocation each time it hands out an item.
     */
    private String uploadCachePath;

    private String downloadCachePath;

    private String presentationCachePath;

    /**
     * No-argument constructor for ORM purpose.
     */
    private MobileLocationItem() {
        // The set is created here so that ORMLite-loaded rows and both public constructors never
        // hold a null task set.
        this.runningTasks = new HashSet<>();
    }

    public MobileLocationItem(MobileLocation mobileLocation, String parentId) {
        this();
        this.mobileLocation = mobileLocation;

        // A new id is generated on every construction, so building the same file twice gives two
        // distinct rows.
        this.id = UUID.randomUUID().toString();
        this.parentId = parentId;

        // A single Date instance is assigned to all three fields, so a new item starts with
        // created, lastModified and lastAccessed equal.
        Date now = new Date();

        this.created = now;
        this.lastModified = now;
        this.lastAccessed = now;

        // A new item starts with Access and Placeholder set. While Placeholder is set, isCompleted
        // does not require a storageId, and updateFrom clears the flag once it assigns a new
        // storage id.
        this.setAccess(true);
        this.setPlaceholder(true);
    }

    public MobileLocationItem(MobileLocation mobileLocation, String parentStorageId, String parentId,
                              String displayName, long displayFileSize, boolean encrypted, boolean isDirectory) {

        // Chaining gives the id, dates and initial flags first. storageId, fileName and fileSize
        // stay unset until updateFrom runs.
        this(mobileLocation, parentId);
        this.parentStorageId = parentStorageId;
        this.displayName = displayName;
        this.displayFileSize = displayFileSize;
        this.setEncrypted(encrypted);
        this.setDirectory(isDirectory);
    }

    public String getId() {
        return id;
    }

    public MobileLocation getMobileLocation() {
        return this.mobileLocation;
    }

    public String getParentStorageId() {
        return parentStorageId;
    }

    public void setParentStorageId(String parentStorageId) {
        this.parentStorageId = parentStorageId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getStorageId() {
        return storageId;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDisplayFileSize() {
        return displayFileSize;
    }

    public void setDisplayFileSize(long displayFileSize) {
        this.displayFileSize = displayFileSize;
    }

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
        // Every flag getter decodes the whole int and tests one member, so the result reflects the
        // mask as it is at the moment of the call.
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Encrypted);
    }

    public void setEncrypted(boolean encrypted) {
        // Every flag setter follows the same round trip: decode, add or remove one flag, encode.
        // All other bits come back as they were decoded.
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (encrypted) {
            fileAttributes.add(Permission.Encrypted);
        } else {
            fileAttributes.remove(Permission.Encrypted);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean isOfflineAvailable() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Offline);
    }

    public void setOfflineAvailable(boolean offlineAvailable) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (offlineAvailable) {
            fileAttributes.add(Permission.Offline);
        } else {
            fileAttributes.remove(Permission.Offline);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean hasAccess() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Access);
    }

    /**
     * The constructor calls this with true, so every new item starts with Access.
     */
    public void setAccess(boolean access) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (access) {
            fileAttributes.add(Permission.Access);
        } else {
            fileAttributes.remove(Permission.Access);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean isDirectory() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Directory);
    }

    public void setDirectory(boolean directory) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (directory) {
            fileAttributes.add(Permission.Directory);
        } else {
            fileAttributes.remove(Permission.Directory);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean isHidden() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Hidden);
    }

    public void setHidden(boolean hidden) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (hidden) {
            fileAttributes.add(Permission.Hidden);
        } else {
            fileAttributes.remove(Permission.Hidden);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean isPlaceholder() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Placeholder);
    }

    public void setPlaceholder(boolean placeholder) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (placeholder) {
            fileAttributes.add(Permission.Placeholder);
        } else {
            fileAttributes.remove(Permission.Placeholder);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean isFavorite() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.Favorite);
    }

    public void setFavorite(boolean favorite) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (favorite) {
            fileAttributes.add(Permission.Favorite);
        } else {
            fileAttributes.remove(Permission.Favorite);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public boolean isCacheOnly() {
        return AttributeFlags.fromValue(this.attributes).contains(Permission.CacheOnly);
    }

    /**
     * setDirty and setDeleted both route to this one flag.
     */
    public void setCacheOnly(boolean cacheOnly) {
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        if (cacheOnly) {
            fileAttributes.add(Permission.CacheOnly);
        } else {
            fileAttributes.remove(Permission.CacheOnly);
        }

        this.attributes = AttributeFlags.toValue(fileAttributes);
    }

    public int getAttributes() {
        return attributes;
    }

    /**
     * Replaces the whole mask without decoding it, so all flags change at once and no single-flag
     * rule applies.
     */
    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public String getHeaderString() {
        return headerString;
    }

    public String getHeaderHash() {
        return headerHash;
    }

    /**
     * Header string and hash are written together, so one is never updated without the other.
     */
    public void setHeader(String header, String hash) {
        this.headerString = header;
        this.headerHash = hash;
    }

    public Set<AbstractMobileLocationTask> getRunningTasks() {
        // Returns the live set rather than a copy. MobileLocationItemCache iterates it directly
        // when it removes or moves an item.
        return this.runningTasks;
    }

    public boolean hasRunningTasks() {
        if (this.runningTasks.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Add running task to the set of running tasks of this item. For each item only one operation is possible otherwise
     * an exception will be thrown. Also this task will be ignored if it either completed successfully or with an error.
     *
     * @throws FileAlreadyExistsError
     */
    public void addRunningTask(AbstractMobileLocationTask mobileLocationTask) throws FileAlreadyExistsError {

        // Only one task may be attached at a time. With the set empty, or already holding this
        // same task, the call passes. A second, different task throws. Re-adding the same task
        // leaves the HashSet unchanged.
        if (this.runningTasks.size() > 0 && !this.runningTasks.contains(mobileLocationTask)) {
            throw new FileAlreadyExistsError("Item has already a running task.");
        }
        // A task that is neither idle nor running, meaning it has finished with success or with an
        // error, is silently not added.
        if (mobileLocationTask.isIdle() || mobileLocationTask.isRunning()) {
            this.runningTasks.add(mobileLocationTask);
        }
    }

    public void removeRunningTask(AbstractMobileLocationTask mobileLocationTask) {
        // Removing a task that is not in the set does nothing.
        this.runningTasks.remove(mobileLocationTask);
    }

    public String getFileSystemPath() {
        return this.fileSystemPath;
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

    public String getHash() {
        // Concatenates the fields as text, with a null field written as "null" and the Date
        // through its toString. For example, storageId "s1", fileName "a.txt", size 5, a date D,
        // false and parent "p" give "s1a.txt5" + D + "falsep". The result is the decimal int hash
        // of that string and may be negative. displayName and the flags other than Directory do
        // not affect it.
        return String.valueOf((this.storageId + this.fileName + this.fileSize + this.lastModified +
                this.isDirectory() + this.parentStorageId).hashCode());
    }

    public boolean updateFrom(CloudItem cloudItem) {
        // Returns true when any stored value or flag differs after the merge. The times that are
        // replaced with "now" because the cloud gave no date do not count as a change.
        boolean changed = false;

        // These three flags are captured before the merge, because the merge below may drop them,
        // and they are restored at the end.
        boolean placeholder = this.isPlaceholder();
        boolean favorite = this.isFavorite();
        boolean cacheOnly = this.isCacheOnly();

        // While the local value is null, this branch always runs and reports a change, even when
        // the cloud value is null as well.
        if (this.parentStorageId == null || !this.parentStorageId.equals(cloudItem.getParentId())) {
            this.parentStorageId = cloudItem.getParentId();
            changed = true;
        }

        // A different storage id means the item is now backed by a real remote entry, so the
        // placeholder state is dropped at the end of the merge.
        if (this.storageId == null || !this.storageId.equals(cloudItem.getId())) {
            this.storageId = cloudItem.getId();
            placeholder = false;
            changed = true;
        }

        if (this.fileName == null || !this.fileName.equals(cloudItem.getName())) {
            this.fileName = cloudItem.getName();
            changed = true;
        }

        // A plain primitive comparison, so a size of 0 from the cloud overwrites any stored size.
        if (this.fileSize != cloudItem.getSize()) {
            this.fileSize = cloudItem.getSize();
            changed = true;
        }

        // When the cloud gives no date, the field becomes the current time without setting
        // changed. Because equals(null) is false, every later call with a null cloud date resets
        // it to the current time again.
        if (this.created == null || !this.created.equals(cloudItem.getCreated())) {
            if (cloudItem.getCreated() != null) {
                this.created = cloudItem.getCreated();
                changed = true;
            } else {
                this.created = new Date();
            }
        }

        if (this.lastModified == null || !this.lastModified.equals(cloudItem.getLastModified())) {
            if (cloudItem.getLastModified() != null) {
                this.lastModified = cloudItem.getLastModified();
                changed = true;
            } else {
                this.lastModified = new Date();
            }
        }

        // lastAccessed is taken from the cloud item's client-modified time, not from an access
        // time.
        if (this.lastAccessed == null || !this.lastAccessed.equals(cloudItem.getClientModified())) {
            if (cloudItem.getClientModified() != null) {
                this.lastAccessed = cloudItem.getClientModified();
                changed = true;
            } else {
                this.lastAccessed = new Date();
            }
        }

        EnumSet<Permission> newFileAttributes = cloudItem.getFlags();
        EnumSet<Permission> fileAttributes = AttributeFlags.fromValue(this.attributes);

        // The first pass adds every cloud flag the local set lacks.
        for (Permission flag : newFileAttributes) {
            if (!fileAttributes.contains(flag)) {
                fileAttributes.add(flag);
            }
        }

        // The second pass drops each local flag the cloud lacks, except Encrypted, Access, Offline
        // and Hidden. Example: local {Encrypted, Favorite, Directory} with cloud {Directory} keeps
        // Encrypted and Directory and drops Favorite here; Favorite is then restored below from
        // the captured value.
        for (Permission flag : fileAttributes) {
            if (!newFileAttributes.contains(flag)) {
                if (flag == Permission.Encrypted || flag == Permission.Access || flag == Permission.Offline ||
                        flag == Permission.Hidden) {
                    continue;
                }
                fileAttributes.remove(flag);
            }
        }

        // preserve placeholder unless the storage id changed
        if (placeholder) {
            fileAttributes.add(Permission.Placeholder);
        } else {
            fileAttributes.remove(Permission.Placeholder);
        }

        // preserve favorite
        if (favorite) {
            fileAttributes.add(Permission.Favorite);
        } else {
            fileAttributes.remove(Permission.Favorite);
        }

        // preserve cacheOnly
        if (cacheOnly) {
            fileAttributes.add(Permission.CacheOnly);
        } else {
            fileAttributes.remove(Permission.CacheOnly);
        }

        // Compares the encoded ints, so a change in flags alone still makes the method return
        // true.
        int newAttributes = AttributeFlags.toValue(fileAttributes);
        if (this.attributes != newAttributes) {
            this.attributes = newAttributes;
            changed = true;
        }

        return changed;
    }

    @Override
    public int hashCode() {
        // Uses only the id, consistent with equals. An item whose id is still null hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof MobileLocationItem) {
            // Two separately loaded instances with the same id count as equal, regardless of their
            // other fields.
            if (this.id.equals(((MobileLocationItem) o).id)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MobileLocationItem{");
        sb.append("id='").append(id).append('\'');
        // Prints only the location's id, not the whole MobileLocation.
        sb.append(", mobileLocation='").append(mobileLocation != null ? mobileLocation.getId() : null).append('\'');
        sb.append(", parentStorageId='").append(parentStorageId).append('\'');
        sb.append(", storageId='").append(storageId).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", displayFileSize=").append(displayFileSize);
        sb.append(", fileName='").append(fileName).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", created=").append(created);
        sb.append(", lastModified=").append(lastModified);
        sb.append(", lastAccessed=").append(lastAccessed);
        sb.append(", attributes=").append(attributes);
        sb.append(", isEncrypted=").append(isEncrypted());
        sb.append(", isOfflineAvailable=").append(isOfflineAvailable());
        sb.append(", hasAccess=").append(hasAccess());
        sb.append(", isDirectory=").append(isDirectory());
        sb.append(", isPlaceholder=").append(isPlaceholder());
        sb.append(", attributes=").append(attributes);
        sb.append(", headerString='").append(headerString).append('\'');
        sb.append(", headerHash='").append(headerHash).append('\'');
        sb.append(", fileSystemPath='").append(fileSystemPath).append('\'');
        sb.append(", uploadCachePath='").append(uploadCachePath).append('\'');
        sb.append(", downloadCachePath='").append(downloadCachePath).append('\'');
        sb.append(", presentationCachePath='").append(presentationCachePath).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean isCompleted() {
        // Returns true when a required value is missing. storageId counts only once the
        // Placeholder flag is off. Example: Placeholder off and storageId null gives true.
        // MobileLocationItemDao.removeIncomplete deletes items for which this returns true.
        if (this.mobileLocation == null || this.id == null || this.created == null || this.lastAccessed == null ||
                this.lastModified == null || (!isPlaceholder() && this.storageId == null)) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Names the tasks use for the members above.
     */

    /** The local file an upload reads (the file system path). */
    public String getSourcePath() {
        return this.fileSystemPath;
    }

    /**
     * This alias and setCachedFilePath below both write fileSystemPath, the same field that
     * setFileSystemPath sets.
     */
    public void setStorageLocalPath(String path) {
        this.fileSystemPath = path;
    }

    public void setCachedFilePath(String path) {
        this.fileSystemPath = path;
    }

    public String getUploadPath() {
        // Returns the upload cache path, which is not the same field as getSourcePath.
        return this.uploadCachePath;
    }

    public String getRemoteId() {
        return this.storageId;
    }

    /**
     * getRemoteParentId and getParentRemoteId return the same field.
     */
    public String getRemoteParentId() {
        return this.parentStorageId;
    }

    public String getParentRemoteId() {
        return this.parentStorageId;
    }

    /** The key id of an encrypted item: its stored header string. */
    public String getKeyId() {
        return this.headerString;
    }

    public long getSize() {
        // Returns the display size, not the cloud fileSize that updateFrom keeps current.
        return this.displayFileSize;
    }

    /** A dirty item exists only in the cache (see setCacheOnly). */
    public void setDirty(boolean dirty) {
        this.setCacheOnly(dirty);
    }

    /** A deleted item stays in the cache only until it is cleaned up (see setCacheOnly). */
    public void setDeleted(boolean deleted) {
        // setDeleted shares the CacheOnly bit with setDirty, so setDeleted(false) also clears a
        // dirty mark.
        this.setCacheOnly(deleted);
    }

    /** True if a required value is missing (see isCompleted). */
    public boolean isInvalid() {
        // Returns exactly what isCompleted returns.
        return this.isCompleted();
    }

    /** The local file or folder of the item (the file system path). */
    public String getLocalPath() {
        // Reads the same field as getSourcePath.
        return this.fileSystemPath;
    }
}
