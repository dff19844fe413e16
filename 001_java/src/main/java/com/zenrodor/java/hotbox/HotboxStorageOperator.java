/*
 * Maps the generic storage operations onto an S3-style object store reached over HTTPS at the
 * authenticator's host, where item IDs are object keys and folder keys end in "/". Each operation
 * builds a URL from bucketUrl, adds the Host header, has the authenticator sign the request,
 * executes it with the cancel token, then runs a status check that turns 404 and 409 into
 * operation-specific message keys before falling back to checkResponse. Copy, move and rename are
 * server-side copies through the copy-source header; move and rename then delete the source.
 * Folder operations recurse through listFiles, which pages through the bucket listing and emits
 * one complete list. The only shared state is static: the constants and the date format, which
 * parseDate locks before use.
 */
package com.zenrodor.java.hotbox;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.TextContent;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.s3.xml.CommonPrefix;
import com.zenrodor.java.storage.provider.amazons3.model.ListBucketResult;
import com.zenrodor.java.storage.provider.amazons3.model.ObjectEntry;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Implementation of {@link com.zenrodor.java.authenticator.StorageOperator} for the Mail.Ru Hotbox API.
 */
public class HotboxStorageOperator extends com.zenrodor.java.authenticator.StorageOperator {

	/**
	 * Sent on every request, always with the authenticator's host as its value.
	 */
	private static final String hostHeader = "Host";
	/**
	 * Names the source object of a server-side copy; its value has the form "/bucket/key" and is
	 * URL-encoded before it is set.
	 */
	private static final String copySourceHeader = "x-amz-copy-source";
	/**
	 * Sent only by setCapabilities, with the value "public-read".
	 */
	private static final String aclHeader = "x-amz-acl";
	/**
	 * Parses listing timestamps with milliseconds and a literal Z; SimpleDateFormat is not
	 * thread-safe, so parseDate synchronizes on this shared instance.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	/**
	 * supports answers from this set alone, so any capability not listed here is reported as
	 * unsupported.
	 */
	private static final EnumSet<com.zenrodor.java.storage.model.Capability> supportedFeatures = EnumSet.of(com.zenrodor.java.storage.model.Capability.CHECK_ONLINE_CONNECTED, com.zenrodor.java.storage.model.Capability.CHECK_SUBFOLDER_ENCRYPTED, com.zenrodor.java.storage.model.Capability.FULL_TOPLEVEL_ACCESS);

	/**
	 * Base URL for every request: https on the authenticator's host with no path; callers append
	 * the object key or query parameters to it.
	 */
	final HttpUrl2 bucketUrl() {
		return HttpUrl2.create("https", this.getAuthenticator().getHost());
	}

	/**
	 * The constructor accepts only a HotboxAuthenticator, so for instances built through it this
	 * cast holds.
	 */
	public final HotboxAuthenticator getAuthenticator() {
		return (HotboxAuthenticator)super.getStorageAuthenticator();
	}
	
	/**
	 * Initializes a new instance of the {@link HotboxStorageOperator}.
	 * 
	 * @param storageAuthenticator an instance of the authenticator which handle the API authentication
	 */
	@JsonCreator
	public HotboxStorageOperator(@JsonProperty("authenticator") HotboxAuthenticator storageAuthenticator) {
		super(storageAuthenticator);
	}

	@Override
	public String getRootId() {
		// "/" is the value that doUpload, createFolder and listFiles test for to treat a parent as
		// the top level.
		return "/";
	}

	@Override
	public String getRootName() {
		return "Hotbox";
	}

	@Override
	public boolean supports(com.zenrodor.java.storage.model.Capability feature) {
		return HotboxStorageOperator.supportedFeatures.contains(feature);
	}

	@Override
	public StorageItem uploadFile(String parentId, String path, ProgressListener<Long> listener, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Upload and update share doUpload; the target key is always derived from parentId and the
		// local file name.
		return this.doUpload(parentId, path, listener, token);
	}

