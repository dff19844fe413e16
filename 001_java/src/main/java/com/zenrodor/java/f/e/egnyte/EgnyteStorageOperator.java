/*
 * Connects the app's generic storage interface to an Egnyte domain over HTTPS, where every item id
 * is an absolute path string and folder ids end with a slash. Each remote operation builds a URL
 * under the domain's public API, has the authenticator sign the request, runs it through the
 * inherited execute with the caller's cancel token, and passes the response to a status checker.
 * The checkers turn known statuses into StorageException or StorageConflictException with a
 * message key, then fall back to checkResponse for anything else. A static date formatter is
 * shared by upload headers and by FolderListSubscriber, which also uses the package-level URL and
 * response helpers.
 */
package com.zenrodor.java.f.e.egnyte;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.providers.egnyte.model.EgnyteErrorResponse;
import com.zenrodor.java.storage.providers.egnyte.model.EgnyteFolder;
import com.zenrodor.java.storage.providers.egnyte.model.EgnyteItem;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class EgnyteStorageOperator extends StorageOperator {

	/**
	 * SimpleDateFormat is not thread-safe and this one is static, so every use locks on it.
	 * Locale.US keeps day and month names in English whatever the device locale is.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
	
	/**
	 * Marked for Jackson so the domain is written out and read back with the operator; it is the
	 * subdomain placed in every URL built below.
	 */
	@JsonProperty("domain")
	private String domain;

	/**
	 * Per-instance set read by supports; any capability not listed makes supports return false.
	 */
	private EnumSet<Capability> supportedFeatures = EnumSet.of(
			Capability.CHECK_ONLINE_CONNECTED, 
			Capability.CHECK_SUBFOLDER_ENCRYPTED,
			Capability.RENAME_FOLDER,
			Capability.RENAME_FILE,
			Capability.COPY_FOLDER,
			Capability.COPY_FILE,
			Capability.MOVE_FOLDER,
			Capability.MOVE_FILE,
			Capability.FULL_TOPLEVEL_ACCESS);

	/**
	 * Jackson builds the operator from the saved authenticator and domain through this
	 * constructor.
	 */
	@JsonCreator
	public EgnyteStorageOperator(@JsonProperty("authenticator") EgnyteAuth authenticator, @JsonProperty("domain") String domain) {
		super(authenticator);
		this.domain = domain;
	}

	@Override
	public String getRootId() {
		// Ids are absolute paths, so the root is a bare slash; folderExists and
		// FolderListSubscriber compare against it to pick the root URL.
		return "/";
	}

	@Override
	public String getRootName() {
		return "Egnyte";
	}

	@Override
	public boolean supports(Capability feature) {
		return supportedFeatures.contains(feature);
	}

	@Override
	public StorageItem uploadFile(String parentPath, String localPath, ProgressListener callback, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		return uploadContent(parentPath, localPath, callback, cancelToken);
	}

	@Override
	public StorageItem updateFile(String fileId, String parentPath, String localPath, ProgressListener callback, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// The id is only checked for null; the upload target comes from parentPath and the local
		// file name, exactly as for a new upload.
		if (fileId == null) {
			throw new IllegalArgumentException();
		} else {
			return uploadContent(parentPath, localPath, callback, cancelToken);
		}
	}

	/**
	 * POSTs the raw bytes of the local file to fs-content/<parentPath>/<fileName> and builds the
	 * result from local data rather than from the response body. For parentPath "/Shared/" and
	 * local file "a.txt" the returned id is "/Shared/a.txt", with the local size and modification
	 * time.
	 */
	private StorageItem uploadContent(String parentPath, String localPath, ProgressListener callback, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		LocalFile file = LocalFile.fromPath(localPath);
		String remoteName = file.getName();
		Date lastModified = new Date(file.lastModified());

		// The remote name is always the local file name; no other name can be chosen here.
		HttpUrl2 url = buildContentUrl().addPathSegment(parentPath).addPathSegment(remoteName);
		UploadRequest uploadRequest = new UploadRequest(HttpMethod.POST, url, callback);
		getAuthenticator().authenticate(uploadRequest);
		uploadRequest.setContent(new FileContent("application/octet-stream", localPath));
		// Sends the local modification time so the remote copy keeps it; the same Date is put on
		// the returned item.
		synchronized (dateFormat) { uploadRequest.addHeader("Last-Modified", dateFormat.format(lastModified)); }

		HttpResponse response = execute(uploadRequest, cancelToken);
		checkUploadResponse(response);
		return StorageItem.create(parentPath, parentPath + remoteName, remoteName, file.length()).withLastModified(lastModified);
	}

	private void checkUploadResponse(HttpResponse response) throws StorageException {
		// A 400 on upload is reported as a file-size problem before the generic mapping, which
		// would otherwise give MSG_BadRequest.
		if (response.getStatusCode() == HttpStatus.BadRequest) {
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), "MSG_FileTooLarge");
		} else {
			checkResponse(response);
		}
	}

	@Override
	public String downloadFile(StorageItem item, ProgressListener callback, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// The item id is the full remote path, appended under fs-content.
		HttpUrl2 url = buildContentUrl().addPathSegment(item.getId());
		// getLocalPath comes from the base class; the request writes the body to that path, which
		// is also the return value.
		String targetPath = getLocalPath(item);
		DownloadRequest downloadRequest = new DownloadRequest(url, targetPath, callback);
		getAuthenticator().authenticate(downloadRequest);

		HttpResponse response = execute(downloadRequest, cancelToken);
		checkDownloadResponse(response);
		return targetPath;
	}

	private void checkDownloadResponse(HttpResponse response) throws StorageException {
		// Download-specific mapping of 400 and 404 comes first, so the generic MSG_BadRequest and
		// MSG_NotFound keys are never used here.
		if (response.getStatusCode() == HttpStatus.BadRequest) {
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), "MSG_FileTooLarge");
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), "MSG_FileToDownloadNotFound");
		} else {
			checkResponse(response);
		}
	}

	@Override
	public boolean fileExists(String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 url = buildFsUrl().addPathSegment(itemId);
			HttpRequest metadataRequest = new HttpRequest(HttpMethod.GET, url);
			getAuthenticator().authenticate(metadataRequest);
			HttpResponse response = execute(metadataRequest, cancelToken);
			
			// A 404 means "does not exist" and is answered as false instead of an error; every
			// other failure status still throws through checkResponse.
			if (response.getStatusCode() == HttpStatus.NotFound) {
				return false;
			} else {
				checkResponse(response);
				
				String responseBody = ((ResponseBody) response.getBody()).getContent();
				final EgnyteItem item = JsonMapper.JsonSerializer.read(responseBody, EgnyteItem.class);
				// An existing path that is a folder also yields false, and so does a null parse
				// result.
				return item != null && !item.isFolder();
			}
		} catch (JsonException e) {
			// Unparseable JSON becomes a StorageException with status ExpectationFailed, so
			// callers see only storage or network errors.
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	@Override
	public boolean folderExists(String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 url = buildFsUrl().addPathSegment(itemId);
			// For the root id the URL is parsed from a string ending in the root id, giving a path
			// ending in fs/ instead of passing "/" as a segment.
			if (itemId.equals(getRootId())) {
				url = buildRootFsUrl();
			}
			
			// Asks only whether the folder is there, without listing its children;
			// FolderListSubscriber sends true on the same URL.
			url = url.addQueryParameter("list_content", "false");
			HttpRequest listFolderRequest = new HttpRequest(HttpMethod.GET, url);
			getAuthenticator().authenticate(listFolderRequest);
			HttpResponse response = execute(listFolderRequest, cancelToken);

			if (response.getStatusCode() == HttpStatus.NotFound) {
				return false;
			} else {
				checkResponse(response);
				
				String responseBody = ((ResponseBody) response.getBody()).getContent();
				final EgnyteFolder folder = JsonMapper.JsonSerializer.read(responseBody, EgnyteFolder.class);
				return folder != null && folder.isFolder();
			}
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}
	
	@Override
	public void copyFile(String sourceId, String targetPath, String sourcePath, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// The source path goes in the URL and the destination in a JSON body with action copy; the
		// server does the copy.
		HttpUrl2 url = buildFsUrl().addPathSegment(sourcePath);
		HttpRequest copyRequest = new HttpRequest(HttpMethod.POST, url);
		// Destination is targetPath plus the last path segment of the source, including its
		// leading slash: "/Shared/a/report.txt" into "/Shared/b" gives "/Shared/b/report.txt".
		copyRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"copy\",\"destination\":\"" + escapeJson(targetPath + sourcePath.substring(sourcePath.lastIndexOf("/"), sourcePath.length())) + "\"}"));
		getAuthenticator().authenticate(copyRequest);
		
		HttpResponse response = execute(copyRequest, cancelToken);
		checkCopyResponse(response, false);
	}
	
	@Override
	public void copyFolder(String sourceId, String targetPath, String sourcePath, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// folder paths end with a slash, drop it to get the folder name
		String cleanSourcePath = sourcePath.substring(0, sourcePath.length()-1);
		// For "/Shared/a/docs/" the trimmed path is "/Shared/a/docs" and name is "/docs", so the
		// destination is targetPath + "/docs". An empty sourcePath makes the substring above throw
		// StringIndexOutOfBoundsException.
		String name = cleanSourcePath.substring(cleanSourcePath.lastIndexOf("/"), cleanSourcePath.length());
		HttpUrl2 url = buildFsUrl().addPathSegment(sourcePath);
		HttpRequest copyRequest = new HttpRequest(HttpMethod.POST, url);
		copyRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"copy\",\"destination\":\"" + escapeJson(targetPath + name) + "\"}"));
		getAuthenticator().authenticate(copyRequest);
		
		HttpResponse response = execute(copyRequest, cancelToken);
		checkCopyResponse(response, true);
	}
	
	/**
	 * Shared by both copy methods; the flag only chooses between file and folder message keys. A
	 * 409 becomes StorageConflictException, so callers can catch an existing target apart from
	 * other failures.
	 */
	private void checkCopyResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorMessage = isFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorMessage = isFolder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else {
			checkResponse(response);
		}
	}
	
	@Override
	public void moveFile(String sourceId, String targetPath, String sourcePath, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = buildFsUrl().addPathSegment(sourcePath);
		HttpRequest moveRequest = new HttpRequest(HttpMethod.POST, url);
		// Same destination rule as copyFile, but with action move so the source is removed.
		moveRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"move\",\"destination\":\"" + escapeJson(targetPath + sourcePath.substring(sourcePath.lastIndexOf("/"), sourcePath.length())) + "\"}"));
		getAuthenticator().authenticate(moveRequest);
		
		HttpResponse response = execute(moveRequest, cancelToken);
		checkMoveResponse(response, false);
	}
	
	@Override
	public void moveFolder(String sourceId, String targetPath, String sourcePath, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// Same name extraction as copyFolder: drop the trailing slash, keep the last segment with
		// its slash.
		String cleanSourcePath = sourcePath.substring(0, sourcePath.length()-1);
		String name = cleanSourcePath.substring(cleanSourcePath.lastIndexOf("/"), cleanSourcePath.length());
		HttpUrl2 url = buildFsUrl().addPathSegment(sourcePath);
		HttpRequest moveRequest = new HttpRequest(HttpMethod.POST, url);
		moveRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"move\",\"destination\":\"" + escapeJson(targetPath + name) + "\"}"));
		getAuthenticator().authenticate(moveRequest);
		            	
		HttpResponse response = execute(moveRequest, cancelToken);
		checkMoveResponse(response, true);
	}
	
	/**
	 * Same status mapping as the copy checker, with move-specific message keys.
	 */
	private void checkMoveResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorMessage = isFolder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorMessage = isFolder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else {
			checkResponse(response);
		}
	}
	
	@Override
	public void renameFile(String fileId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {		
		HttpUrl2 url = buildFsUrl().addPathSegment(fileId);
		HttpRequest renameRequest = new HttpRequest(HttpMethod.POST, url);
		// Rename is a move within the same parent: for "/Shared/a/old.txt" and "new.txt" the
		// destination is "/Shared/a/new.txt". A fileId without any slash gives lastIndexOf -1, so
		// only newName remains.
		renameRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"move\",\"destination\":\"" + escapeJson(fileId.substring(0, fileId.lastIndexOf("/")+1) + newName) + "\"}"));
		getAuthenticator().authenticate(renameRequest);
		
		HttpResponse response = execute(renameRequest, cancelToken);
		checkRenameResponse(response, false);
	}
	
	@Override
	public void renameFolder(String folderId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {		
		// "/Shared/a/docs/" is trimmed to "/Shared/a/docs" and its parent "/Shared/a/" is kept, so
		// renaming to "x" moves it to "/Shared/a/x".
		String cleanFolderId = folderId.substring(0, folderId.length()-1);
		String targetPath = cleanFolderId.substring(0, cleanFolderId.lastIndexOf("/")+1);
		HttpUrl2 url = buildFsUrl().addPathSegment(folderId);
		HttpRequest renameRequest = new HttpRequest(HttpMethod.POST, url);
		renameRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"move\",\"destination\":\"" + escapeJson(targetPath + newName) + "\"}"));
		getAuthenticator().authenticate(renameRequest);
            	
		HttpResponse response = execute(renameRequest, cancelToken);
		checkRenameResponse(response, true);
	}
	
	 /**
	  * A 409 means the new name is already taken; a 404 means the item to rename is missing.
	  */
	 private void checkRenameResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorMessage = isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorMessage = isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else {
			checkResponse(response);
		}
	 }
	
	@Override
	public void deleteFile(String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		deleteItem(itemId, false, cancelToken);
	}
	
	@Override
	public void deleteFolder(String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		deleteItem(itemId, true, cancelToken);
	}
	
	/**
	 * Files and folders are deleted the same way, with a DELETE on the item's path; the flag only
	 * selects the message key.
	 */
	private void deleteItem(String itemId, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = buildFsUrl().addPathSegment(itemId);
		HttpRequest deleteRequest = new HttpRequest(HttpMethod.DELETE, url);
		getAuthenticator().authenticate(deleteRequest);
		
		HttpResponse response = execute(deleteRequest, cancelToken);
		checkDeleteResponse(response, isFolder);
	}
	
	private void checkDeleteResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorMessage = isFolder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		} else {
			checkResponse(response);
		}
	}
    
    @Override
	public void setCapabilities(String itemId, EnumSet<Permission> permission) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}

	@Override
	public EnumSet<Permission> getCapabilities(String itemId) {
		// Always reports Permission.None whatever itemId is; no request is made.
		return EnumSet.of(Permission.None);
	}

	@Override
	public String createFolder(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {		
		// Creation is a POST with action add_folder on the new folder's own path, parent then
		// name.
		HttpUrl2 url = buildFsUrl().addPathSegment(parentId).addPathSegment(name);
		HttpRequest requestFolder = new HttpRequest(HttpMethod.POST, url);
		requestFolder.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"action\":\"add_folder\"}"));
		getAuthenticator().authenticate(requestFolder);
		HttpResponse response = execute(requestFolder, cancelToken);
		
		checkCreateFolderResponse(response);
		// Returns the new folder id in the path-with-trailing-slash form: parent "/Shared/" and
		// name "new" give "/Shared/new/".
		return parentId + name + "/";
	}

	@Override
	public String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}
	
	private void checkCreateFolderResponse(HttpResponse response) throws StorageException {
		// A 409 means a folder with that name already exists and is thrown as a conflict so
		// callers can tell it apart.
		if (response.getStatusCode() == HttpStatus.Conflict) {
			throw new StorageConflictException(response.getStatusCode(), getErrorDescription(response), "MSG_FolderToCreateAlreadyExists");
		} else {
			checkResponse(response);
		}
	}

	@Override
	public Observable<List<StorageItem>> listFiles(String itemPath, CancelToken cancelToken) {
		// The request is deferred: nothing is sent until subscription, and each subscription sends
		// its own listing request.
		return Observable.create(FolderListSubscriber.create(this, itemPath, cancelToken));
	}
	
	/**
	 * Package-private for FolderListSubscriber; a 404 while listing is reported as a missing
	 * folder.
	 */
	final void checkFolderResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), "MSG_FolderNotFound");
		} else {
			checkResponse(response);
		}
	}

	@Override
    public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		// Built from the domain alone with no network call; both quota fields are set to -1.
		AccountInfo accountInfo = new AccountInfo();
		accountInfo.setId(domain);
		accountInfo.setName(domain);
		accountInfo.setTotalQuota(-1L);
		accountInfo.setUsedQuota(-1L);
		Logger.getInstance().log("egnyte-storage-operator get-account-info", accountInfo.toString());
		return accountInfo;
    }

	final HttpUrl2 buildFsUrl() {
		return HttpUrl2.of("https", String.format("%s.egnyte.com", domain)).addPathSegment("pubapi").addPathSegment("v1").addPathSegment("fs");
	}

	final HttpUrl2 buildRootFsUrl() {
		// Parsed from a string so the root URL ends in the root id itself, as folderExists and
		// FolderListSubscriber need.
		return HttpUrl2.parse("https://" + String.format("%s.egnyte.com", domain) + "/pubapi/v1/fs" + getRootId());
	}
	
	private HttpUrl2 buildContentUrl() {
		// Same host and prefix as buildFsUrl but ending in fs-content, used for upload and
		// download.
		return HttpUrl2.of("https", String.format("%s.egnyte.com", domain)).addPathSegment("pubapi").addPathSegment("v1").addPathSegment("fs-content");
	}
	
	/**
	 * Returns null for a null string or for text the formatter can't parse; the failure is logged
	 * and not thrown, so one bad date doesn't stop a listing.
	 */
	final Date parseDate(String dateString) {
		Date date = null;
		if (dateString != null) {
			try {
				synchronized (dateFormat) { date = dateFormat.parse(dateString); }
			} catch (Exception e) {
				Logger.getInstance().logError("egnyte-storage-operator parse-date", e);
			}
		}
		return date;
	}
	
	/**
	 * Throws on any status that is not successful. Statuses not named in the switch still throw,
	 * with a null message key; a 409 that reaches here is reported as a missing write permission.
	 */
	private void checkResponse(HttpResponse response) throws StorageException {
		String errorMessage = null;
		
		if (!response.getStatusCode().isSuccessful()) {
			switch (response.getStatusCode()) {
				case BadRequest:
					errorMessage = "MSG_BadRequest";
					break;
				case Unauthorized:
					errorMessage = "MSG_Unauthorized";
					break;
				case Forbidden:
					errorMessage = "MSG_Forbidden";
					break;
				case NotFound:
					errorMessage = "MSG_NotFound";
					break;
				case Conflict:
					errorMessage = "MSG_NoWritePermission";
					break;
				case PayloadTooLarge:
					errorMessage = "MSG_QuotaExceeded";
		            break;
			}
			
			throw new StorageException(response.getStatusCode(), getErrorDescription(response), errorMessage);
		}
	}

	/**
	 * Returns the description of the first error in the JSON body, or null if there are none or
	 * the body can't be parsed. It never throws JsonException, so it can be used while another
	 * exception is being built.
	 */
	private String getErrorDescription(HttpResponse response) {
		try {
			ResponseBody responseBody = (ResponseBody)response.getBody();
			EgnyteErrorResponse result = JsonMapper.JsonSerializer.read(responseBody.getContent(), EgnyteErrorResponse.class);
			if (result.getErrors().size() > 0) {
				return result.getErrors().get(0).getDescription();
			} else {
				return null;
			}
		} catch (JsonException e) {
			Logger.getInstance().logError("egnyte-storage-operator handle-general-error", e);
			return null;
		}
	}

	// escapes quotes and backslashes so a value can be placed inside a JSON string literal
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
