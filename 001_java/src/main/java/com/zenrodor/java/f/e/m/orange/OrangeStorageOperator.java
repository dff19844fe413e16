/*
 * Connects the app's generic storage operations to a cloud file API over HTTPS. Each operation
 * builds a URL under the API base, has the authenticator authorize the request, executes it with
 * the cancel token, and passes the response to a per-operation check. Each check turns the
 * statuses it knows into a message key and a StorageException, then falls through to checkResponse
 * for everything else. JSON response bodies are read into model types through JsonSerializer, and
 * a parse failure on a required body becomes an ExpectationFailed error. Uploads go to a separate
 * content host, and folder listings are delivered through an RxJava Observable.
 */
package com.zenrodor.java.f.e.m.orange;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.logging.Logger;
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
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.provider.orange.model.ErrorDescription;
import com.zenrodor.java.storage.provider.orange.model.FileEntry;
import com.zenrodor.java.storage.provider.orange.model.FolderEntry;
import com.zenrodor.java.storage.provider.orange.model.FolderResponse;
import com.zenrodor.java.storage.provider.orange.model.IdResponse;
import com.zenrodor.java.storage.provider.orange.model.UploadResult;
import com.zenrodor.java.storage.provider.orange.model.UserInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * storage operator implementation for Orange
 */
public class OrangeStorageOperator extends StorageOperator {

	/**
	 * Account details come from a different path tree on the API host than the file operations, so
	 * this URL is built on its own rather than from buildApiBaseUrl.
	 */
	private static HttpUrl2 buildAccountUrl() {
		return HttpUrl2.create("https", "api.orange.com")
				.addPathSegment("userdetails")
				.addPathSegment("fr")
				.addPathSegment("v2")
				.addPathSegment("userinfo");
	}

	/**
	 * Uploads go to a different host from every other file call. The name and target folder are
	 * added later as query parameters by uploadFileContent.
	 */
	private static HttpUrl2 buildUploadUrl() {
		return HttpUrl2.create("https", "cloudapi.orange.com")
				.addPathSegment("cloud")
				.addPathSegment("v1")
				.addPathSegment("files")
				.addPathSegment("content");
	}

	/**
	 * Each call returns a fresh builder, so callers can append path segments without affecting
	 * each other.
	 */
	private static HttpUrl2 buildApiBaseUrl() {
		return HttpUrl2.create("https", "api.orange.com")
				.addPathSegment("cloud")
				.addPathSegment("v1");
	}

	/**
	 * The Z pattern letter parses numeric zone offsets such as +0100. Text that does not match is
	 * handled in parseDate, which yields null instead of throwing.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * SimpleDateFormat is not thread-safe, so this single shared instance is only used inside a
	 * synchronized block in parseDate.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN, Locale.US);
	/**
	 * Construct operator for Orange
	 */
	@JsonCreator
	public OrangeStorageOperator(@JsonProperty("authenticator") OrangeStorage storage) {
		super(storage);
	}

	@Override
	public String getRootId() {
		// A fixed identifier that the API accepts as the top-level folder id wherever folder ids
		// are used.
		return "Lw";
	}

	@Override
	public String getRootName() {
		return "Orange Cloud";
	}

	/**
	 * Anything not listed here makes supports return false, so callers skip those features for
	 * this provider.
	 */
	private EnumSet<Capability> enabledFeatures = EnumSet.of(
		Capability.CHECK_ONLINE_CONNECTED,
		Capability.CHECK_SUBFOLDER_ENCRYPTED,

		Capability.COPY_FILE,
		Capability.COPY_FOLDER,
		Capability.MOVE_FILE,
		Capability.MOVE_FOLDER,
		Capability.RENAME_FILE,
		Capability.RENAME_FOLDER,

		Capability.FULL_TOPLEVEL_ACCESS
	);

	@Override
	public boolean supports(Capability feature) {
		return this.enabledFeatures.contains(feature);
	}

