/*
 * Adapts a CloudProvider to an older id-based file API. Most write calls first run the provider
 * operation and then re-list a folder to find and return the resulting CloudItem, because the
 * provider's own results are not used here. The lookup matches by name and size for files and by
 * name and kind for folders, and yields null when nothing matches. Move, copy and rename first
 * list the old parent to capture the item's name and size. The members at the end are alternate
 * names that forward to the methods above.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;

import java.io.File;
import java.util.List;

@Deprecated
public class LegacyCloudFacade {

	/**
	 * Receives every call. Set once in the constructor and never replaced.
	 */
	private CloudProvider cloudProvider;

	public LegacyCloudFacade(CloudProvider cloudProvider) {
		this.cloudProvider = cloudProvider;
	}

	public Authenticator getAuthenticator() {
		return this.cloudProvider.getAuthenticator();
	}

	public CloudProvider getDelegate() {
		return this.cloudProvider;
	}

	public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		return this.cloudProvider.getAccountInfo(cancellationToken);
	}

	public String getRootId() {
		return this.cloudProvider.getRootId();
	}

	public String getRootName() {
		return this.cloudProvider.getRootName();
	}

	public boolean supports(Capability operationType) {
		return this.cloudProvider.supports(operationType);
	}

	// Datei anlegen
	public CloudItem uploadFile(String parentId, String localPath, Callback2<Long> transferCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// The item is found by the local file's name and current length. A local report.pdf of
		// 2048 bytes only matches a child of parentId named report.pdf with size 2048, and gives
		// null otherwise.
		this.cloudProvider.uploadFile(null, parentId, localPath, transferCallback, cancellationToken);
		File file = new File(localPath);
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		return FileListUtils.findByNameAndSize(file.getName(), file.length(), items);
	}

	// Datei überschreiben
	public CloudItem overwriteFile(String itemId, String parentId, String localPath, Callback2<Long> transferCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// The stored item is deleted before the upload starts. The new item is then found the same
		// way as in uploadFile.
		this.cloudProvider.deleteFile(itemId, cancellationToken);
		this.cloudProvider.uploadFile(null, parentId, localPath, transferCallback, cancellationToken);
		File file = new File(localPath);
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		return FileListUtils.findByNameAndSize(file.getName(), file.length(), items);
	}

	// Datei downloaden
	public String downloadFile(String itemId, Callback2<Long> transferCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Passes a CloudItem built from itemId alone, with the other constructor arguments null or
		// false, and returns the provider's String result unchanged.
		return this.cloudProvider.download(new CloudItem(null, itemId, null, false), transferCallback, cancellationToken);
	}

	// Datei existiert?
	public boolean existsFile(String parentId, String itemName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		// Only a non-directory child with exactly this name counts, so a folder of the same name
		// gives false.
		if (FileListUtils.findByNameAndKind(itemName, false, items) != null) {
			return true;
		} else {
			return false;
		}
	}

	// Ordner exsistiert?
	public boolean existsDirectory(String parentId, String itemName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		// The reverse of existsFile: only a directory child with this name gives true.
		if (FileListUtils.findByNameAndKind(itemName, true, items) != null) {
			return true;
		} else {
			return false;
		}
	}

	// Datei verschieben
	public CloudItem moveFile(String itemId, String newParentId, String itemName, @Deprecated String previousParentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// The listing is taken before the move so the item's name and size can still be read from
		// the old parent. If the id is not a file there, the CloudStorageException is thrown only
		// after the provider's move has already run.
		List<CloudItem> items = this.cloudProvider.listChildren(previousParentId, cancellationToken);
		CloudItem item = FileListUtils.findByIdAndKind(itemId, false, items);

		this.cloudProvider.moveFile(null, newParentId, itemId, cancellationToken);

		if (item != null) {
			items = this.cloudProvider.listChildren(newParentId, cancellationToken);
			// Searches the new parent by the old name and size. Returns null if no child there
			// matches both.
			return FileListUtils.findByNameAndSize(item.getName(), item.getSize(), items);
		} else {
			throw new CloudStorageException();
		}
	}

	// Ordner werschieben
	public CloudItem moveDirectory(String itemId, String newParentId, String itemName, @Deprecated String previousParentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(previousParentId, cancellationToken);
		// The kind check means a file with this id gives null here and ends in the exception
		// below.
		CloudItem item = FileListUtils.findByIdAndKind(itemId, true, items);

		this.cloudProvider.moveFolder(null, newParentId, itemId, cancellationToken);

		if (item != null) {
			items = this.cloudProvider.listChildren(newParentId, cancellationToken);
			// Directories are matched by name and kind instead of size. The first folder of that
			// name in newParentId is returned.
			return FileListUtils.findByNameAndKind(item.getName(), item.isDirectory(), items);
		} else {
			throw new CloudStorageException();
		}
	}

	// Datei kopieren
	public CloudItem copyFile(String itemId, String newParentId, String itemName, @Deprecated String previousParentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(previousParentId, cancellationToken);
		// Same pattern as moveFile, but the source stays in place, so only the listing of
		// newParentId is used to pick the copy.
		CloudItem item = FileListUtils.findByIdAndKind(itemId, false, items);

		this.cloudProvider.copyFile(null, newParentId, itemId, cancellationToken);

		if (item != null) {
			items = this.cloudProvider.listChildren(newParentId, cancellationToken);
			// When newParentId already holds a file with this name and size, the earlier list
			// entry may be returned instead of the new copy.
			return FileListUtils.findByNameAndSize(item.getName(), item.getSize(), items);
		} else {
			throw new CloudStorageException();
		}
	}

	// Ordner kopieren
	public CloudItem copyDirectory(String itemId, String newParentId, String itemName, @Deprecated String previousParentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(previousParentId, cancellationToken);
		CloudItem item = FileListUtils.findByIdAndKind(itemId, true, items);

		this.cloudProvider.copyFolder(null, newParentId, itemId, cancellationToken);

		if (item != null) {
			items = this.cloudProvider.listChildren(newParentId, cancellationToken);
			return FileListUtils.findByNameAndKind(item.getName(), item.isDirectory(), items);
		} else {
			throw new CloudStorageException();
		}
	}

	// Datei umbenennen
	public CloudItem renameFile(String itemId, @Deprecated String parentId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		// parentId is used only to find the item before the rename.
		CloudItem item = FileListUtils.findByIdAndKind(itemId, false, items);

		this.cloudProvider.renameFile(itemId, name, cancellationToken);

		if (item != null) {
			// Re-lists the parent recorded on the item itself rather than the parentId argument.
			// The match uses the new name and the unchanged size.
			items = this.cloudProvider.listChildren(item.getParentId(), cancellationToken);
			return FileListUtils.findByNameAndSize(name, item.getSize(), items);
		} else {
			throw new CloudStorageException();
		}
	}

	// Ordner umbenennen
	public CloudItem renameDirectory(String itemId, @Deprecated String parentId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		// Directory counterpart of renameFile: the item is looked up by id and kind before the
		// provider renames it.
		CloudItem item = FileListUtils.findByIdAndKind(itemId, true, items);

		this.cloudProvider.renameFolder(itemId, name, cancellationToken);

		if (item != null) {
			items = this.cloudProvider.listChildren(item.getParentId(), cancellationToken);
			// Matches the renamed folder by its new name and directory kind.
			return FileListUtils.findByNameAndKind(name, item.isDirectory(), items);
		} else {
			throw new CloudStorageException();
		}
	}

	public void deleteFile(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		this.cloudProvider.deleteFile(itemId, cancellationToken);
	}

	public void deleteDirectory(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		this.cloudProvider.deleteFolder(itemId, cancellationToken);
	}

	public CloudItem createFolder(String parentId, String itemName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Returns the first directory named itemName under parentId. This can be a folder that
		// existed before the call.
		this.cloudProvider.createFolder(parentId, itemName, cancellationToken);
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		return FileListUtils.findByNameAndKind(itemName, true, items);
	}

	public CloudItem findFile(String itemName, String parentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		// Finds files only. A directory with this name is skipped.
		return FileListUtils.findByNameAndKind(itemName, false, items);
	}

	public CloudItem findFolder(String itemId, @Deprecated String parentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Matches by id alone, with no kind check, so a file id among parentId's children is
		// returned as well.
		List<CloudItem> items = this.cloudProvider.listChildren(parentId, cancellationToken);
		return FileListUtils.findById(itemId, items);
	}

	public List<CloudItem> listFolder(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		return this.cloudProvider.listChildren(itemId, cancellationToken);
	}

	/** The name the sync tasks read an item's current metadata by (= findFolder). */
	public CloudItem getItemMetadata(String itemId, String parentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		return this.findFolder(itemId, parentId, cancellationToken);
	}

	/** The name the sync tasks look a file up by name in a folder by (= findFile). */
	public CloudItem getFile(String itemName, String parentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		return this.findFile(itemName, parentId, cancellationToken);
	}

	/** The name the sync tasks ask for a capability of the provider by (= supports). */
	public boolean isOperationEnabled(Capability operationType) {
		return this.supports(operationType);
	}

	/*
	 * Names the transfer tasks use for the members above.
	 */

	public AccountInfo getNode(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Returns the account info; no node lookup happens here.
		return this.getAccountInfo(cancellationToken);
	}

	public boolean hasFeature(Capability operationType) {
		return this.supports(operationType);
	}

	/**
	 * Checks for files only, the same as existsFile.
	 */
	public boolean exists(String parentId, String itemName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		return this.existsFile(parentId, itemName, cancellationToken);
	}

	/** Uploads a new file (= uploadFile), reporting the bytes sent to the listener. */
	public CloudItem upload(String parentId, String localPath, final ProgressListener<Long> progressListener, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Wraps the listener so each Long the upload callback delivers is forwarded to onProgress.
		// A null listener becomes a null callback rather than a wrapper.
		return this.uploadFile(parentId, localPath, progressListener == null ? null : new Callback2<Long>() {
			@Override
			public void onCompleted(Long result) {
				progressListener.onProgress(result);
			}
		}, cancellationToken);
	}

	/** Replaces a stored file with a local one (= overwriteFile). */
	public CloudItem upload(String itemId, String parentId, String localPath, Callback2<Long> transferCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// This overload is selected by the extra leading itemId and the Callback2 argument. It
		// deletes before uploading, the same as overwriteFile.
		return this.overwriteFile(itemId, parentId, localPath, transferCallback, cancellationToken);
	}
}
