/*
 * Adapts the storage-operator contract to a remote drive REST API. Each operation builds a URL
 * under baseUrl from a composite id and authorizes the request through the account authenticator.
 * It sends the request through the overridden execute, which refreshes the token and retries once,
 * then turns any non-success reply into a StorageException: an operation-specific handler maps
 * known error codes and falls back to handleGeneralError. Ids handed out join a drive id and an
 * item id with a fixed separator, so items on other drives stay addressable. Uploads run as a
 * session fed in chunks, copies are polled until done, and listings follow page links before
 * mapToItem converts each result.
 */
package com.zenrodor.java.onedrive2;


import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.util.StringHelper;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.f.e.l.model.Drive;
import com.zenrodor.java.f.e.l.model.DriveItem;
import com.zenrodor.java.f.e.l.model.DriveItemCollection;
import com.zenrodor.java.f.e.l.model.ErrorResponse;
import com.zenrodor.java.f.e.l.model.InnerError;
import com.zenrodor.java.f.e.l.model.OneDriveUploadSession;
import com.zenrodor.java.f.e.l.model.UploadSession;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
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
import com.zenrodor.java.network.http.NetworkUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class OneDriveStorageOperator extends StorageOperator {
	/**
	 * Four patterns with three, two, one and no fraction digits, tried in that order by parseDate.
	 * The 'Z' is a quoted literal, so it is matched as text rather than read as a zone.
	 * SimpleDateFormat keeps parse state in the instance, so these shared static formats are only
	 * used inside a lock on the instance.
	 */
	private static final SimpleDateFormat millisDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private static final SimpleDateFormat centisDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.US);
	private static final SimpleDateFormat tenthsDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
	private static final SimpleDateFormat secondsDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	/**
	 * Joins the drive part and the item part of every composite id this class hands out;
	 * extractDriveId splits at the first occurrence, so a drive id must not contain it.
	 */
	private static final String idSeparator = "**ONEDRIVE:ID:SEPARATOR**";

	/**
	 * Suffix cut from the end of an upload session URL before that URL is parsed.
	 */
	private static final String trailingPadding = "%00";

	/**
	 * Root of every request URL except the upload, copy-monitor and next-page URLs, which come
	 * back from the server; set by the constructor and written out again on serialization.
	 */
	@JsonProperty("baseUrl")
	private String baseUrl;

	/**
	 * Read only by supports; any capability missing from this set is reported as unsupported.
	 */
	private EnumSet<Capability> supportedCapabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.RENAME_FOLDER,
			Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE,
			Capability.FULL_TOPLEVEL_ACCESS);

	/**
	 * Parses baseUrl again on each call, and each request in this class appends its own segments
	 * to the result.
	 */
	protected HttpUrl2 getApiEndpoint() {
		return HttpUrl2.parse(this.baseUrl);
	}

	/**
	 * The signed-in account's drive, used when an id carries no drive part and for the root id and
	 * account info; the cast holds because the constructor only accepts a OneDriveAccountBase.
	 */
	private String getDriveId() {
		return ((OneDriveAccountBase) this.getAuthenticator()).driveId;
	}

	/**
	 * Example: "d1" + separator + "x9" gives "d1", while a bare "x9" gives the account's drive id.
	 * A null id throws NullPointerException from contains.
	 */
	String extractDriveId(String id) {
		if (!id.contains(OneDriveStorageOperator.idSeparator)) {
			return this.getDriveId();
		}

		return id.substring(0, id.indexOf(OneDriveStorageOperator.idSeparator));
	}

	/**
	 * Counterpart of extractDriveId: "d1" + separator + "x9" gives "x9", and an id without the
	 * separator is returned unchanged as the item id.
	 */
	String extractItemId(String id) {
		if (!id.contains(OneDriveStorageOperator.idSeparator)) {
			return id;
		}

		return id.substring(id.indexOf(OneDriveStorageOperator.idSeparator) + OneDriveStorageOperator.idSeparator.length());
	}

	/**
	 * Inverse of the two extractors: composeItemId("d1", "x9") splits back into "d1" and "x9".
	 */
	private String composeItemId(String driveId, String itemId) {
		return driveId + OneDriveStorageOperator.idSeparator + itemId;
	}

	// escapes a value for use inside a JSON string literal
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}

		// Backslashes are doubled first, so the backslashes added for quotes are not doubled
		// again: a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Jackson entry point that rebuilds the operator from its serialized "authenticator" and
	 * "baseUrl" properties.
	 */
	@JsonCreator
	public OneDriveStorageOperator(@JsonProperty("authenticator") OneDriveAccountBase authenticator,
			@JsonProperty("baseUrl") String baseUrl) {
		super(authenticator);

		this.baseUrl = baseUrl;
	}

	@Override
	public String getRootId() {
		// The alias "root" on the account's drive; copyItem and moveItem compare a destination
		// with this exact string to decide whether to look up the root's real item id.
		return this.composeItemId(this.getDriveId(), "root");
	}

	@Override
	public String getRootName() {
		return "OneDrive";
	}

	@Override
	public boolean supports(Capability capability) {
		return this.supportedCapabilities.contains(capability);
	}

	/**
	 * New uploads ask the server to fail on a name clash, which handleUploadError turns into a
	 * StorageConflictException.
	 */
	@Override
	public StorageItem uploadFile(String parentId, String localSrcPath, ProgressListener<Long> progress, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		return this.uploadFile(false, parentId, localSrcPath, progress, cancel);
	}

	@Override
	public StorageItem updateFile(String id, String parentId, String localSrcPath, ProgressListener<Long> progress, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		// Only checked for null; the upload is still addressed by parent and local file name, and
		// the "replace" behaviour overwrites whatever item has that name.
		if (id == null) {
			throw new IllegalArgumentException();
		}

		return this.uploadFile(true, parentId, localSrcPath, progress, cancel);
	}

	/**
	 * Chooses the conflict behaviour and delegates the whole transfer to performUpload.
	 */
	private StorageItem uploadFile(boolean overwrite, String parentId, String localPath, ProgressListener<Long> progress, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		return this.performUpload(overwrite, parentId, localPath, progress, cancel);
	}

	/**
	 * Creates an upload session for the file name under the parent, then sends the file in
	 * Content-Range chunks to the session URL. It ends when a chunk reply carries the finished
	 * item, which is mapped and returned. Cancellation deletes the session, and JSON failures
	 * anywhere become ExpectationFailed.
	 */
	private StorageItem performUpload(boolean overwrite, String parentId, String localPath, ProgressListener<Long> progress, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {

		try {
			// The file name is used twice: in the session URL path and, escaped, in the JSON body.
			LocalFile file = LocalFile.fromPath(localPath);
			String filename = file.getName();

			// get upload session url
			HttpUrl2 sessionUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(parentId)).appendSegment("items")
					.appendSegment(this.extractItemId(parentId) + ":").appendSegment(filename + ":").appendSegment("upload.createSession");
			// The path addresses the new child by name under the parent: for parent "d1" +
			// separator + "root" and file "a.txt" it reads
			// drives/d1/items/root:/a.txt:/upload.createSession.
			HttpRequest sessionRequest = new HttpRequest(HttpMethod.POST, sessionUrl);

			String behaviour = overwrite ? "replace" : "fail";
			String body = String.format("{ \"item\": { \"@microsoft.graph.conflictBehavior\": \"%s\", \"name\": \"%s\"} }", behaviour, escapeJson(filename));
			sessionRequest.setBody(new ResponseBody("application/json; charset=UTF-8", body));

			// Authorized before execute; execute authorizes the same request again if it refreshes
			// the token.
			this.getAuthenticator().authorize(sessionRequest);
			HttpResponse sessionResponse = this.execute(sessionRequest, cancel);

			// Must run before the body is parsed, because on failure the body holds error JSON
			// rather than a session.
			this.handleUploadError(sessionResponse);

			String sessionJson = ((ResponseBody) sessionResponse.getBody()).getContent();

			OneDriveUploadSession session = JsonSerializer.INSTANCE.read(sessionJson, OneDriveUploadSession.class);

			// strip a trailing "%00" from the upload URL
			if (session.getUploadUrl().endsWith(OneDriveStorageOperator.trailingPadding)) {
				// Removes exactly one trailing occurrence, since only the suffix length is
				// subtracted.
				session.setUploadUrl(session.getUploadUrl().substring(0, session.getUploadUrl().length() - OneDriveStorageOperator.trailingPadding.length()));
			}

			// Parsed once; every chunk PUT and the cleanup DELETE on cancellation target this same
			// URL.
			HttpUrl2 uploadUrl = HttpUrl2.parse(NetworkUtil.urlEncode(session.getUploadUrl()));

			InputStream fileStream = null;
			try {
				fileStream = file.openInputStream();

				// Start of the next chunk to send, advanced by the server's reported offset or by
				// the chunk length.
				long offset = 0;
				long fileSize = file.length();

				// Set only by a 200 or 201 chunk reply. For a zero-length file the loop never
				// runs, so it stays null and the method throws the NotFound exception below.
				DriveItem item = null;

				while (offset < fileSize) {
					// upload in chunks of at most 4 MiB
					int bytesLeft = (int) Math.min(4 * 1024 * 1024, fileSize - offset);
					// Effectively final copy for the lambda; the listener gets the request's
					// reported value shifted by where this chunk starts in the file.
					final long chunkOffset = offset;
					UploadRequest uploadRequest = new UploadRequest(HttpMethod.PUT, uploadUrl, value -> {
						if (progress != null) {
							progress.onProgress(chunkOffset + value);
						}
					});
					// End of the range is inclusive. For a 10485760-byte file, the third chunk has
					// offset 8388608 and bytesLeft 2097152, giving "bytes
					// 8388608-10485759/10485760".
					String contentRange = new StringBuilder("bytes ").append(offset).append("-").append(offset + bytesLeft - 1).append("/").append(fileSize).toString();
					uploadRequest.addHeader("Content-Range", contentRange);

					// A session URL that already carries access_token text is sent without extra
					// authorization; otherwise each chunk is authorized on its own.
					if (!session.getUploadUrl().contains("access_token")) {
						this.getAuthenticator().authorize(uploadRequest);
					}

					// A single read may return fewer bytes than asked for, so the inner loop fills
					// the whole chunk. A negative count means the stream ended before the length
					// reported by LocalFile, and that is raised as BadRequest.
					byte[] bytes = new byte[bytesLeft];
					int bytesRead = 0;
					while (bytesRead < bytes.length) {
						int count = fileStream.read(bytes, bytesRead, bytes.length - bytesRead);
						if (count < 0) {
							throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
						}
						bytesRead += count;
					}

					uploadRequest.setBody(new ByteContent("application/octet-stream", bytes));

					HttpResponse uploadResponse = this.execute(uploadRequest, cancel);
					// Checked before the body is parsed, so a failed chunk surfaces as a mapped
					// StorageException and not as a JSON error.
					this.handleUploadError(uploadResponse);

					String uploadJson = ((ResponseBody) uploadResponse.getBody()).getContent().trim();
					UploadSession uploadInfo = JsonSerializer.INSTANCE.read(uploadJson, UploadSession.class);

					// handle server error on conflict
					if (uploadInfo.hasError()) {
						throw new StorageException(HttpStatus.Conflict, null, "MSG_Conflict");
					}

					// 202 means the server expects more. A non-negative offset from the reply is
					// used as the next start; otherwise the offset simply moves past the chunk
					// just sent.
					if (uploadResponse.getStatusCode() == HttpStatus.Accepted) {
						if (uploadInfo.getOffset() >= 0) {
							offset = uploadInfo.getOffset();
						} else {
							offset += bytesLeft;
						}
					} else if (uploadResponse.getStatusCode() == HttpStatus.OK || uploadResponse.getStatusCode() == HttpStatus.Created) {
						String itemJson = ((ResponseBody) uploadResponse.getBody()).getContent();
						item = JsonSerializer.INSTANCE.read(itemJson, DriveItem.class);

						break;
					}
				}

				if (item == null) {
					throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
				}

				// Mapped with the parentId as given, so the returned item's parent is the caller's
				// composite id.
				return this.mapToItem(item, parentId);
			} catch (IOException e) {
				Logger.getInstance().warn("one-drive-storage-operator upload-file", e);
				throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
			} catch (CancelledException e) {
				HttpRequest cleanupRequest = new HttpRequest(HttpMethod.DELETE, uploadUrl);
				this.getAuthenticator().authorize(cleanupRequest);
				HttpResponse cleanupResponse = this.execute(cleanupRequest, new CancelToken());
				this.handleGeneralError(cleanupResponse);

				if (cleanupResponse.getStatusCode() != HttpStatus.NoContent) {
					throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
				}

				throw e;
			} finally {
				// Runs on every exit from the chunk loop; a failed close is only logged at debug,
				// so it never replaces the result or the exception in flight.
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						Logger.getInstance().debug("one-drive-storage-operator upload-file", e);
					}
				}
			}

		} catch (JsonException e) {
			Logger.getInstance().warn("one-drive-storage-operator upload-file", e);
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Same shape as the other handle*Error methods: successful responses pass untouched. Otherwise
	 * the error body is parsed for a message and the chain of codes, and an unparsable body leaves
	 * the message null and the codes empty. Only nameAlreadyExists gets the upload-specific
	 * conflict key here; every other failure goes to handleGeneralError, which always throws.
	 */
	private void handleUploadError(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-upload-file-error", e);
			}

			if (codes.contains("nameAlreadyExists")) {
				throw new StorageConflictException(response.getStatusCode(), message, "MSG_FileToUploadAlreadyExists");
			}

			this.handleGeneralError(response);
		}
	}

	/**
	 * Streams the item's content into the local path chosen by createLocalName and returns that
	 * path once the response is successful.
	 */
	@Override
	public String downloadFile(StorageItem item, ProgressListener<Long> progress, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		String localDstPath = createLocalName(item);

		// The URL is drives/{drive}/items/{item}/content, built from the composite id of the item.
		HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(item.getId())).appendSegment("items")
				.appendSegment(this.extractItemId(item.getId())).appendSegment("content");

		DownloadRequest downloadRequest = new DownloadRequest(requestUrl, localDstPath, progress);
		this.getAuthenticator().authorize(downloadRequest);
		HttpResponse response = this.execute(downloadRequest, cancel);

		this.handleDownloadError(response);

		return localDstPath;
	}

	/**
	 * Maps itemNotFound to the download-specific key and leaves every other failure to
	 * handleGeneralError.
	 */
	private void handleDownloadError(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-download-file-error", e);
			}

			if (codes.contains("itemNotFound")) {
				throw new StorageException(response.getStatusCode(), message, "MSG_FileToDownloadNotFound");
			}

			this.handleGeneralError(response);
		}
	}

	/**
	 * Fetches the item's metadata; only an item with a file facet and no folder facet counts as a
	 * file. NotFound, including a 404 that stays after execute's retry, gives false, and other
	 * storage errors are rethrown. An item whose metadata body cannot be parsed is reported as
	 * existing.
	 */
	@Override
	public boolean fileExists(String id, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
		try {
			DriveItem item = this.getDriveItem(id, cancel);

			if (item.getFile() != null && item.getFolder() == null) {
				return true;
			} else {
				return false;
			}
		} catch (StorageException e) {
			if (e.getStatus() == HttpStatus.NotFound) {
				return false;
			}

			throw e;
		} catch (JsonException e) {
			return true;
		}
	}

	/**
	 * Mirror of fileExists: true only for a folder facet without a file facet, false on NotFound,
	 * true when the metadata cannot be parsed.
	 */
	@Override
	public boolean folderExists(String id, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
		try{
			DriveItem item = this.getDriveItem(id, cancel);

			if (item.getFile() == null && item.getFolder() != null) {
				return true;
			} else {
				return false;
			}
		} catch (StorageException e) {
			if (e.getStatus() == HttpStatus.NotFound) {
				return false;
			}

			throw e;
		} catch (JsonException e) {
			return true;
		}

	}

	/**
	 * ctx is not used; copying a file and copying a folder differ only in the error keys chosen by
	 * handleCopyError.
	 */
	@Override
	public void copyFile(String ctx, String destinationId, String sourceId, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.copyItem(destinationId, sourceId, false, cancel);
	}

	@Override
	public void copyFolder(String ctx, String destinationId, String sourceId, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.copyItem(destinationId, sourceId, true, cancel);
	}

	/**
	 * Starts a server-side copy of the source into the destination folder, then polls the monitor
	 * URL from the Location header until the job stops answering 202. Errors from the start or
	 * from any poll are mapped by handleCopyError.
	 */
	private void copyItem(String destinationId, String sourceId, boolean folder, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(sourceId)).appendSegment("items")
				.appendSegment(this.extractItemId(sourceId)).appendSegment("action.copy");

		HttpRequest copyRequest = new HttpRequest(HttpMethod.POST, requestUrl);
		this.getAuthenticator().authorize(copyRequest);
		copyRequest.addHeader("Prefer", "respond-async");

		String parentId;

		// The destination's bare item id is used as the parent. For the root alias it is replaced
		// by the id the API reports for the root item, and a metadata body that cannot be parsed
		// is reported as ExpectationFailed.
		parentId = this.extractItemId(destinationId);

		if (destinationId.equals(this.getRootId())) {
			try {
				DriveItem driveItem = this.getDriveItem(destinationId, cancel);
				parentId = driveItem.getId();
			} catch (JsonException e) {
				throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
			}
		}

		// The destination's drive id goes into parentReference, so a copy can target a folder on
		// another drive.
		copyRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{ \"parentReference\": { \"driveId\": \"" + this.extractDriveId(destinationId) + "\", \"id\": \"" + parentId + "\" } }"));

		HttpResponse copyResponse = this.execute(copyRequest, cancel);
		this.handleCopyError(copyResponse, folder);

		// Polled with the same GET request object each round, authorized once here.
		HttpUrl2 monitorUrl = HttpUrl2.parse(copyResponse.getHeaders().get("Location"));
		HttpRequest monitorRequest = new HttpRequest(HttpMethod.GET, monitorUrl);

		this.getAuthenticator().authorize(monitorRequest);

		long startTime = System.currentTimeMillis();

		// Each round first checks whether 60 seconds have passed since the start, then sleeps one
		// second and polls. A job still answering 202 after that time ends in BadRequest. An
		// interrupt restores the thread's flag before failing the same way.
		do {
			if (startTime + 60000 < System.currentTimeMillis()) {
				throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
			}

			HttpResponse monitorResponse = this.execute(monitorRequest, cancel);
			this.handleCopyError(monitorResponse, folder);

			// Any successful status other than 202, such as 200 or 303, ends polling; failures
			// were already thrown by handleCopyError.
			if (!monitorResponse.getStatusCode().equals(HttpStatus.Accepted)) {
				break;
			}
		} while (true);
	}

	/**
	 * Checks in order: itemNotFound, then nameAlreadyExists (thrown as a conflict), then status
	 * 403 as an invalid target. The folder flag only picks between the file and folder keys;
	 * anything else falls to handleGeneralError.
	 */
	private void handleCopyError(HttpResponse response, boolean folder) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-copy-item-error", e);
			}

			if (codes.contains("itemNotFound")) {
				String locKey = folder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
				throw new StorageException(response.getStatusCode(), message, locKey);
			} else if(codes.contains("nameAlreadyExists")) {
				String locKey = folder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
				throw new StorageConflictException(response.getStatusCode(), message, locKey);
			} else if (response.getStatusCode() == HttpStatus.Forbidden) {
				String locKey = folder ? "MSG_InvalidCopyFolderTarget" : "MSG_InvalidCopyFileTarget";
				throw new StorageException(response.getStatusCode(), message, locKey);
			}

			this.handleGeneralError(response);
		}
	}

	/**
	 * ctx is not used; files and folders move through the same PATCH and differ only in their
	 * error keys.
	 */
	@Override
	public void moveFile(String ctx, String destinationId, String sourceId, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.moveItem(destinationId, sourceId, false, cancel);
	}

	@Override
	public void moveFolder(String ctx, String destinationId, String sourceId, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.moveItem(destinationId, sourceId, true, cancel);
	}

	/**
	 * Moves by PATCHing the source item with a new parentReference: the destination's drive id
	 * plus its item id, or the root's real id for the root alias, as in copyItem. The move takes
	 * one request, with no polling.
	 */
	private void moveItem(String destinationId, String sourceId, boolean folder, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(sourceId)).appendSegment("items")
				.appendSegment(this.extractItemId(sourceId));

		HttpRequest renameRequest = new HttpRequest(HttpMethod.PATCH, requestUrl);
		this.getAuthenticator().authorize(renameRequest);

		String parentId;

		parentId = this.extractItemId(destinationId);

		if (destinationId.equals(this.getRootId())) {
			try {
				DriveItem driveItem = this.getDriveItem(destinationId, cancel);
				parentId = driveItem.getId();
			} catch (JsonException e) {
				throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
			}
		}

		renameRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{ \"parentReference\": { \"driveId\": \"" + this.extractDriveId(destinationId) + "\", \"id\": \"" + parentId + "\"} }"));

		HttpResponse response = this.execute(renameRequest, cancel);
		this.handleMoveError(response, folder);
	}

	/**
	 * Same order of checks as handleCopyError but with move-specific keys: itemNotFound,
	 * nameAlreadyExists as a conflict, then 403 as an invalid target.
	 */
	private void handleMoveError(HttpResponse response, boolean folder) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-move-item-error", e);
			}

			if (codes.contains("itemNotFound")) {
				String locKey = folder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
				throw new StorageException(response.getStatusCode(), message, locKey);
			} else if (codes.contains("nameAlreadyExists")) {
				String locKey = folder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
				throw new StorageConflictException(response.getStatusCode(), message, locKey);
			} else if (response.getStatusCode() == HttpStatus.Forbidden) {
				String locKey = folder ? "MSG_InvalidMoveFolderTarget" : "MSG_InvalidMoveFileTarget";
				throw new StorageException(response.getStatusCode(), message, locKey);
			}

			this.handleGeneralError(response);
		}
	}

	@Override
	public void renameFile(String id, String newName, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.renameItem(id, newName, false, cancel);
	}

	@Override
	public void renameFolder(String id, String newName, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.renameItem(id, newName, true, cancel);
	}

	/**
	 * PATCHes only the name field, escaped with escapeJson so quotes and backslashes in the new
	 * name keep the JSON valid.
	 */
	private void renameItem(String id, String newName, boolean folder, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(id)).appendSegment("items")
				.appendSegment(this.extractItemId(id));

		HttpRequest renameRequest = new HttpRequest(HttpMethod.PATCH, requestUrl);
		this.getAuthenticator().authorize(renameRequest);
		renameRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{ \"name\":\"" + escapeJson(newName) + "\"}"));

		HttpResponse response = this.execute(renameRequest, cancel);
		this.handleRenameError(response, folder);
	}

	/**
	 * Unlike the copy and move handlers there is no 403 case here, so a Forbidden reply reaches
	 * handleGeneralError and gets MSG_Forbidden unless a code overrides it.
	 */
	private void handleRenameError(HttpResponse response, boolean folder) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-rename-item-error", e);
			}

			if (codes.contains("itemNotFound")) {
				String locKey = folder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
				throw new StorageException(response.getStatusCode(), message, locKey);
			} else if (codes.contains("nameAlreadyExists")) {
				String locKey = folder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
				throw new StorageConflictException(response.getStatusCode(), message, locKey);
			}

			this.handleGeneralError(response);
		}
	}

	@Override
	public void deleteFile(String id, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.deleteItem(id, false, cancel);
	}

	@Override
	public void deleteFolder(String id, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		this.deleteItem(id, true, cancel);
	}

	/**
	 * Issues a DELETE on the item; the folder flag only affects the not-found message key.
	 */
	private void deleteItem(String id, boolean folder, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(id)).appendSegment("items")
				.appendSegment(this.extractItemId(id));

		HttpRequest deleteRequest = new HttpRequest(HttpMethod.DELETE, requestUrl);
		this.getAuthenticator().authorize(deleteRequest);

		HttpResponse response = this.execute(deleteRequest, cancel);
		this.handleDeleteError(response, folder);
	}

	/**
	 * Only itemNotFound gets a delete-specific key; everything else goes to handleGeneralError.
	 */
	private void handleDeleteError(HttpResponse response, boolean folder) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-delete-item-error", e);
			}

			if (codes.contains("itemNotFound")) {
				String locKey = folder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
				throw new StorageException(response.getStatusCode(), message, locKey);
			}

			this.handleGeneralError(response);
		}
	}

	@Override
	public void setCapabilities(String id, EnumSet<Permission> permission)
			throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}

	/**
	 * Answers without any request, with the same single-value set for every id.
	 */
	@Override
	public EnumSet<Permission> getCapabilities(String id) {
		return EnumSet.of(Permission.None);
	}

	/**
	 * POSTs a child with the escaped name and an empty folder facet, then returns the new item's
	 * id composed with the parent's drive. An unparsable reply becomes ExpectationFailed.
	 */
	@Override
	public String createFolder(String parentId, String folderName, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(parentId)).appendSegment("items")
					.appendSegment(this.extractItemId(parentId)).appendSegment("children");

			HttpRequest createDirectoryRequest = new HttpRequest(HttpMethod.POST, requestUrl);
			this.getAuthenticator().authorize(createDirectoryRequest);
			createDirectoryRequest.setBody(new ResponseBody("application/json; charset=UTF-8", "{\"name\": \"" + escapeJson(folderName) + "\", \"folder\": { } }"));

			HttpResponse response = this.execute(createDirectoryRequest, cancel);
			this.handleCreateDirectoryError(response);

			String json = ((ResponseBody) response.getBody()).getContent();
			DriveItem item = JsonSerializer.INSTANCE.read(json, DriveItem.class);

			return this.composeItemId(this.extractDriveId(parentId), item.getId());
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	@Override
	public String createFile(String parentId, String name, CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}

	/**
	 * nameAlreadyExists gets the create-specific key here; other failures go to
	 * handleGeneralError.
	 */
	private void handleCreateDirectoryError(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-create-directory-error", e);
			}

			if (codes.contains("nameAlreadyExists")) {
				throw new StorageException(response.getStatusCode(), message, "MSG_FolderToCreateAlreadyExists");
			}

			this.handleGeneralError(response);
		}
	}

	/**
	 * The request runs when the Observable is subscribed. All pages are collected into one list,
	 * which is emitted once and followed by completion. The first page comes from the folder's
	 * children URL, and later pages use the server's nextLink as a full URL. Items are mapped with
	 * the listed id as their parent, and those mapToItem rejects are dropped.
	 */
	@Override
	public Observable<List<StorageItem>> listFiles(String id, CancelToken cancel) {
		return Observable.create(emitter -> {
			try {
				List<StorageItem> items = new ArrayList<>();
				DriveItemCollection collection = null;

				// follow the nextLink of each page until there is none
				do {
					HttpUrl2 requestUrl;
					if (collection != null && !StringHelper.isNullOrEmpty(collection.getNextLink())) {
						requestUrl = HttpUrl2.parse(collection.getNextLink());
					} else {
						requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(id)).appendSegment("items")
								.appendSegment(this.extractItemId(id)).appendSegment("children");
					}

					HttpRequest request = new HttpRequest(HttpMethod.GET, requestUrl);
					this.getAuthenticator().authorize(request);

					HttpResponse response = this.execute(request, cancel);
					this.handleGetChildrenError(response);

					String json = ((ResponseBody) response.getBody()).getContent();
					collection = JsonSerializer.INSTANCE.read(json, DriveItemCollection.class);

					for (DriveItem driveItem : collection.getValue()) {
						// Checked per item as well as inside execute, so cancelling stops mapping
						// a large page too.
						cancel.throwIfCancelled();

						StorageItem item = this.mapToItem(driveItem, id);
						if (item != null) {
							items.add(item);
						}
					}
				} while (collection.getNextLink() != null);

				emitter.onNext(items);
				emitter.onComplete();
			} catch (CancelledException e) {
				// cancelled listings end without emitting
			} catch (Exception e) {
				// Storage, network and JSON failures all reach the subscriber through onError.
				emitter.onError(e);
			}
		});
	}

	/**
	 * A missing listed item is reported with the folder-not-found key; other failures go to
	 * handleGeneralError.
	 */
	protected void handleGetChildrenError(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-get-children-info-error", e);
			}

			if (codes.contains("itemNotFound")) {
				throw new StorageException(response.getStatusCode(), message, "MSG_FolderNotFound");
			}

			this.handleGeneralError(response);
		}
	}

	/**
	 * Reads the account's own drive and fills AccountInfo. A missing owner name or drive id
	 * becomes an empty string, and the country is always empty. Without quota data both totals
	 * stay 0.
	 */
	@Override
	public AccountInfo getClient(CancelToken cancel)
			throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 requestUrl = this.getApiEndpoint().appendSegment("drives").appendSegment(this.getDriveId());
			HttpRequest driveRequest = new HttpRequest(HttpMethod.GET, requestUrl);
			this.getAuthenticator().authorize(driveRequest);

			HttpResponse driveResponse = this.execute(driveRequest, cancel);
			this.handleGeneralError(driveResponse);

			String json = ((ResponseBody) driveResponse.getBody()).getContent();
			Drive drive = JsonSerializer.INSTANCE.read(json, Drive.class);

			AccountInfo info = new AccountInfo();

			// set account name
			if (drive.getOwner() != null && drive.getOwner().getUser() != null && drive.getOwner().getUser().getDisplayName() != null) {
				info.setName(drive.getOwner().getUser().getDisplayName());
			} else {
				info.setName("");
			}

			// set account id
			if (drive.getId() != null) {
				info.setId(drive.getId());
			} else {
				info.setId("");
			}

			// set country
			info.setCountry("");

			// set total and used quota
			long total = 0, used = 0;
			if (drive.getQuota() != null) {
				total = drive.getQuota().getTotal();
				used = drive.getQuota().getUsed();

				// A used value of 0 is derived from the remaining space: total 5000 and remaining
				// 1200 give used 3800.
				if (used == 0) {
					used = total - drive.getQuota().getRemaining();
				}
			}

			info.setTotalQuota(total);
			info.setUsedQuota(used);

			Logger.getInstance().debug("one-drive-storage-operator get-account-info", info.toString());

			return info;
		} catch (JsonException e) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Every request in this class passes through here. After the first attempt, a 404, or any
	 * WWW-Authenticate header (name matched case-insensitively) mentioning expired_token or
	 * invalid_token, triggers one token refresh. The same request object is then re-authorized and
	 * sent once more. The second response is returned as is, with no further retry.
	 */
	@Override
	public HttpResponse execute(HttpRequest request, CancelToken cancel)
			throws CancelledException, NetworkException {
		HttpResponse response = super.execute(request, cancel);

		boolean refreshAccessToken = false;

		// check if access token is expired
		if (response.getStatusCode() == HttpStatus.NotFound) {
			refreshAccessToken = true;
		} else {
			for (String headerName : response.getHeaders().keySet()) {
				if (headerName.equalsIgnoreCase("WWW-Authenticate") && (response.getHeaders().get(headerName).contains("expired_token") || response.getHeaders().get(headerName).contains("invalid_token"))) {
					refreshAccessToken = true;
					break;
				}
			}
		}

		// check if session refresh is needed
		if (refreshAccessToken) {
			this.getAuthenticator().refreshAccessToken(cancel);

			// perform request again
			this.getAuthenticator().authorize(request);
			response = super.execute(request, cancel);
		}

		return response;
	}

	/**
	 * Always throws for a non-success status, so callers never continue past it on failure. The
	 * key is chosen in three stages, and later stages overwrite earlier ones: the status, then the
	 * first matching general code in fixed priority, then the specific codes. Example: 403 with
	 * codes [accessDenied, pathIsTooLong] gets MSG_Forbidden, then MSG_PathTooLong. An unmapped
	 * status with no known code leaves the key null.
	 */
	protected void handleGeneralError(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String message = null;
			List<String> codes = new ArrayList<>();
			try {
				ResponseBody body = (ResponseBody) response.getBody();
				ErrorResponse errorResponse = JsonSerializer.INSTANCE.read(body.getContent(), ErrorResponse.class);
				message = errorResponse.getError().getMessage();
				codes = this.extractErrorCodes(errorResponse);
			} catch (JsonException e) {
				Logger.getInstance().debug("onedrive-storage-operator handle-general-error", e);
			}

			String locKey = null;

			// map the status code first; the error codes below override it
			switch (response.getStatusCode()) {
			case BadRequest:
				locKey = "MSG_BadRequest";
				break;
			case Unauthorized:
				locKey = "MSG_Unauthorized";
				break;
			case Forbidden:
				locKey = "MSG_Forbidden";
				break;
			case NotFound:
			case Gone:
				locKey = "MSG_NotFound";
				break;
			case MethodNotAllowed:
				locKey = "MSG_NoWritePermission";
				break;
			case Conflict:
				locKey = "MSG_Conflict";
				break;
			case PayloadTooLarge:
				locKey = "MSG_FileTooLarge";
				break;
			case TooManyRequests:
				locKey = "MSG_TooManyRequests";
				break;
			case InternalServerError:
			case ServiceUnavailable:
				locKey = "MSG_NoConnectionToProvider";
				break;
			case InsufficientStorage:
				locKey = "MSG_QuotaExceeded";
				break;
			default:
				break;
			}

			// check general error codes
			if (codes.contains("accessDenied")) {
				locKey = "MSG_Forbidden";
			} else if (codes.contains("activityLimitReached")) {
				locKey = "MSG_TooManyRequests";
			} else if (codes.contains("generalException")) {
				locKey = "MSG_NoConnectionToProvider";
			} else if (codes.contains("invalidRange") || codes.contains("invalidRequest")) {
				locKey = "MSG_BadRequest";
			} else if (codes.contains("itemNotFound")) {
				locKey = "MSG_NotFound";
			} else if (codes.contains("malwareDetected") || codes.contains("notAllowed")) {
				locKey = "MSG_Forbidden";
			} else if (codes.contains("nameAlreadyExists")) {
				// exceptional handling needed for this code
				throw new StorageConflictException(response.getStatusCode(), message);
			} else if (codes.contains("notSupported")) {
				locKey = "MSG_NoWritePermission";
			} else if (codes.contains("serviceNotAvailable")) {
				locKey = "MSG_NoConnectionToProvider";
			} else if (codes.contains("quotaLimitReached")) {
				locKey = "MSG_QuotaExceeded";
			} else if (codes.contains("unauthenticated")) {
				locKey = "MSG_Unauthorized";
			}

			// specific error codes override all of the above
			if (codes.contains("invalidPath")) {
				locKey = "MSG_IllegalItemName";
			} else if (codes.contains("invalidParameterFormat")) {
				locKey = "MSG_BadRequest";
			} else if (codes.contains("maxDocumentCountExceeded") || codes.contains("maxItemCountExceeded") || codes.contains("maxFolderCountExceeded")) {
				locKey = "MSG_QuotaExceeded";
			} else if (codes.contains("maxFileSizeExceeded") || codes.contains("maxFragmentLengthExceeded")) {
				locKey = "MSG_FileTooLarge";
			} else if (codes.contains("pathIsTooLong") || codes.contains("pathTooDeep")) {
				locKey = "MSG_PathTooLong";
			}

			throw new StorageException(response.getStatusCode(), message, locKey);
		}
	}

	/**
	 * Collects the outer code first and then each inner code from outermost to innermost: an error
	 * "invalidRequest" with an inner "invalidPath" gives [invalidRequest, invalidPath]. Null codes
	 * are added as they are.
	 */
	private List<String> extractErrorCodes(ErrorResponse errorResponse) {
		List<String> result = new ArrayList<>();
		result.add(errorResponse.getError().getCode());

		InnerError innerError = errorResponse.getError().getInnerError();
		while (innerError != null) {
			result.add(innerError.getCode());
			innerError = innerError.getInnerError();
		}

		return result;
	}

	/**
	 * Fetches an item's metadata and maps failures through handleGeneralError. JsonException is
	 * left to the caller: the existence checks treat it as found, while copy and move report
	 * ExpectationFailed.
	 */
	private DriveItem getDriveItem(String id, CancelToken cancel)
			throws StorageException, CancelledException, NetworkException, JsonException  {
		HttpUrl2 url = this.getApiEndpoint().appendSegment("drives").appendSegment(this.extractDriveId(id)).appendSegment("items").appendSegment(this.extractItemId(id));
		HttpRequest request = new HttpRequest(HttpMethod.GET, url);
		this.getAuthenticator().authorize(request);

		HttpResponse response = this.execute(request, cancel);
		this.handleGeneralError(response);

		String json = ((ResponseBody) response.getBody()).getContent();

		return JsonSerializer.INSTANCE.read(json, DriveItem.class);
	}

	/**
	 * An item with a remote facet takes its folder flag and size from the remote part. Its id is
	 * built from the remote drive and remote item id, so later calls reach the other drive, while
	 * the parent stays as given. Otherwise the id uses the parent's drive: parent "d1" + separator
	 * + "root" and item "A" give "d1" + separator + "A". Items without an id or name give null.
	 */
	StorageItem mapToItem(DriveItem driveItem, String parentId) {
		boolean isRemote = driveItem.getRemoteItem() != null;

		boolean isFolder = (driveItem.getFolder() != null && driveItem.getFile() == null)
			|| (isRemote && driveItem.getRemoteItem().getFolder() != null
			&& driveItem.getRemoteItem().getFile() == null);

		Date createdDate = this.parseDate(driveItem.getCreatedDateTime());
		Date modifiedDate = this.parseDate(driveItem.getLastModifiedDateTime());
		long size = isRemote ? driveItem.getRemoteItem().getSize() : driveItem.getSize();

		// default id for internal item entry
		String id = this.composeItemId(this.extractDriveId(parentId), driveItem.getId());

		// id for internal remote entry
		if (isRemote) {
			// remote items keep the given parentId but use the drive and item id of the remote item
			id = this.composeItemId(driveItem.getRemoteItem().getParentReference().getDriveId(), driveItem.getRemoteItem().getId());
		}

		if (driveItem.getId() != null && driveItem.getName() != null) {

			if (isFolder) {
				return StorageItem.createFolder(parentId, id, driveItem.getName())
					.withCreated(createdDate)
					.withModified(modifiedDate);
			} else {

				return StorageItem.createFile(parentId, id, driveItem.getName(), size)
					.withCreated(createdDate)
					.withModified(modifiedDate);
			}
		} else {
			return null;
		}
	}

	/**
	 * Tries the formats in order and returns the first one that parses, shifted by getTimeOffset.
	 * The fallbacks are reached only when an earlier parse throws. A null rawDate skips all
	 * attempts, so it is logged as an error and null is returned.
	 */
	private Date parseDate(String rawDate) {
		try {
			if (rawDate != null) {
				Date date;
				synchronized (millisDateFormat) { date = millisDateFormat.parse(rawDate); }
				return new Date(date.getTime() + this.getTimeOffset());
			}
		} catch (Exception e) {
			try {
				Date date;
				synchronized (centisDateFormat) { date = centisDateFormat.parse(rawDate); }
				return new Date(date.getTime() + this.getTimeOffset());
			} catch (Exception e2) {
				try {
					Date date;
					synchronized (tenthsDateFormat) { date = tenthsDateFormat.parse(rawDate); }
					return new Date(date.getTime() + this.getTimeOffset());
				} catch (Exception e3) {
					try {
						Date date;
						synchronized (secondsDateFormat) { date = secondsDateFormat.parse(rawDate); }
						return new Date(date.getTime() + this.getTimeOffset());
					} catch (Exception e4) {
					}
				}
			}
		}

		Logger.getInstance().error("onedrive-storage-operator parse-date | could not parse date " + rawDate);
		return null;
	}

}
