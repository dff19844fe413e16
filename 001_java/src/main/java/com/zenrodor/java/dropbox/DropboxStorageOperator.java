/*
 * Adapts a generic storage-operator contract to the Dropbox HTTP API v2 by turning each remote
 * operation into POST requests against one of three endpoint roots. Each request is signed by the
 * inherited authenticator and sent through the inherited executeRequest with the caller's cancel
 * token. The response then goes to an operation-specific check method, which decodes a 409 body
 * into a typed tagged error and picks a message key; every other status goes to
 * checkGeneralResponse, which throws for any non-success code. Item ids are display paths, so
 * rename, move and copy build target paths by slicing id strings. Uploads always run as a
 * three-step session (start, append in 4 MiB chunks, finish). Listings follow the server cursor
 * until no pages remain, and toItem turns returned metadata into StorageItem objects using two
 * shared static date formats.
 */
package com.zenrodor.java.dropbox;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;


import static com.zenrodor.java.common.json.JsonMapper.JsonSerializer;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.f.e.d.a.errors.BatchError;
import com.zenrodor.java.f.e.d.a.errors.PathLookupError;
import com.zenrodor.java.f.e.d.a.errors.PathLookupOrWriteError;
import com.zenrodor.java.f.e.d.a.errors.PathLookupWrapperError;
import com.zenrodor.java.f.e.d.a.errors.PathWriteError;
import com.zenrodor.java.f.e.d.a.errors.RelocationError;
import com.zenrodor.java.f.e.d.a.errors.ResetOrPathError;
import com.zenrodor.java.f.e.d.a.errors.TaggedError;
import com.zenrodor.java.f.e.d.a.errors.UploadSessionLookupError;
import com.zenrodor.java.network.content.ByteContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.storage.providers.dropbox.model.ErrorResponse;
import com.zenrodor.java.storage.dropbox.model.ListFolderResult;
import com.zenrodor.java.storage.providers.dropbox.model.Metadata;
import com.zenrodor.java.storage.dropbox.model.SessionIdResult;
import com.zenrodor.java.storage.dropbox.model.SpaceUsage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxStorageOperator extends StorageOperator {
	/**
	 * Base for metadata, copy, move, rename, delete, create-folder and listing calls on the API
	 * host; callers append the final segment or segments. It is package-private, unlike the other
	 * two roots.
	 */
	static HttpUrl2 filesEndpoint() {
		return HttpUrl2.create(
			"https", "api.dropboxapi.com"
		).addPathSegment("2").addPathSegment("files");
	}
	
	/**
	 * Base for the upload-session and download calls, which move raw file bytes and therefore use
	 * the separate content host.
	 */
	private static HttpUrl2 contentEndpoint() {
		return HttpUrl2.create(
			"https", "content.dropboxapi.com"
		).addPathSegment("2").addPathSegment("files");
	}
	
	/**
	 * Base for the two account calls made by getClient: current account and space usage.
	 */
	private static HttpUrl2 usersEndpoint() {
		return HttpUrl2.create(
			"https", "api.dropboxapi.com"
		).addPathSegment("2").addPathSegment("users");
	}
	
	/**
	 * Primary pattern for parsing the client_modified and server_modified timestamps in parseDate.
	 * SimpleDateFormat keeps mutable parse state, so parseDate locks on this shared instance
	 * around every parse. No time zone is set on it, so it parses in the JVM default zone.
	 */
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat(
		"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US
	);
	
	/**
	 * Fallback pattern that parseDate tries when the ISO pattern fails. The Z letter accepts
	 * numeric offsets such as +0000.
	 */
	private static final SimpleDateFormat httpDateFormat = new SimpleDateFormat(
		"EEE, d MMM yyyy HH:mm:ss Z", Locale.US
	);
	
	/**
	 * Answers supports(); any capability not listed here reports false. It is an instance field,
	 * so each operator holds its own set.
	 */
	private EnumSet<Capability> supportedActions = EnumSet.of(
		Capability.CHECK_ONLINE_CONNECTED,
		Capability.CHECK_SUBFOLDER_ENCRYPTED,
		Capability.RENAME_FOLDER,
		Capability.RENAME_FILE,
		Capability.COPY_FOLDER,
		Capability.COPY_FILE,
		Capability.MOVE_FOLDER,
		Capability.MOVE_FILE,
		Capability.FULL_TOPLEVEL_ACCESS
	);
	
	/**
	 * Lets Jackson rebuild the operator from its serialized form by reading the "authenticator"
	 * property and handing it to the base class.
	 */
	@JsonCreator
	public DropboxStorageOperator(
		@JsonProperty("authenticator") Authenticator authenticator
	) {
		super(authenticator);
	}
	
	/**
	 * Ids in this class are display paths, and this is the value callers pass as folderId or
	 * parentId to address the top level.
	 */
	@Override
	public String getRootId() {
		return "";
	}
	
	@Override
	public String getRootName() {
		return "Dropbox";
	}
	
	@Override
	public boolean supports(Capability action) {
		return supportedActions.contains(action);
	}
	
	/**
	 * Creates a new remote file. It passes overwrite=false, so the finish commit uses mode "add"
	 * and an existing item at the target is not replaced.
	 */
	@Override
	public StorageItem uploadFile(
		String path, String localFilePath, ProgressListener<Long> listener, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		return uploadFile(false, path, localFilePath, listener, token);
	}
	
	/**
	 * The id is only checked for null and is never sent. The target is still path plus the local
	 * file name, committed with mode "overwrite".
	 */
	@Override
	public StorageItem updateFile(
		String id, String path, String localFilePath, ProgressListener<Long> listener, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		if (id == null) {
			throw new IllegalArgumentException();
		} else {
			return uploadFile(true, path, localFilePath, listener, token);
		}
	}
	
	/**
	 * Single entry point for both add and overwrite. Every upload goes through the chunked session
	 * path, whatever the file size.
	 */
	private StorageItem uploadFile(
		boolean overwrite, String path, String localFilePath, ProgressListener<Long> listener, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		return uploadFileChunked(overwrite, path, localFilePath, listener, token);
	}
	
	/**
	 * Runs the upload session. It starts a session, reads the session id, sends the file in chunks
	 * of at most 4 MiB, each with a cursor offset equal to the bytes already sent, then finishes
	 * by committing to path + "/" + local name with client_modified set to the local last-modified
	 * time in UTC. Local I/O failures become a NotFound StorageException, and unparseable server
	 * JSON becomes ExpectationFailed.
	 */
	private StorageItem uploadFileChunked(
		boolean overwrite, String path, String localFilePath, ProgressListener<Long> listener, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		InputStream fileInputStream = null;
		// The local file's own name becomes the remote file name; the caller's path names only the
		// parent folder.
		LocalFile localFile = LocalFile.fromPath(localFilePath);
		String fileName = localFile.getName();
		
		try {
			// start upload session
			HttpUrl2 url = contentEndpoint().addPathSegment("upload_session").addPathSegment("start");
			// The start request carries no body, only the octet-stream content type. A successful
			// reply holds just the new session id.
			HttpRequest request = new HttpRequest(HttpMethod.POST, url);
			request.addHeader("Content-Type", "application/octet-stream");
			getAuthenticator().authorize(request);
			
			HttpResponse response = executeRequest(request, token);
			// Throws for any non-success status before the body is read as a session id.
			checkGeneralResponse(response);
			
			String body = ((ResponseBody) response.getBody()).getContent();
			SessionIdResult sessionResult = JsonSerializer.read(body, SessionIdResult.class);
			
			// append to upload session
			fileInputStream = localFile.openInputStream();
			String sessionId = sessionResult.getSessionId();
			// 4 * 1024 * 1024 = 4,194,304 bytes per append call.
			final long chunkSize = 4 * 1024 * 1024;
			long offset = 0;
			long fileLength = localFile.length();
			
			// Example: a 10 MiB file sends chunks of 4 MiB, 4 MiB and 2 MiB at offsets 0, 4194304
			// and 8388608, and the loop ends at 10485760. An empty file sends no append and
			// finishes with offset 0.
			while (offset < fileLength) {
				// The last chunk is shortened to the bytes left. The cast cannot overflow, because
				// the value never exceeds chunkSize.
				byte[] data = new byte[(int) Math.min(chunkSize, fileLength - offset)];
				// Effectively final copy of the offset for the progress lambda, since offset
				// itself changes on every pass.
				final long finalOffset = offset;
				
				// The cursor JSON travels in the "arg" query parameter because the body carries
				// the raw bytes. Setting close to false keeps the session open for later chunks
				// and the finish call.
				String parentArgument = String.format(
					"{\"cursor\": {\"session_id\": \"%s\",\"offset\": %s},\"close\": false}", sessionId, offset
				);
				HttpUrl2 appendUrl = contentEndpoint().addPathSegment("upload_session").addPathSegment("append_v2").addQueryParameter("arg", parentArgument);
				// The lambda adds the chunk's start offset, so a listener sees progress as bytes
				// of the whole file rather than of the current chunk.
				HttpRequest appendRequest = new UploadRequest(
					HttpMethod.POST, appendUrl, progress -> {
						// progress of a chunk is reported relative to the whole file
						if (listener != null) {
							listener.onProgress(finalOffset + progress);
						}
					}
				);
				getAuthenticator().authorize(appendRequest);
				int bytesRead = 0;
				int count;
				// InputStream.read may return fewer bytes than asked for, so the loop repeats
				// until the buffer is full or the stream ends.
				while (bytesRead < data.length && (count = fileInputStream.read(data, bytesRead, data.length - bytesRead)) != -1) {
					bytesRead += count;
				}
				
				// A short read means the file ended before the length measured earlier, for
				// example because it shrank meanwhile. The upload then stops with BadRequest
				// instead of sending a partial chunk whose size would not match the next offset.
				if (bytesRead < data.length) {
					throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
				} else {
					appendRequest.setBody(
						new ByteContent("application/octet-stream", data)
					);
					HttpResponse appendResponse = executeRequest(appendRequest, token);
					// A 409 here is decoded as an upload-session lookup error; other statuses fall
					// through to the general check.
					checkAppendResponse(appendResponse);
				}
				
				// Here data.length equals bytesRead, so the offset always matches what the server
				// has received.
				offset += data.length;
			}
			
			// finish upload session
			Date lastModified = new Date(localFile.lastModified());
			// A local formatter with an explicit UTC zone, separate from the shared static one.
			// Because it is created per call, it needs no lock.
			SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String lastModifiedIso = utcDateFormat.format(lastModified);
			// At this point offset equals the file length. The commit path joins parent and name,
			// so "/Docs" and "a.txt" become "/Docs/a.txt". With autorename false, a name clash
			// comes back as an error that checkFinishResponse turns into a conflict exception.
			String parentArgument = String.format(
				"{\"cursor\": {\"session_id\": \"%s\",\"offset\": %s},\"commit\": {\"path\": \"%s\",\"mode\": \"" + (overwrite ? "overwrite" : "add") + "\",\"autorename\": false,\"mute\": false, \"client_modified\": \"%s\"}}",
				sessionId, offset, escapeJson(path + "/" + fileName), lastModifiedIso
			);
			HttpUrl2 finisUrl = contentEndpoint().addPathSegment("upload_session").addPathSegment("finish").addQueryParameter("arg", parentArgument);
			HttpRequest finishRequest = new HttpRequest(HttpMethod.POST, finisUrl);
			finishRequest.addHeader("Content-Type", "application/octet-stream");
			getAuthenticator().authorize(finishRequest);
			
			HttpResponse finishResponse = executeRequest(finishRequest, token);
			// Failures at this step cover the commit itself, such as an existing target, missing
			// permission or exhausted quota.
			checkFinishResponse(finishResponse);
			
			String finishBody = ((ResponseBody) finishResponse.getBody()).getContent();
			Metadata metadata = JsonSerializer.read(finishBody, Metadata.class);
			
			// The returned metadata describes the committed file, and the caller's folder path
			// becomes the item's parent.
			return toItem(path, metadata);
		} catch (IOException e) {
			// Covers failures opening or reading the local file. They are logged and reported as
			// NotFound with MSG_NotFound.
			Logger.getInstance().error(
				"dropbox-storage-operator execute-upload", e
			);
			throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
		} catch (JsonException e) {
			// Unparseable session or metadata JSON from the server is reported as
			// ExpectationFailed.
			throw new StorageException(
				HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse"
			);
		} finally {
			// A close failure is only logged, so it never replaces the returned item or an
			// exception already in flight.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Logger.getInstance().error(
						"dropbox-storage-operator execute-upload", e
					);
				}
			}
		}
	}
	
	/**
	 * For a 409 it reads the body as an upload-session lookup error and maps its NotFound and
	 * BadRequest tags to message keys; other tags leave the key null. If the body cannot be
	 * parsed, message and key both stay null, but the 409 exception is still thrown. Non-409
	 * statuses go to the general check.
	 */
	private void checkAppendResponse(HttpResponse response) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, UploadSessionLookupError.class);
				message = errorResponse.getMessage();
				UploadSessionLookupError error = (UploadSessionLookupError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case NotFound:
						messageKey = "MSG_NoConnectionToProvider";
						break;
					case BadRequest:
						messageKey = "MSG_BadRequest";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-upload-session-lookup-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * Maps the finish call's 409 body, read as a BatchError, to message keys covering permission,
	 * name, quota and rate problems. A Conflict tag gets its own exception type, so callers can
	 * tell an existing target apart from other failures.
	 */
	private void checkFinishResponse(HttpResponse response) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, BatchError.class);
				message = errorResponse.getMessage();
				BatchError error = (BatchError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case Unauthorized:
						messageKey = "MSG_NoWritePermission";
						break;
					case NotFound:
						messageKey = "MSG_NoConnectionToProvider";
						break;
					case BadRequest:
						messageKey = "MSG_BadRequest";
						break;
					case NotAcceptable:
						messageKey = "MSG_IllegalItemName";
						break;
					case PayloadTooLarge:
						// PayloadTooLarge from the tag is reported with the too-many-requests key,
						// not a size-specific one.
						messageKey = "MSG_TooManyRequests";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case Conflict:
						// Thrown directly from inside the switch, so it leaves the method before
						// the generic exception below. The surrounding catch handles only
						// JsonException.
						throw new StorageConflictException(
							response.getStatusCode(), message, "MSG_FileToUploadAlreadyExists"
						);
					case InsufficientStorage:
						messageKey = "MSG_QuotaExceeded";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-upload-session-finish-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * Sends the item's id, a display path, as the "arg" parameter. The DownloadRequest writes the
	 * body to the local path chosen by getDownloadPath and reports progress to the listener. The
	 * path is returned only after the response check passes.
	 */
	@Override
	public String downloadFile(
		StorageItem item, ProgressListener<Long> listener, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		String localFilePath = getDownloadPath(item);
		String parentArgument = String.format("{\"path\": \"%s\"}", escapeJson(item.getId()));
		HttpUrl2 url = contentEndpoint().addPathSegment("download").addQueryParameter("arg", parentArgument);
		DownloadRequest request = new DownloadRequest(
			HttpMethod.POST, url, localFilePath, listener
		);
		getAuthenticator().authorize(request);
		HttpResponse response = executeRequest(request, token);
		checkDownloadResponse(response);
		return localFilePath;
	}
	
	/**
	 * Reads a 409 body as a path lookup error. NotFound gets a download-specific key, BadRequest
	 * and UnprocessableEntity share the generic bad-request key, and Forbidden maps to
	 * MSG_Forbidden.
	 */
	private void checkDownloadResponse(HttpResponse response) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, PathLookupError.class);
				message = errorResponse.getMessage();
				PathLookupError error = (PathLookupError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case NotFound:
						messageKey = "MSG_FileToDownloadNotFound";
						break;
					case BadRequest:
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-download-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * Asks for metadata of the path. It returns true only when the returned tag is "file", so a
	 * folder at that path yields false rather than an error.
	 */
	@Override
	public boolean fileExists(
		String path, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = filesEndpoint().addPathSegment("get_metadata");
		String parentArgument = String.format(
			"{\"path\": \"%s\"," +
			"\"include_media_info\": false," +
			"\"include_deleted\": false," +
			"\"include_has_explicit_shared_members\": false}"
		, escapeJson(path));
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		// The request JSON is wrapped in ResponseBody, which serves here as the outgoing body
		// content.
		request.setBody(new ResponseBody(
			"application/json; charset=UTF-8", parentArgument
		));
		getAuthenticator().authorize(request);
		try {
			HttpResponse response = executeRequest(request, token);
			
			// Only a 404 status yields false without throwing. A 409 goes to
			// checkGetMetadataResponse, which always throws.
			if (response.getStatusCode() == HttpStatus.NotFound) {
				return false;
			} else {
				checkGetMetadataResponse(response);
				String body = ((ResponseBody) response.getBody()).getContent();
				Metadata itemInfo = JsonSerializer.read(body, Metadata.class);
				
				return "file".equals(itemInfo.getTag());
			}
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}
	
	/**
	 * Same request as fileExists; only the expected tag differs.
	 */
	@Override
	public boolean folderExists(
		String path, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = filesEndpoint().addPathSegment("get_metadata");
		String parentArgument = String.format(
			"{\"path\": \"%s\"," +
			"\"include_media_info\": false," +
			"\"include_deleted\": false," +
			"\"include_has_explicit_shared_members\": false}"
		, escapeJson(path));
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		request.setBody(new ResponseBody(
			"application/json; charset=UTF-8", parentArgument
		));
		getAuthenticator().authorize(request);
		try {
			HttpResponse response = executeRequest(request, token);
			
			if (response.getStatusCode() == HttpStatus.NotFound) {
				return false;
			} else {
				checkGetMetadataResponse(response);
				String body = ((ResponseBody) response.getBody()).getContent();
				Metadata itemInfo = JsonSerializer.read(body, Metadata.class);
				
				// A file at the path yields false, and a folder yields true.
				return "folder".equals(itemInfo.getTag());
			}
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}
	
	/**
	 * Reads a 409 body as a path lookup wrapper error. Only Forbidden and UnprocessableEntity get
	 * keys; any other tag, NotFound included, still throws the 409 with a null key.
	 */
	private void checkGetMetadataResponse(HttpResponse response) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, PathLookupWrapperError.class);
				message = errorResponse.getMessage();
				PathLookupWrapperError error = (PathLookupWrapperError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-get-metadata-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * The id is not used. The itemName argument must be the full source path, and path is the
	 * destination folder.
	 */
	@Override
	public void copyFile(
		String id, String path, String itemName, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		copyItem(path, itemName, false, token);
	}
	
	/**
	 * Same as copyFile; the flag changes only the message keys chosen on error.
	 */
	@Override
	public void copyFolder(
		String id, String path, String folderName, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		copyItem(path, folderName, true, token);
	}
	
	/**
	 * The source is item. The target is path followed by item's last segment, slash included, so
	 * item "/A/b.txt" and path "/C" give "/C/b.txt". An item with no "/" makes lastIndexOf return
	 * -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	private void copyItem(
		String path, String item, boolean isFolder, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = filesEndpoint().addPathSegment("copy");
		String parentArgument = String.format(
			"{\"from_path\": \"%s\",\"to_path\": \"%s\"}",
			escapeJson(item), escapeJson(path + item.substring(item.lastIndexOf("/"), item.length()))
		);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		request.setBody(new ResponseBody(
			"application/json; charset=UTF-8", parentArgument
		));
		getAuthenticator().authorize(request);
		checkCopyResponse(executeRequest(request, token), isFolder);
	}
	
	/**
	 * Reads a 409 body as a relocation error. NotFound and BadRequest get folder- or file-specific
	 * copy keys, and a Conflict tag throws StorageConflictException with an already-exists key.
	 * The other tags share keys with the move and rename checks.
	 */
	private void checkCopyResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, RelocationError.class);
				message = errorResponse.getMessage();
				RelocationError error = (RelocationError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case Unauthorized:
						messageKey = "MSG_NoWritePermission";
						break;
					case NotFound:
						messageKey = isFolder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
						break;
					case BadRequest:
						messageKey = isFolder ? "MSG_InvalidCopyFolderTarget" : "MSG_InvalidCopyFileTarget";
						break;
					case NotAcceptable:
						messageKey = "MSG_IllegalItemName";
						break;
					case PayloadTooLarge:
						messageKey = "MSG_TooManyRequests";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case Conflict:
						throw new StorageConflictException(
							response.getStatusCode(), message, isFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists"
						);
					case InsufficientStorage:
						messageKey = "MSG_QuotaExceeded";
						break;
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-copy-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * As with copy, the id is ignored and fileName carries the full source path.
	 */
	@Override
	public void moveFile(
		String id, String path, String fileName, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		moveItem(path, fileName, false, token);
	}
	
	/**
	 * Same as moveFile; the flag changes only the message keys chosen on error.
	 */
	@Override
	public void moveFolder(
		String id, String path, String folderName, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		moveItem(path, folderName, true, token);
	}
	
	/**
	 * Same path derivation as copyItem, but against the move endpoint: item "/A/b.txt" moved to
	 * "/C" lands at "/C/b.txt".
	 */
	private void moveItem(
		String path, String item, boolean isFolder, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = filesEndpoint().addPathSegment("move");
		String parentArgument = String.format(
			"{\"from_path\": \"%s\",\"to_path\": \"%s\"}",
			escapeJson(item), escapeJson(path + item.substring(item.lastIndexOf("/"), item.length()))
		);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		request.setBody(new ResponseBody(
			"application/json; charset=UTF-8", parentArgument
		));
		getAuthenticator().authorize(request);
		checkMoveResponse(executeRequest(request, token), isFolder);
	}
	
	/**
	 * Same mapping shape as checkCopyResponse, with move-specific keys for NotFound, BadRequest
	 * and the Conflict exception.
	 */
	private void checkMoveResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, RelocationError.class);
				message = errorResponse.getMessage();
				RelocationError error = (RelocationError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case Unauthorized:
						messageKey = "MSG_NoWritePermission";
						break;
					case NotFound:
						messageKey = isFolder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
						break;
					case BadRequest:
						messageKey = isFolder ? "MSG_InvalidMoveFolderTarget" : "MSG_InvalidMoveFileTarget";
						break;
					case NotAcceptable:
						messageKey = "MSG_IllegalItemName";
						break;
					case PayloadTooLarge:
						messageKey = "MSG_TooManyRequests";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case Conflict:
						throw new StorageConflictException(
							response.getStatusCode(), message, isFolder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists"
						);
					case InsufficientStorage:
						messageKey = "MSG_QuotaExceeded";
						break;
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-move-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * The id is the file's current path; the rename runs as a move inside the same parent folder.
	 */
	@Override
	public void renameFile(
		String id, String fileName, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		renameItem(id, fileName, false, token);
	}
	
	/**
	 * Same as renameFile; the flag changes only the message keys chosen on error.
	 */
	@Override
	public void renameFolder(
		String id, String folderName, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		renameItem(id, folderName, true, token);
	}
	
	/**
	 * The target keeps everything up to and including the last "/" of id and appends newName, so
	 * "/A/old.txt" with "new.txt" becomes "/A/new.txt". With no "/", lastIndexOf gives -1, the
	 * prefix is empty and the target is just newName.
	 */
	private void renameItem(
		String id, String newName, boolean isFolder, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = filesEndpoint().addPathSegment("move");
		String parentArgument = String.format(
			"{\"from_path\": \"%s\",\"to_path\": \"%s\"}",
			escapeJson(id), escapeJson(id.substring(0, id.lastIndexOf("/") + 1) + newName)
		);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		request.setBody(new ResponseBody(
			"application/json; charset=UTF-8", parentArgument
		));
		getAuthenticator().authorize(request);
		checkRenameResponse(executeRequest(request, token), isFolder);
	}
	
	/**
	 * Unlike move and copy, BadRequest here is treated as a bad name and shares
	 * MSG_IllegalItemName with NotAcceptable.
	 */
	private void checkRenameResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, RelocationError.class);
				message = errorResponse.getMessage();
				RelocationError error = (RelocationError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case Unauthorized:
						messageKey = "MSG_NoWritePermission";
						break;
					case NotFound:
						messageKey = isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
						break;
					case BadRequest:
					case NotAcceptable:
						messageKey = "MSG_IllegalItemName";
						break;
					case PayloadTooLarge:
						messageKey = "MSG_TooManyRequests";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case Conflict:
						throw new StorageConflictException(
							response.getStatusCode(), message, isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists"
						);
					case InsufficientStorage:
						messageKey = "MSG_QuotaExceeded";
						break;
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-rename-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * Deletes the item whose display path is id.
	 */
	@Override
	public void deleteFile(
		String id, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		deleteItem(id, false, token);
	}
	
	/**
	 * Same as deleteFile; the flag changes only the message keys chosen on error.
	 */
	@Override
	public void deleteFolder(
		String id, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		deleteItem(id, true, token);
	}
	
	/**
	 * Files and folders use the identical delete request; isFolder only selects message keys.
	 */
	private void deleteItem(
		String id, boolean isFolder, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = filesEndpoint().addPathSegment("delete");
		String parentArgument = String.format(
			"{\"path\": \"%s\"}", escapeJson(id)
		);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		request.setBody(new ResponseBody(
			"application/json; charset=UTF-8", parentArgument
		));
		getAuthenticator().authorize(request);
		
		checkDeleteResponse(executeRequest(request, token), isFolder);
	}
	
	/**
	 * Reads a 409 body as a lookup-or-write error. Unlike the other checks, a Conflict tag here
	 * throws a plain StorageException with MSG_Conflict, not StorageConflictException.
	 */
	private void checkDeleteResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, PathLookupOrWriteError.class);
				message = errorResponse.getMessage();
				PathLookupOrWriteError error = (PathLookupOrWriteError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case Unauthorized:
						messageKey = "MSG_NoWritePermission";
						break;
					case NotFound:
						messageKey = isFolder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
						break;
					case BadRequest:
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					case NotAcceptable:
						messageKey = "MSG_IllegalItemName";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case Conflict:
						messageKey = "MSG_Conflict";
						break;
					case InsufficientStorage:
						messageKey = "MSG_QuotaExceeded";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-delete-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	@Override
	public void setCapabilities(
		String folderId, EnumSet<Permission> permissions
	) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}
	
	/**
	 * Reports Permission.None for any folder without contacting the server.
	 */
	@Override
	public EnumSet<Permission> getCapabilities(String folderId) {
		return EnumSet.of(Permission.None);
	}
	
	/**
	 * Creates parentId + "/" + folderName and returns the created folder's path_display, which
	 * serves as its id elsewhere in this class. Unparseable metadata becomes ExpectationFailed.
	 */
	@Override
	public String createFolder(String parentId, String folderName, CancelToken token)
	throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 url = filesEndpoint().addPathSegment("create_folder");
			String parentArgument = String.format(
				"{\"path\": \"%s\"}", escapeJson(parentId + "/" + folderName)
			);
			HttpRequest request = new HttpRequest(HttpMethod.POST, url);
			request.setBody(new ResponseBody(
				"application/json; charset=UTF-8", parentArgument
			));
			getAuthenticator().authorize(request);
			HttpResponse response = executeRequest(request, token);
			checkCreateFolderResponse(response);
			String body = ((ResponseBody) response.getBody()).getContent();
			Metadata folderInfo = JsonSerializer.read(body, Metadata.class);
			
			return folderInfo.getPathDisplay();
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}
	
	@Override
	public String createFile(
		String parentId, String name, CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}
	
	/**
	 * Reads a 409 body as a path write error. A Conflict tag throws StorageConflictException for
	 * an existing folder, and other listed tags get name, permission or quota keys.
	 */
	private void checkCreateFolderResponse(HttpResponse response) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, PathWriteError.class);
				message = errorResponse.getMessage();
				PathWriteError error = (PathWriteError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case BadRequest:
						messageKey = "MSG_BadRequest";
						break;
					case NotAcceptable:
						messageKey = "MSG_IllegalItemName";
						break;
					case Unauthorized:
						messageKey = "MSG_NoWritePermission";
						break;
					case Conflict:
						throw new StorageConflictException(
							response.getStatusCode(), message, "MSG_FolderToCreateAlreadyExists"
						);
					case InsufficientStorage:
						messageKey = "MSG_QuotaExceeded";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-create-folder-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * Returns a lazy Observable: nothing is sent until subscription, and each subscription repeats
	 * the whole listing. On success it emits one list with the entries of every page, then
	 * completes; failures go to onError.
	 */
	@Override
	public Observable<List<StorageItem>> listFiles(
		String folderId, CancelToken token
	) {
		return Observable.create(emitter -> {
			try {
				HttpUrl2 url = filesEndpoint().addPathSegment("list_folder");
				Map<String, Object> arguments = new HashMap<>();
				// Arguments are serialized by JsonSerializer, so the path is escaped by the
				// serializer rather than by escapeJson as in the other methods.
				arguments.put("path", folderId);
				ResponseBody requestBody = new ResponseBody(
					"application/json; charset=UTF-8", JsonSerializer.write(arguments)
				);
				HttpRequest request = new HttpRequest(HttpMethod.POST, url);
				request.setBody(requestBody);
				getAuthenticator().authorize(request);
				HttpResponse response = executeRequest(request, token);
				checkListFolderResponse(response);
				String body = ((ResponseBody) response.getBody()).getContent();
				ListFolderResult result = JsonSerializer.read(body, ListFolderResult.class);
				List<StorageItem> items = new ArrayList<>();
				
				if (result.getEntries() != null) {
					for (Metadata entry : result.getEntries()) {
						// Checked per entry so that a cancelled listing stops part way through a
						// page.
						token.throwIfCancelled();
						// Each entry's parent is the requested folderId, not a path taken from the
						// entry.
						items.add(toItem(folderId, entry));
					}
				}
				
				// fetch further pages while the server reports more entries
				while (result.hasMore() && result.getCursor() != null) {
					// Each continue call sends only the cursor from the previous page. The loop
					// also stops when the cursor is null, even if hasMore is true.
					HttpUrl2 continueUrl = filesEndpoint().addPathSegment("list_folder").addPathSegment("continue");
					Map<String, Object> continueArguments = new HashMap<>();
					continueArguments.put("cursor", result.getCursor());
					ResponseBody continueBody = new ResponseBody(
						"application/json; charset=UTF-8", JsonSerializer.write(continueArguments)
					);
					HttpRequest continueRequest = new HttpRequest(HttpMethod.POST, continueUrl);
					continueRequest.setBody(continueBody);
					getAuthenticator().authorize(continueRequest);
					HttpResponse continueResponse = executeRequest(continueRequest, token);
					checkListFolderResponse(continueResponse);
					String continueContent = ((ResponseBody) continueResponse.getBody()).getContent();
					result = JsonSerializer.read(continueContent, ListFolderResult.class);
					
					if (result.getEntries() != null) {
						for (Metadata entry : result.getEntries()) {
							token.throwIfCancelled();
							items.add(toItem(folderId, entry));
						}
					}
				}
				
				// Emitted only once, after all pages are collected, so subscribers never see
				// partial lists.
				emitter.onNext(items);
				emitter.onComplete();
			} catch (CancelledException e) {
				// a cancelled listing ends without emitting anything
			} catch (Exception e) {
				emitter.onError(e);
			}
		});
	}
	
	/**
	 * Reads a 409 body as a reset-or-path error. An InternalServerError tag maps to the
	 * no-connection key, and NotFound to MSG_FolderNotFound. Used for both the first page and
	 * continue pages.
	 */
	final void checkListFolderResponse(HttpResponse response) throws StorageException {
		if (HttpStatus.Conflict == response.getStatusCode()) {
			String message = null;
			String messageKey = null;
			
			try {
				ErrorResponse errorResponse = readErrorResponse(response, ResetOrPathError.class);
				message = errorResponse.getMessage();
				ResetOrPathError error = (ResetOrPathError) errorResponse.getError();
				switch (error.getStatusCode()) {
					case NotFound:
						messageKey = "MSG_FolderNotFound";
						break;
					case Forbidden:
						messageKey = "MSG_Forbidden";
						break;
					case UnprocessableEntity:
						messageKey = "MSG_BadRequest";
						break;
					case InternalServerError:
						messageKey = "MSG_NoConnectionToProvider";
						break;
					default:
						break;
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-list-folder-error", e
				);
			}
			
			throw new StorageException(
				response.getStatusCode(), message, messageKey
			);
		} else {
			checkGeneralResponse(response);
		}
	}
	
	/**
	 * Makes two requests in sequence, current account and then space usage, each checked only by
	 * the general check. Cancellation is tested after each step before results are combined into
	 * the platform AccountInfo.
	 */
	@Override
	public AccountInfo getClient(
		final CancelToken token
	) throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 accountInfoUrl = usersEndpoint().addPathSegment("get_current_account");
			HttpRequest accountInfoRequest = new HttpRequest(HttpMethod.POST, accountInfoUrl);
			getAuthenticator().authorize(accountInfoRequest);
			
			HttpResponse accountInfoResponse = executeRequest(accountInfoRequest, token);
			checkGeneralResponse(accountInfoResponse);
			
			String accountInfoBody = ((ResponseBody) accountInfoResponse.getBody()).getContent();
			// Written out in full to tell the provider's account model apart from the imported
			// AccountInfo that this method returns.
			com.zenrodor.java.storage.dropbox.model.AccountInfo accountInfo = JsonSerializer.read(
				accountInfoBody, com.zenrodor.java.storage.dropbox.model.AccountInfo.class
			);
			
			token.throwIfCancelled();
			HttpUrl2 spaceUsageUrl = usersEndpoint().addPathSegment("get_space_usage");
			HttpRequest spaceUsageRequest = new HttpRequest(HttpMethod.POST, spaceUsageUrl);
			getAuthenticator().authorize(spaceUsageRequest);
			
			HttpResponse spaceUsageResponse = executeRequest(spaceUsageRequest, token);
			checkGeneralResponse(spaceUsageResponse);
			
			String spaceUsageBody = ((ResponseBody) spaceUsageResponse.getBody()).getContent();
			SpaceUsage spaceUsage = JsonSerializer.read(
				spaceUsageBody, SpaceUsage.class
			);
			token.throwIfCancelled();
			AccountInfo result = new AccountInfo();
			result.setId(accountInfo.getAccountId());
			result.setName(accountInfo.getName().getDisplayName());
			result.setCountry(accountInfo.getCountry());
			result.setReferralLink(accountInfo.getReferralLink());
			// Total quota comes from the allocation's allocated value and usage from the top-level
			// used value.
			result.setQuotaTotal(spaceUsage.getAllocation().getAllocated());
			result.setQuotaUsed(spaceUsage.getUsed());
			// Logs the assembled result string at debug level before returning it.
			Logger.getInstance().debug(
				"dropbox-storage-operator get-account-info", result.toString()
			);
			return result;
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}
	
	/**
	 * Builds a StorageItem whose id is path_display. Only the tag "folder" makes a folder; any
	 * other tag, or none, makes a file. Size is read for every entry but used only for files.
	 * client_modified becomes the creation date and server_modified the modification date.
	 */
	private StorageItem toItem(String path, Metadata metadata) {
		String id = metadata.getPathDisplay();
		String name = metadata.getName();
		long size = metadata.getSize();
		boolean isFolder = "folder".equals(metadata.getTag());
		Date creationDate = parseDate(metadata.getClientModified());
		Date modificationDate = parseDate(metadata.getServerModified());
		
		if (isFolder) {
			return StorageItem.createFolder(
				path, id, name
			).setCreationDate(creationDate).setModificationDate(modificationDate);
		} else {
			return StorageItem.createFile(
				path, id, name, size
			).setCreationDate(creationDate).setModificationDate(modificationDate);
		}
	}
	
	/**
	 * Returns null for a null value or when both patterns fail, in which case the second failure
	 * is logged. The ISO pattern is tried first, and a value it parses is shifted by
	 * getTimeZoneOffset().
	 */
	private Date parseDate(String value) {
		Date result = null;
		if (value != null) {
			try {
				synchronized (isoDateFormat) {
					result = isoDateFormat.parse(value);
				}
				// The shift is applied only on the ISO path; a value parsed by the fallback
				// pattern is returned unchanged.
				result = new Date(result.getTime() + getTimeZoneOffset());
			} catch (Exception e1) {
				// fall back to the RFC 1123 style format
				try {
					synchronized (httpDateFormat) {
						result = httpDateFormat.parse(value);
					}
				} catch (Exception e2) {
					Logger.getInstance().debug(
						"dropbox-storage-operator parse-date", e2
					);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Successful statuses return at once without reading the body. For others, the message comes
	 * from the parsed error body, using message if present and summary otherwise. The key comes
	 * from the HTTP status: 400, 401, 409 and 429 have keys, other server errors map to no
	 * connection, and any remaining status throws with a null key.
	 */
	private void checkGeneralResponse(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String messageKey = null;
			String message = null;
			
			try {
				ResponseBody responseBody = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.read(
					responseBody.getContent(), ErrorResponse.class
				);
				
				if (errorResponse.getMessage() != null) {
					message = errorResponse.getMessage();
				} else {
					message = errorResponse.getSummary();
				}
			} catch (JsonException e) {
				Logger.getInstance().debug(
					"dropbox-storage-operator handle-general-error", e
				);
			}
			
			// Picked from the HTTP status itself, so a key is set even when the body could not be
			// parsed.
			switch (response.getStatusCode()) {
				case BadRequest:
					messageKey = "MSG_BadRequest";
					break;
				case Unauthorized:
					messageKey = "MSG_Unauthorized";
					break;
				case Conflict:
					messageKey = "MSG_Conflict";
					break;
				case TooManyRequests:
					messageKey = "MSG_TooManyRequests";
					break;
				default:
					if (response.getStatusCode().isServerError()) {
						messageKey = "MSG_NoConnectionToProvider";
					}
			}
			
			throw new StorageException(response.getStatusCode(),
				message, messageKey
			);
		}
	}
	
	@SuppressWarnings("unchecked")
	private ErrorResponse readErrorResponse(
		HttpResponse response, Class<? extends TaggedError> errorClass
	) throws JsonException {
		String body = ((ResponseBody) response.getBody()).getContent();
		final Map<String, Object> root = JsonSerializer.readMap(body);
		ErrorResponse result = new ErrorResponse();
		result.setMessage((String) root.get("user_message"));
		result.setSummary((String) root.get("error_summary"));
		
		// The round trip through write and read lets the typed class's own deserialization
		// interpret the nested tag.
		Map<String, Object> errorMap = (Map<String, Object>) root.get("error");
		result.setError(JsonSerializer.read(
			JsonSerializer.write(errorMap), errorClass
		));
		
		return result;
	}
	
	// Escapes a value so it can be embedded in a JSON string literal
	private static String escapeJson(String value) {
		// Null stays null, and String.format then writes it as the text null inside the quotes.
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			if (character == '"') {
				builder.append("\\\"");
			} else if (character == '\\') {
				builder.append("\\\\");
			} else if (character < 0x20) {
				builder.append(String.format("\\u%04x", (int) character));
			} else {
				builder.append(character);
			}
		}
		return builder.toString();
	}
}
