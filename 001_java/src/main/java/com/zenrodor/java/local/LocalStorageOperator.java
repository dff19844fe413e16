/*
 * Stores files and folders on the local file system, and every item id is its full path. The
 * copy-like operations all follow one pattern: they delete whatever sits at the target, using
 * deleteFolder for folders and deleteFile for files. They then create an empty target with
 * createFile for a file or createFolder for a folder, and stream the bytes through a fixed
 * buffer. Folder operations recurse: copyFolder calls itself for subfolders and copyFile for
 * files, and deleteFolder calls itself and deleteFile. moveFile and moveFolder copy first and
 * delete the source only afterwards. Every failure surfaces as a StorageException that carries an
 * HttpStatus and a message key.
 */
package com.zenrodor.java.local;

import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.AbstractCloudService;
import com.zenrodor.java.authenticator.AuthenticatorBase;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.file.LocalFile2;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class LocalStorageOperator extends AbstractCloudService {

	/**
	 * Root folder path; it supplies the root name and the account name and id, and it is
	 * serialized under the same key as in LocalAuthenticator.
	 */
	@JsonProperty("rootId")
	private String rootId;

	/**
	 * The capabilities that supports reports; any capability missing from this set reports false.
	 */
	private EnumSet<Capability> features = EnumSet.of(
			Capability.CHECK_SUBFOLDER_ENCRYPTED,
			Capability.RENAME_FOLDER,
			Capability.RENAME_FILE,
			Capability.COPY_FOLDER,
			Capability.COPY_FILE,
			Capability.MOVE_FOLDER,
			Capability.MOVE_FILE,
			Capability.FULL_TOPLEVEL_ACCESS);

	@JsonCreator
	public LocalStorageOperator(@JsonProperty("authenticator") AuthenticatorBase authenticator, @JsonProperty("rootId") String rootId) {
		super(authenticator);
		this.rootId = rootId;
	}

	@Override
	public String getRootId() { return rootId; }

	@Override
	public String getRootName() {
		// With no root, the display name falls back to a fixed label; otherwise it is the name
		// LocalFile2 gives for the root path.
		if (rootId != null) {
			return new LocalFile2(rootId).getName();
		}

		return "Local";
	}

	@Override
	public boolean supports(Capability capability) { return features.contains(capability); }

	@Override
	public StorageItem uploadFile(String parentPath, String localPath, ProgressListener<Long> progressListener,
									CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// Passes overwrite false, so an existing target makes createFile throw Conflict
		// instead of being replaced.
		return upload(false, parentPath, localPath, progressListener, cancelToken);
	}

	@Override
	public StorageItem updateFile(String fileId, String parentPath, String localPath, ProgressListener<Long> progressListener,
								  CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// The id is only checked for null; the bytes come from the file named by localPath.
		if (fileId == null) {
			throw new IllegalArgumentException();
		}

		return upload(true, parentPath, localPath, progressListener, cancelToken);
	}

	/**
	 * Copies the file at name into the folder path under the same name. With overwrite set, an
	 * existing target is deleted first, a folder recursively through deleteFolder and a file
	 * through deleteFile. Without overwrite, an existing target stops at createFile with
	 * Conflict.
	 */
	private StorageItem upload(boolean overwrite,
							   String path,
							   String name,
							   ProgressListener<Long> progressListener,
							   CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		final LocalFile2 newFile = new LocalFile2(name);
		final String newName = newFile.getName();
		// For example, path "/dest" and newName "a.txt" give the target "/dest/a.txt".
		final LocalFile2 newPath = new LocalFile2(path + File.separator + newName);

		cancelToken.throwIfCancelled();

		if (newFile.getPath().equals(newPath.getPath())) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidCopyFileTarget");
		}

		if (overwrite && newPath.exists()) {
			if (newPath.isDirectory()) {
				deleteFolder(newPath.getPath(), cancelToken);
			} else {
				deleteFile(newPath.getPath(), cancelToken);
			}
		}

		// create the target file
		createFile(path, newName, cancelToken);

		// copy file
		InputStream in = null;
		OutputStream out = null;
		// createFile above creates the empty target and any missing parents, and it throws
		// Conflict if the target still exists, which is why the deletion has to run before it.
		try {
			in = newFile.openInputStream();
			out = newPath.openOutputStream();

			// The count is cumulative: a 10000-byte file reports 4096, 8192 and then 10000.
			long length = 0;
			final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int bytes;
			while((bytes = in.read(buffer)) != -1) {
				// On cancel the loop only breaks, so both streams are closed in finally before
				// throwIfCancelled below raises the cancellation.
				if (cancelToken.isCancelled()) {
					Logger.getStorages().info("local-storage-operator execute-upload | cancelled");
					break;
				}

				out.write(buffer, 0, bytes);
				length += bytes;

				// update progress listener
				if (progressListener != null) {
					progressListener.onProgress(length);
				}
			}
			out.flush();
		} catch (IOException e) {
			Logger.getStorages().errorWithException("local-storage-operator execute-upload", e);
			// Any failure to open, read or write either file is reported as NotFound.
			throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
		} finally {

			// A failure to close is only logged, so it never replaces the result or an exception
			// already in flight.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.getStorages().warnWithException("local-storage-operator execute-upload", e);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.getStorages().warnWithException("local-storage-operator execute-upload", e);
				}
			}
		}

		cancelToken.throwIfCancelled();
		// The item carries the parent path, the target path as its id, its name, and the size and
		// modification time read back from disk after the copy.
		return StorageItem.create(path, newPath.getPath(), newPath.getName(), newPath.length())
			.setLastModified(new Date(newPath.lastModified()));
	}

	@Override
	public String downloadFile(StorageItem item, ProgressListener<Long> progressListener,
							   CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Copies the file at the item's id to the path given by getDecodedId and returns that
		// path. Unlike upload, an existing target is always deleted first.
		final LocalFile2 oldFile = new LocalFile2(item.getId());
		final String id = getDecodedId(item);
		final LocalFile2 newFile = new LocalFile2(id);

		cancelToken.throwIfCancelled();

		if (newFile.exists()) {
			if (newFile.isDirectory()) {
				deleteFolder(newFile.getPath(), cancelToken);
			} else {
				deleteFile(newFile.getPath(), cancelToken);
			}
		}

		// create the target file
		createFile(newFile.getParent(), newFile.getName(), cancelToken);

		// copy file
		InputStream in = null;
		OutputStream out = null;
		try {
			in = oldFile.openInputStream();
			out = newFile.openOutputStream();

			long length = 0;
			final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int bytes;
			while((bytes = in.read(buffer)) != -1) {
				// The same cancellation handling as in upload: break, close both streams, then
				// throw after the finally block.
				if (cancelToken.isCancelled()) {
					Logger.getStorages().info("local-storage-operator download-file | cancelled");
					break;
				}

				out.write(buffer, 0, bytes);
				length += bytes;

				// update progress listener
				if (progressListener != null) {
					progressListener.onProgress(length);
				}
			}
			out.flush();
		} catch (IOException e) {
			Logger.getStorages().errorWithException("local-storage-operator download-file", e);
			throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.getStorages().warnWithException("local-storage-operator download-file", e);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.getStorages().warnWithException("local-storage-operator download-file", e);
				}
			}
		}

		cancelToken.throwIfCancelled();
		// The string returned is the target path, the same value the file was just written to.
		return id;
	}

	@Override
	public boolean fileExists(String id, CancelToken cancelToken) throws StorageException, NetworkException,
			CancelledException {
		// Returns true for an existing regular file and false for a missing path. An existing
		// directory is rejected with BadRequest instead of giving an answer.
		final LocalFile2 file = new LocalFile2(id);
		if (file.exists()) {
			if (file.isDirectory()) {
				throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean folderExists(String id, CancelToken cancelToken) throws StorageException, NetworkException,
			CancelledException {
		// Returns true as soon as the path is an existing directory, without listing its children.
		// It returns false when the path is missing and throws BadRequest for a file.
		final LocalFile2 folder = new LocalFile2(id);
		if (folder.exists()) {
			if (!folder.isDirectory()) {
				throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
			}

			return true;

		}

		return false;
	}

	@Override
	public void copyFile(String currentPath, String newPath, String oldId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Copies the single file at oldId into the folder newPath under its own name, and leaves
		// the source in place.
		final LocalFile2 oldFile = new LocalFile2(oldId);
		final LocalFile2 newFile = new LocalFile2(newPath + File.separator + oldFile.getName());

		cancelToken.throwIfCancelled();

		// ids are paths here, so compare paths
		if (oldFile.getPath().equals(newFile.getPath())) {
			// Copying a file onto itself would delete it through deleteFile before it could be
			// read, so an identical path is refused.
			throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidCopyFileTarget");
		}

		if (newFile.exists()) {
			if (newFile.isDirectory()) {
				deleteFolder(newFile.getPath(), cancelToken);
			} else {
				deleteFile(newFile.getPath(), cancelToken);
			}
		}

		// create the target file
		createFile(newPath, oldFile.getName(), cancelToken);

		// copy file
		InputStream in = null;
		OutputStream out = null;
		try {
			in = oldFile.openInputStream();
			out = newFile.openOutputStream();

			final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int read;
			while((read = in.read(buffer)) != -1) {
				// On cancel the loop only breaks, so both streams are closed in finally before
				// throwIfCancelled below raises the cancellation.
				if (cancelToken.isCancelled()) {
					break;
				}

				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			Logger.getStorages().errorWithException("local-storage-operator copy-file", e);
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FileToCopyNotFound");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.getStorages().warnWithException("local-storage-operator copy-file", e);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.getStorages().warnWithException("local-storage-operator copy-file", e);
				}
			}
		}

		cancelToken.throwIfCancelled();
	}

	@Override
	public void copyFolder(String currentPath, String newPath, String oldId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Recursively copies the folder at oldId into newPath under its own name. Every check runs
		// before anything is touched: the source must be an existing directory, the target must
		// differ from it, and the target must not lie inside the source.
		final LocalFile2 oldFolder = new LocalFile2(oldId);
		final LocalFile2 newFolder = new LocalFile2(newPath + File.separator + oldFolder.getName());

		if (!(oldFolder.exists() && oldFolder.isDirectory())) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToCopyNotFound");
		}

		// ids are paths here, so compare paths
		if (oldFolder.getPath().equals(newFolder.getPath())) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidCopyFolderTarget");
		}

		// Copying /a into /a/b would keep copying its own growing output, so a target inside the
		// source is refused.
		if (containsFolder(oldFolder, newFolder)) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidCopyFolderTarget");
		}

		cancelToken.throwIfCancelled();

		if (newFolder.exists()) {
			if (newFolder.isDirectory()) {
				deleteFolder(newFolder.getPath(), cancelToken);
			} else {
				deleteFile(newFolder.getPath(), cancelToken);
			}
		}

		// Creates the target folder and its parents; the folder was just deleted if it existed, so
		// it starts empty.
		createFolder(newPath, oldFolder.getName(), cancelToken);

		// Each child keeps its name: subfolders recurse with the new folder as target, and files
		// are copied one at a time through copyFile.
		final LocalFile[] files = oldFolder.listFiles();
		if (files != null) {
			for (LocalFile file : files) {
				// listFiles returns LocalFile, and each entry is cast to LocalFile2; an entry of
				// any other type raises ClassCastException.
				final LocalFile2 child = (LocalFile2) file;
				cancelToken.throwIfCancelled();

				if (child.isDirectory()) {
					copyFolder(currentPath, newFolder.getPath(), child.getPath(), cancelToken);
				} else {
					copyFile(currentPath, newFolder.getPath(), child.getPath(), cancelToken);
				}
			}
		}
	}

	@Override
	public void moveFile(String currentPath, String newPath, String oldId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Moves a file by copying it with copyFile and then deleting the source with deleteFile.
		// If the copy throws, deleteFile is never reached and the source is kept.
		final LocalFile2 oldFolder = new LocalFile2(oldId);
		final LocalFile2 newFolder = new LocalFile2(newPath + File.separator + oldFolder.getName());

		cancelToken.throwIfCancelled();

		// ids are paths here, so compare paths
		if (oldFolder.getPath().equals(newFolder.getPath())) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidMoveFileTarget");
		}

		copyFile(currentPath, newPath, oldId, cancelToken);
		deleteFile(oldId, cancelToken);
	}

	@Override
	public void moveFolder(String currentPath, String newPath, String oldId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Moves a folder: copyFolder rebuilds the tree under newPath, then deleteFolder deletes the
		// source tree. The target-inside-source check runs here first so that it reports the
		// move-specific message key.
		final LocalFile2 oldFolder = new LocalFile2(oldId);
		final LocalFile2 newFolder = new LocalFile2(newPath + File.separator + oldFolder.getName());

		if (containsFolder(oldFolder, newFolder)) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidMoveFolderTarget");
		}

		copyFolder(currentPath, newPath, oldId, cancelToken);
		deleteFolder(oldId, cancelToken);
	}

	@Override
	public void renameFile(String path, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Renames the item at path to name through LocalFile2.rename, and a false result becomes
		// Conflict.
		final LocalFile2 folder = new LocalFile2(path);

		cancelToken.throwIfCancelled();

		if (!folder.rename(name)) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_Conflict");
		}
	}

	@Override
	public void renameFolder(String path, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// Behaves exactly as renameFile.
		renameFile(path, name, cancelToken);
	}

	@Override
	public void deleteFile(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// Deletes one regular file. A missing path or a directory is NotFound, and a failed delete
		// is Conflict. It clears file targets before a copy and removes the source in moveFile.
		final LocalFile2 oldFolder = new LocalFile2(id);
		if (!oldFolder.exists() || oldFolder.isDirectory()) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FileToDeleteNotFound");
		}

		cancelToken.throwIfCancelled();

		if (!oldFolder.delete()) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_FileCouldNotBeDeleted");
		}
	}

	@Override
	public void deleteFolder(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Deletes a folder tree depth first: subfolders recurse, files go through deleteFile, and
		// the folder itself is deleted last, once its children are gone. A cancellation midway
		// leaves the children already deleted as they are.
		final LocalFile2 oldFolder = new LocalFile2(id);
		if (!oldFolder.exists() || !oldFolder.isDirectory()) {
			throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToDeleteNotFound");
		}

		final LocalFile[] files = oldFolder.listFiles();
		if (files != null) {
			for (LocalFile file : files) {
				final LocalFile2 child = (LocalFile2) file;
				cancelToken.throwIfCancelled();

				if (child.isDirectory()) {
					deleteFolder(child.getPath(), cancelToken);
				} else {
					deleteFile(child.getPath(), cancelToken);
				}
			}
		}

		// A null listing counts as having no children, so the delete is still attempted.
		if (!oldFolder.delete()) {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_FolderCouldNotBeDeleted");
		}
	}

	@Override
	public void setCapabilities(String id, EnumSet<Permission> permission) throws StorageException, NetworkException,
			CancelledException {
		throw new RuntimeException();
	}

	@Override
	public EnumSet<Permission> getCapabilities(String id) {
		// Only an existing hidden item reports Hidden; anything else, including a missing path,
		// reports None.
		final LocalFile2 oldFile = new LocalFile2(id);
		if (oldFile.exists() && oldFile.isHidden()) {
			return EnumSet.of(Permission.Hidden);
		}

		return EnumSet.of(Permission.None);
	}

	@Override
	public String createFolder(String path, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Makes sure path/name is a directory and returns that path, which is local and not a URL.
		// A missing folder is created with mkdirs, and it is a Conflict if the folder still does
		// not exist afterwards. An existing directory is returned as it is, and an existing file
		// is a BadRequest.
		final LocalFile2 newFile = new LocalFile2(path + File.separator + name);
		if (!newFile.exists()) {
			cancelToken.throwIfCancelled();

			newFile.mkdirs();
			if (!newFile.exists()) {
				throw new StorageException(HttpStatus.Conflict, null, "MSG_FolderCouldNotBeCreated");
			}
		} else if (!newFile.isDirectory()) {
			throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
		}

		return newFile.getPath();
	}

	@Override
	public String createFile(String path, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

		// Creates an empty file at path/name, making any missing parent folders first, and returns
		// its path. It succeeds only when nothing exists there yet: an existing directory gives
		// BadRequest and an existing file gives Conflict, so callers must delete the target
		// beforehand.
		final LocalFile2 newFile = new LocalFile2(path + File.separator + name);
		if (!newFile.exists()) {
			cancelToken.throwIfCancelled();

			final LocalFile2 parent = new LocalFile2(newFile.getParent());
			parent.mkdirs();
			if (parent.exists()) {
				if (!newFile.createNewFile()) {
					Logger.getStorages().error("local-storage-operator create-file | newFile could not be created");
					throw new StorageException(HttpStatus.Conflict, null, "MSG_FileCouldNotBeCreated");
				}
			} else {
				throw new StorageException(HttpStatus.Conflict, null, "MSG_Conflict");
			}
		} else if (newFile.isDirectory()) {
			throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
		} else {
			throw new StorageException(HttpStatus.Conflict, null, "MSG_Conflict");
		}

		return newFile.getPath();
	}

	@Override
	public Observable<List<StorageItem>> listFiles(String path, CancelToken cancelToken) {

		// The folder is read only when the Observable is subscribed, by FileListSubscriber on the
		// subscribing thread.
		return Observable.create(FileListSubscriber.create(path, cancelToken));
	}

	@Override
	public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException,
			CancelledException {

		// Local storage has no account, so both the name and the id are the root path.
		AccountInfo result = new AccountInfo();
		result.setName(rootId);
		result.setId(rootId);
		result.setQuotaTotal(-1L);
		result.setQuotaUsed(-1L);

		Logger.getStorages().infoWithData("local-storage-operator get-account-info", result.toString());

		return result;
	}

	/**
	 * Depth-first search for folder among the subdirectories of source, comparing the paths as
	 * strings. A folder whose path starts with the source path and a separator is inside at once,
	 * even if it does not exist yet; otherwise, if either is not a directory the result is false.
	 * For example, with source /a and folder /a/b/c, the child /a/b
	 * differs, and the recursion into /a/b finds /a/b/c and returns true.
	 */
	private boolean containsFolder(LocalFile2 source, LocalFile2 folder) {

		// checks recursively whether folder lies inside source
		if (folder.getPath().startsWith(source.getPath() + File.separator)) {
			return true;
		}

		if (source.isDirectory() && folder.isDirectory()) {
			final LocalFile[] files = source.listFiles();
			if (files != null) {
				for (LocalFile file : files) {
					final LocalFile2 child = (LocalFile2) file;
					if (child.isDirectory()) {
						if (child.getPath().equals(folder.getPath())) {
							return true;
						}

						if (containsFolder(child, folder)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * The buffer holds 1024 * 4 = 4096 bytes per read in every copy loop.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
}