	@Override
	public StorageItem uploadFile(String targetId, String localPath, ProgressListener<Long> progress, CancelToken token) throws StorageException, NetworkException, CancelledException {
		// The size in the returned item comes from the local file rather than the upload response.
		LocalFile localFile = LocalFile.fromPath(localPath);
		UploadResult result = this.uploadFileContent(targetId, localPath, progress, token);

		return StorageItem.file(targetId, result.getFileId(), result.getFileName(), localFile.length());
	}

	@Override
	public StorageItem updateFile(String targetId, String parentId, String localPath, ProgressListener<Long> progress, CancelToken token) throws StorageException, NetworkException, CancelledException {
		// A null target id is rejected before any network call, because the old file may later
		// need to be deleted by this id.
		if (targetId == null) {
			throw new IllegalArgumentException();
		}

		LocalFile localFile = LocalFile.fromPath(localPath);
		String originalName = localFile.getName();

		// The new content is uploaded as a new file in parentId, not written over targetId, so the
		// server gives it its own id.
		UploadResult result = this.uploadFileContent(parentId, localPath, progress, token);
		String fileId = result.getFileId();

		// If the server stored the upload under a different name, the old file is deleted and the
		// new one takes the original name. For example, if the result names it "report(1).txt" for
		// a local "report.txt", targetId is deleted first, then the new file is renamed to
		// "report.txt". Deleting first keeps the rename from running into the old file's name.
		if (!originalName.equals(result.getFileName())) {
			this.deleteFile(targetId, token);
			// The id reported by the rename replaces the upload id, and it is null if the rename
			// response could not be parsed.
			fileId = this.renameAndGetId(fileId, originalName, token);
		}

		return StorageItem.file(parentId, fileId, originalName, localFile.length());
	}

	/**
	 * Sends a name-only JSON body to the file URL and reads back the item's id. A body that cannot
	 * be parsed is logged and produces null instead of an exception.
	 */
	private String renameAndGetId(String id, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		try {
			HttpRequest request = new HttpRequest(HttpMethod.POST, this.buildFileUrl(id));
			this.getAuthenticator().authorize(request);
			request.setBody(new ResponseBody("application/json; charset=UTF-8", new StringBuilder("{\"name\":\"").append(escapeJson(newName)).append("\"}").toString()));

			HttpResponse response = this.execute(request, token);
			this.checkResponse(response);

			String json = ((ResponseBody) response.getBody()).getText();
			IdResponse idResponse = JsonSerializer.read(json, IdResponse.class);

			return idResponse.getId();

		} catch (JsonException e) {
			Logger.getInstance().error("orange-storage-operator get-id-after-rename", e);
			return null;
		}
	}

	private UploadResult uploadFileContent(String parentId, String localPath, ProgressListener<Long> progress, CancelToken token) throws StorageException, NetworkException, CancelledException {
		try {
			String filename = LocalFile.fromPath(localPath).getName();
			// Name and parent folder travel as query parameters because the request body holds the
			// raw file bytes.
			UploadRequest request = new UploadRequest(HttpMethod.POST, this.buildUploadUrl().addQueryParameter("name", filename).addQueryParameter("folder", parentId), progress);
			this.getAuthenticator().authorize(request);
			request.setBody(new FileContent("application/octet-stream", localPath, filename));

			HttpResponse response = this.execute(request, token);
			// A Conflict status becomes a StorageConflictException so callers can tell "already
			// exists" apart from other failures.
			this.checkUploadResponse(response);

			String json = ((ResponseBody) response.getBody()).getText();
			return JsonSerializer.read(json, UploadResult.class);
		} catch (JsonException e) {
			// Any unreadable success body is reported as ExpectationFailed with no description.
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	private void checkUploadResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			throw new StorageConflictException(response.getStatusCode(), this.readErrorDescription(response), "MSG_FileToUploadAlreadyExists");
		}

		this.checkResponse(response);
	}

