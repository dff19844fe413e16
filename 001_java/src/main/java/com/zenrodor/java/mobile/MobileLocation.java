/*
 * Represents one storage location the user has added and runs file operations against it. The id,
 * order index and last-used date are stored in an OrmLite table; everything else is rebuilt at
 * runtime, either by initialize() on a row loaded through the no-argument constructor or by
 * create() for a new location. Each copy, move, remove, restore, rename or upload call builds a
 * target MobileLocationItem, wraps it in an AbstractMobileLocationTask picked by item kind and by whether the source is
 * this location, records the task in recentTasks and taskDao, and runs it on a 10-thread pool.
 * Authentication callbacks rebuild the root item, save locationInfo and publish a
 * LocationUpdateEvent. Parent, ancestor and path lookups walk parent ids through metaDataCache.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.amazon.AmazonCloudDriveStorage;
import com.zenrodor.java.amazons3.AmazonS3Authenticator;
import com.zenrodor.java.box.BoxAuthenticator;
import com.zenrodor.java.dropbox.DropboxAuthenticator;
import com.zenrodor.java.f.e.egnyte.EgnyteAuth;
import com.zenrodor.java.googledrive.GoogleDriveAuthenticator;
import com.zenrodor.java.onedrive.GraphSession;
import com.zenrodor.java.hotbox.HotboxAuthenticator;
import com.zenrodor.java.storage.provider.hubic.HubicStorage;
import com.zenrodor.java.magenta.MagentaCloudAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveBusinessAccount;
import com.zenrodor.java.onedrive2.SharePointOnlineAuthenticator;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.network.error.StratoAccount;
import com.zenrodor.java.cloud.client.SugarSyncAccount;
import com.zenrodor.java.storage.cloud.webdav.cloudme.CloudMeStorage;
import com.zenrodor.java.storage.cloud.webdav.cubby.CubbyStorage;
import com.zenrodor.java.storage.cloud.webdav.generic.WebDavStorage;
import com.zenrodor.java.cloud.providers.webdav.gmx.GmxStorage;
import com.zenrodor.java.cloud.providers.webdav.graudata.GrauDataStorage;
import com.zenrodor.java.cloud.providers.webdav.livedrive.LivedriveStorage;
import com.zenrodor.java.cloud.providers.webdav.mailbox.MailboxAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.nutstore.NutstoreAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.psmail.PsmailAuthenticator;
import com.zenrodor.java.f.e.p.smartdrive.SmartdriveAccount;
import com.zenrodor.java.f.e.p.storegate.StoregateAccount;
import com.zenrodor.java.f.e.yandex.YandexAuthenticator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.LocationUpdateEvent;
import com.zenrodor.java.location.event.bus.events.UpdateStatus;
import com.zenrodor.java.mobile.loader.ChildrenLoader;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.e.view.ViewType;
import com.zenrodor.java.task.directory.CopyDirectoryTask;
import com.zenrodor.java.task.directory.CryptDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.MoveDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.MoveDirectoryTask;
import com.zenrodor.java.task.directory.UploadDirectoryTask;
import com.zenrodor.java.e.e.error.TaskException;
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
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.e.e.task.DownloadTask;
import com.zenrodor.java.e.e.task.MoveFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.MoveTask;
import com.zenrodor.java.e.e.task.OverwriteTask;
import com.zenrodor.java.e.e.task.RenameTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.protection.SessionStateHolder;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import io.reactivex.Observable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Only the three annotated fields are columns of this table; the other fields are not stored here
 * and must be rebuilt by initialize() after OrmLite loads a row.
 */
@DatabaseTable(tableName = "Mobile_Locations")
public class MobileLocation implements AuthCallback {

    /**
     * The id column is the primary key. Its value is also reused as the id of the root item and is
     * the only thing equals() compares.
     */
    public static final String ID_COLUMN = "id";

    /**
     * Column names are kept as constants so the annotations below and any query on this table use
     * the same strings.
     */
    public static final String ORDER_INDEX_COLUMN = "order_index";
    public static final String LAST_USED_COLUMN = "last_used";

    /**
     * Holds a random UUID string assigned in the private constructor. ensureRootItem reuses it as
     * the cache key of the root item, so the location and its root share one id.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private String id;

    @DatabaseField(columnName = ORDER_INDEX_COLUMN)
    private int orderIndex;

    /**
     * DATE_STRING makes OrmLite store the date as formatted text instead of a numeric timestamp.
     */
    @DatabaseField(columnName = LAST_USED_COLUMN, dataType = DataType.DATE_STRING)
    private Date lastUsed;

    /**
     * rootItem and rootFolder stay null until ensureRootItem runs. That happens in initialize()
     * for loaded rows and only in onAuthenticationSuccess for newly created ones.
     */
    private MobileLocationItem rootItem;
    /**
     * Holds the authenticator plus the view settings, sort order, system-file flag and display
     * name. It is saved through locationDao, not through this table.
     */
    private MobileLocationInfo locationInfo;
    /**
     * Wraps the authenticator's cloud service. It is rebuilt on every ensureRootItem call, so it
     * follows the service present at that moment.
     */
    private FileServiceWrapper rootFolder;

    private MobileLocationTaskDao taskDao;
    /**
     * In-memory mirror of the task rows for this location. After loadRecentTasks it holds only
     * top-level tasks. submitTask, removeTask and clearRecents keep it in step with taskDao.
     */
    private List<AbstractMobileLocationTask> recentTasks;

    private MobileLocationInfoDao locationDao;

    /**
     * Set by initServices. Every item lookup, favorite query and child listing in this class goes
     * through this cache.
     */
    private MobileLocationItemCache metaDataCache;
    private ItemManager itemManager;
    /**
     * Every instance, including rows loaded by OrmLite, creates its own fixed pool of ten threads.
     * submitTask runs all operations on it, so at most ten tasks of one location run at once and
     * the rest queue.
     */
    private ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
    /**
     * A separate fixed pool of fifteen threads per instance, protected so subclasses and code in
     * this package can reach it.
     */
    protected ThreadPoolExecutor asyncExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(15);

    /**
     * Default Constructor for OrmLite.
     */
    protected MobileLocation() {
    }