	@Override
	public StorageItem updateFile(String originalId, String parentId, String path, ProgressListener<Long> listener, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Beyond this null check originalId plays no part: the object written is the same key
		// uploadFile would write.
		if (originalId == null) {
			throw new IllegalArgumentException();
		}
		
		return this.doUpload(parentId, path, listener, token);
	}
	
	/**
	 * PUTs the local file as one object, then builds the returned StorageItem locally from the key
	 * and the local file length without reading the response body.
	 */
	private StorageItem doUpload(String parentId, String path, ProgressListener<Long> listener, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		LocalFile file = com.zenrodor.java.file.LocalFile.fromPath(path);
		String fileName = file.getName();
		
		// Strips one trailing slash from a non-root parent, so "docs/" becomes "docs"; "/" itself
		// stays as it is.
		String trimmedParentId = parentId;
		if (!parentId.equals("/") && trimmedParentId.endsWith("/")) {
			trimmedParentId = trimmedParentId.substring(0, trimmedParentId.length() - 1);
		}
		
		HttpUrl2 url;
		// A root parent contributes no path segment, so the key is just the file name.
		if (trimmedParentId.equals("/")) {
			url = this.bucketUrl().appendPath(fileName);
		} else {
			url = this.bucketUrl().appendPath(trimmedParentId).appendPath(fileName);
		}
		
		UploadRequest request = new UploadRequest(HttpMethod.PUT, url, listener);
		// The content type is fixed to application/octet-stream whatever the file's type.
		request.setContent(new com.zenrodor.java.network.content.FileContent("application/octet-stream", path));
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		// Authorization runs last, after URL, content and Host header are set, the same order
		// every request here follows.
		this.getStorageAuthenticator().authorize(request);
		
		// The status check must pass before the item is returned; a failed upload throws instead.
		this.checkUploadStatus(this.execute(request, token));
		
		// Worked example: parent "docs/" and file "a.txt" give trimmed parent "docs" and id
		// "docs/a.txt"; parent "/" gives id "a.txt".
		return StorageItem.createFile(parentId, (trimmedParentId.equals("/") ? "" : trimmedParentId + "/") + fileName, fileName, file.length());
	}
	