	@Override
	public String downloadFile(StorageItem item, ProgressListener<Long> progress, CancelToken token) throws StorageException, NetworkException, CancelledException {
		// The download takes two requests: first the file's metadata, which holds a separate
		// download URL, then a DownloadRequest that writes the content to the local path.
		try {
			HttpUrl2 url = this.buildFileUrl(item.getId());
			HttpRequest request = new HttpRequest(HttpMethod.GET, url);
			this.getAuthenticator().authorize(request);

			HttpResponse response = this.execute(request, token);
			this.checkDownloadResponse(response);

			// The cancel check between the two requests stops the content transfer from starting
			// once the metadata call has finished on a cancelled token.
			token.throwIfCancelled();

			String json = ((ResponseBody) response.getBody()).getText();
			FileEntry resource = JsonSerializer.read(json, FileEntry.class);
			// The local target path comes from buildFolderUrlPath on the item and is also the
			// value returned to the caller.
			String localPath = this.buildFolderUrlPath(item);
			DownloadRequest download = new DownloadRequest(HttpUrl2.parse(resource.getDownloadUrl()), localPath, progress);
			// The download URL is authorized like any API call, and its response goes through the
			// same not-found check as the metadata request.
			this.getAuthenticator().authorize(download);
			response = this.execute(download, token);
			this.checkDownloadResponse(response);

			return localPath;
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	private void checkDownloadResponse(HttpResponse response) throws StorageException {
		// Not found is checked before the general mapping so it gets a download-specific message
		// key.
		if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), "MSG_FileToDownloadNotFound");
		}

