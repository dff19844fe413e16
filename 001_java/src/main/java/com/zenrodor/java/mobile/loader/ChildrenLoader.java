/*
 * Builds the child list of one folder as an RxJava stream. Depending on the CacheSource, it reads
 * from the local item cache, the remote storage, or both in turn. Remote loading turns each
 * storage entry into a saved cached item and starts a background thread for each subfolder to look
 * for a folder header. It then sorts the list, joins those threads, saves the folder's own state
 * and, on REFRESH, merges in cached entries. Folder-key files never appear as children; instead
 * they update the header of the folder that contains them.
 */
package com.zenrodor.java.mobile.loader;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.container.file.header.HeaderException;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.network.exception.NetworkException;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChildrenLoader {
    MobileLocation mobileLocation;

    MobileLocationItem folder;

    CacheSource mode;

    SortOrder sorter;

    CancelToken cancellationToken;

    public ChildrenLoader(MobileLocation mobileLocation,
                          MobileLocationItem folder,
                          CacheSource mode,
                          SortOrder sorter,
                          CancelToken cancellationToken) {
        this.mobileLocation = mobileLocation;
        this.folder = folder;
        this.mode = mode;
        this.sorter = sorter;
        this.cancellationToken = cancellationToken;
    }

    public Observable<List<MobileLocationItem>> load() {
        // MEMORY and DATABASE both read only the cache, and the mode is passed on so the item
        // cache can pick its source. REMOTE reads only storage.
        switch (mode) {
            case MEMORY:
            case DATABASE:
                return loadFromCache();
            case REMOTE:
                return loadFromRemote();
            default:
                // Any other mode emits the cached list first and then the remote list. If reading
                // the cache fails, the remote result takes its place.
                return loadFromCache()
                        .onErrorResumeNext(loadFromRemote())
                        .concatWith(loadFromRemote());

        }
    }

    private Observable<List<MobileLocationItem>> loadFromCache() {
        // The list is sorted before it is filtered, so the filtered result keeps the comparator's
        // order without a second sort.
        return mobileLocation.getItemCache().loadChildren(folder, mode)
                .flatMap(Observable::fromIterable)
                .map(this::applyHiddenFlag)
                .toSortedList(sorter.getComparator())
                .toObservable()
                .map(fileNodes -> {
                    List<MobileLocationItem> children = new ArrayList<>();

                    for (MobileLocationItem child : fileNodes) {
                        // remove placeholder nodes
                        if (isPendingFolder(child)) {
                            // Placeholders with no running task are deleted from the item cache
                            // for good while the list is read, not just hidden.
                            mobileLocation.getItemCache().delete(child, true);
                            continue;
                        }

                        // don't show cache-only nodes
                        if (!child.isCacheOnly()) {
                            children.add(child);
                        }
                    }

                    return children;
                });
    }

    private Observable<List<MobileLocationItem>> loadFromRemote() {
        if (mobileLocation.getRootFolder().hasCapability(Capability.CHECK_ONLINE_CONNECTED)
                && !AppInfo.isFreeVersion()) {

            // With the online-connected capability on a non-free app, the result completes without
            // emitting anything.
            return Observable
                .create(emitter -> {
                    emitter.onComplete();
                });
        }

        // threads checking subfolders for header files
        List<Thread> threadsBeingBlocked = new ArrayList<>();

        // The thread list belongs to this one pipeline: doOnNext fills it and post-processing
        // joins it. The filter drops folder-key files after refreshFolderHeader has applied them
        // to the listed folder, so only real children reach toFileNode.
        return mobileLocation.getRootFolder().listChildren(folder.getStorageId(), cancellationToken)
            .flatMap(Observable::fromIterable)

            // store/update metadata and fetch headers for parsing
            .filter(node -> !refreshFolderHeader(folder, node))
            .map(this::toFileNode)
            .map(this::applyHiddenFlag)
            .doOnNext(node -> {
                mobileLocation.getItemCache().save(node);

                // check if subfolder is encrypted
                if (node.isDirectory()) {
                    threadsBeingBlocked.add(startSubfolderCheck(node));
                }
            })

            // send children as list
            .toSortedList(sorter.getComparator())
            .toObservable()

            // post-processing (update encryption state, delete missing nodes, etc)
            .doOnNext(children -> {
                folder.setEmpty(children.isEmpty());
                folder.setOfflineAvailable(true);
                mobileLocation.getItemCache().save(folder);

                if (mobileLocation.getRootFolder().hasCapability(Capability.CHECK_SUBFOLDER_ENCRYPTED)) {
                    // Waits at most 5 seconds per thread, so three subfolders can add up to 15
                    // seconds. Cancellation is checked before each wait, and a thread that
                    // outlasts its wait is not joined again.
                    for (Thread thread : threadsBeingBlocked) {
                        cancellationToken.throwIfCancelled();

                        try {
                            thread.join(5000);
                        } catch (InterruptedException e) {
                            // keep the interrupt flag and stop waiting
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                // Only REFRESH reconciles the listing with the cache, and contains makes each
                // match depend on MobileLocationItem equality.
                if (mode == CacheSource.REFRESH) {
                    // merge cached children with the remote children
                    for (MobileLocationItem child : mobileLocation.getItemCache().getChildren(folder)) {
                        if (isNewChild(child, children)) {
                            // cached child which is no placeholder and no longer exists remotely
                            mobileLocation.getItemCache().delete(child, true);

                        } else if (isPendingFolder(child)) {
                            // placeholder without running tasks, delete it.
                            mobileLocation.getItemCache().delete(child, true);

                        } else if (!children.contains(child) && !child.isCacheOnly()) {
                            // placeholder with running tasks, which remote does not contain yet.
                            // add the last known copy of child.
                            children.add(child);
                        }
                    }

                    // The list is sorted again because placeholders added during the merge sit at
                    // its end.
                    Collections.sort(children, sorter.getComparator());
                }
            });
    }

    /**
     * The flag is reset as well as set, so a cached hidden item becomes visible again once dot
     * files are no longer hidden or the name loses its leading dot.
     */
    MobileLocationItem applyHiddenFlag(MobileLocationItem node) {
        if (mobileLocation.hidesDotFiles() && node.getDisplayName().startsWith(".")) {
            node.setHidden(true);

        } else {
            node.setHidden(false);
        }

        return node;
    }

    Thread startSubfolderCheck(MobileLocationItem node) {
        Thread checker = new Thread(() -> {
            // Requests only the metadata of a FolderKey.bch file inside the subfolder, and if one
            // exists, refreshFolderHeader stores it on the subfolder node. Cancellation is
            // swallowed and other errors are logged, so the thread always ends without throwing.
            try {
                // only fetch header metadata, do not load contents
                StorageItem file = mobileLocation.getRootFolder().getChildMetadata("FolderKey.bch", node.getStorageId(), cancellationToken);

                // parse header if it exists
                if (file != null) {
                    refreshFolderHeader(node, file);
                }

            } catch (CancelledException e) {
                // ignore exception

            } catch (Exception e) {
                Logger.getMobileLocation().errorWithException("rx-refresh-children check-directory-children | could not get metadata of child header", e);
                // ignore exception
            }
        });
        checker.start();

        return checker;
    }

    /**
     * True for a cached non-placeholder item that is missing from the remote list, which the merge
     * deletes.
     */
    static boolean isNewChild(MobileLocationItem child, List<MobileLocationItem> remoteChildren) {
        return !child.isPlaceholder() && !remoteChildren.contains(child);
    }

    /**
     * A placeholder is pending only when no task is running for it and it is not cache-only. Both
     * load paths delete such entries.
     */
    static boolean isPendingFolder(MobileLocationItem child) {
        return child.isPlaceholder()
                && !child.hasRunningTasks()
                && !child.isCacheOnly();
    }

    /**
     * Converts the file into a file node.
     *
     * @param file          storage item
     * @return file node
     */
    MobileLocationItem toFileNode(StorageItem file) {
        // update cache item if it exists, otherwise create a new one
        MobileLocationItem node = mobileLocation.getItemCache().findById(file.getId());

        // An existing node is reused, and a new one is parented to the listed folder. For a file
        // whose remote last-modified time is T2 against a cached T1, the cached entry is evicted
        // first. A directory or a null remote time never triggers this. Every node is then filled
        // from the storage item and prepared by the encryption service.
        if(node == null) {
            node = new MobileLocationItem(mobileLocation, folder.getId());
        } else if (!file.isDirectory()
                && file.getLastModified() != null
                && !file.getLastModified().equals(node.getLastModified())) {

            // file has changed and should be evicted; the node then drops its cache paths too.
            mobileLocation.getItemCache().delete(node, false);
            mobileLocation.getItemCache().refreshItem(node);
        }

        node.setPlaceholder(false);
        node.updateFrom(file);
        mobileLocation.getEncryptionService().prepareItem(node);

        return node;
    }

    /**
     * Refresh the node with the given StorageItem information.
     * If file is not a folder-key file, no node-data will be updated.
     *
     * @param cacheNode Mobile-location-item to update.
     * @param file      File (in most cases small header-file).
     * @return true when using as a refresh-header filter, true when the node should get skipped.
     */
    private boolean refreshFolderHeader(MobileLocationItem cacheNode, StorageItem file) throws CancelledException {
        // Returns true for every folder-key file, so the caller's filter always drops it, and
        // false for all other files.
        if (MimeTypes.isFolderKeyFile(file.getName())) {
            // The header is fetched only when none is stored, the stored hash differs, or access
            // was denied before. The hash comparison runs only when a header string exists.
            if (cacheNode.getHeaderString() == null
                    || !cacheNode.getHeaderHash().equals(file.computeHash())
                    || !cacheNode.hasAccess()) {

                String tempFilePath = null;
                try {
                    // download file
                    String headerFilePath = mobileLocation.getRootFolder().download(file.getId(), null, cancellationToken);
                    LocalFile headerFile = LocalFile.fromPath(tempFilePath = headerFilePath);

                    // parse header
                    Header sourceHeader = mobileLocation.getEncryptionService().readHeader(headerFile);
                    String headerString = mobileLocation.getEncryptionService().serializeHeader(sourceHeader);
                    String headerHash = file.computeHash();
                    cacheNode.setHeader(headerString, headerHash);
                    cacheNode.setAccess(true);

                    // success
                    return true;

                } catch (StorageException e) {
                    // A storage error is only logged, and the method then reaches the final return
                    // true.
                    Logger.getMobileLocation().errorWithException("rx-refresh-children parse-folder-header | storage-api", e);

                } catch (NetworkException e) {
                    Logger.getMobileLocation().errorWithException("rx-refresh-children parse-folder-header | http-client", e);
                    return true;

                } catch (NullPointerException e) {
                    Logger.getMobileLocation().errorWithException("rx-refresh-children parse-folder-header | no-user", e);
                    return true;

                } catch (HeaderException | AccessDeniedException e) {
                    Logger.getMobileLocation().errorWithException("rx-refresh-children parse-folder-header | no-access", e);
                    // Recording the denial makes the next listing retry the download, because a
                    // node without access fails the check above.
                    cacheNode.setAccess(false);
                    return true;

                } finally {
                    // Runs on success and on every failure: the node is always marked encrypted
                    // and saved, and the temporary download is removed.
                    cacheNode.setEncrypted(true);
                    mobileLocation.getItemCache().save(cacheNode);

                    FileUtils.deleteWithEmptyParentsByPath(tempFilePath);
                }
            }

            return true;
        }

        // do not skip (add)
        return false;
    }
}