    /**
     * Call once after OrmLite has loaded the row, because the no-argument constructor leaves every
     * runtime field null. The order matters. The DAOs come first. locationInfo must be found
     * before initServices, which reads its authenticator, so a stored MobileLocationInfo row is a
     * precondition. ensureRootItem needs the cache that initServices creates. Recent tasks load
     * last. Any SQLException from building the DAOs or loading rows is thrown to the caller.
     */
    public void initialize(SessionStateHolder sessionStateHolder) throws SQLException {
        this.taskDao = new MobileLocationTaskDao();
        this.locationDao = new MobileLocationInfoDao();
        this.recentTasks = new ArrayList<>();

        this.locationInfo = this.locationDao.findByLocation(this);
        this.initServices(sessionStateHolder);
        this.ensureRootItem();
        // Calls getAll on the fresh cache right after the root item is ensured; only its side
        // effect on the cache is used, since the result is discarded.
        this.metaDataCache.getAll();
        this.loadRecentTasks();
    }

    /**
     * Entry point for a brand-new location, as opposed to the OrmLite path of the no-argument
     * constructor plus initialize().
     */
    public static MobileLocation create(String displayName, StorageType storageType, SessionStateHolder sessionStateHolder) {
        return new MobileLocation(displayName, storageType, sessionStateHolder);
    }

    /**
     * If building a DAO fails, the error is only logged and the DAO stays null.
     * persistLocationInfo, addRecentTask, clearRecents, doRemoveTask and clear all check for null
     * and then skip persistence. No root item is built here; it appears once authentication
     * succeeds.
     */
    private MobileLocation(String displayName, StorageType storageType, SessionStateHolder sessionStateHolder) {
        try {
            this.taskDao = new MobileLocationTaskDao();
            this.locationDao = new MobileLocationInfoDao();
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location constructor", e);
        }

        this.id = UUID.randomUUID().toString();
        this.lastUsed = new Date();
        this.recentTasks = new ArrayList<>();

        // createAuthenticator throws IllegalArgumentException for a type it does not handle, so
        // the constructor, and with it create(), fails for such a type.
        this.locationInfo = new MobileLocationInfo(this, displayName, this.createAuthenticator(storageType));
        this.initServices(sessionStateHolder);
    }

    /**
     * Creates the cache and the session holder, then registers this object as the authenticator's
     * completion listener. Without that registration the AuthCallback methods below would never
     * fire for this location.
     */
    void initServices(SessionStateHolder sessionStateHolder) {
        this.metaDataCache = new MobileLocationItemCache(this);
        this.itemManager = new ItemManager(sessionStateHolder);
        this.locationInfo.getAuthenticator().setAuthCompletionListener(this);
    }

    /**
     * Looks up the root item in the cache under the location id. Only when none is cached does it
     * build one: a directory, not a placeholder, with storage id and names taken from the root
     * folder, then stored through createOrUpdate. A cached root is returned untouched, so its
     * storage id and names are not refreshed from the new rootFolder.
     */
    protected void ensureRootItem() {
        CloudOperator cloudService = this.locationInfo.getAuthenticator().getCloudService();
        this.rootFolder = new FileServiceWrapper(cloudService);

        this.rootItem = this.metaDataCache.get(this.id);
        if (this.rootItem == null) {
            this.rootItem = new MobileLocationItem(this, null);
            this.rootItem.setId(this.id);
            this.rootItem.setDirectory(true);
            this.rootItem.setStorageId(this.rootFolder.getRootId());
            this.rootItem.setDisplayName(this.rootFolder.getRootName());
            this.rootItem.setFileName(this.rootFolder.getRootName());
            this.rootItem.setPlaceholder(false);
            this.getMetaDataCache().createOrUpdate(this.rootItem);
        }
    }

    /**
     * Replaces recentTasks with every stored task of this location, then drops sub-tasks, meaning
     * those with a parent, so the list holds top-level tasks only.
     */
    private void loadRecentTasks() throws SQLException {
        this.recentTasks = this.taskDao.findByMobileLocation(this);
        // Walks backwards so that remove(i) shifts only entries already checked. With indexes 0 to
        // 4 and index 3 removed, index 4 has already been visited.
        for (int i = this.recentTasks.size() - 1; i >= 0; i--) {
            if (this.recentTasks.get(i).getParent() != null) {
                this.recentTasks.remove(i);
            }
        }
    }

    public String getId() {
        return id;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastActive) {
        this.lastUsed = lastActive;
    }

    public MobileLocationItem getRootItem() {
        return this.rootItem;
    }

    /**
     * Not stored on this object; it is worked out from the authenticator's type each time.
     */
    public StorageType getStorageType() {
        return StorageType.getStorageType(this.locationInfo.getAuthenticator());
    }

    public Authenticator2 getStorage() {
        return this.locationInfo.getAuthenticator();
    }

    public MobileLocationTaskDao getTaskDao() {
        return this.taskDao;
    }

    public MobileLocationItemCache getMetaDataCache() {
        return this.metaDataCache;
    }

    public ItemManager getItemManager() {
        return this.itemManager;
    }

    public FileServiceWrapper getRootFolder() {
        return this.rootFolder;
    }

    // The names the children loader calls the members above by.

    public MobileLocationItemCache getItemCache() {
        return getMetaDataCache();
    }

    public ItemManager getEncryptionService() {
        return getItemManager();
    }

    /**
     * Requires rootFolder, so it can be used only once ensureRootItem has run.
     */
    public AccountInfo getAccountInfo(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        return this.getRootFolder().getAccountInfo(cancelToken);
    }

    ThreadPoolExecutor getTaskExecutor() {
        return this.taskExecutor;
    }

    MobileLocationInfo getLocationInfo() {
        return this.locationInfo;
    }

    /**
     * Only asks the authenticator to log out with the given token. Any later re-login is left to
     * the authenticator and reported through the AuthCallback methods.
     */
    public void updateCredentials(CancelToken cancelToken) {
        this.locationInfo.getAuthenticator().logout(cancelToken);
    }

    /**
     * All loading, caching and sorting is done by ChildrenLoader; this method only builds it with
     * the location and the caller's options and returns its Observable.
     */
    public Observable<List<MobileLocationItem>> listChildren(MobileLocationItem parent, CacheSource cacheOption, SortOrder sortingOption, CancelToken cancelToken) {
        return new ChildrenLoader(this, parent, cacheOption, sortingOption, cancelToken).load();
    }