		this.checkResponse(response);
	}

	@Override
	public boolean fileExists(String fileId, CancelToken token) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = this.buildFileUrl(fileId);
		HttpRequest request = new HttpRequest(HttpMethod.GET, url);
		this.getAuthenticator().authorize(request);

		HttpResponse response;

		// Only NotFound means "does not exist". Any other failure status is thrown by
		// checkResponse instead of returning false.
		if ((response = this.execute(request, token)).getStatusCode() == HttpStatus.NotFound) {
			return false;
		}

		this.checkResponse(response);
		return true;
	}

	@Override
	public boolean folderExists(String folderId, CancelToken token) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = this.buildFolderUrl(folderId);
		HttpRequest request = new HttpRequest(HttpMethod.GET, url);
		this.getAuthenticator().authorize(request);

		HttpResponse response;

		// Same rule as fileExists, applied to the folder URL.
		if ((response = this.execute(request, token)).getStatusCode() == HttpStatus.NotFound) {
			return false;
		}

		this.checkResponse(response);
		return true;
	}

	@Override
	public void copyFile(String fileId, String targetId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.copyItem(targetId, this.buildFileUrl(newName), false, token);
	}

	@Override
	public void copyFolder(String folderId, String targetId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.copyItem(targetId, this.buildFolderUrl(newName), true, token);
	}

	/**
	 * Copy and move send the same POST to the item URL and differ only in the clone flag: "true"
	 * copies, "false" moves. The folder flag only picks the message keys.
	 */
	private void copyItem(String targetId, HttpUrl2 sourceUrl, boolean folder, CancelToken token) throws StorageException, NetworkException, CancelledException {
		HttpRequest request = new HttpRequest(HttpMethod.POST, sourceUrl);
		this.getAuthenticator().authorize(request);
		// The target id is escaped so quotes or control characters in it cannot break the JSON
		// body.
		request.setBody(new ResponseBody("application/json; charset=UTF-8", new StringBuilder("{\"parentFolderId\":\"").append(escapeJson(targetId)).append("\", \"clone\":\"true\"}").toString()));

		HttpResponse response = this.execute(request, token);
		this.checkCopyResponse(response, folder);
	}

	private void checkCopyResponse(HttpResponse response, boolean folder) throws StorageException {
		// Conflict, NotFound and Forbidden are tested before checkResponse so each gets a
		// copy-specific key for the file or folder case. Any other failure falls through to the
		// generic keys.
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String key = folder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), this.readErrorDescription(response), key);
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			String key = folder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
		} else if (response.getStatusCode() == HttpStatus.Forbidden) {
			String key = folder ? "MSG_InvalidCopyFolderTarget" : "MSG_InvalidCopyFileTarget";
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
		}

		this.checkResponse(response);
	}

	@Override
	public void moveFile(String fileId, String targetId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.moveItem(targetId, this.buildFileUrl(newName), false, token);
	}

	@Override
	public void moveFolder(String folderId, String targetId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.moveItem(targetId, this.buildFolderUrl(newName), true, token);
	}

	private void moveItem(String targetId, HttpUrl2 sourceUrl, boolean folder, CancelToken token) throws StorageException, NetworkException, CancelledException {
		HttpRequest request = new HttpRequest(HttpMethod.POST, sourceUrl);
		this.getAuthenticator().authorize(request);
		// With clone set to "false", the same request as copyItem moves the item to the new
		// parent.
		request.setBody(new ResponseBody("application/json; charset=UTF-8", new StringBuilder("{\"parentFolderId\":\"").append(escapeJson(targetId)).append("\", \"clone\":\"false\"}").toString()));

		HttpResponse response = this.execute(request, token);
		this.checkMoveResponse(response, folder);
	}

	private void checkMoveResponse(HttpResponse response, boolean folder) throws StorageException {
		// Mirrors checkCopyResponse with move-specific keys for the same three statuses.
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String key = folder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), this.readErrorDescription(response), key);
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			String key = folder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
		} else if (response.getStatusCode() == HttpStatus.Forbidden) {
			String key = folder ? "MSG_InvalidMoveFolderTarget" : "MSG_InvalidMoveFileTarget";
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
		}

		this.checkResponse(response);
	}

	@Override
	public void renameFile(String fileId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.renameItem(newName, this.buildFileUrl(fileId), false, token);
	}

	@Override
	public void renameFolder(String folderId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.renameItem(newName, this.buildFolderUrl(folderId), true, token);
	}

	/**
	 * A rename is a POST of only the new name to the item's own URL. The same request shape is
	 * used by renameAndGetId.
	 */
	private void renameItem(String newName, HttpUrl2 sourceUrl, boolean folder, CancelToken token) throws StorageException, NetworkException, CancelledException {
		HttpRequest request = new HttpRequest(HttpMethod.POST, sourceUrl);
		this.getAuthenticator().authorize(request);
		request.setBody(new ResponseBody("application/json; charset=UTF-8", new StringBuilder("{\"name\":\"").append(escapeJson(newName)).append("\"}").toString()));

		HttpResponse response = this.execute(request, token);
		this.checkRenameResponse(response, folder);
	}

	private void checkRenameResponse(HttpResponse response, boolean folder) throws StorageException {
		// Renaming has no Forbidden-specific key here, so a Forbidden status gets the generic key
		// from checkResponse.
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String key = folder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), this.readErrorDescription(response), key);
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			String key = folder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
		}

		this.checkResponse(response);
	}

	@Override
	public void deleteFile(String fileId, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.deleteItem(this.buildFileUrl(fileId), false, token);
	}

	@Override
	public void deleteFolder(String folderId, CancelToken token) throws StorageException, NetworkException, CancelledException {
		this.deleteItem(this.buildFolderUrl(folderId), true, token);
	}

	/**
	 * Deletes through an HTTP DELETE on the item URL. Only a missing item gets a delete-specific
	 * key.
	 */
	private void deleteItem(HttpUrl2 url, boolean folder, CancelToken token) throws StorageException, NetworkException, CancelledException {
		HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
		this.getAuthenticator().authorize(request);

		HttpResponse response = this.execute(request, token);
		this.checkDeleteResponse(response, folder);
	}

	private void checkDeleteResponse(HttpResponse response, boolean folder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String key = folder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
		}

		this.checkResponse(response);
	}

	@Override
	public void setCapabilities(String path, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}

	@Override
	public EnumSet<Permission> getCapabilities(String path) {
		// Always reports only Permission.None, whatever path is given.
		return EnumSet.of(Permission.None);
	}

	@Override
	public String createFolder(String parentId, String folderName, CancelToken token) throws StorageException, NetworkException, CancelledException {
		try {
			// Folders are created by a POST to the folders collection with the name and parent id
			// in the body. The new id is read from the response.
			HttpUrl2 url = this.buildApiBaseUrl().addPathSegment("folders");

			HttpRequest request = new HttpRequest(HttpMethod.POST, url);
			request.setBody(new ResponseBody("application/json; charset=UTF-8", new StringBuilder("{\"name\":\"").append(escapeJson(folderName)).append("\", \"parentFolderId\":\"").append(escapeJson(parentId)).append("\"}").toString()));
			this.getAuthenticator().authorize(request);

			HttpResponse response = this.execute(request, token);
			this.checkCreateFolderResponse(response);

			String json = ((ResponseBody) response.getBody()).getText();
			FolderResponse folderResponse = JsonSerializer.read(json, FolderResponse.class);

			return folderResponse.getId();
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	@Override
	public String createFile(String parentId, String name, CancelToken token) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}

	private void checkCreateFolderResponse(HttpResponse response) throws StorageException {
		// A Conflict means a folder with that name already exists under the parent, and it is
		// raised as a StorageConflictException.
		if (response.getStatusCode() == HttpStatus.Conflict) {
			throw new StorageConflictException(response.getStatusCode(), this.readErrorDescription(response), "MSG_FolderToCreateAlreadyExists");
		}

		this.checkResponse(response);
	}

	@Override
	public Observable<List<StorageItem>> listFiles(String folderId, CancelToken token) {
		// Observable.create defers the request until subscription, and each subscription sends its
		// own request. The items arrive as one list in a single onNext, followed by onComplete.
		return Observable.create(emitter -> {
			try {
				HttpUrl2 url = this.buildFolderUrl(folderId);
				HttpRequest request = new HttpRequest(HttpMethod.GET, url);
				this.getAuthenticator().authorize(request);

				HttpResponse response = this.execute(request, token);
				this.checkFolderResponse(response);

				String json = ((ResponseBody) response.getBody()).getText();
				FolderEntry folder = JsonSerializer.read(json, FolderEntry.class);

				List<StorageItem> items = new ArrayList<>();
				// Subfolders are added before files, so a listing always puts folders first and
				// keeps the order they have in the response.
				for (FolderEntry subFolder : folder.getSubFolders()) {
					// Checking cancellation for each entry lets a long listing stop partway
					// through without emitting a partial list.
					token.throwIfCancelled();
					items.add(StorageItem.folder(folderId, subFolder.getId(), subFolder.getName()));
				}
				for (FileEntry file : folder.getFiles()) {
					token.throwIfCancelled();
					// Missing or unparseable dates become null and do not fail the listing.
					Date created = this.parseDate(file.getCreationDate());
					Date modified = this.parseDate(file.getLastUpdateDate());
					items.add(StorageItem.file(folderId, file.getId(), file.getName(), file.getSize()).withCreated(created).withModified(modified));
				}

				emitter.onNext(items);
				emitter.onComplete();
			} catch (CancelledException e) {
				// a cancelled listing emits neither items nor an error
			} catch (Exception e) {
				// Any other failure, including HTTP status errors and JSON parse errors, reaches
				// the subscriber through onError.
				emitter.onError(e);
			}
		});
	}

	/**
	 * Gives a folder-specific message key for NotFound and defers every other status to
	 * checkResponse.
	 */
	final void checkFolderResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), "MSG_FolderNotFound");
		}

		this.checkResponse(response);
	}

	@Override
	public AccountInfo getClient(CancelToken token) throws StorageException, NetworkException, CancelledException {
		try {
			// The account URL is a static builder, so it is built without reference to this
			// operator's instance.
			HttpRequest request = new HttpRequest(HttpMethod.GET, buildAccountUrl());
			this.getAuthenticator().authorize(request);

			HttpResponse response = this.execute(request, token);
			this.checkResponse(response);

			String json = ((ResponseBody) response.getBody()).getText();
			// Only the name and id from the user info are copied into the AccountInfo. Both are
			// then written to the debug log through toString.
			UserInfo userInfo = JsonSerializer.read(json, UserInfo.class);
			AccountInfo result = new AccountInfo();
			result.setName(userInfo.getName());
			result.setId(userInfo.getId());

			Logger.getInstance().debug("orange-storage-operator get-account-info", result.toString());

			return result;
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * The file id is added as a single path segment under files on the API base URL.
	 */
	private HttpUrl2 buildFileUrl(String fileId) {
		return this.buildApiBaseUrl()
				.addPathSegment("files")
				.addPathSegment(fileId);
	}

	/**
	 * Used by folderExists, listFiles and the folder variants of copy, move, rename and delete.
	 */
	final HttpUrl2 buildFolderUrl(String folderId) {
		return this.buildApiBaseUrl()
				.addPathSegment("folders")
				.addPathSegment(folderId);
	}

	/**
	 * Returns null both for a null input and for text the pattern rejects. The parse error is only
	 * logged at debug level.
	 */
	final Date parseDate(String date) {
		Date result = null;

		if (date != null) {
			try {
				// Locks on the shared formatter so concurrent listings cannot corrupt its internal
				// parse state.
				synchronized (DATE_FORMAT) { result = DATE_FORMAT.parse(date); }
			} catch (Exception e) {
				Logger.getInstance().debug("orange-storage-operator parse-date", e);
			}
		}

		return result;
	}

	/**
	 * The common fallback for every operation. A successful status returns at once, and any other
	 * status always throws a StorageException.
	 */
	private void checkResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode().isSuccessful()) {
			return;
		}

		// Statuses not listed below still throw, but with a null message key, keeping only the
		// status code and any server description.
		String key = null;

		switch (response.getStatusCode()) {
			case BadRequest: {
				key = "MSG_BadRequest";
				break;
			}
			case Unauthorized: {
				key = "MSG_Unauthorized";
				break;
			}
			case Forbidden: {
				key = "MSG_Forbidden";
				break;
			}
			case NotFound: {
				key = "MSG_NotFound";
				break;
			}
			case Conflict: {
				key = "MSG_Conflict";
				break;
			}
			case PayloadTooLarge: {
				key = "MSG_FileTooLarge";
				break;
			}
			case InternalServerError: {
				// Server errors and unavailability both map to the same "no connection" key, so
				// callers treat them alike.
				key = "MSG_NoConnectionToProvider";
				break;
			}
			case ServiceUnavailable: {
				key = "MSG_NoConnectionToProvider";
				break;
			}
		}

		// The server's error description, if it can be read, travels with the exception next to
		// the localized key.
		throw new StorageException(response.getStatusCode(), this.readErrorDescription(response), key);
	}

	/**
	 * Reads the error body as an ErrorDescription. A body that is not valid JSON gives null and is
	 * logged at debug level, so error reporting never fails on a bad error body.
	 */
	private String readErrorDescription(HttpResponse response) {
		try {
			String json = ((ResponseBody) response.getBody()).getText();
			return JsonSerializer.read(json, ErrorDescription.class).getDescription();
		} catch (JsonException e) {
			Logger.getInstance().debug("orange-storage-operator handle-general-error", e);
			return null;
		}
	}

	/**
	 * Escapes a value for use inside a JSON string literal.
	 */
	private static String escapeJson(String value) {
		// Null is passed through, so the surrounding StringBuilder appends the text "null" into
		// the JSON body.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// Quotes and backslashes get a backslash prefix. For example, a"b\ becomes a\"b\\.
			if (ch == '"' || ch == '\\') {
				escaped.append('\\').append(ch);
			} else if (ch < 0x20) {
				escaped.append(String.format("\\u%04x", (int) ch));
			} else {
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	// Runs a folder listing into the emitter of a SubscribeHandler subscription.
	static void emitListing(OrangeStorageOperator owner, String path, CancelToken token, ObservableEmitter emitter) {
		// Subscribes to the listing and forwards its list, error or completion into the given
		// emitter. A cancelled listing sends none of the three.
		owner.listFiles(path, token).subscribe(emitter::onNext, emitter::onError, emitter::onComplete);
	}
}