	/**
	 * A 409 becomes a StorageConflictException with the upload-exists key; every other status goes
	 * through checkResponse, which returns silently on success.
	 */
	private void checkUploadStatus(HttpResponse response) throws com.zenrodor.java.api.errors.StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			throw new com.zenrodor.java.api.errors.StorageConflictException(response.getStatusCode(), this.getErrorMessage(response), "MSG_FileToUploadAlreadyExists");
		} else {
			this.checkResponse(response);
		}
	}
	
	@Override
	public String downloadFile(StorageItem item, ProgressListener<Long> listener, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// The item id is used directly as the object path; getDownloadPath picks the local target
		// that the request writes the body into.
		HttpUrl2 url = this.bucketUrl().appendPath(item.getId());
		String localPath = this.getDownloadPath(item);
		DownloadRequest request = new DownloadRequest(url, localPath, listener);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		this.getStorageAuthenticator().authorize(request);
		
		this.checkDownloadStatus(this.execute(request, token));
		
		// The local path is returned only after the status check passed.
		return localPath;
	}
	
	/**
	 * A 404 gets the download-specific key; all other statuses go through checkResponse.
	 */
	private void checkDownloadStatus(HttpResponse response) throws com.zenrodor.java.api.errors.StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new com.zenrodor.java.api.errors.StorageException(response.getStatusCode(), getErrorMessage(response), "MSG_FileToDownloadNotFound");
		} else {
			this.checkResponse(response);
		}
	}

	@Override
	public boolean fileExists(String path, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// A HEAD on the key decides existence: 404 gives false, other failures throw, and a 200
		// counts as a file only when the path has no trailing slash, so "docs/" returns false even
		// when that object exists.
		HttpUrl2 url = this.bucketUrl().appendPath(path);
		HttpRequest request = new HttpRequest(HttpMethod.HEAD, url);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		this.getStorageAuthenticator().authorize(request);
		
		HttpResponse response = this.execute(request, token);
		
		if (response.getStatusCode() == HttpStatus.NotFound) {
			return false;
		} else {
			this.checkResponse(response);
			return response.getStatusCode() == HttpStatus.OK && !path.endsWith("/");
		}
	}
	
	@Override
	public boolean folderExists(String path, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Mirror of fileExists: a 200 counts only for paths ending in "/", so "docs/a.txt" returns
		// false here.
		HttpUrl2 url = this.bucketUrl().appendPath(path);
		HttpRequest request = new HttpRequest(HttpMethod.HEAD, url);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		this.getStorageAuthenticator().authorize(request);
		
		HttpResponse response = this.execute(request, token);
		
		if (response.getStatusCode() == HttpStatus.NotFound) {
			return false;
		} else {
			this.checkResponse(response);
			return response.getStatusCode() == HttpStatus.OK && path.endsWith("/");
		}
	}

	@Override
	public void copyFile(String targetOriginalId, String targetId, String originalId, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Both flags false, so any 404 or 409 is reported with the copy message keys.
		this.copyFileInternal(targetId, originalId, false, false, token);
	}
	
	/**
	 * Copies one object into the folder targetId under its own name; targetId is concatenated
	 * directly, so it must end in "/". Example: targetId "backup/" and originalId "docs/a.txt"
	 * give finalPath "/backup/a.txt" and copy source "/bucket/docs/a.txt" before encoding.
	 */
	private void copyFileInternal(String targetId, String originalId, boolean move, boolean rename, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		String fileName = originalId.substring(originalId.lastIndexOf("/") + 1, originalId.length());
		String finalPath = targetId + fileName;
		// Leading slash added so both keys have one fixed form whether or not the caller's id
		// started with "/".
		if (!finalPath.startsWith("/")) {
			finalPath = "/" + finalPath;
		}
		
		String copySourcename = originalId;
		if (!copySourcename.startsWith("/")) {
			copySourcename = "/" + copySourcename;
		}
		
		// The copy source names the bucket as its first segment, unlike the request URL, which
		// carries only the key.
		copySourcename = "/" + this.getAuthenticator().getBucketName() + copySourcename;
		copySourcename = com.zenrodor.java.network.http.NetworkUtil.urlEncode(copySourcename);
		
		HttpUrl2 url = this.bucketUrl().appendPath(finalPath);
		HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		request.addHeader(HotboxStorageOperator.copySourceHeader, copySourcename);
		this.getStorageAuthenticator().authorize(request);
		
		// isDirectory is false here; move and rename only select which message keys
		// checkCopyStatus uses.
		this.checkCopyStatus(this.execute(request, token), false, move, rename);
	}

	@Override
	public void copyFolder(String targetOriginalId, String targetId, String originalId, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		this.copyFolderInternal(targetId, originalId, false, false, token);
	}
	
	/**
	 * Copies the folder's own marker object first, then every child listed under it; originalId
	 * must end in "/", and an empty originalId throws StringIndexOutOfBoundsException at the first
	 * substring.
	 */
	private void copyFolderInternal(String targetId, String originalId, boolean move, boolean rename, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		try {
			// create base directory
			String cutOriginalId = originalId.substring(0, originalId.length() - 1);
			String fileName = cutOriginalId.substring(cutOriginalId.lastIndexOf("/") + 1, cutOriginalId.length()) + "/";
			String finalPath = targetId + fileName;
			if (!finalPath.startsWith("/")) {
				finalPath = "/" + finalPath;
			}
			
			String copySourcename = originalId;
			if (!copySourcename.startsWith("/")) {
				copySourcename = "/" + copySourcename;
			}
			
			copySourcename = "/" + this.getAuthenticator().getBucketName() + copySourcename;
			copySourcename = com.zenrodor.java.network.http.NetworkUtil.urlEncode(copySourcename);
			
			HttpUrl2 url = this.bucketUrl().appendPath(finalPath);
			HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
			request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
			request.addHeader(HotboxStorageOperator.copySourceHeader, copySourcename);
			this.getStorageAuthenticator().authorize(request);
			
			this.checkCopyStatus(this.execute(request, token), true, move, rename);
			
			// copy contained files and sub directories
			for (StorageItem item : this.listFiles(originalId, token).blockingSingle()) {
				if (item.isDirectory()) {
					this.copyFolder(null, finalPath, item.getId(), token);
				} else {
					this.copyFile(null, finalPath, item.getId(), token);
				}
			}
		} catch (NoSuchElementException e) {
			String errorMessageKey;
			if (move) {
				errorMessageKey = "MSG_FolderToMoveNotFound";
			} else if (rename) {
				errorMessageKey = "MSG_FolderToRenameNotFound";
			} else {
				errorMessageKey = "MSG_FolderToCopyNotFound";
			}
			
			throw new com.zenrodor.java.api.errors.StorageException(HttpStatus.NotFound, null, errorMessageKey);
		}
	}
	
	/**
	 * Picks message keys by operation and item kind, with move checked before rename. Example:
	 * move true, isDirectory false and a 409 give MSG_MoveFileAlreadyExists; a copy of a folder
	 * that gets 404 gives MSG_FolderToCopyNotFound.
	 */
	private void checkCopyStatus(HttpResponse response, boolean isDirectory, boolean move, boolean rename) throws com.zenrodor.java.api.errors.StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {			
			String errorMessageKey;
			if (move) {
				errorMessageKey = isDirectory ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
			} else if (rename) {
				errorMessageKey = isDirectory ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
			} else {
				errorMessageKey = isDirectory ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
			}
			
			throw new com.zenrodor.java.api.errors.StorageException(response.getStatusCode(), this.getErrorMessage(response), errorMessageKey);
		} else if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorMessageKey;
			if (move) {
				errorMessageKey = isDirectory ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
			} else if (rename) {
				errorMessageKey = isDirectory ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
			} else {
				errorMessageKey = isDirectory ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
			}
			
			throw new com.zenrodor.java.api.errors.StorageConflictException(response.getStatusCode(), this.getErrorMessage(response), errorMessageKey);
		} else {
			this.checkResponse(response);
		}
	}

	@Override
	public void moveFile(String targetOriginalId, String targetId, String originalId, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// The delete runs only after the copy's status check passed, so a failed copy leaves the
		// source in place.
		this.copyFileInternal(targetId, originalId, true, false, token);
		this.deleteFile(originalId, token);
	}

	@Override
	public void moveFolder(String targetOriginalId, String targetId, String originalId, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// deleteFolder removes the source's contents recursively before its marker, after the full
		// copy has finished.
		this.copyFolderInternal(targetId, originalId, true, false, token);
		this.deleteFolder(originalId, token);
	}
	
	@Override
	public void renameFile(String id, String filename, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// The new key keeps the parent path. Example: id "docs/a.txt" and filename "b.txt" give
		// "/docs/b.txt"; an id without "/" gives lastIndexOf -1, an empty prefix and "/b.txt".
		String finalPath = id.substring(0, id.lastIndexOf("/") + 1) + filename;
		if (!finalPath.startsWith("/")) {
			finalPath = "/" + finalPath;
		}
		
		String copySourcename = id;
		if (!copySourcename.startsWith("/")) {
			copySourcename = "/" + copySourcename;
		}
		
		copySourcename = "/" + this.getAuthenticator().getBucketName() + copySourcename;
		copySourcename = com.zenrodor.java.network.http.NetworkUtil.urlEncode(copySourcename);
		
		HttpUrl2 url = this.bucketUrl().appendPath(finalPath);
		HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		request.addHeader(HotboxStorageOperator.copySourceHeader, copySourcename);
		this.getStorageAuthenticator().authorize(request);
		
		// The old key is deleted only after the copy to the new key succeeded.
		this.checkRenameStatus(this.execute(request, token), false);
		
		this.deleteFile(id, token);
	}
	
	@Override
	public void renameFolder(String id, String name, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Renames by copying the marker, copying every child under the new folder, then deleting
		// the old folder tree. Example: id "docs/sub/" and name "new" give cutId "docs/sub" and
		// finalPath "/docs/new/".
		try {
			// create base directory
			String cutId = id.substring(0, id.length() - 1);
			String finalPath = cutId.substring(0, cutId.lastIndexOf("/") + 1) + name + "/";
			if (!finalPath.startsWith("/")) {
				finalPath = "/" + finalPath;
			}
			
			String copySourcename = id;
			if (!copySourcename.startsWith("/")) {
				copySourcename = "/" + copySourcename;
			}
			
			copySourcename = "/" + this.getAuthenticator().getBucketName() + copySourcename;
			copySourcename = com.zenrodor.java.network.http.NetworkUtil.urlEncode(copySourcename);
			
			HttpUrl2 url = this.bucketUrl().appendPath(finalPath);
			HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
			request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
			request.addHeader(HotboxStorageOperator.copySourceHeader, copySourcename);
			this.getStorageAuthenticator().authorize(request);
			
			this.checkRenameStatus(this.execute(request, token), true);
			
			// clone contained files and sub directories
			for (StorageItem item : this.listFiles(id, token).blockingSingle()) {
				if (item.isDirectory()) {
					// Children go through the internal copy methods with rename set, so their 404
					// and 409 errors carry rename message keys.
					this.copyFolderInternal(finalPath, item.getId(), false, true, token);
				} else {
					this.copyFileInternal(finalPath, item.getId(), false, true, token);
				}
			}
			
			// The old folder is deleted only after every child copy has passed its status check.
			this.deleteFolder(id, token);
		} catch (NoSuchElementException e) {
			// A NoSuchElementException during the rename is reported as a 404 with the
			// folder-rename key.
			throw new com.zenrodor.java.api.errors.StorageException(HttpStatus.NotFound, null, "MSG_FolderToRenameNotFound");
		}
	}
	
	/**
	 * Same mapping as checkCopyStatus, restricted to the rename keys.
	 */
	private void checkRenameStatus(HttpResponse response, boolean isDirectory) throws com.zenrodor.java.api.errors.StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {			
			String errorMessageKey = isDirectory ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
			
			throw new com.zenrodor.java.api.errors.StorageException(response.getStatusCode(), this.getErrorMessage(response), errorMessageKey);
		} else if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorMessageKey = isDirectory ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
			
			throw new com.zenrodor.java.api.errors.StorageConflictException(response.getStatusCode(), this.getErrorMessage(response), errorMessageKey);
		} else {
			this.checkResponse(response);
		}
	}

	@Override
	public void deleteFile(String id, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Passes isDirectory false so a 404 is reported as a missing file.
		this.deleteObject(id, false, token);
	}
	
	@Override
	public void deleteFolder(String id, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Depth-first: the listing is read once, each child is removed (folders recursively), and
		// the folder's own marker is deleted last.
		try {
			for (StorageItem item : this.listFiles(id, token).blockingSingle()) {
				if (item.isDirectory()) {
					this.deleteFolder(item.getId(), token);
				} else {
					this.deleteFile(item.getId(), token);
				}
			}
			
			this.deleteObject(id, true, token);
		} catch (NoSuchElementException e) {
			// A NoSuchElementException during deletion is reported as a 404 with the folder-delete
			// key.
			throw new com.zenrodor.java.api.errors.StorageException(HttpStatus.NotFound, null, "MSG_FolderToDeleteNotFound");
		}
	}
	
	/**
	 * Sends a DELETE on the key; isDirectory only selects the 404 message key.
	 */
	private void deleteObject(String id, boolean isDirectory, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		HttpUrl2 url = this.bucketUrl().appendPath(id);
		HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		this.getStorageAuthenticator().authorize(request);
		
		this.checkDeleteStatus(this.execute(request, token), isDirectory);
	}
	
	/**
	 * A 404 gets the folder or file delete key; other statuses go through checkResponse.
	 */
	private void checkDeleteStatus(HttpResponse response, boolean isDirectory) throws com.zenrodor.java.api.errors.StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorMessageKey = isDirectory ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
			
			throw new com.zenrodor.java.api.errors.StorageException(response.getStatusCode(), this.getErrorMessage(response), errorMessageKey);
		} else {
			this.checkResponse(response);
		}
	}

	@Override
	public void setCapabilities(String id, EnumSet<com.zenrodor.java.storage.model.Permission> permissions) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		if (permissions.contains(Permission.PublicRead)) {	
			HttpUrl2 url = this.bucketUrl().appendPath(id).addQueryParameter("acl", null);
			HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
			request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
			request.addHeader(HotboxStorageOperator.aclHeader, "public-read");
			this.getStorageAuthenticator().authorize(request);
			
			this.checkResponse(this.execute(request, new CancelToken()));
		} else {
			throw new RuntimeException();
		}
	}

	@Override
	public EnumSet<com.zenrodor.java.storage.model.Permission> getCapabilities(String id) {
		// Answers locally with Permission.None for every id, without a request.
		return EnumSet.of(Permission.None);
	}

	@Override
	public String createFolder(String parentId, String name, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		String trimmedParentId = parentId;
		if (!parentId.equals("/") && trimmedParentId.endsWith("/")) {
			trimmedParentId = trimmedParentId.substring(0, trimmedParentId.length() - 1);
		}
		
		// The trailing slash is what makes the created key a folder key.
		if (!name.endsWith("/")) {
			name += "/";
		}
		
		HttpUrl2 url = this.bucketUrl().appendPath(trimmedParentId).appendPath(name);
		
		HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
		request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
		this.getStorageAuthenticator().authorize(request);
		
		this.checkCreateFolderStatus(this.execute(request, token));
		
		// Drops the slash added above before joining to the untrimmed parentId.
		return parentId + name.substring(0, name.length() - 1);
	}

	@Override
	public String createFile(String parentId, String name, CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {
		// Every call throws RuntimeException; files reach the store only through uploadFile.
		throw new RuntimeException();
	}
	
	/**
	 * A 409 gets the folder-exists key; other statuses go through checkResponse.
	 */
	private void checkCreateFolderStatus(HttpResponse response) throws com.zenrodor.java.api.errors.StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			throw new com.zenrodor.java.api.errors.StorageConflictException(response.getStatusCode(), this.getErrorMessage(response), "MSG_FolderToCreateAlreadyExists");
		} else {
			this.checkResponse(response);
		}
	}

	@Override
	public Observable<List<StorageItem>> listFiles(String parentId, CancelToken token) {
		return Observable.create(emitter -> {
			try {
				List<StorageItem> items = new ArrayList<>();
				// the server returns one page at a time: the following page starts after its NextMarker
				String marker = null;
				ListBucketResult result;
				do {
					// The "/" delimiter makes the server fold deeper keys into common prefixes, so
					// only direct children of the parent come back.
					HttpUrl2 url = this.bucketUrl().addQueryParameter("delimiter", "/");
					// An empty or "/" parent lists the top level; any other parent is sent as the
					// key prefix, which should end in "/", since "docs" would also match "docs2/".
					if (!"".equals(parentId) && !"/".equals(parentId)) {
						url.addQueryParameter("prefix", parentId);
					}
					if (marker != null) {
						url.addQueryParameter("marker", marker);
					}
					
					HttpRequest request = new HttpRequest(HttpMethod.GET, url);
					request.addHeader(HotboxStorageOperator.hostHeader, this.getAuthenticator().getHost());
					this.getStorageAuthenticator().authorize(request);
					
					HttpResponse response = this.execute(request, token);
					this.checkResponse(response);
					
					// The body is read as text and parsed from XML into ListBucketResult.
					String body = ((TextContent) response.getContent()).getText();
					result = JsonMapper.xmlReader.read(body, ListBucketResult.class);
					
					if (result != null && result.getContents() != null && !result.getContents().isEmpty()) {
						for (ObjectEntry entry : result.getContents()) {
							token.throwIfCancelled();
							
							// skip the entry of the listed folder itself
							if (!entry.getKey().equals(parentId)) {
								token.throwIfCancelled();
								
								// parseDate returns null for a missing or unparseable date, so
								// items may carry no modification time.
								Date lastModified = this.parseDate(entry.getLastModified());
								String key = entry.getKey();
								// The name is the part after the last "/": "docs/a.txt" gives
								// "a.txt", and a key ending in "/" gives an empty name.
								String name = entry.getKey();
								if (name.contains("/")) {
									name = name.substring(name.lastIndexOf("/") + 1);
								}
								
								// A non-numeric size throws NumberFormatException, which ends the
								// listing through onError.
								long size = Long.parseLong(entry.getSize());
								// empty objects without an extension are treated as folders
								boolean isDirectory = size == 0L && !name.contains(".");
								// Example: key "docs/readme" with size 0 has no dot in its name,
								// so it becomes directory "docs/readme/"; "docs/a.txt" with size 0
								// stays a file.
								if (isDirectory && !key.endsWith("/")) {
									key = key + "/";
								}
								
								if (isDirectory) {
									items.add(StorageItem.createDirectory(parentId, key, name).setLastModified(lastModified));
									continue;
								}
								
								items.add(StorageItem.createFile(parentId, key, name, size).setLastModified(lastModified));
							}
						}
					}
					
					// Common prefixes are the subfolders folded by the delimiter; they carry no
					// modification time.
					if (result != null && result.getCommonPrefixes() != null && !result.getCommonPrefixes().isEmpty()) {
						for (CommonPrefix commonPrefix : result.getCommonPrefixes()) {
							token.throwIfCancelled();
							
							String prefix = commonPrefix.getPrefix();
							// Example: prefix "docs/sub/" is cut to "docs/sub" and then to the
							// name "sub".
							String name = prefix.substring(0, prefix.lastIndexOf("/"));
							if (name.contains("/")) {
								name = name.substring(name.lastIndexOf("/") + 1);
							}
							
							items.add(StorageItem.createDirectory(parentId, prefix, name));
						}
					}
					// A next page is requested only when the result is truncated and names a
					// NextMarker; a missing result or marker ends the loop.
					marker = result != null && result.isTruncated() ? result.getNextMarker() : null;
				} while (marker != null);
				
				// Items from all pages are emitted together as one list, followed by completion.
				emitter.onNext(items);
				emitter.onComplete();
			} catch (CancelledException e) {
				// a cancelled listing ends with the cancellation as its error
				emitter.onError(e);
			} catch (Exception e) {
				// Storage, network and parse failures all end the observable with onError instead
				// of throwing.
				emitter.onError(e);
			}
		});
	}
	
	@Override
	public AccountInfo getClient(CancelToken token) throws com.zenrodor.java.api.errors.StorageException, com.zenrodor.java.network.exception.NetworkException, CancelledException {		
		// The account is built locally without a request: a fixed id, the bucket name, and -1 for
		// both space figures.
		AccountInfo accountInfo = new AccountInfo();
		accountInfo.setId("us-east-1");
		accountInfo.setName(this.getAuthenticator().getBucketName());
		accountInfo.setTotalSpace(-1L);
		accountInfo.setUsedSpace(-1L);
		
		Logger.getInstance().debug("mailru-hotbox-storage-operator get-account-info", accountInfo.toString(), new Object[0]);
		
		return accountInfo;
	}
	
	/**
	 * Returns null for a null or unparseable string; a failure is logged, not thrown.
	 * getTimeOffset is added in milliseconds, so an offset of 3600000 moves the result one hour
	 * later.
	 */
	final Date parseDate(String dateString) {
		Date date = null;
		if (dateString != null) {
			try {
				// The lock covers only parsing, the part that uses the shared format's mutable
				// state.
				synchronized (HotboxStorageOperator.dateFormat) { date = HotboxStorageOperator.dateFormat.parse(dateString); }
				date = new Date(date.getTime() + this.getTimeOffset());
			} catch(Exception ex) {
				Logger.getInstance().error("mailru-hotbox-storage-operator parse-date", ex, new Object[0]);
			}
		}
		
		return date;
	}
	
	/**
	 * Returns silently for 2xx; otherwise it reads the XML error body for message and code, maps
	 * the status to a message key and throws StorageException.
	 */
	private void checkResponse(HttpResponse response) throws com.zenrodor.java.api.errors.StorageException {
		if (!response.getStatusCode().isSuccessful()) {			
			String errorResourceKey = null;
			String errorMessage = null;
			String errorCode = null;
			
			// If the body does not parse, message and code stay null and the key still comes from
			// the status alone.
			try {
				String body = ((TextContent) response.getContent()).getText();
				com.zenrodor.java.storage.s3.xml.ErrorResponse error = JsonMapper.xmlReader.read(body, com.zenrodor.java.storage.s3.xml.ErrorResponse.class);
				errorMessage = error.getMessage();
				errorCode = error.getCode();
			} catch (JsonException e) {
				Logger.getInstance().error("mail-ru-hotbox-storage-operator handle-general-error", e, new Object[0]);
			}
			
			switch (response.getStatusCode()) {
				case BadRequest:
					errorResourceKey = "MSG_BadRequest";
					// The server's error code refines a 400: EntityTooLarge is reported as a file
					// that is too large.
					if ("EntityTooLarge".equals(errorCode)) {
						errorResourceKey = "MSG_FileTooLarge";
					}
					break;
				case Forbidden:
					errorResourceKey = "MSG_Forbidden";
					break;
				case NotFound:
					errorResourceKey = "MSG_NotFound";
					break;
				case Conflict:
					errorResourceKey = "MSG_Conflict";
					break;
				// A 503 is reported with the too-many-requests key.
				case ServiceUnavailable:
					errorResourceKey = "MSG_TooManyRequests";
					break;
				case InternalServerError:
					errorResourceKey = "MSG_NoConnectionToProvider";
					break;
				// Any other failing status is thrown with a null message key.
				default:
					break;
			}
	
			throw new com.zenrodor.java.api.errors.StorageException(response.getStatusCode(), errorMessage, errorResourceKey);
		}
	}
	
	/**
	 * Returns the message from the XML error body, or null when the body cannot be parsed.
	 */
	private String getErrorMessage(HttpResponse response) {
		try {
			String body = ((TextContent) response.getContent()).getText();
			com.zenrodor.java.storage.s3.xml.ErrorResponse error = JsonMapper.xmlReader.read(body, com.zenrodor.java.storage.s3.xml.ErrorResponse.class);
			return error.getMessage();
		} catch (JsonException e) {
			Logger.getInstance().error("mail-ru-hotbox-storage-operator handle-create-directory-error", e, new Object[0]);
			return null;
		}
	}
}