    /**
     * Builds the target under parent from the source's display name, display size, encryption flag
     * and directory flag. Same location: the target also gets the file name, size and header. A
     * directory copied while offline then becomes a CopyDirectoryTask; any other case becomes a
     * CopyTask. Another location: nothing more is copied, a directory becomes a CopyDirectoryFromAnotherMobileLocationTask and a
     * file a CopyFromAnotherMobileLocationTask. Sameness is decided by equals(), which compares
     * ids only.
     */
    public void copyItem(MobileLocation sourceLocation, MobileLocationItem sourceItem, MobileLocationItem parent) {
        AbstractMobileLocationTask task;
        if (sourceLocation.equals(this)) {
            // copy item inside current location
            MobileLocationItem targetItem = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), sourceItem.getDisplayName(), sourceItem.getDisplayFileSize(), sourceItem.isEncrypted(), sourceItem.isDirectory());
            targetItem.setFileName(sourceItem.getFileName());
            targetItem.setFileSize(sourceItem.getFileSize());
            targetItem.setHeader(sourceItem.getHeaderString(), sourceItem.getHeaderHash());

            // Example: a directory copied while AppInfo reports no desktop fails this test and
            // falls to a plain CopyTask.
            if (sourceItem.isDirectory() && AppInfo.isDesktop()) {
                task = new CopyDirectoryTask(sourceItem, targetItem);
            } else {
                task = new CopyTask(sourceItem, targetItem);
            }
            this.submitTask(task);
        } else {
            // copy item from another location
            MobileLocationItem targetItem = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), sourceItem.getDisplayName(), sourceItem.getDisplayFileSize(), sourceItem.isEncrypted(), sourceItem.isDirectory());

            if (sourceItem.isDirectory()) {
                task = new CopyDirectoryFromAnotherMobileLocationTask(sourceItem, targetItem);
            } else {
                task = new CopyFromAnotherMobileLocationTask(sourceItem, targetItem);
            }
            this.submitTask(task);
        }
    }

    /**
     * Submits one task per item in list order. They run concurrently on the pool, so they may
     * finish in any order.
     */
    public void copy(MobileLocation sourceLocation, List<MobileLocationItem> sourceItems, MobileLocationItem parent) {
        for (MobileLocationItem sourceItem : sourceItems) {
            this.copyItem(sourceLocation, sourceItem, parent);
        }
    }

    /**
     * A new folder starts with display size 0 and the directory flag set. Only its encryption
     * comes from the caller.
     */
    public void createDirectory(MobileLocationItem parent, String displayName, boolean encrypted) {
        MobileLocationItem directoryItem = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), displayName, 0l, encrypted, true);

        CreateNewFolderTask task = new CreateNewFolderTask(directoryItem);
        this.submitTask(task);
    }

    /**
     * The target keeps the item's parent, name, size and directory flag but has encryption forced
     * to false. Directories get a CryptDirectoryTask and files a CryptTask that works from the
     * item toward that target.
     */
    public void removeItem(MobileLocationItem item) {
        MobileLocationItem targetItem = new MobileLocationItem(this, item.getParentStorageId(), item.getParentId(), item.getDisplayName(), item.getDisplayFileSize(), false, item.isDirectory());

        AbstractMobileLocationTask task;
        if (item.isDirectory()) {
            task = new CryptDirectoryTask(item, targetItem);
        } else {
            task = new CryptTask(item, targetItem);
        }
        this.submitTask(task);
    }

    public void removeItems(List<MobileLocationItem> items) {
        for (MobileLocationItem item : items) {
            this.removeItem(item);
        }
    }

    /**
     * Mirror of removeItem. The same task types are used, but the target's encryption flag is
     * forced to true.
     */
    public void restoreItem(MobileLocationItem item) {
        MobileLocationItem targetItem = new MobileLocationItem(this, item.getParentStorageId(), item.getParentId(), item.getDisplayName(), item.getDisplayFileSize(), true, item.isDirectory());

        AbstractMobileLocationTask task;
        if (item.isDirectory()) {
            task = new CryptDirectoryTask(item, targetItem);
        } else {
            task = new CryptTask(item, targetItem);
        }
        this.submitTask(task);
    }

    public void restoreItems(List<MobileLocationItem> items) {
        for (MobileLocationItem item : items) {
            this.restoreItem(item);
        }
    }

    /**
     * Unlike removeItem, no target item is built: a single DeleteTask is given only the item.
     */
    public void deleteItem(MobileLocationItem item) {
        DeleteTask task = new DeleteTask(item);
        this.submitTask(task);
    }

    public void deleteItems(List<MobileLocationItem> items) {
        for (MobileLocationItem item : items) {
            this.deleteItem(item);
        }
    }

    /**
     * Submits a DownloadTask built from the item alone.
     */
    public void purgeItem(MobileLocationItem item) {
        DownloadTask task = new DownloadTask(item);
        this.submitTask(task);
    }

    /**
     * Directories get a DownloadDirectoryToTask and files a DownloadFileTask, each given newName
     * as its second argument.
     */
    public void renameItem(MobileLocationItem item, String newName) {
        AbstractMobileLocationTask task;
        if (item.isDirectory()) {
            task = new DownloadDirectoryToTask(item, newName);
        } else {
            task = new DownloadFileTask(item, newName);
        }
        this.submitTask(task);
    }

    /**
     * Every item in the list gets the same newName.
     */
    public void renameItems(List<MobileLocationItem> items, String newName) {
        for (MobileLocationItem item : items) {
            this.renameItem(item, newName);
        }
    }

    /**
     * The target is always built first from the source's display name, size, encryption and
     * directory flags under the new parent. Within this location it also copies file name, size
     * and header, and chooses MoveDirectoryTask only for an offline directory and MoveTask
     * otherwise. From another location the target gets nothing more, and the task type depends
     * only on whether the source is a directory.
     */
    public void moveItem(MobileLocation sourceLocation, MobileLocationItem sourceItem, MobileLocationItem parent) {
        MobileLocationItem targetItem = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), sourceItem.getDisplayName(), sourceItem.getDisplayFileSize(), sourceItem.isEncrypted(), sourceItem.isDirectory());

        AbstractMobileLocationTask task;
        if (sourceLocation.equals(this)) {
            // move item inside current location
            targetItem.setFileName(sourceItem.getFileName());
            targetItem.setFileSize(sourceItem.getFileSize());
            targetItem.setHeader(sourceItem.getHeaderString(), sourceItem.getHeaderHash());

            if (sourceItem.isDirectory() && AppInfo.isDesktop()) {
                task = new MoveDirectoryTask(sourceItem, targetItem);

            } else {
                task = new MoveTask(sourceItem, targetItem);
            }
        } else {
            // move item from another location
            if (sourceItem.isDirectory()) {
                task = new MoveDirectoryFromAnotherMobileLocationTask(sourceItem, targetItem);
            } else {
                task = new MoveFromAnotherMobileLocationTask(sourceItem, targetItem);
            }
        }
        this.submitTask(task);
    }

    /**
     * One moveItem call per source item; the tasks are submitted in list order but run
     * concurrently.
     */
    public void move(MobileLocation sourceLocation, List<MobileLocationItem> sourceItems, MobileLocationItem parent) {
        for (MobileLocationItem sourceItem : sourceItems) {
            this.moveItem(sourceLocation, sourceItem, parent);
        }
    }

    /**
     * Builds a sibling target under the same parent with the new display name and the old display
     * and real sizes. RenameTask then pairs the old and the new item.
     */
    public void renameFile(MobileLocationItem item, String newName) {
        MobileLocationItem targetItem = new MobileLocationItem(this, item.getParentStorageId(), item.getParentId(), newName, item.getDisplayFileSize(), item.isEncrypted(), item.isDirectory());
        targetItem.setFileSize(item.getFileSize());

        RenameTask task = new RenameTask(item, targetItem);
        this.submitTask(task);
    }

    /**
     * Reads the local file at path once, for both its length and its directory flag. The path is
     * stored on the item so the task can read the source. A directory path submits a
     * UploadDirectoryTask; anything else submits an UploadTask.
     */
    public void createFile(MobileLocationItem parent, String displayName, String path, boolean encrypted) {
        LocalFile file = LocalFile.fromPath(path);
        MobileLocationItem item = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), displayName, file.length(), encrypted, file.isDirectory());
        item.setFileSystemPath(path);

        AbstractMobileLocationTask task;
        if (file.isDirectory()) {
            task = new UploadDirectoryTask(item);
        } else {
            task = new UploadTask(item);
        }
        this.submitTask(task);
    }

    /**
     * In each pair, member 1 is the display name and member 2 the local path. Every file shares
     * the one parent and encryption flag.
     */
    public void createFiles(final MobileLocationItem parent, final List<Member<String, String>> displayNamePathTuples, boolean encrypted) {
        for (Member<String, String> pair : displayNamePathTuples) {
            String displayName = pair.getMember1();
            String path = pair.getMember2();
            this.createFile(parent, displayName, path, encrypted);
        }
    }

    /**
     * Changes the passed item in place, setting its local path and displayed size from the file.
     * It does this even for a directory, but only a non-directory item gets an OverwriteTask.
     */
    public void updateFileName(MobileLocationItem item, String path) {
        LocalFile file = LocalFile.fromPath(path);
        item.setFileSystemPath(path);
        item.setDisplayFileSize(file.length());

        if (!item.isDirectory()) {
            OverwriteTask task = new OverwriteTask(item);
            this.submitTask(task);
        }
    }

    /**
     * The task is recorded in recentTasks and saved before it is queued, so it appears in the
     * recents even while waiting for a free thread. addRecentTask cannot stop submission: a task
     * that is already cancelled is dropped from the recents but still handed to the pool.
     */
    public void submitTask(AbstractMobileLocationTask task) {
        this.addRecentTask(task);
        // The Runnable captures the effectively final parameter. The work happens on a pool
        // thread, so this method returns before the task has started.
        this.taskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * Runs a sub-task of a folder task on the pool. Unlike submitTask it does not record the task
     * in the recents: its parent stands for it there.
     */
    public void queueTask(AbstractMobileLocationTask task) {
        this.taskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /** The folder download's name for queueTask. */
    public void addTask(AbstractMobileLocationTask task) {
        this.queueTask(task);
    }

    /** The folder upload's name for containsName. */
    public boolean hasChild(MobileLocationItem parent, RemoteFolder newFolder) {
        return this.containsName(parent, newFolder);
    }

    /** The folder upload's name for makeUniqueName: a free name for a new folder under parent. */
    public RemoteFolder createFolder(MobileLocationItem parent, RemoteFolder newFolder, CancelToken cancelToken) throws CancelledException {
        return this.makeUniqueName(parent, newFolder, cancelToken);
    }

    /** The folder upload's name for refreshMetaData: the cached item of that file name in that folder. */
    public MobileLocationItem resolveItem(String fileName, String parentStorageId, CancelToken cancelToken) throws CancelledException {
        return this.refreshMetaData(fileName, parentStorageId, cancelToken);
    }

    /**
     * Checks only the children in the local metadata cache, not a fresh remote listing. It
     * compares display names with exact, case-sensitive equals.
     */
    public boolean containsName(MobileLocationItem parent, RemoteFolder newFolder) {
        List<MobileLocationItem> children = this.metaDataCache.getChildren(parent);
        for (MobileLocationItem item : children) {
            if (item.getDisplayName().equals(newFolder.getDisplayName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the input unchanged when its name is free. A name ending in a number in parentheses
     * is bumped once; for example "Report(2)" becomes "Report(3)" as a new RemoteFolder, without
     * checking that the new name is free. Any other name is tried with suffixes "(1)", "(2)" and
     * so on, each on a fresh copy, and the first free one is added to newFolder itself, so the
     * argument is changed. A number too large for an int makes parseInt throw
     * NumberFormatException.
     */
    public RemoteFolder makeUniqueName(MobileLocationItem parent, RemoteFolder newFolder, CancelToken cancelToken) throws CancelledException {
        if (!this.containsName(parent, newFolder)) {
            return newFolder;
        } else {

            // Requires at least one character before the parentheses and the closing parenthesis
            // at the very end. So "(3)" alone and "a(3).txt" do not match and take the suffix loop
            // instead.
            String pattern = ".+\\([0-9]+\\)";
            if (newFolder.getDisplayName().matches(pattern)) {
                // Keeps everything up to and including the last "(". For "Report(2)" that is
                // "Report(", and the next line takes the text between that parenthesis and the
                // final character, here "2".
                String displayPart = newFolder.getDisplayName().substring(0, newFolder.getDisplayName().lastIndexOf("(") + 1);
                String position = newFolder.getDisplayName().substring(newFolder.getDisplayName().lastIndexOf("(") + 1, newFolder.getDisplayName().length() - 1);
                int index = Integer.parseInt(position);

                // continue with the next index
                index++;
                String fileName = displayPart + index + ")";

                return new RemoteFolder(fileName, newFolder.isDirectory());
            } else {
                // check for free names starting with index 1
                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    RemoteFolder testFile = new RemoteFolder(newFolder.getDisplayName(), newFolder.isDirectory());
                    testFile.addSuffix("(" + String.valueOf(i) + ")");

                    if (!this.containsName(parent, testFile)) {
                        newFolder.addSuffix("(" + String.valueOf(i) + ")");
                        return newFolder;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Calls the root folder's findFileByName with the parent id and file name, then looks up the
     * cached item under the storage id that comes back. Network and storage errors are logged and
     * give null, as does an id not found in the cache. CancelledException reaches the caller.
     */
    public MobileLocationItem refreshMetaData(String parentId, String fileName, CancelToken cancelToken) throws CancelledException {
        try {
            StorageItem apiItem = this.getRootFolder().findFileByName(parentId, fileName, cancelToken);
            return this.getMetaDataCache().getWithStorageId(apiItem.getId());
        } catch (NetworkException e) {
            Logger.getMobileLocation().errorWithException("mobile-location refresh-meta-data | http-client", e);
        } catch (StorageException e) {
            Logger.getMobileLocation().errorWithException("mobile-location refresh-meta-data | storage-api", e);
        }
        return null;
    }

    /**
     * Returns null for an item with no parent id, such as the root, and also when the parent is
     * not in the cache.
     */
    public MobileLocationItem getParentItem(MobileLocationItem item) {
        String parentId = item.getParentId();
        if (parentId != null) {
            return this.metaDataCache.get(parentId);
        }
        return null;
    }

    /**
     * Collects ancestors nearest first by following parent ids through the cache. It stops at a
     * null parent id or at the first id missing from the cache, so a gap cuts the chain short.
     * Example: c under b under root a gives [b, a].
     */
    public List<MobileLocationItem> getAncestors(MobileLocationItem item) {
        String id = item.getParentId();
        List<MobileLocationItem> parents = new ArrayList<>();

        MobileLocationItem parent;
        while (id != null && (parent = this.metaDataCache.get(id)) != null) {
            parents.add(parent);
            id = parent.getParentId();
        }
        return parents;
    }

    /**
     * Puts the item in front of its ancestors and joins their display names from the farthest
     * ancestor down. Example: [c, b, a] gives "a" + separator + "b" + separator + "c". An item
     * with no cached ancestors yields just its own name.
     */
    public String getFullPath(MobileLocationItem item) {
        List<MobileLocationItem> parents = this.getAncestors(item);
        parents.add(0, item);

        String path = parents.get(parents.size() - 1).getDisplayName();
        for (int i = parents.size() - 2; i >= 0; i--) {
            path += File.separator + parents.get(i).getDisplayName();
        }
        return path;
    }

    public MobileLocationItem getItemById(String id) {
        return this.metaDataCache.get(id);
    }

    /**
     * The favorite flag is set on the passed object and written at once through the cache.
     */
    public void flagItem(MobileLocationItem item) {
        item.setFavorite(true);
        this.getMetaDataCache().createOrUpdate(item);
    }

    public void unflagItem(MobileLocationItem item) {
        item.setFavorite(false);
        this.getMetaDataCache().createOrUpdate(item);
    }

    /**
     * Despite the name, it returns only the cached items marked as favorites through flagItem.
     */
    public List<MobileLocationItem> getAllItems() {
        return this.getMetaDataCache().getFavoriteItems();
    }

    /**
     * The name the window uses for getAllItems: the favorites.
     */
    public List<MobileLocationItem> getFavorites() {
        return getAllItems();
    }

    public ViewType getViewType() {
        return this.locationInfo.getViewType();
    }

    /**
     * Each of these setters saves locationInfo at once. If locationDao is null the change stays in
     * memory only.
     */
    public void setViewType(ViewType viewType) {
        this.locationInfo.setViewType(viewType);
        this.persistLocationInfo();
    }

    public SortOrder getSortingType() {
        return this.locationInfo.getSortingType();
    }

    /**
     * The name the walkers use for getSortingType: the order listChildren lists in.
     */
    public SortOrder getListingOptions() {
        return getSortingType();
    }

    public void setSortingType(SortOrder sortingType) {
        this.locationInfo.setSortingType(sortingType);
        this.persistLocationInfo();
    }

    public boolean isHideSystemFiles() {
        return this.locationInfo.isHideSystemFiles();
    }

    public boolean hidesDotFiles() {
        return isHideSystemFiles();
    }

    public void setHideSystemFiles(boolean hideSystemFiles) {
        this.locationInfo.setHideSystemFiles(hideSystemFiles);
        this.persistLocationInfo();
    }

    public String getDisplayName() {
        return this.locationInfo.getDisplayName();
    }

    public void setDisplayName(String displayName) {
        this.locationInfo.setDisplayName(displayName);
        this.persistLocationInfo();
    }

    /**
     * Delegates to rootFolder, so it requires ensureRootItem to have run.
     */
    public boolean isAllowed(Capability method) {
        return this.rootFolder.isAllowed(method);
    }

    /**
     * A null item, or an item whose parent is not cached, passes null to isTopLevel, which can
     * then return true.
     */
    public boolean isRootChild(MobileLocationItem item) {
        MobileLocationItem parent = null;
        if (item != null) {
            parent = this.getParentItem(item);
        }
        return this.isTopLevel(parent);
    }

    /**
     * True only when the item is null or has no cached ancestors, and the storage lacks
     * FULL_TOPLEVEL_ACCESS. For a storage that has that capability it is always false. Example:
     * root with no ancestors and the capability missing gives true.
     */
    public boolean isTopLevel(MobileLocationItem item) {
        if (item == null || this.getAncestors(item).size() <= 0) {
            if (!this.rootFolder.isAllowed(Capability.FULL_TOPLEVEL_ACCESS)) {
                return true;
            }
        }
        return false;
    }

    /////////////////////// AuthCallback
    @Override
    public void onAuthenticationSuccess() {
        // Runs ensureRootItem first so rootFolder wraps the authenticated service before anything
        // else uses it. lastUsed is changed only in memory here, because persistLocationInfo saves
        // locationInfo and not this table row. Listeners are told asynchronously with SUCCEEDED.
        this.ensureRootItem();
        this.persistLocationInfo();
        this.setLastUsed(new Date());
        MobileLocationEventBus.getBus().publishAsync(new LocationUpdateEvent(this, UpdateStatus.SUCCEEDED));
    }

    @Override
    public void onAuthenticationFailure() {
        // A failed login still saves locationInfo and publishes REFRESHED rather than a failure
        // status.
        this.persistLocationInfo();
        MobileLocationEventBus.getBus().publishAsync(new LocationUpdateEvent(this, UpdateStatus.REFRESHED));
    }

    @Override
    public void onAuthenticationCancel() {
        // A cancelled login changes nothing; it only publishes CANCELLED.
        MobileLocationEventBus.getBus().publishAsync(new LocationUpdateEvent(this, UpdateStatus.CANCELLED));
    }

    @Override
    public void onError(Exception ex) {
        // The exception is passed to subscribers inside the event instead of being thrown or
        // logged here.
        MobileLocationEventBus.getBus().publishAsync(new LocationUpdateEvent(this, ex));
    }

    ///////////////////////

    /**
     * Returns a backend authenticator for the given type.
     *
     * @param storageType for which a backend authenticator object is to be returned.
     * @return backend authenticator object for the given type.
     */
    Authenticator2 createAuthenticator(StorageType storageType) {
        // Returns one authenticator for each known storage type. LOCAL comes from
        // ServiceFacade.getLocal() instead of being constructed here. The four Graph types share
        // one class and differ only by the type passed in. Any other value throws
        // IllegalArgumentException.
        switch (storageType) {
            case BOX:
                return new BoxAuthenticator();

            case CLOUDME:
                return new CloudMeStorage();

            case CUBBY:
                return new CubbyStorage();

            case DROPBOX:
                return new DropboxAuthenticator();

            case EGNYTE:
                return new EgnyteAuth();

            case GOOGLEDRIVE:
                return new GoogleDriveAuthenticator();

            case GMX:
                return new GmxStorage();

            case GRAUDATA:
                return new GrauDataStorage();

            case STRATO:
                return new StratoAccount();

            case LIVEDRIVE:
                return new LivedriveStorage();

            case LOCAL:
                return ServiceFacade.getLocal();

            case ONEDRIVE:
                return new OneDriveAuthenticator();

            case ONEDRIVE_BUSINESS:
                return new OneDriveBusinessAccount();

            case SHAREPOINT_ONLINE:
                return new SharePointOnlineAuthenticator();

            case GRAPH:
                return new GraphSession(StorageType.GRAPH);

            case GRAPH_DE:
                return new GraphSession(StorageType.GRAPH_DE);

            case GRAPH_SHAREPOINT:
                return new GraphSession(StorageType.GRAPH_SHAREPOINT);

            case GRAPH_SHAREPOINT_DE:
                return new GraphSession(StorageType.GRAPH_SHAREPOINT_DE);

            case SUGARSYNC:
                return new SugarSyncAccount();

            case AMAZONCLOUDDRIVE:
                return new AmazonCloudDriveStorage();

            case AMAZONS3:
                return new AmazonS3Authenticator();

            case MAGENTACLOUD:
                return new MagentaCloudAuthenticator();

            case WEBDAV:
                return new WebDavStorage();

            case SMARTDRIVE:
                return new SmartdriveAccount();

            case YANDEX:
                return new YandexAuthenticator();

            case ORANGE:
                return new OrangeStorage();

            case MAILBOX:
                return new MailboxAuthenticator();

            case STOREGATE:
                return new StoregateAccount();

            case PSMAIL:
                return new PsmailAuthenticator();

            case HUBIC:
                return new HubicStorage();

            case HOTBOX:
                return new HotboxAuthenticator();

            case NUTSTORE:
                return new NutstoreAuthenticator();

            default:
                throw new IllegalArgumentException("Storage not found: " + storageType);
        }
    }

    /**
     * Does nothing when locationDao is null. A failing save is logged and not thrown, so callers
     * cannot tell whether it worked.
     */
    void persistLocationInfo() {
        if (this.locationDao != null) {
            try {
                this.locationDao.save(this.locationInfo);
            } catch (SQLException e) {
                Logger.getMobileLocation().errorWithException("mobile-location create-or-update-mobile-location-info", e);
            }
        }
    }

    /**
     * Deletes this location's task rows and info rows, then empties the cache and the recents. The
     * in-memory clearing happens even when a delete throws, because the catch only logs.
     * metaDataCache must already exist, meaning initServices has run.
     */
    void clear() {
        try {
            if (this.taskDao != null) {
                this.taskDao.deleteByMobileLocation(this);
            }
            if (this.locationDao != null) {
                this.locationDao.deleteByLocation(this);
            }
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location clear", e);
        }
        this.metaDataCache.clear();
        this.recentTasks.clear();

        this.taskExecutor.shutdown();
        this.asyncExecutor.shutdown();
    }

    /**
     * Returns the live list, so a caller's change alters this location's state directly.
     */
    public List<AbstractMobileLocationTask> getRecentTasks() {
        return this.recentTasks;
    }

    /**
     * Loops over a copy because removeTask changes recentTasks. removeTask already cancels the
     * task, deletes its row and drops it from the list; the delete and remove after it repeat that
     * work. Nothing happens while taskDao is null, and the first SQLException ends the loop with
     * later matches left in place.
     */
    public void clearRecents(Predicate<AbstractMobileLocationTask> filter) {
        try {
            if (this.taskDao != null) {
                List<AbstractMobileLocationTask> recentsClone = new ArrayList<>(this.recentTasks);
                for (AbstractMobileLocationTask recent : recentsClone) {
                    if (filter.test(recent)) {
                        this.removeTask(recent);

                        this.taskDao.delete(recent);
                        this.recentTasks.remove(recent);
                    }
                }
            }
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location clear-recents", e);
        }
    }

    /**
     * The list gets no duplicates, since contains uses the task's equals, yet the task is saved on
     * every call, including when it is already listed.
     */
    public void addRecentTask(AbstractMobileLocationTask task) {
        // cancelled tasks are removed instead of being stored
        if (task.isCancelled()) {
            this.removeTask(task);
            return;
        }
        if (!this.recentTasks.contains(task)) {
            this.recentTasks.add(task);
        }
        if (this.taskDao != null) {
            try {
                this.taskDao.save(task);
            } catch (SQLException e) {
                Logger.getMobileLocation().errorWithException("mobile-location create-or-update-task", e);
            }
        }
    }

    /**
     * Attaches to the item every idle or running task that works on it, from two sources: the
     * recents in memory, then rows taskDao reports as active for the item. For a composite task it
     * also takes out of the list any sub-steps added earlier, so only the outer task is attached
     * for them.
     */
    void addRunningTasks(MobileLocationItem mobileItem) {
        List<AbstractMobileLocationTask> ignore = new ArrayList<>();

        AbstractMobileLocationTask task;
        for (AbstractMobileLocationTask recentTask : this.recentTasks) {
            task = recentTask;
            if (task.isIdle() || task.isRunning()) {

                // find tasks that manipulate passed item
                DOWNLOAD_TASK:
                {
                    if (task instanceof ApiDownloadTask) {
                        if (((ApiDownloadTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof ApiOverwriteTask) {
                        if (((ApiOverwriteTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof ApiToFileSystemTask) {
                        if (((ApiToFileSystemTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof ApiUploadTask) {
                        if (((ApiUploadTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CopyTask) {
                        if (((CopyTask) task).getFirstItem().equals(mobileItem) || ((CopyTask) task).getSecondItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CopyDirectoryTask) {
                        if (((CopyDirectoryTask) task).getSourceItem().equals(mobileItem) || ((CopyDirectoryTask) task).getTargetItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CreateNewFolderTask) {
                        if (((CreateNewFolderTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof DeleteTask) {
                        if (((DeleteTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof FilesystemToApiTask) {
                        if (((FilesystemToApiTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof MoveTask) {
                        if (((MoveTask) task).getFirstItem().equals(mobileItem) || ((MoveTask) task).getSecondItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof MoveDirectoryTask) {
                        if (((MoveDirectoryTask) task).getSourceItem().equals(mobileItem) || ((MoveDirectoryTask) task).getTargetItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof RenameTask) {
                        if (((RenameTask) task).getFirstItem().equals(mobileItem) || ((RenameTask) task).getSecondItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof DownloadTask) {
                        if (((DownloadTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            // Example: if the transfer step of this DownloadTask was collected
                            // earlier in the loop, it is removed here, leaving the DownloadTask
                            // alone to stand for both.
                            ignore.remove(((DownloadTask) task).getTransferTask());
                            ignore.remove(((DownloadTask) task).getDecryptTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof DownloadDirectoryTask) {
                        if (((DownloadDirectoryTask) task).getRootItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof DownloadFileTask) {
                        if (((DownloadFileTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((DownloadFileTask) task).getTransferTask());
                            ignore.remove(((DownloadFileTask) task).getDecryptTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof DownloadDirectoryToTask) {
                        if (((DownloadDirectoryToTask) task).getItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof OverwriteTask) {
                        if (((OverwriteTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((OverwriteTask) task).getCopyStep());
                            ignore.remove(((OverwriteTask) task).getMoveStep());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof UploadTask) {
                        if (((UploadTask) task).getMobileLocationItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((UploadTask) task).getEncryptTask());
                            ignore.remove(((UploadTask) task).getUploadTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof UploadDirectoryTask) {
                        if (((UploadDirectoryTask) task).getItem().equals(mobileItem)) {
                            ignore.add(task);
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CopyFromAnotherMobileLocationTask) {
                        if (((CopyFromAnotherMobileLocationTask) task).getFirstItem().equals(mobileItem) || ((CopyFromAnotherMobileLocationTask) task).getSecondItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((CopyFromAnotherMobileLocationTask) task).getSourceTask());
                            ignore.remove(((CopyFromAnotherMobileLocationTask) task).getTargetTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CopyDirectoryFromAnotherMobileLocationTask) {
                        if (((CopyDirectoryFromAnotherMobileLocationTask) task).getSourceItem().equals(mobileItem) || ((CopyDirectoryFromAnotherMobileLocationTask) task).getTargetItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((CopyDirectoryFromAnotherMobileLocationTask) task).getFirstSubTask());
                            ignore.remove(((CopyDirectoryFromAnotherMobileLocationTask) task).getSecondSubTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CryptTask) {
                        if (((CryptTask) task).getFirstItem().equals(mobileItem) || ((CryptTask) task).getSecondItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((CryptTask) task).getDownloadTask());
                            ignore.remove(((CryptTask) task).getUploadTask());
                            ignore.remove(((CryptTask) task).getDeleteTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof CryptDirectoryTask) {
                        if (((CryptDirectoryTask) task).getSourceItem().equals(mobileItem) || ((CryptDirectoryTask) task).getTargetItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((CryptDirectoryTask) task).getFirstSubTask());
                            ignore.remove(((CryptDirectoryTask) task).getSecondSubTask());
                            ignore.remove(((CryptDirectoryTask) task).getDeleteTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof MoveFromAnotherMobileLocationTask) {
                        if (((MoveFromAnotherMobileLocationTask) task).getFirstItem().equals(mobileItem) || ((MoveFromAnotherMobileLocationTask) task).getSecondItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((MoveFromAnotherMobileLocationTask) task).getSourceTask());
                            ignore.remove(((MoveFromAnotherMobileLocationTask) task).getTargetTask());
                            break DOWNLOAD_TASK;
                        }
                    }

                    if (task instanceof MoveDirectoryFromAnotherMobileLocationTask) {
                        if (((MoveDirectoryFromAnotherMobileLocationTask) task).getSourceItem().equals(mobileItem) || ((MoveDirectoryFromAnotherMobileLocationTask) task).getTargetItem().equals(mobileItem)) {
                            ignore.add(task);
                            ignore.remove(((MoveDirectoryFromAnotherMobileLocationTask) task).getFirstSubTask());
                            ignore.remove(((MoveDirectoryFromAnotherMobileLocationTask) task).getSecondSubTask());
                            break DOWNLOAD_TASK;
                        }
                    }
                }
            }
        }

        // Failures to attach are logged one by one, so the other tasks are still attached.
        for (AbstractMobileLocationTask actualTask : ignore) {
            try {
                mobileItem.addRunningTask(actualTask);
            } catch (TaskException e) {
                Logger.getMobileLocation().errorWithException("mobile-location add-running-tasks", e);
            }
        }

        // Stored tasks are looked up as well. The recents in memory may not hold every active task
        // for this item, for example sub-tasks, which loadRecentTasks drops.
        if (this.taskDao != null) {
            try {
                List<AbstractMobileLocationTask> tasks = this.taskDao.findActiveByItem(mobileItem);
                for (AbstractMobileLocationTask loadedTask : tasks) {
                    // Only top-level tasks that are still idle or running are attached from
                    // storage, matching what the in-memory scan keeps.
                    if (loadedTask.getParent() == null && (loadedTask.isIdle() || loadedTask.isRunning())) {
                        try {
                            mobileItem.addRunningTask(loadedTask);
                        } catch (TaskException taskEx) {
                            Logger.getMobileLocation().errorWithException("mobile-location add-running-tasks", taskEx);
                        }
                    }
                }
            } catch (SQLException e) {
                Logger.getMobileLocation().errorWithException("mobile-location add-running-tasks", e);
            }
        }
    }

    /**
     * Cancels and drops the task, then checks which contract it implements, in the order item
     * holder, directory task, item pair, cryptable. Only the first match is handled. For each item
     * in that task that is still a placeholder, all of the item's running tasks are cancelled and
     * dropped, and the item is removed from the cache. Items that are not placeholders are left
     * alone.
     */
    public void removeTask(AbstractMobileLocationTask task) {
        this.doRemoveTask(task);

        if (task instanceof MobileLocationItemHolder) {
            MobileLocationItem mobileItem = ((MobileLocationItemHolder) task).getMobileLocationItem();
            if (mobileItem.isPlaceholder()) {
                List<AbstractMobileLocationTask> runningTasks = runningTasksOf(mobileItem);
                for (AbstractMobileLocationTask runningTask : runningTasks) {
                    this.doRemoveTask(runningTask);
                }
                this.metaDataCache.remove(mobileItem, false);
            }

        } else if (task instanceof DirectoryTask) {
            MobileLocationItem mobileItem = ((DirectoryTask) task).getItem();
            if (mobileItem.isPlaceholder()) {
                List<AbstractMobileLocationTask> runningTasks = runningTasksOf(mobileItem);
                for (AbstractMobileLocationTask runningTask : runningTasks) {
                    this.doRemoveTask(runningTask);
                }
                this.metaDataCache.remove(mobileItem, false);
            }
        } else if (task instanceof ItemPairTask) {
            MobileLocationItem firstItem = ((ItemPairTask) task).getFirstItem();
            MobileLocationItem secondItem = ((ItemPairTask) task).getSecondItem();

            if (firstItem.isPlaceholder()) {
                List<AbstractMobileLocationTask> runningTasks = runningTasksOf(firstItem);
                for (AbstractMobileLocationTask runningTask : runningTasks) {
                    this.doRemoveTask(runningTask);
                }
                this.metaDataCache.remove(firstItem, false);
            }

            if (secondItem.isPlaceholder()) {
                List<AbstractMobileLocationTask> runningTasks = runningTasksOf(secondItem);
                for (AbstractMobileLocationTask runningTask : runningTasks) {
                    this.doRemoveTask(runningTask);
                }
                this.metaDataCache.remove(secondItem, false);
            }

        } else if (task instanceof SourceTargetTask) {
            MobileLocationItem sourceItem = ((SourceTargetTask) task).getSourceItem();
            MobileLocationItem targetItem = ((SourceTargetTask) task).getTargetItem();

            if (sourceItem.isPlaceholder()) {
                List<AbstractMobileLocationTask> runningTasks = runningTasksOf(sourceItem);
                for (AbstractMobileLocationTask runningTask : runningTasks) {
                    this.doRemoveTask(runningTask);
                }
                this.metaDataCache.remove(sourceItem, false);
            }

            if (targetItem.isPlaceholder()) {
                List<AbstractMobileLocationTask> runningTasks = runningTasksOf(targetItem);
                for (AbstractMobileLocationTask runningTask : runningTasks) {
                    this.doRemoveTask(runningTask);
                }
                this.metaDataCache.remove(targetItem, false);
            }
        }
    }

    /**
     * The item cache's form of removeTask: an item holds its running tasks as Task, and each of
     * them is an AbstractMobileLocationTask.
     */
    public void removeTask(Task task) {
        this.removeTask((AbstractMobileLocationTask) task);
    }

    /**
     * Only idle or running tasks are cancelled; a finished task is just forgotten. It is removed
     * from recentTasks and its row deleted, with an SQL failure logged.
     */
    /**
     * The item's running tasks as a list copy (the item keeps them in a set), so removing them
     * does not change the collection being walked.
     */
    private static List<AbstractMobileLocationTask> runningTasksOf(MobileLocationItem item) {
        List<AbstractMobileLocationTask> tasks = new ArrayList<>();
        for (Task task : item.getRunningTasks()) {
            if (task instanceof AbstractMobileLocationTask) {
                tasks.add((AbstractMobileLocationTask) task);
            }
        }
        return tasks;
    }

    private void doRemoveTask(AbstractMobileLocationTask task) {
        if (task.isIdle() || task.isRunning()) {
            task.cancel();
        }

        this.recentTasks.remove(task);
        if (this.taskDao != null) {
            try {
                this.taskDao.delete(task);
            } catch (SQLException e) {
                Logger.getMobileLocation().errorWithException("mobile-location do-remove-task", e);
            }
        }
    }

    /**
     * Two locations are equal when their ids match. copyItem and moveItem rely on this to tell a
     * same-location operation from a cross-location one.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof MobileLocation) {
            if (this.id.equals(((MobileLocation) o).id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
