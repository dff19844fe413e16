/*
 * The crypto side of a mobile location's items, built on the unlocked session: it encrypts and
 * decrypts file contents into temporary files, encrypts item names, and makes, reads and writes
 * the headers that carry an item's file key (a folder's header is its FolderKey.bch). Names are
 * encrypted only when the user has filename encryption on; otherwise an encrypted file keeps its
 * plain name plus the .bc extension. A folder's header string is stored on its item.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.container.file.header.FileHeader;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.container.file.header.HeaderException;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.fileencryption.FileEncryptionService;
import com.zenrodor.java.filename.Base4K;
import com.zenrodor.java.filename.CipherException;
import com.zenrodor.java.protection.SessionStateHolder;
import com.zenrodor.java.task.CancelToken;

public class ItemManager {

	private static final String ENCRYPTED_EXTENSION = ".bc";

	private final SessionStateHolder sessionStateHolder;

	public ItemManager(SessionStateHolder sessionStateHolder) {
		this.sessionStateHolder = sessionStateHolder;
	}

	/**
	 * A new service per call, on whatever session is unlocked now.
	 */
	private FileEncryptionService getEncryptionService() throws AccessDeniedException {
		FileEncryptionService service = sessionStateHolder.createUserKeyHolder();
		if (service == null) {
			throw new AccessDeniedException();
		}
		return service;
	}

	private boolean isFilenameEncryptionEnabled() {
		return sessionStateHolder.getSettings().getUserSettings().isFilenameEncryptionEnabled();
	}

	/**
	 * The header stored on an encrypted folder item, or null for a plain item or one without a
	 * header (then the user's own key is used).
	 */
	private Header getHeader(MobileLocationItem item) throws AccessDeniedException, HeaderException {
		if (item == null || !item.isEncrypted() || item.getHeaderString() == null) {
			return null;
		}
		return getEncryptionService().readHeaderString(item.getHeaderString());
	}

	/**
	 * Encrypts a new item name under the key of the folder parent; removeBcExtension leaves off the
	 * .bc of encrypted files (folder names have none).
	 */
	public String encryptName(MobileLocationItem parent, String plainName, boolean removeBcExtension)
			throws CipherException, AccessDeniedException, HeaderException {
		if (!isFilenameEncryptionEnabled()) {
			return removeBcExtension ? plainName : plainName + ENCRYPTED_EXTENSION;
		}
		return getEncryptionService().encryptFilename(plainName, getHeader(parent), removeBcExtension);
	}

	/**
	 * The storage name of the encrypted item after a rename to newPlainName.
	 */
	public String encryptName(MobileLocationItem item, String newPlainName)
			throws CipherException, AccessDeniedException {
		if (!isFilenameEncryptionEnabled() || !isEncryptedName(item.getFileName())) {
			return item.isDirectory() ? newPlainName : newPlainName + ENCRYPTED_EXTENSION;
		}
		return getEncryptionService().reencryptFilename(item.getFileName(), newPlainName, item.isDirectory());
	}

	/**
	 * The name an encrypted file gets in the folder parent: the name of the existing item it
	 * replaces, or the encrypted plain name.
	 */
	public String findTargetName(MobileLocationItem parent, MobileLocationItem existingItem, String plainName,
			boolean removeBcExtension) throws CipherException, AccessDeniedException, HeaderException {
		if (existingItem != null && existingItem.getFileName() != null) {
			return existingItem.getFileName();
		}
		return encryptName(parent, plainName, removeBcExtension);
	}

	/**
	 * A new header for an item named name in the folder parent. It keeps the file key of the item
	 * it replaces, if any; otherwise it gets a new file key for the parent's key holders (or the
	 * user's own, outside an encrypted folder).
	 */
	public Header createHeader(MobileLocationItem parent, MobileLocationItem existingItem, String name) throws Exception {
		FileEncryptionService service = getEncryptionService();
		Header existingHeader = getHeader(existingItem);
		Header template = existingHeader != null ? existingHeader : getHeader(parent);

		FileHeader header = template != null
				? FileHeader.createFrom(template, existingHeader == null, sessionStateHolder.getUserKeys(), service)
				: FileHeader.create(sessionStateHolder.getUserKeys());
		header.setName(isFilenameEncryptionEnabled(), name);
		return header;
	}

	public Header createHeader(MobileLocationItem parent, String name) throws Exception {
		return createHeader(parent, null, name);
	}

	public String serializeHeader(Header header) throws HeaderException, AccessDeniedException {
		return getEncryptionService().writeHeader(header);
	}

	/**
	 * Encrypts the file at path into a temporary file named targetName. The FileInfo carries the
	 * plain size, the stored (encrypted) size and the header string in that order.
	 */
	public FileInfo encryptFile(String path, String displayName, String targetName, Header header,
			ProgressListener<Long> progressListener, CancelToken cancelToken) throws Exception {
		LocalFile source = LocalFile.fromPath(path);
		LocalFile target = LocalFile.fromPath(FileUtils.getTempPath(targetName));

		FileEncryptionService service = getEncryptionService();
		Header used = service.encryptFile(header, source, target, progressListener, cancelToken);

		return new FileInfo(this, target.getPath(), displayName, targetName, source.length(), target.length(), service.writeHeader(used), used);
	}

	/**
	 * Decrypts the downloaded file at path, stored as fileName, into a temporary file with the
	 * plain name.
	 */
	public FileInfo decryptFile(String path, String fileName, ProgressListener<Long> progressListener,
			CancelToken cancelToken) throws Exception {
		String plainName = decryptName(fileName);
		LocalFile source = LocalFile.fromPath(path);
		LocalFile target = LocalFile.fromPath(FileUtils.getTempPath(plainName));

		FileEncryptionService service = getEncryptionService();
		Header used = service.decryptFile(source, target, progressListener, cancelToken);

		return new FileInfo(this, target.getPath(), plainName, fileName, target.length(), source.length(), service.writeHeader(used), used);
	}

	/**
	 * The plain name of a stored name: decrypted when it is an encrypted name, else without .bc.
	 */
	private String decryptName(String fileName) throws CipherException, AccessDeniedException {
		if (isEncryptedName(fileName)) {
			return getEncryptionService().decryptFilename(fileName);
		}
		return MimeTypes.removeBcExtension(fileName);
	}

	/**
	 * Encrypted names are Base4K text, with or without the .bc extension.
	 */
	private boolean isEncryptedName(String fileName) {
		return fileName != null && Base4K.isBase4K(MimeTypes.removeBcExtension(fileName));
	}

	/**
	 * Reads the header of a folder's downloaded FolderKey.bch.
	 */
	public Header readHeader(LocalFile headerFile) throws AccessDeniedException, HeaderException {
		return getEncryptionService().readFolderHeader(headerFile);
	}

	/**
	 * Fills in what the user sees of a listed item: an item is encrypted when it is a .bc file or a
	 * folder with an encrypted name; then its display name is the decrypted name (or the name
	 * without .bc) and its display size the stored size without the header. An encrypted name this
	 * user cannot decrypt leaves the stored name and marks the item not accessible.
	 */
	public void prepareItem(MobileLocationItem item) {
		String fileName = item.getFileName();
		if (MimeTypes.isBcFile(fileName) || (item.isDirectory() && isEncryptedName(fileName))) {
			item.setEncrypted(true);
		}

		if (!item.isEncrypted()) {
			item.setDisplayName(fileName);
			item.setDisplayFileSize(item.getFileSize());
			return;
		}

		long size = item.getFileSize();
		item.setDisplayFileSize(size >= FileHeader.minHeaderLength ? size - FileHeader.minHeaderLength : size);
		try {
			item.setDisplayName(decryptName(fileName));
		} catch (CipherException | AccessDeniedException e) {
			Logger.getMobileLocation().errorWithException("item-manager prepare-item | name not decryptable", e);
			item.setDisplayName(fileName);
			item.setAccess(false);
		}
	}

	public boolean saveItem(MobileLocationItem item) {
		return item.getMobileLocation().getMetaDataCache().createOrUpdate(item);
	}
}
