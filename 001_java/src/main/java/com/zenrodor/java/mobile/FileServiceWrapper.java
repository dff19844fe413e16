/*
 * Wraps a CloudOperator and gives callers blocking calls over its reactive child listings. Most
 * operations follow one shape: look up the source item among parentId's children, throw a
 * StorageException with NotFound status if it is absent, make the call on the operator, then list
 * the target folder until an item matching the expected result appears. Every lookup goes through
 * findFirstMatch, which subscribes on the app's main scheduler, polls shared one-slot arrays every
 * 200 ms and retries the listing when nothing matches. A lookup therefore returns null, and does
 * not throw, when no match appears after its retries.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.http.HttpStatus;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import java.util.List;

@Deprecated
public class FileServiceWrapper {

	/**
	 * The operator that every call delegates to; it is set once in the constructor.
	 */
	private CloudOperator fileService;

	public FileServiceWrapper(CloudOperator fileService) {
		this.fileService = fileService;
	}

	public Authenticator2 getSyncService() {
		return fileService.getAuthenticator();
	}

	public CloudOperator getFileService() {
		return this.fileService;
	}

	public AccountInfo getAccountInfo(CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return fileService.getClient(token);
	}

	public String getRootId() {
		return fileService.getRootId();
	}

	public String getRootName() {
		return fileService.getRootName();
	}

	public boolean isAllowed(Capability capability) {
		return fileService.supports(capability);
	}

	/**
	 * Uploads a new file into the folder parentId (the operator's uploadFile). Passes straight to
	 * the operator, without the lookup-and-poll step that createFolder below uses.
	 */
	public StorageItem uploadFile(String parentId, String sourcePath, ProgressListener<Long> listener, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return fileService.uploadFile(parentId, sourcePath, listener, token);
	}

	/**
	 * Returns the folder by listing parentId for a directory with this name, allowing up to 11
	 * listings (retry 10) before it gives null.
	 */
	public StorageItem createFolder(String parentId, String name, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		fileService.createFolder(parentId, name, token);

		return findFirstMatch(parentId, FolderNameOnlyPredicate.of(name), 10, token);
	}

	/**
	 * Downloads the file id to a temporary path and returns that path.
	 */
	public String downloadFile(String id, ProgressListener<Long> listener, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return fileService.downloadFile(StorageItem.create(null, id, null, 0), listener, token);
	}

	public StorageItem updateFile(String fileId, String parentId, String sourcePath, ProgressListener<Long> listener,
			CancelToken token) throws StorageException, NetworkException, CancelledException {
		return fileService.updateFile(fileId, parentId, sourcePath, listener, token);
	}

	/**
	 * If the file is missing after three listings (retry 2), firstOrError fails with
	 * NoSuchElementException, which findFirstMatch turns into null and so into false.
	 */
	public boolean existsFile(String parentId, String name, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return (findFirstMatch(parentId, FileNameFilterPredicate.of(name), 2, token) != null);
	}

	public boolean existsFolder(String parentId, String name, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return (findFirstMatch(parentId, FolderNameFilterPredicate.of(name), 2, token) != null);
	}

	/**
	 * The deprecated parentId is still needed, because it is the folder listed to confirm that the
	 * source exists. The result is the child of targetId with the same name and size that is not a
	 * directory.
	 */
	public StorageItem copyFile(String sourceParentId, String targetId, String fileId, @Deprecated String parentId,
			CancelToken token) throws StorageException, NetworkException, CancelledException {

		StorageItem file = findFirstMatch(parentId, FileIdOnlyPredicate.of(fileId), 2, token);

		if (file == null) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FileToCopyNotFound");
		}

		fileService.copyFile(sourceParentId, targetId, fileId, token);

		return findFirstMatch(targetId, FileNameAndKindPredicate.of(file), 10, token);
	}

	public StorageItem copyFolder(String sourceParentId, String targetId, String folderId, @Deprecated String parentId,
			CancelToken token) throws StorageException, NetworkException, CancelledException {

		StorageItem folder = findFirstMatch(parentId,
				item -> item.getId().equals(folderId) && item.isDirectory(), 2, token);

		if (folder == null) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToCopyNotFound");
		}

		fileService.copyFolder(sourceParentId, targetId, folderId, token);

		return findFirstMatch(targetId,
				item -> item.getName().equals(folder.getName()) && item.isDirectory(), 10, token);
	}

	public StorageItem moveFile(String sourceParentId, String targetId, String fileId, @Deprecated String parentId,
			CancelToken token) throws StorageException, NetworkException, CancelledException {

		StorageItem file = findFirstMatch(parentId,
				item -> item.getId().equals(fileId) && !item.isDirectory(), 2, token);

		if (file == null) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FileToMoveNotFound");
		}

		fileService.moveFile(sourceParentId, targetId, fileId, token);

		return findFirstMatch(targetId,
				item -> item.getName().equals(file.getName()) && item.getSize() == file.getSize()
						&& !item.isDirectory(), 10, token);
	}

	public StorageItem moveFolder(String sourceParentId, String targetId, String folderId, @Deprecated String parentId,
			CancelToken token) throws StorageException, NetworkException, CancelledException {

		StorageItem folder = findFirstMatch(parentId,
				item -> item.getId().equals(folderId) && item.isDirectory(), 2, token);

		if (folder == null) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToMoveNotFound");
		}

		fileService.moveFolder(sourceParentId, targetId, folderId, token);

		return findFirstMatch(targetId, SameNameFolderPredicate.of(folder), 10, token);
	}

	/**
	 * Looks for the result under targetName in the same parentId, not in a target folder.
	 */
	public StorageItem renameFile(String fileId, @Deprecated String parentId, String targetName, CancelToken token)
			throws StorageException, NetworkException, CancelledException {

		StorageItem file = findFirstMatch(parentId, FileIdMatchPredicate.of(fileId), 2, token);

		if (file == null) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FileToRenameNotFound");
		}

		fileService.renameFile(fileId, targetName, token);

		return findFirstMatch(parentId, FileNameMatchPredicate.of(targetName), 10, token);
	}

	public StorageItem renameFolder(String folderId, @Deprecated String parentId, String targetName, CancelToken token)
			throws StorageException, NetworkException, CancelledException {

		StorageItem folder = findFirstMatch(parentId, FolderIdMatchPredicate.of(folderId), 2, token);

		if (folder == null) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToRenameNotFound");
		}

		fileService.renameFolder(folderId, targetName, token);

		return findFirstMatch(parentId, FolderNameMatchPredicate.of(targetName), 10, token);
	}

	public void deleteFile(String id, CancelToken token) throws StorageException, NetworkException, CancelledException {
		fileService.deleteFile(id, token);
	}

	public void deleteFolder(String id, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		fileService.deleteFolder(id, token);
	}

	/**
	 * Returns the first non-directory child with this name. Folder key files get retry 1 (two
	 * listings) instead of retry 2 (three).
	 */
	public StorageItem findFileByName(String name, String parentId, CancelToken token)
			throws StorageException, NetworkException, CancelledException {

		int numberOfRetries = 2;
		if (MimeTypes.isFolderKeyFile(name)) {
			// fewer retries for folder key files
			numberOfRetries = 1;
		}

		return findFirstMatch(parentId, FileNameOnlyPredicate.of(name), numberOfRetries, token);
	}

	public StorageItem findById(String id, @Deprecated String parentId, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return findFirstMatch(parentId, ItemIdPredicate.of(id), 2, token);
	}

	/**
	 * Returns the raw Observable; unlike the other calls, it neither blocks nor retries.
	 */
	public Observable<List<StorageItem>> listChildren(String parentId, CancelToken token) {
		return fileService.listFiles(parentId, token);
	}

	/**
	 * Blocks the caller until the listing stream yields a match or fails, and checks the token
	 * before subscribing and every 200 ms. flatMapIterable turns each emitted list into single
	 * items. firstOrError fails with NoSuchElementException when a listing has no match, and retry
	 * then resubscribes, so retryCount 2 means at most three listings.
	 */
	// The names the tasks call the calls above by.

	public boolean hasCapability(Capability capability) {
		return isAllowed(capability);
	}

	public boolean isCapabilityEnabled(Capability capability) {
		return isAllowed(capability);
	}

	public boolean fileExists(String parentId, String name, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return existsFile(parentId, name, token);
	}

	public boolean directoryExists(String parentId, String name, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return existsFolder(parentId, name, token);
	}

	public StorageItem createDirectory(String parentId, String name, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return createFolder(parentId, name, token);
	}

	public StorageItem copyDirectory(String sourceParentId, String targetId, String folderId, @Deprecated String parentId,
			CancelToken token) throws StorageException, NetworkException, CancelledException {
		return copyFolder(sourceParentId, targetId, folderId, parentId, token);
	}

	public StorageItem renameDirectory(String folderId, @Deprecated String parentId, String targetName, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return renameFolder(folderId, parentId, targetName, token);
	}

	public void deleteDirectory(String id, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		deleteFolder(id, token);
	}

	public void delete(String id, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		deleteFolder(id, token);
	}

	public StorageItem getItem(String id, @Deprecated String parentId, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return findById(id, parentId, token);
	}

	public StorageItem upload(String parentId, String sourcePath, ProgressListener<Long> listener,
			CancelToken token) throws StorageException, NetworkException, CancelledException {
		return uploadFile(parentId, sourcePath, listener, token);
	}

	/**
	 * Replaces the content of the existing file id in the folder parentId.
	 */
	public StorageItem overwriteFile(String id, String parentId, String sourcePath, ProgressListener<Long> listener,
			CancelToken token) throws StorageException, NetworkException, CancelledException {
		return updateFile(id, parentId, sourcePath, listener, token);
	}

	/**
	 * Looks up the file name (e.g. FolderKey.bch) in the folder parentId; null when absent.
	 */
	public StorageItem getChildMetadata(String name, String parentId, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return findFileByName(name, parentId, token);
	}

	public String download(String id, ProgressListener<Long> listener, CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		return downloadFile(id, listener, token);
	}

	private StorageItem findFirstMatch(String parentId, Predicate<StorageItem> predicate, int retryCount,
			CancelToken token)
			throws StorageException, NetworkException, CancelledException {
		// One-slot arrays are the channel through which ResultHolderConsumer and
		// ErrorHolderConsumer hand the match or the error back to the polling loop below.
		final StorageItem[] result = new StorageItem[] { null };
		final Throwable[] error = new Throwable[] { null };

		Disposable disposable = null;
		try {
			token.throwIfCancelled();

			disposable = fileService.listFiles(parentId, token)
					.flatMapIterable(ListToIterableFunction.getInstance()).filter(predicate).firstOrError()
					.retry(retryCount)
					.subscribeOn(AppInfo.getMainScheduler())
					.subscribe(ResultHolderConsumer.of(result), ErrorHolderConsumer.of(error));

			// Loops until a consumer fills a slot. A cancelled token throws CancelledException
			// here, and the finally block then disposes the subscription.
			while (result[0] == null && error[0] == null) {
				token.throwIfCancelled();

				try {
					// An interrupted sleep is swallowed, so only the token can end the wait early.
					Thread.sleep(200);
				} catch (Exception e) {
					// ignore exception from interruption of sleep
				}
			}
		} finally {
			// Disposing stops any further listing or retry once the caller has its answer or has
			// been cancelled.
			if (disposable != null) {
				disposable.dispose();
			}
		}

		// Only network and storage errors are rethrown. Any other error, such as the
		// NoSuchElementException left after the last retry, falls through and returns null.
		if (error[0] != null && error[0] instanceof NetworkException) {
			throw (NetworkException) error[0];
		}

		if (error[0] != null && error[0] instanceof StorageException) {
			throw (StorageException) error[0];
		}

		return result[0];
	}
}
