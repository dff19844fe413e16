/*
 * Represents one linked storage account as a database row that holds only an id, an order index
 * and a last-used date; all other state is rebuilt in memory. That state is a location info record
 * loaded from its own table, an item cache, a crypto helper and a cloud facade. A location is made
 * either by create, which builds a fresh authenticator for a storage type, or by ORMLite through
 * the no-argument constructor followed by initialize, which loads the info, root folder, cached
 * tree and saved top-level tasks. Copy, move, rename, upload, delete and similar operations build
 * a target item and wrap it in a task that startTask records and runs on a ten-thread pool, while
 * folder listings run on a separate fifteen-thread pool. The object also listens to its
 * authenticator and turns each callback into a location event on the event bus, and clear deletes
 * the stored rows, empties the caches and shuts both pools down.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.callback.AuthenticationListener;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.storage.provider.amazon.AmazonAuthenticator;
import com.zenrodor.java.amazons3.AmazonS3Storage;
import com.zenrodor.java.box.auth.BoxAuthentication;
import com.zenrodor.java.storage.services.dropbox.DropboxAuthenticator;
import com.zenrodor.java.egnyte.EgnyteAuthenticator;
import com.zenrodor.java.drive.GoogleDriveStorage;
import com.zenrodor.java.cloud.services.hidrive.HiDriveAuthenticator;
import com.zenrodor.java.f.e.hubic.HubicAuthenticator;
import com.zenrodor.java.provider.magentacloud.MagentaCloudAuthenticator;
import com.zenrodor.java.f.onedrive.OneDriveBusinessAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.sugarsync.SugarSyncAuthenticator;
import com.zenrodor.java.f.e.n.cloudme.CloudMeStorage;
import com.zenrodor.java.f.e.n.cubby.CubbyStorage;
import com.zenrodor.java.f.e.n.gmx.GmxStorage;
import com.zenrodor.java.f.e.n.graudata.GraudataStorage;
import com.zenrodor.java.f.e.n.livedrive.LivedriveStorage;
import com.zenrodor.java.f.e.n.mailbox.MailboxAuthenticator;
import com.zenrodor.java.f.e.n.psmail.PSMailAuthenticator;
import com.zenrodor.java.f.e.n.smartdrive.SmartdriveAuthenticator;
import com.zenrodor.java.f.e.n.webdav.WebDavStorage;
import com.zenrodor.java.f.e.n.storegate.StoregateAuthenticator;
import com.zenrodor.java.yandex.YandexStorage;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.location.FileItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.location.sync.LocationResultEvent;
import com.zenrodor.java.location.sync.ResultCode;
import com.zenrodor.java.e.sync.RefreshChildrenTask;
import com.zenrodor.java.e.sync.api.ApiDownloadTask;
import com.zenrodor.java.e.sync.api.ApiOverwriteTask;
import com.zenrodor.java.e.sync.api.ApiToFileSystemTask;
import com.zenrodor.java.e.sync.api.ApiUploadTask;
import com.zenrodor.java.e.sync.api.FileSystemToApiTask;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.task.core.callback.ItemSource;
import com.zenrodor.java.task.core.callback.TaskItemSource;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.zenrodor.java.task.core.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.core.directory.CopyDirectoryTask;
import com.zenrodor.java.task.core.directory.CrossMoveFolderTask;
import com.zenrodor.java.task.core.directory.CryptDirectoryTask;
import com.zenrodor.java.task.core.directory.MoveFolderTask;
import com.zenrodor.java.task.core.directory.PendingFolderTask;
import com.zenrodor.java.task.core.directory.RenameFolderTask;
import com.zenrodor.java.task.core.directory.UploadFolderTask;
import com.zenrodor.java.mobilelocation.task.exception.FileAlreadyExistsError;
import com.zenrodor.java.mobilelocation.task.file.CopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CreateFolderTask;
import com.zenrodor.java.mobilelocation.task.file.CrossCopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CrossMoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.ExtractTask;
import com.zenrodor.java.mobilelocation.task.file.MoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;
import com.zenrodor.java.mobilelocation.task.file.PurgeFileTask;
import com.zenrodor.java.mobilelocation.task.file.RenameFileTask;
import com.zenrodor.java.mobilelocation.task.file.SetLocalPathTask;
import com.zenrodor.java.mobilelocation.task.file.UpdateFileMetadataTask;
import com.zenrodor.java.mobilelocation.task.file.UploadFileTask;
import com.zenrodor.java.e.view.SortType;
import com.zenrodor.java.e.view.ViewType;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@DatabaseTable(tableName = "Mobile_Locations")
public class MobileLocation implements AuthenticationListener {

    /**
     * Column names are public constants reused by the field annotations below, so the annotation
     * and any code that names the column use the same string.
     */
    public static final String ID_COLUMN = "id";

    public static final String ORDER_INDEX_COLUMN = "order_index";

    public static final String LAST_USED_COLUMN = "last_used";

    /**
     * Primary key, a random UUID string assigned only by the private constructor; equals compares
     * locations by this value alone.
     */
    @DatabaseField(id = true, columnName = MobileLocation.ID_COLUMN)

    private String id;

    /**
     * Nothing in this class changes the order index except setOrderIndex, so a new location starts
     * at the int default of 0.
     */
    @DatabaseField(columnName = MobileLocation.ORDER_INDEX_COLUMN)

    private int orderIndex;

    /**
     * ORMLite stores this as a formatted date string, not a numeric timestamp; it is set to now on
     * creation and again on each successful authentication.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, columnName = MobileLocation.LAST_USED_COLUMN)

    private Date lastUsed;

    /**
     * Stays null if the private constructor catches an SQLException; addTask, attachRunningTasks,
     * removeTask and clear check for null before using it.
     */
    private MobileLocationTaskDao taskRepository;

    /**
     * Null under the same condition as the task repository, in which case persist does nothing and
     * clear skips deleting the info row.
     */
    private MobileLocationInfoDao locationRepository;

    /**
     * Set only in ensureRootFolder, so for a location made by create it stays null until
     * authentication succeeds; supports, getStorageItem and the refresh methods all go through it.
     */
    private LegacyCloudFacade cloudFacade;

    /**
     * Looked up in the cache by the facade's root storage id, or created and stored when the cache
     * has no such item.
     */
    private MobileLocationItem rootFolder;

    /**
     * Holds the display name, view, sort and hidden-file settings and the authenticator; each
     * setter below that changes it calls persist at once.
     */
    private MobileLocationInfo locationInfo;

    /**
     * Created in setUp, which must run before ensureRootFolder looks up the root in it.
     */
    private MobileLocationItemCache folderTree;

    private MobileLocationCrypto crypto;

    /**
     * Holds only top-level tasks: loadTasks drops tasks with a parent and addTask refuses them.
     */
    private List<AbstractMobileLocationTask> tasks;

    /**
     * Runs the tasks submitted by startTask, at most ten at once; newFixedThreadPool returns a
     * ThreadPoolExecutor, so the cast holds.
     */
    private ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);

    /**
     * Runs the folder refreshes from loadFolder on up to fifteen threads, in a pool separate from
     * the user operations.
     */
    protected ThreadPoolExecutor syncExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(15);

    /**
     * ORMLite uses this no-argument constructor and fills only the column fields; initialize must
     * run afterwards before any other member is used.
     */
    protected MobileLocation() {
    }

    /**
     * Rebuilds the non-column state of a location read from the database, and the order matters.
     * locationInfo must be loaded before setUp registers the listener on its authenticator. setUp
     * must create the folder tree before ensureRootFolder looks up the root in it. Any
     * SQLException from the repositories propagates to the caller.
     */
    protected void initialize(AccountLinker accountLinker) throws SQLException {

        this.taskRepository = new MobileLocationTaskDao();
        this.locationRepository = new MobileLocationInfoDao();
        this.tasks = new ArrayList<>();

        this.locationInfo = locationRepository.findByMobileLocation(this);

        this.setUp(accountLinker);

        // recreate root information
        this.ensureRootFolder();

        // fetch folder tree
        this.folderTree.getAll();

        // load tasks
        this.loadTasks();
    }

    /**
     * Writes no row itself; the root folder and cloud facade stay unset until
     * onAuthenticationSuccess runs ensureRootFolder.
     */
    public static MobileLocation create(String displayName, StorageType type, AccountLinker accountLinker) {

        return new MobileLocation(displayName, type, accountLinker);
    }

    /**
     * On an SQLException the error is logged and construction continues with null repositories, so
     * the location still works in memory while the persistence calls skip their work.
     */
    private MobileLocation(String displayName, StorageType type, AccountLinker accountLinker) {

        try
        {
            this.taskRepository = new MobileLocationTaskDao();
            this.locationRepository = new MobileLocationInfoDao();
        }
        catch (SQLException exception)
        {
            Logger.getMobileLocation().errorWithThrowable("mobile-location constructor", exception);
        }

        this.id = UUID.randomUUID().toString();
        this.lastUsed = new Date();
        this.tasks = new ArrayList<>();
        // createStorage picks the authenticator for the type and throws IllegalArgumentException
        // for a type it does not map.
        this.locationInfo = new MobileLocationInfo(this, displayName, this.createStorage(type));

        this.setUp(accountLinker);
    }

    /**
     * Shared by both construction paths: it creates the per-instance helpers and registers this
     * object as the authenticator's listener, which the on... callbacks below implement.
     */
    void setUp(AccountLinker accountLinker) {

        this.folderTree = new MobileLocationItemCache(this);
        this.crypto = new MobileLocationCrypto(accountLinker);
        this.locationInfo.getAuthenticator().setListener(this);
    }

    /**
     * Also called on every successful authentication, so the facade is rebuilt from the
     * authenticator's current provider each time. The cached root is reused when an item with the
     * root storage id exists. Otherwise a directory item with no parent, not marked as a
     * placeholder and named after the facade's root name, is created and written to the cache.
     */
    protected void ensureRootFolder() {

        this.cloudFacade = new LegacyCloudFacade(this.locationInfo.getAuthenticator().getProvider());
        this.rootFolder = this.folderTree.getByStorageId(this.cloudFacade.getRootId());

        if (this.rootFolder == null)
        {
            this.rootFolder = new MobileLocationItem(this, null);

            this.rootFolder.setDirectory(true);
            this.rootFolder.setStorageId(this.cloudFacade.getRootId());
            this.rootFolder.setDisplayName(this.cloudFacade.getRootName());
            this.rootFolder.setFileName(this.cloudFacade.getRootName());
            this.rootFolder.setPlaceholder(false);

            // store root item
            this.getFolderTree().createOrUpdate(this.rootFolder);
        }
    }

    private void loadTasks() throws SQLException {

        // load all tasks
        this.tasks = this.taskRepository.findByMobileLocation(this);

        // remove all tasks with a parent
        for (int i = this.tasks.size() - 1; i >= 0; i--)
        {
            // The loop walks backwards so removing index i never shifts an entry not yet checked.
            // For example, with parents at indexes 1 and 3 of four tasks, index 3 is removed first
            // and index 1 still points at the right task.
            if (this.tasks.get(i).getParent() != null)
            {
                this.tasks.remove(i);
            }
        }
    }

    public String getId() {

        return this.id;
    }

    public int getOrderIndex() {

        return this.orderIndex;
    }

    public void setOrderIndex(int orderIndex) {

        this.orderIndex = orderIndex;
    }

    public Date getLastUsed() {

        return this.lastUsed;
    }

    public void setLastUsed(Date lastUsed) {

        this.lastUsed = lastUsed;
    }

    public MobileLocationItem getRootFolder() {

        return this.rootFolder;
    }

    /**
     * Derived from the authenticator on each call rather than stored.
     */
    public StorageType getStorageType() {

        return StorageType.getStorageType(this.locationInfo.getAuthenticator());
    }

    public MobileLocationTaskDao getTaskRepository() {

        return this.taskRepository;
    }

    public MobileLocationItemCache getFolderTree() {

        return this.folderTree;
    }

    public MobileLocationCrypto getCrypto() {

        return this.crypto;
    }

    public LegacyCloudFacade getCloudFacade() {

        return this.cloudFacade;
    }

    /**
     * Needs the facade that ensureRootFolder sets; CancelledException and CloudStorageException
     * pass to the caller.
     */
    public AccountInfo getStorageItem(CancellationToken token) throws CloudStorageException, CancelledException {

        return this.getCloudFacade().getNode(token);
    }

    ThreadPoolExecutor getTaskExecutor() {

        return this.taskExecutor;
    }

    MobileLocationInfo getLocationInfo() {

        return this.locationInfo;
    }

    /**
     * The authenticator reports back to this object, because setUp registered it as the listener.
     */
    public void updateAuthentication(CancellationToken token) {

        this.locationInfo.getAuthenticator().initialize(token);
    }

    /**
     * The placeholder list is copied, so later changes by the caller do not reach the running
     * refresh. The task goes to the sync pool, not to startTask, so it is neither saved nor listed
     * in tasks. It is returned at once for the caller to observe.
     */
    public RefreshChildrenTask loadFolder(MobileLocationItem folder, java.util.List<MobileLocationItem> placeholders) {

        RefreshChildrenTask task = new RefreshChildrenTask(this, folder, new ArrayList<MobileLocationItem>(placeholders));
        this.syncExecutor.execute(new RefreshChildrenTaskRunner(this, task));
        return task;
    }

    /**
     * The task depends on two tests: whether the source location equals this one, which compares
     * ids, and whether the item is a directory. Same-location copies also carry the source's file
     * name, size and header. Cross-location copies get only the display name, display size,
     * encryption flag and directory flag. The new item always belongs to this location under
     * targetFolder.
     */
    public void copyItem(MobileLocation sourceMobileLocation, MobileLocationItem item, MobileLocationItem targetFolder) {

        if (sourceMobileLocation.equals(this))
        {
            MobileLocationItem newItem = new MobileLocationItem(this, targetFolder.getStorageId(), targetFolder.getId(), item.getDisplayName(), item.getDisplayFileSize(), item.isEncrypted(), item.isDirectory());
            newItem.setFileName(item.getFileName());
            newItem.setFileSize(item.getFileSize());
            newItem.setHeader(item.getHeaderString(), item.getHeaderHash());

            if (item.isDirectory())
            {
                this.startTask(new CopyDirectoryTask(item, newItem));
            }
            else
            {
                this.startTask(new CopyFileTask(item, newItem));
            }
        }
        else
        {
            MobileLocationItem newItem = new MobileLocationItem(this, targetFolder.getStorageId(), targetFolder.getId(), item.getDisplayName(), item.getDisplayFileSize(), item.isEncrypted(), item.isDirectory());

            if (item.isDirectory())
            {
                this.startTask(new CopyDirectoryFromAnotherMobileLocationTask(item, newItem));
            }
            else
            {
                this.startTask(new CrossCopyFileTask(item, newItem));
            }
        }
    }

    /**
     * Starts one independent task per item in list order; an empty list starts nothing.
     */
    public void copy(MobileLocation mobileLocation, List<MobileLocationItem> items, MobileLocationItem targetFolder) {

        for (MobileLocationItem item : items)
        {
            this.copyItem(mobileLocation, item, targetFolder);
        }
    }

    /**
     * The folder item gets size 0 and the directory flag, and is created through a task rather
     * than directly.
     */
    public void createFolder(MobileLocationItem parent, String folderName, boolean isEncrypted) {

        MobileLocationItem item = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), folderName, 0L, isEncrypted, true);
        this.startTask(new CreateFolderTask(item));
    }

    /**
     * Starts a task that turns item into a copy whose encrypted flag is false, using
     * CryptDirectoryTask for folders and UpdateFileMetadataTask for files; parent ids and display
     * fields are copied unchanged.
     */
    public void removeItem(MobileLocationItem item) {

        MobileLocationItem newItem = new MobileLocationItem(this, item.getParentStorageId(), item.getParentId(), item.getDisplayName(), item.getDisplayFileSize(), false, item.isDirectory());

        if (item.isDirectory())
        {
            this.startTask(new CryptDirectoryTask(item, newItem));
        }
        else
        {
            this.startTask(new UpdateFileMetadataTask(item, newItem));
        }
    }

    public void removeItems(List<MobileLocationItem> items) {

        for (MobileLocationItem item : items)
        {
            this.removeItem(item);
        }
    }

    /**
     * Mirrors removeItem but builds the copy with the encrypted flag set to true.
     */
    public void restoreItem(MobileLocationItem item) {

        MobileLocationItem newItem = new MobileLocationItem(this, item.getParentStorageId(), item.getParentId(), item.getDisplayName(), item.getDisplayFileSize(), true, item.isDirectory());

        if (item.isDirectory())
        {
            this.startTask(new CryptDirectoryTask(item, newItem));
        }
        else
        {
            this.startTask(new UpdateFileMetadataTask(item, newItem));
        }
    }

    public void restoreItems(List<MobileLocationItem> items) {

        for (MobileLocationItem item : items)
        {
            this.restoreItem(item);
        }
    }

    /**
     * Hands the item alone to OverwriteTask, with no target copy.
     */
    public void deleteItem(MobileLocationItem item) {

        this.startTask(new OverwriteTask(item));
    }

    public void deleteItems(List<MobileLocationItem> items) {

        for (MobileLocationItem item : items)
        {
            this.deleteItem(item);
        }
    }

    /**
     * Starts a PurgeFileTask for the item without a target copy; directories take the same path
     * here.
     */
    public void purgeItem(MobileLocationItem item) {

        this.startTask(new PurgeFileTask(item));
    }

    /**
     * Folders and files use different rename tasks; the item is passed unchanged together with the
     * new name.
     */
    public void renameItem(MobileLocationItem item, String newName) {

        if (item.isDirectory())
        {
            this.startTask(new RenameFolderTask(item, newName));
        }
        else
        {
            this.startTask(new RenameFileTask(item, newName));
        }
    }

    /**
     * Applies the same newName to each item, one task per item.
     */
    public void renameItems(List<MobileLocationItem> items, String newName) {

        for (MobileLocationItem item : items)
        {
            this.renameItem(item, newName);
        }
    }

    /**
     * Unlike copyItem, the target item is built once before the location test. Same-location moves
     * then add the file name, size and header, while cross-location moves use the copy as built.
     */
    public void moveItem(MobileLocation mobileLocation, MobileLocationItem item, MobileLocationItem targetFolder) {

        MobileLocationItem newItem = new MobileLocationItem(this, targetFolder.getStorageId(), targetFolder.getId(), item.getDisplayName(), item.getDisplayFileSize(), item.isEncrypted(), item.isDirectory());

        if (mobileLocation.equals(this))
        {
            newItem.setFileName(item.getFileName());
            newItem.setFileSize(item.getFileSize());
            newItem.setHeader(item.getHeaderString(), item.getHeaderHash());

            if (item.isDirectory())
            {
                this.startTask(new MoveFolderTask(item, newItem));
            }
            else
            {
                this.startTask(new MoveFileTask(item, newItem));
            }
        }
        else
        {
            if (item.isDirectory())
            {
                this.startTask(new CrossMoveFolderTask(item, newItem));
            }
            else
            {
                this.startTask(new CrossMoveFileTask(item, newItem));
            }
        }
    }

    public void move(MobileLocation mobileLocation, List<MobileLocationItem> items, MobileLocationItem targetFolder) {

        for (MobileLocationItem item : items)
        {
            this.moveItem(mobileLocation, item, targetFolder);
        }
    }

    /**
     * Builds a sibling in the same parent named newName, keeping the encryption and directory
     * flags and both sizes, and passes source and new item to ExtractTask.
     */
    public void renameItemKeepMeta(MobileLocationItem item, String newName) {

        MobileLocationItem newItem = new MobileLocationItem(this, item.getParentStorageId(), item.getParentId(), newName, item.getDisplayFileSize(), item.isEncrypted(), item.isDirectory());
        newItem.setFileSize(item.getFileSize());
        this.startTask(new ExtractTask(item, newItem));
    }

    /**
     * Size and directory flag are read from the local path at call time. Under java.io.File, a
     * missing path gives length 0 and isDirectory false, so it takes the file branch. The path is
     * kept on the item as its local source.
     */
    public void uploadFile(MobileLocationItem parent, String displayName, String rawSource, boolean isEncrypted) {

        File file = new File(rawSource);

        MobileLocationItem item = new MobileLocationItem(this, parent.getStorageId(), parent.getId(), displayName, file.length(), isEncrypted, file.isDirectory());
        item.setStorageLocalPath(rawSource);

        if (file.isDirectory())
        {
            this.startTask(new UploadFolderTask(item));
        }
        else
        {
            this.startTask(new UploadFileTask(item));
        }
    }

    /**
     * Each pair is read as display name first and local path second, matching the parameter order
     * of uploadFile.
     */
    public void uploadFiles(MobileLocationItem parent, List<Pair<String, String>> files, boolean isEncrypted) {

        for (Pair<String, String> pair : files)
        {
            this.uploadFile(parent, pair.getMember1(), pair.getMember2(), isEncrypted);
        }
    }

    /**
     * The path is stored on the item for folders too, but only files get a SetLocalPathTask; for a
     * folder no task is started.
     */
    public void setLocalPath(MobileLocationItem item, String localPath) {

        item.setStorageLocalPath(localPath);

        // create task
        if (!item.isDirectory())
        {
            this.startTask(new SetLocalPathTask(item));
        }
    }

    /**
     * addTask lists and saves the task unless it is a refresh or child task, but execute runs in
     * every case, so a child task passed here still runs. After clear has shut the pool down,
     * execute rejects the task.
     */
    public void startTask(AbstractMobileLocationTask task) {

        this.addTask(task);
        this.taskExecutor.execute(new MobileLocationTaskRunner(this, task));
    }

    /**
     * Display names are compared with String.equals, so the check is case-sensitive and looks only
     * at cached children, not at the cloud; a folder with no cached children never has a
     * duplicate.
     */
    public boolean hasDuplicateName(MobileLocationItem destinationFolder, FileItem newItem) {

        List<MobileLocationItem> items = this.folderTree.getChildren(destinationFolder);
        for (MobileLocationItem item : items)
        {
            if (item.getDisplayName().equals(newItem.getDisplayName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns newItem untouched when its name is free. Otherwise it tests fresh copies with the
     * suffixes (1), (2) and so on, then inserts the first free suffix into newItem once, so
     * suffixes never pile up on it. For example, if the plain name, (1) and (2) are taken, three
     * tests fail, the fourth succeeds and newItem gets (3). null comes back only if every index
     * below Integer.MAX_VALUE is taken.
     */
    public FileItem makeUniqueName(MobileLocationItem destinationFolder, FileItem newItem, CancellationToken token) throws CancelledException {

        if (!this.hasDuplicateName(destinationFolder, newItem))
        {
            return newItem;
        }

        for (int i = 1; i < Integer.MAX_VALUE; i++)
        {
            // check with index
            FileItem copy = new FileItem(newItem.getDisplayName(), newItem.isDirectory());
            copy.insertSuffix("(" + String.valueOf(i) + ")");
            if (!this.hasDuplicateName(destinationFolder, copy))
            {
                // update insert index
                newItem.insertSuffix("(" + String.valueOf(i) + ")");
                return newItem;
            }
        }
        return null;
    }

    /**
     * Finds the item in the cloud by its own and its parent's storage id and merges the result
     * into item. The cache is written only when updateFrom reports a change. A
     * CloudStorageException is logged and turned into null, while CancelledException reaches the
     * caller.
     */
    public MobileLocationItem refreshItem(MobileLocationItem item, CancellationToken token) throws CancelledException {

        try
        {
            CloudItem newNode = this.getCloudFacade().findFolder(item.getStorageId(), item.getParentStorageId(), token);

            if (item.updateFrom(newNode))
            {
                this.folderTree.createOrUpdate(item);
            }
            return item;
        }
        catch (CloudStorageException ex)
        {
            Logger.getMobileLocation().errorWithThrowable("mobile-location refresh-meta-data", ex);
            return null;
        }
    }

    /**
     * The cloud result is used only for its id: the returned item comes from the cache by that
     * storage id, and nothing from the cloud is written.
     */
    public MobileLocationItem refreshItemByName(String fileName, String parentStorageId, CancellationToken token) throws CancelledException {

        try
        {
            CloudItem newNode = this.getCloudFacade().findFile(fileName, parentStorageId, token);
            return this.folderTree.getByStorageId(newNode.getId());
        }
        catch (CloudStorageException ex)
        {
            Logger.getMobileLocation().errorWithThrowable("mobile-location refresh-meta-data", ex);
            return null;
        }
    }

    /**
     * Returns ancestors nearest first, stopping at the first parent id that is null or missing
     * from the cache; for the root the list is empty. The list is newly built, so callers may
     * change it.
     */
    public List<MobileLocationItem> getAncestors(MobileLocationItem child) {

        String parentId = child.getParentId();

        List<MobileLocationItem> ancestors = new ArrayList<>();
        MobileLocationItem ancestor = null;
        while (parentId != null && (ancestor = this.folderTree.getById(parentId)) != null)
        {
            ancestors.add(ancestor);
            parentId = ancestor.getParentId();
        }

        return ancestors;
    }

    /**
     * Prepends the item to its ancestors and joins the names from the far end with File.separator.
     * For b.txt in docs under Root, items is [b.txt, docs, Root], so result starts as Root and
     * becomes Root/docs/b.txt where the separator is a slash.
     */
    public String getDisplayPath(MobileLocationItem item) {

        List<MobileLocationItem> items = this.getAncestors(item);
        items.add(0, item);

        String result = items.get(items.size() - 1).getDisplayName();

        for (int i = items.size() - 2; i >= 0; i--)
        {
            result += File.separator + items.get(i).getDisplayName();
        }

        return result;
    }

    public MobileLocationItem getItemById(String itemId) {

        return this.folderTree.getById(itemId);
    }

    public List<MobileLocationItem> getChildren(MobileLocationItem item) {

        return this.folderTree.getChildren(item);
    }

    /**
     * Offline availability is kept as the favorite flag and written to the cache at once;
     * getFavorites reads from the same cache.
     */
    public void markAsOffline(MobileLocationItem item) {

        item.setFavorite(true);
        this.getFolderTree().createOrUpdate(item);
    }

    public void unmarkAsOffline(MobileLocationItem item) {

        item.setFavorite(false);
        this.getFolderTree().createOrUpdate(item);
    }

    public List<MobileLocationItem> getFavorites() {

        return this.getFolderTree().getFavorites();
    }

    public ViewType getViewType() {

        return this.locationInfo.getViewType();
    }

    /**
     * These setters write the whole info record through persist; a failed save is only logged, and
     * the in-memory value stays changed.
     */
    public void setViewType(ViewType viewMode) {

        this.locationInfo.setViewType(viewMode);
        this.persist();
    }

    public SortType getSortingType() {

        return this.locationInfo.getSortingType();
    }

    public void setSortingType(SortType sortType) {

        this.locationInfo.setSortingType(sortType);
        this.persist();
    }

    public boolean isHideSystemFiles() {

        return this.locationInfo.isHideSystemFiles();
    }

    public void setHideSystemFiles(boolean hideSystemFiles) {

        this.locationInfo.setHideSystemFiles(hideSystemFiles);
        this.persist();
    }

    public String getDisplayName() {

        return this.locationInfo.getDisplayName();
    }

    public void setDisplayName(String displayName) {

        this.locationInfo.setDisplayName(displayName);
        this.persist();
    }

    /**
     * Delegates to the cloud facade, so ensureRootFolder must have run.
     */
    public boolean supports(Capability operationType) {

        return this.cloudFacade.supports(operationType);
    }

    /**
     * Runs ensureRootFolder first so the facade and root follow the newly authenticated provider,
     * then saves the info and records the use time before publishing SUCCEEDED asynchronously.
     */
    @Override
    public void onAuthenticationSuccess() {

        this.ensureRootFolder();
        this.persist();
        this.setLastUsed(new Date());

        MobileLocationEventBus.getBus().publishAsync(new LocationResultEvent(this, ResultCode.SUCCEEDED));
    }

    /**
     * Saves the info record, which holds the authenticator, before publishing REFRESHED.
     */
    @Override
    public void onRefreshed() {

        this.persist();
        MobileLocationEventBus.getBus().publishAsync(new LocationResultEvent(this, ResultCode.REFRESHED));
    }

    /**
     * Cancellation only publishes an event; nothing is saved or reset.
     */
    @Override
    public void onCancelled() {

        MobileLocationEventBus.getBus().publishAsync(new LocationResultEvent(this, ResultCode.CANCELLED));
    }

    /**
     * The exception itself travels in the event instead of a result code.
     */
    @Override
    public void onError(Exception exception) {

        MobileLocationEventBus.getBus().publishAsync(new LocationResultEvent(this, exception));
    }

    /**
     * Maps each listed StorageType constant to a new authenticator instance, except LOCAL, which
     * returns the object from ServiceLocator.getProviderRegistry. A constant without a case ends
     * in IllegalArgumentException naming the type, and a null type makes the switch itself throw
     * NullPointerException.
     */
    Authenticator createStorage(StorageType type) {

        switch (type)
        {
            case BOX:
                return new BoxAuthentication();
            case CLOUDME:
                return new CloudMeStorage();
            case CUBBY:
                return new CubbyStorage();
            case DROPBOX:
                return new DropboxAuthenticator();
            case EGNYTE:
                return new EgnyteAuthenticator();
            case GOOGLEDRIVE:
                return new GoogleDriveStorage();
            case GMX:
                return new GmxStorage();
            case GRAUDATA:
                return new GraudataStorage();
            case STRATO:
                return new HiDriveAuthenticator();
            case LIVEDRIVE:
                return new LivedriveStorage();
            case LOCAL:
                return ServiceLocator.getProviderRegistry();
            case ONEDRIVE:
                return new OneDriveAuthenticator();
            case ONEDRIVE_BUSINESS:
                return new OneDriveBusinessAuthenticator();
            case SUGARSYNC:
                return new SugarSyncAuthenticator();
            case AMAZONCLOUDDRIVE:
                return new AmazonAuthenticator();
            case AMAZONS3:
                return new AmazonS3Storage();
            case MAGENTACLOUD:
                return new MagentaCloudAuthenticator();
            case WEBDAV:
                return new WebDavStorage();
            case SMARTDRIVE:
                return new SmartdriveAuthenticator();
            case YANDEX:
                return new YandexStorage();
            case ORANGE:
                return new OrangeStorage();
            case MAILBOX:
                return new MailboxAuthenticator();
            case STOREGATE:
                return new StoregateAuthenticator();
            case PSMAIL:
                return new PSMailAuthenticator();
            case HUBIC:
                return new HubicAuthenticator();
            default:
                throw new IllegalArgumentException("Storage not found: " + type);
        }
    }

    /**
     * Does nothing when the info repository could not be created; save errors are logged and not
     * rethrown.
     */
    void persist() {

        if (this.locationRepository != null)
        {
            try
            {
                this.locationRepository.saveInfo(this.locationInfo);
            }
            catch (SQLException exception)
            {
                Logger.getMobileLocation().errorWithThrowable("mobile-location create-or-update-mobile-location-info", exception);
            }
        }
    }

    /**
     * A null repository is skipped, and an SQLException from the task delete also skips the info
     * delete, but the in-memory cleanup still runs. The pools are shut down last: tasks already
     * submitted may still finish, while new submissions are rejected.
     */
    void clear() {

        try
        {
            if (this.taskRepository != null)
            {
                this.taskRepository.deleteByMobileLocation(this);
            }

            if (this.locationRepository != null)
            {
                this.locationRepository.deleteByMobileLocation(this);
            }
        }
        catch (SQLException exception)
        {
            Logger.getMobileLocation().errorWithThrowable("mobile-location clear", exception);
        }

        this.folderTree.clear();
        this.tasks.clear();

        this.taskExecutor.shutdown();
        this.syncExecutor.shutdown();
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect this location.
     */
    public List<AbstractMobileLocationTask> getTasks() {

        return this.tasks;
    }

    /**
     * RefreshChildrenTask instances and tasks with a parent are neither listed nor saved. A task
     * already in the list by equals is not added twice but is still passed to save again.
     */
    public void addTask(AbstractMobileLocationTask task) {

        if (task instanceof RefreshChildrenTask || task.getParent() != null)
        {
            return;
        }

        // add to current running list
        if (!this.tasks.contains(task))
        {
            this.tasks.add(task);
        }

        // persist current task
        if (this.taskRepository != null)
        {
            try
            {
                this.taskRepository.save(task);
            }
            catch (SQLException ex)
            {
                Logger.getMobileLocation().errorWithThrowable("mobile-location create-or-update-task", ex);
            }
        }
    }

    /**
     * Attaches to item each idle or running task that concerns it, in two passes: first the
     * in-memory list, then top-level pending tasks found in the repository; tasks in any other
     * state fail the first test.
     */
    void attachRunningTasks(MobileLocationItem item) {

        // collect all running and pending tasks of the item
        List<AbstractMobileLocationTask> result = new ArrayList<>();
        for (AbstractMobileLocationTask task : this.tasks)
        {
            if (!task.isIdle() && !task.isRunning())
            {
                continue;
            }

            // Each branch matches one task type against the item it works on; for two-item tasks
            // such as copy and move, either the source or the target item counts.
            if (task instanceof ApiDownloadTask && ((ApiDownloadTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof ApiOverwriteTask && ((ApiOverwriteTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof ApiToFileSystemTask && ((ApiToFileSystemTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof ApiUploadTask && ((ApiUploadTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof CopyFileTask && (((CopyFileTask) task).getSourceMobileLocationItem().equals(item) || ((CopyFileTask) task).getTargetMobileLocationItem().equals(item)))
            {
                result.add(task);
            }
            else if (task instanceof CopyDirectoryTask && (((CopyDirectoryTask) task).getSourceItem().equals(item) || ((CopyDirectoryTask) task).getTargetItem().equals(item)))
            {
                result.add(task);
            }
            else if (task instanceof CreateFolderTask && ((CreateFolderTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof OverwriteTask && ((OverwriteTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof FileSystemToApiTask && ((FileSystemToApiTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof MoveFileTask && (((MoveFileTask) task).getSourceMobileLocationItem().equals(item) || ((MoveFileTask) task).getTargetMobileLocationItem().equals(item)))
            {
                result.add(task);
            }
            else if (task instanceof MoveFolderTask && (((MoveFolderTask) task).getSourceItem().equals(item) || ((MoveFolderTask) task).getTargetItem().equals(item)))
            {
                result.add(task);
            }
            else if (task instanceof ExtractTask && (((ExtractTask) task).getSourceMobileLocationItem().equals(item) || ((ExtractTask) task).getTargetMobileLocationItem().equals(item)))
            {
                result.add(task);
            }
            else if (task instanceof PurgeFileTask && ((PurgeFileTask) task).getMobileLocationItem().equals(item))
            {
                // For composite tasks the parent is added and its sub-tasks are removed from
                // result; this removes only sub-tasks that an earlier iteration already collected.
                result.add(task);
                result.remove(((PurgeFileTask) task).getPrimarySubTask());
                result.remove(((PurgeFileTask) task).getSecondarySubTask());
            }
            else if (task instanceof PendingFolderTask && ((PendingFolderTask) task).getItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof RenameFileTask && ((RenameFileTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
                result.remove(((RenameFileTask) task).getPrimarySubTask());
                result.remove(((RenameFileTask) task).getSecondarySubTask());
            }
            else if (task instanceof RenameFolderTask && ((RenameFolderTask) task).getItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof SetLocalPathTask && ((SetLocalPathTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
                result.remove(((SetLocalPathTask) task).getLocalSubTask());
                result.remove(((SetLocalPathTask) task).getRemoteSubTask());
            }
            else if (task instanceof UploadFileTask && ((UploadFileTask) task).getMobileLocationItem().equals(item))
            {
                result.add(task);
                result.remove(((UploadFileTask) task).getLocalSubTask());
                result.remove(((UploadFileTask) task).getCloudSubTask());
            }
            else if (task instanceof UploadFolderTask && ((UploadFolderTask) task).getItem().equals(item))
            {
                result.add(task);
            }
            else if (task instanceof CrossCopyFileTask && (((CrossCopyFileTask) task).getSourceMobileLocationItem().equals(item) || ((CrossCopyFileTask) task).getTargetMobileLocationItem().equals(item)))
            {
                result.add(task);
                result.remove(((CrossCopyFileTask) task).getSourceSubTask());
                result.remove(((CrossCopyFileTask) task).getTargetSubTask());
            }
            else if (task instanceof CopyDirectoryFromAnotherMobileLocationTask
                    && (((CopyDirectoryFromAnotherMobileLocationTask) task).getSourceItem().equals(item) || ((CopyDirectoryFromAnotherMobileLocationTask) task).getTargetItem().equals(item)))
            {
                result.add(task);
                result.remove(((CopyDirectoryFromAnotherMobileLocationTask) task).getContentTask());
                result.remove(((CopyDirectoryFromAnotherMobileLocationTask) task).getDirectoryTask());
            }
            else if (task instanceof UpdateFileMetadataTask
                    && (((UpdateFileMetadataTask) task).getSourceMobileLocationItem().equals(item) || ((UpdateFileMetadataTask) task).getTargetMobileLocationItem().equals(item)))
            {
                result.add(task);
                result.remove(((UpdateFileMetadataTask) task).getSourceSubTask());
                result.remove(((UpdateFileMetadataTask) task).getTargetSubTask());
                result.remove(((UpdateFileMetadataTask) task).getCryptSubTask());
            }
            else if (task instanceof CryptDirectoryTask && (((CryptDirectoryTask) task).getSourceItem().equals(item) || ((CryptDirectoryTask) task).getTargetItem().equals(item)))
            {
                result.add(task);
                result.remove(((CryptDirectoryTask) task).getContentTask());
                result.remove(((CryptDirectoryTask) task).getDirectoryTask());
                result.remove(((CryptDirectoryTask) task).getCryptSubTask());
            }
            else if (task instanceof CrossMoveFileTask && (((CrossMoveFileTask) task).getSourceMobileLocationItem().equals(item) || ((CrossMoveFileTask) task).getTargetMobileLocationItem().equals(item)))
            {
                result.add(task);
                result.remove(((CrossMoveFileTask) task).getSourceSubTask());
                result.remove(((CrossMoveFileTask) task).getTargetSubTask());
            }
            else if (task instanceof CrossMoveFolderTask && (((CrossMoveFolderTask) task).getSourceItem().equals(item) || ((CrossMoveFolderTask) task).getTargetItem().equals(item)))
            {
                result.add(task);
                result.remove(((CrossMoveFolderTask) task).getContentTask());
                result.remove(((CrossMoveFolderTask) task).getDirectoryTask());
            }
        }

        // attach collected tasks to the item
        for (AbstractMobileLocationTask task : result)
        {
            // A FileAlreadyExistsError from the item is logged and skips only that task, so the
            // rest are still attached.
            try
            {
                item.addRunningTask(task);
            }
            catch (FileAlreadyExistsError exception)
            {
                Logger.getMobileLocation().errorWithThrowable("mobile-location add-running-tasks", exception);
            }
        }

        // also attach all root-tasks from storage
        if (this.taskRepository != null)
        {
            try
            {
                // Stored tasks are filtered for having no parent and an idle or running state
                // before being attached, and each failure is logged per task.
                List<AbstractMobileLocationTask> rootTasks = this.taskRepository.findPendingTasks(item);
                for (AbstractMobileLocationTask task : rootTasks)
                {
                    if (task.getParent() == null && (task.isIdle() || task.isRunning()))
                    {
                        try
                        {
                            item.addRunningTask(task);
                        }
                        catch (FileAlreadyExistsError exception)
                        {
                            Logger.getMobileLocation().errorWithThrowable("mobile-location add-running-tasks", exception);
                        }
                    }
                }
            }
            catch (SQLException exception)
            {
                Logger.getMobileLocation().errorWithThrowable("mobile-location add-running-tasks", exception);
            }
        }
    }

    /**
     * Cancels the task first if it is still idle or running, then drops it from the list and the
     * repository; placeholder cleanup runs only when the repository exists and the removal did not
     * throw.
     */
    public void removeTask(AbstractMobileLocationTask task) {

        if (task.isIdle() || task.isRunning())
        {
            task.cancel();
        }

        this.tasks.remove(task);
        if (this.taskRepository != null)
        {
            try
            {
                // The else-if chain below uses only the first interface the task implements:
                // single-item holders first, then item sources, then both kinds of source and
                // target pairs. Each placeholder item found is removed from the cache, so no
                // placeholder outlives its task.
                this.taskRepository.remove(task);

                // check if items are placeholders and then remove them from cache
                if (task instanceof HasMobileLocationItem)
                {
                    MobileLocationItem item = ((HasMobileLocationItem) task).getMobileLocationItem();
                    if (item.isPlaceholder())
                    {
                        this.folderTree.remove(item);
                    }
                }
                else if (task instanceof ItemSource)
                {
                    MobileLocationItem item = ((ItemSource) task).getItem();
                    if (item.isPlaceholder())
                    {
                        this.folderTree.remove(item);
                    }
                }
                else if (task instanceof TaskItemSource)
                {
                    MobileLocationItem sourceItem = ((TaskItemSource) task).getSourceMobileLocationItem();
                    MobileLocationItem targetItem = ((TaskItemSource) task).getTargetMobileLocationItem();

                    if (sourceItem.isPlaceholder())
                    {
                        this.folderTree.remove(sourceItem);
                    }
                    if (targetItem.isPlaceholder())
                    {
                        this.folderTree.remove(targetItem);
                    }
                }
                else if (task instanceof TransferItemPair)
                {
                    MobileLocationItem sourceItem = ((TransferItemPair) task).getSourceItem();
                    MobileLocationItem targetItem = ((TransferItemPair) task).getTargetItem();

                    if (sourceItem.isPlaceholder())
                    {
                        this.folderTree.remove(sourceItem);
                    }
                    if (targetItem.isPlaceholder())
                    {
                        this.folderTree.remove(targetItem);
                    }
                }
            }
            catch (SQLException ex)
            {
                Logger.getMobileLocation().errorWithThrowable("mobile-location remove-task", ex);
            }
        }
    }

    /**
     * Equal ids mean equal locations; copyItem and moveItem use this to tell same-location from
     * cross-location work.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof MobileLocation))
        {
            return false;
        }

        MobileLocation src = (MobileLocation) obj;
        if (!this.id.equals(src.id))
        {
            return false;
        }

        return true;
    }

    /*
     * Names the folder tasks use for the members above.
     */

    /** Runs a (sub-)task on the task threads (= startTask). */
    public void enqueue(AbstractMobileLocationTask task) {
        this.startTask(task);
    }

    /**
     * Delegates to makeUniqueName, so newItem may come back with an inserted suffix, or null when
     * no index is free.
     */
    public FileItem getUniqueFileItem(MobileLocationItem destinationFolder, FileItem newItem, CancellationToken token) throws CancelledException {
        return this.makeUniqueName(destinationFolder, newItem, token);
    }

    /**
     * True when a cached child of destinationFolder has the same display name.
     */
    public boolean exists(MobileLocationItem destinationFolder, FileItem newItem) {
        return this.hasDuplicateName(destinationFolder, newItem);
    }

    /**
     * Delegates to refreshItemByName: the file is found in the cloud, the returned item comes from
     * the cache, and cloud errors give null.
     */
    public MobileLocationItem findItemByFileName(String fileName, String parentStorageId, CancellationToken token) throws CancelledException {
        return this.refreshItemByName(fileName, parentStorageId, token);
    }

    /*
     * Names the screens use for the members above.
     */

    public boolean isOperationSupported(Capability operationType) {
        // Requires the cloud facade, as supports does.
        return this.supports(operationType);
    }

    /**
     * Returns the storage type derived from the authenticator, not a provider object.
     */
    public StorageType getProvider() {
        return this.getStorageType();
    }

    /** Saves a copy of the item to a local folder (= setLocalPath). */
    public void saveTo(MobileLocationItem item, String localPath) {
        this.setLocalPath(item, localPath);
    }

    public void rename(MobileLocationItem item, String newName) {
        this.renameItem(item, newName);
    }

    /**
     * Clears the favorite flag that markAsOffline sets and writes the item to the cache.
     */
    public void removeFavorite(MobileLocationItem item) {
        this.unmarkAsOffline(item);
    }

    /**
     * Returns the refresh task at once while the work runs on the sync pool.
     */
    public RefreshChildrenTask loadChildren(MobileLocationItem folder, List<MobileLocationItem> placeholders) {
        return this.loadFolder(folder, placeholders);
    }

    /**
     * Returns ancestors nearest first, as getAncestors builds them.
     */
    public List<MobileLocationItem> getParents(MobileLocationItem child) {
        return this.getAncestors(child);
    }

    public FileItem findAvailableName(MobileLocationItem destinationFolder, FileItem newItem, CancellationToken token) throws CancelledException {
        return this.makeUniqueName(destinationFolder, newItem, token);
    }
}
