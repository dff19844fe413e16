/*
 * Carries out cloud-storage operations against the Box REST API for an auth-retrying provider base
 * class. Nearly every operation follows the same path: build a URL from the API root or the upload
 * root, wrap it in a Request, sign it with the typed authenticator, then send it through the
 * inherited fetchWithRetry. Where a reply is read, its JSON is parsed with Parsers.json into
 * SearchResult, BoxEntry or BoxUser and mapped into CloudItem or AccountInfo. Parse failures
 * become a CloudStorageException. The only shared state is the capability set and a static date
 * formatter, which every listing call locks before use.
 */
package com.zenrodor.java.box.auth;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.DownloadRequest;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.storage.services.box.model.BoxEntry;
import com.zenrodor.java.storage.providers.box.model.BoxUser;
import com.zenrodor.java.storage.services.box.model.SearchResult;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class BoxStorageOperator extends AuthRetryProvider {

	/**
	 * Root for metadata, listing, copy, move, rename and delete calls: the API host with the
	 * version segment 2.0. Each request gets its own builder from a new call, and the caller then
	 * appends segments to it.
	 */
	private static UrlBuilder buildApiRoot()
	{
		return UrlBuilder.create("https", "api.box.com").addPathSegment("2.0");
	}

	/**
	 * Root for upload calls, which go to a separate upload host under api/2.0. Both new uploads
	 * and new-version uploads use it.
	 */
	private static UrlBuilder buildUploadRoot()
	{
		return UrlBuilder.create("https", "upload.box.com").addPathSegment("api").addPathSegment("2.0");
	}

	// Escapes backslashes and quotes so the value can be placed inside a JSON string literal
	private static String escapeJsonString(String value)
	{
		// Null passes through, and callers then concatenate it into the JSON as the text null.
		if(value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. For example, a"b becomes a\"b, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Jackson builds the operator from a JSON object whose authenticator property holds the
	 * BoxAuthentication, and the base class keeps it for signing.
	 */
	@JsonCreator
	public BoxStorageOperator(@JsonProperty("authenticator") BoxAuthentication authenticator) {
		super(authenticator);
	}

	/**
	 * Only these capabilities report as supported through supports(). Any Capability not listed
	 * here gives false.
	 */
	private EnumSet<Capability> supportedFeatures = EnumSet.of(
			Capability.CHECK_ONLINE_CONNECTED,
			Capability.RENAME_FOLDER,
			Capability.RENAME_FILE,
			Capability.COPY_FOLDER,
			Capability.COPY_FILE,
			Capability.MOVE_FOLDER,
			Capability.MOVE_FILE
			);

	@Override
	public String getRootId() {

		// Id of the Box root folder. Passing it to listChildren or createFolder addresses the top
		// level.
		return "0";
	}

	@Override
	public String getRootName() {

		return "Box";
	}

	@Override
	public boolean supports(Capability operation) {

		return this.supportedFeatures.contains(operation);
	}

	@Override
	public CloudItem uploadFile(String parentId, String actualName, String cloudPath, Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		try {
			// Only the last path component is kept for the upload name, so /tmp/a/report.pdf gives
			// report.pdf.
			String name = new File(cloudPath).getName();
			ProgressRequest request = null;
			// With no id given, the folder whose id is actualName is searched page by page for a
			// file of the same name. A match turns the call into a new-version upload of that file
			// rather than a fresh file.
			if(parentId == null) {
				int offset = 0;
				while(true)	{
					// Pages hold 1000 entries, and offset moves the window on each pass.
					UrlBuilder listFilesUrl = BoxStorageOperator.buildApiRoot()
							.addPathSegment("folders")
							.addPathSegment(actualName)
							.addPathSegment("items")
							.addHeader("limit", "1000")
							.addHeader("offset", String.valueOf(offset))
							.addHeader("fields", "name,created_at,modified_at,size,content_created_at,content_modified_at");

					Request listFilesRequest = new Request(HttpMethod.GET, listFilesUrl);
					this.getTypedAuthenticator().sign(listFilesRequest);

					String content = ((StringContent) this.fetchWithRetry(listFilesRequest, cancellationToken).getContent()).getContentString();
					SearchResult files = Parsers.json.read(content, SearchResult.class);
					if(files.getEntries() != null) {
						for(BoxEntry file : files.getEntries()) {
							// Folders are skipped, so a folder with the same name never counts as
							// a match.
							if(file.getType().equals("folder") || !file.getName().equals(new File(cloudPath).getName())) {
								continue;
							}

							// parentId is reused to hold the matched file's id, which also ends
							// the outer loop below.
							parentId = file.getId();

							UrlBuilder changeContentUrl = BoxStorageOperator.buildUploadRoot()
									.addPathSegment("files")
									.addPathSegment(parentId)
									.addPathSegment("content");
							request = new ProgressRequest(HttpMethod.POST, changeContentUrl, progress);
							break;
						}
					}

					if(parentId != null) {
						break;
					}

					offset += 1000;
					// Paging stops once the offset reaches the reported total. With 2500 items the
					// offsets run 0, 1000 and 2000, then 3000 ends the loop.
					if(files == null || offset >= files.getTotalCount()) {
						break;
					}
				}
			} else {
				// A known id uploads a new version straight to that file's content endpoint.
				UrlBuilder changeContentUrl = BoxStorageOperator.buildUploadRoot()
						.addPathSegment("files")
						.addPathSegment(parentId)
						.addPathSegment("content");
				request = new ProgressRequest(HttpMethod.POST, changeContentUrl, progress);
			}

			// No match was found, so the file is posted to the plain upload endpoint as a new
			// file.
			if(request == null) {
				UrlBuilder uploadFileUrl = BoxStorageOperator.buildUploadRoot()
						.addPathSegment("files")
						.addPathSegment("content");

				request = new ProgressRequest(HttpMethod.POST, uploadFileUrl, progress);
			}

			this.getTypedAuthenticator().sign(request);

			// The multipart body has a parent_id field holding actualName, followed by the file
			// part named filename. That part reads its bytes from cloudPath and sends them as
			// name.
			MultipartContent multipartContent = new MultipartContent();
			FileContent uploadFileContent = new FileContent("application/octet-stream", cloudPath, name);
			uploadFileContent.setName("filename");
			StringContent folderContent = new StringContent(actualName);
			folderContent.setName("parent_id");
			multipartContent.addContent(folderContent);
			multipartContent.addContent(uploadFileContent);
			request.setContent(multipartContent);

			String responseContent = ((StringContent) this.fetchWithRetry(request, cancellationToken).getContent()).getContentString();
			SearchResult file = Parsers.json.read(responseContent, SearchResult.class);

			// The reply is read as a list of entries, and the first entry's id is taken. If there
			// are no entries, the id stays null.
			String newId = null;
			if(file.getEntries() != null) {
				newId = file.getEntries()[0].getId();
			}

			// The returned item records actualName as its parent, with the base name and false for
			// its last flag.
			return new CloudItem(actualName, newId, name, false);
		} catch (ParserException e) {
			throw new CloudStorageException();
		}
	}

	@Override
	public String download(CloudItem file, Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// The file's id selects the content endpoint, and the bytes are written to the local path
		// derived by encodeId.
		UrlBuilder downloadFileUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("files")
				.addPathSegment(file.getId())
				.addPathSegment("content");

		String localPath = this.encodeId(file);
		DownloadRequest request = new DownloadRequest(downloadFileUrl, localPath, progress);

		this.getTypedAuthenticator().sign(request);

		// The response body is not read here, because the DownloadRequest writes the bytes to
		// localPath. The caller gets that path back.
		this.fetchWithRetry(request, cancellationToken);

		return localPath;
	}

	@Override
	public boolean fileExists(String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// Only the name field is requested, so the metadata reply stays small. The request serves
		// purely as an existence probe.
		UrlBuilder getFileInfoUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("files")
				.addPathSegment(actualName)
				.addHeader("fields", "name");

		Request fileInfoRequest = new Request(HttpMethod.GET, getFileInfoUrl);
		this.getTypedAuthenticator().sign(fileInfoRequest);

		// Only NotExistException means absent. Any other failure or cancellation still propagates
		// to the caller.
		try {
			this.fetchWithRetry(fileInfoRequest, cancellationToken);
			return true;
		} catch(NotExistException e) {
			return false;
		}
	}

	@Override
	public boolean folderExists(String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// This works the same as fileExists but against the folders endpoint, so a file id gives
		// false.
		UrlBuilder getFolderInfoUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("folders")
				.addPathSegment(actualName)
				.addHeader("fields", "name");

		Request folderInfoRequest = new Request(HttpMethod.GET, getFolderInfoUrl);
		this.getTypedAuthenticator().sign(folderInfoRequest);

		try {
			this.fetchWithRetry(folderInfoRequest, cancellationToken);
			return true;
		} catch(NotExistException e) {
			return false;
		}
	}

	@Override
	public void copyFile(String sourceParentId, String targetParentId, String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// Box copies by posting the destination parent to the item's copy endpoint. The copy keeps
		// its name, and the source parent is not sent.
		UrlBuilder copyFileUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("files")
				.addPathSegment(actualName)
				.addPathSegment("copy");

		Request copyFileRequest = new Request(HttpMethod.POST, copyFileUrl);
		this.getTypedAuthenticator().sign(copyFileRequest);
		// targetParentId is inserted into the JSON as is. For example, 123 gives {"parent": {"id"
		// : 123}}.
		String movePayload = "{\"parent\": {\"id\" : " + targetParentId + "}}";
		copyFileRequest.setContent(new StringContent(movePayload));
		this.fetchWithRetry(copyFileRequest, cancellationToken);
	}

	@Override
	public void copyFolder(String sourceParentId, String targetParentId, String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		UrlBuilder copyFolderUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("folders")
				.addPathSegment(actualName)
				.addPathSegment("copy");

		Request copyFolderRequest = new Request(HttpMethod.POST, copyFolderUrl);
		this.getTypedAuthenticator().sign(copyFolderRequest);
		String movePayload = "{\"parent\": {\"id\" : " + targetParentId + "}}";
		copyFolderRequest.setContent(new StringContent(movePayload));
		this.fetchWithRetry(copyFolderRequest, cancellationToken);
	}

	@Override
	public void moveFile(String sourceName, String targetName, String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// A move is a PUT that changes the item's parent. The item's id goes in the URL and the
		// new parent id goes in the body.
		UrlBuilder renameFileUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("files")
				.addPathSegment(actualName);

		Request renameFileRequest = new Request(HttpMethod.PUT, renameFileUrl);
		this.getTypedAuthenticator().sign(renameFileRequest);

		// targetName is placed in the body as the new parent id. For example, 45 gives {"parent":
		// {"id" : 45}}.
		String payload = "{\"parent\": {\"id\" : " + targetName + "}}";
		renameFileRequest.setContent(new StringContent(payload));
		this.fetchWithRetry(renameFileRequest, cancellationToken);
	}

	@Override
	public void moveFolder(String sourceName, String targetName, String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// This does the same parent update as moveFile, but on the folders endpoint.
		UrlBuilder renameFolderUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("folders")
				.addPathSegment(actualName);

		Request renameFolderRequest = new Request(HttpMethod.PUT, renameFolderUrl);
		this.getTypedAuthenticator().sign(renameFolderRequest);

		String payload = "{\"parent\": {\"id\" : " + targetName + "}}";
		renameFolderRequest.setContent(new StringContent(payload));
		this.fetchWithRetry(renameFolderRequest, cancellationToken);
	}

	@Override
	public void renameFile(String actualName, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// Renaming is a PUT of the new name to the file's endpoint. Its id comes from actualName.
		UrlBuilder deleteFileUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("files")
				.addPathSegment(actualName);

		Request deleteFileRequest = new Request(HttpMethod.PUT, deleteFileUrl);
		this.getTypedAuthenticator().sign(deleteFileRequest);

		// The name is escaped before quoting, so my "v2".txt is sent as {"name":"my \"v2\".txt"}.
		deleteFileRequest.setContent(new StringContent("{\"name\":\"" + escapeJsonString(name) + "\"}"));
		this.fetchWithRetry(deleteFileRequest, cancellationToken);
	}

	@Override
	public void renameFolder(String actualName, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// This does the same name update as renameFile, on the folders endpoint.
		UrlBuilder updateFolderUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("folders")
				.addPathSegment(actualName);

		Request updateFolderRequest = new Request(HttpMethod.PUT, updateFolderUrl);
		this.getTypedAuthenticator().sign(updateFolderRequest);

		updateFolderRequest.setContent(new StringContent("{\"name\":\"" + escapeJsonString(name) + "\"}"));
		this.fetchWithRetry(updateFolderRequest, cancellationToken);
	}

	@Override
	public void deleteFile(String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// The DELETE goes to the file id. A failure, including a missing file, surfaces from
		// fetchWithRetry.
		UrlBuilder deleteFileUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("files")
				.addPathSegment(actualName);

		Request deleteFileRequest = new Request(HttpMethod.DELETE, deleteFileUrl);
		this.getTypedAuthenticator().sign(deleteFileRequest);

		this.fetchWithRetry(deleteFileRequest, cancellationToken);
	}

	@Override
	public void deleteFolder(String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		// recursive=true lets a folder that still has contents be deleted along with everything in
		// it.
		UrlBuilder deleteFolderUrl = BoxStorageOperator.buildApiRoot()
				.addPathSegment("folders")
				.addPathSegment(actualName)
				.addHeader("recursive", "true");

		Request deleteFolderRequest = new Request(HttpMethod.DELETE, deleteFolderUrl);
		this.getTypedAuthenticator().sign(deleteFolderRequest);

		this.fetchWithRetry(deleteFolderRequest, cancellationToken);
	}

	@Override
	public void setFlags(String actualName, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {

		throw new RuntimeException();
	}

	/**
	 * The same single None flag is returned for any id, with no request made.
	 */
	@Override
	public EnumSet<Permission> getFlags(String actualName) {

		// there is no flags value
		return EnumSet.of(Permission.None);
	}

	@Override
	public String createFolder(String parentId, String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		try {
			// The new folder is posted to the collection endpoint. Here actualName is the folder's
			// display name and parentId is the folder that will hold it.
			UrlBuilder createFolderUrl = BoxStorageOperator.buildApiRoot()
					.addPathSegment("folders");
			Request createFolderRequest = new Request(HttpMethod.POST, createFolderUrl);
			this.getTypedAuthenticator().sign(createFolderRequest);

			// The name is escaped and the parent id is quoted. For example, name A"B under root
			// gives {"name":"A\"B", "parent": {"id": "0"}}.
			createFolderRequest.setContent(new StringContent("{\"name\":\"" + escapeJsonString(actualName) + "\", \"parent\": {\"id\": \"" + parentId + "\"}}"));

			String content = ((StringContent) this.fetchWithRetry(createFolderRequest, cancellationToken).getContent()).getContentString();
			// The reply is parsed as one entry, and its id identifies the new folder for later
			// calls.
			BoxEntry file = Parsers.json.read(content, BoxEntry.class);

			return file.getId();
		} catch (ParserException e) {
			throw new CloudStorageException();
		}
	}

	@Override
	public String createFile(String parentId, String actualName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		throw new RuntimeException();
	}

	/**
	 * SimpleDateFormat is not thread-safe, and this single instance is shared by all operators.
	 * Each use therefore synchronizes on it. The Locale is fixed so parsing does not depend on the
	 * default locale.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	@Override
	public List<CloudItem> listChildren(String parentId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		try {
			int offset = 0;
			List<BoxEntry> entries = new ArrayList<>();
			SearchResult searchResult;
			// The do-while always sends the first request, even for an empty folder. Later pages
			// follow until offset reaches the reported total count.
			do {
				UrlBuilder getFolderEntriesUrl = BoxStorageOperator.buildApiRoot()
						.addPathSegment("folders")
						.addPathSegment(parentId)
						.addPathSegment("items")
						.addHeader("limit", "1000")
						.addHeader("offset", String.valueOf(offset))
						.addHeader("fields", "name,created_at,modified_at,size,content_created_at,content_modified_at");

				Request getFolderEntriesRequest = new Request(HttpMethod.GET, getFolderEntriesUrl);
				this.getTypedAuthenticator().sign(getFolderEntriesRequest);

				String content = ((StringContent) this.fetchWithRetry(getFolderEntriesRequest, cancellationToken).getContent()).getContentString();
				searchResult = Parsers.json.read(content, SearchResult.class);
				if(searchResult.getEntries() != null) {
					// Entries from every page are gathered before any conversion, so cancellation
					// during conversion discards them all.
					Collections.addAll(entries, searchResult.getEntries());
				}

				offset += 1000;
			} while(offset < searchResult.getTotalCount());

			List<CloudItem> files = new ArrayList<>();
			for(BoxEntry entry : entries) {
				// Cancellation is checked once per entry, so a long listing can stop between
				// items.
				cancellationToken.throwIfCancelled();

				boolean isDirectory = entry.getType().equals("folder");
				Date lastModified = null;
				Date created = null;
				// Folders take their dates from the item timestamps. Files take theirs from the
				// content timestamps.
				synchronized (dateFormatter) {
					try {
						if(isDirectory && entry.getModifiedAt() != null) {
							lastModified = dateFormatter.parse(entry.getModifiedAt());
						} else if(!isDirectory && entry.getContentModifiedAt() != null) {
							lastModified = dateFormatter.parse(entry.getContentModifiedAt());
						}

						if (isDirectory && entry.getCreatedAt() != null) {
							created = dateFormatter.parse(entry.getCreatedAt());
						} else if (!isDirectory && entry.getContentCreatedAt() != null) {
							created = dateFormatter.parse(entry.getContentCreatedAt());
						}
					} catch (ParseException e1) {
						// A parse error is only logged, so the item is still returned. Any date
						// not yet parsed stays null; for example, lastModified may be set while
						// created stays null.
						Logger.getStorages().errorWithThrowable("box-storage-operator get-children-info", e1);
					}
				}

				// Folders carry the Directory flag and files carry None, matching what getFlags
				// reports for any id.
				EnumSet<Permission> flags;
				if(isDirectory) {
					flags = EnumSet.of(Permission.Directory);
				} else {
					flags = EnumSet.of(Permission.None);
				}

				// Each item keeps the listed folder's id as its parent, along with the size and
				// the parsed dates.
				files.add(new CloudItem(parentId, entry.getId(), entry.getName(), entry.getSize(), created, null, lastModified, isDirectory, flags));

			}

			return files;
		} catch (ParserException e) {
			throw new CloudStorageException();
		}
	}

	@Override
	public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

		try {
			// The current user's record comes from users/me, with no id needed.
			UrlBuilder getCurrentUserUrl = BoxStorageOperator.buildApiRoot()
					.addPathSegment("users")
					.addPathSegment("me");

			Request getCurrentUserRequest = new Request(HttpMethod.GET, getCurrentUserUrl);
			this.getTypedAuthenticator().sign(getCurrentUserRequest);

			String content = ((StringContent) this.fetchWithRetry(getCurrentUserRequest, cancellationToken).getContent()).getContentString();
			BoxUser currentUser = Parsers.json.read(content, BoxUser.class);

			AccountInfo accountInfo = new AccountInfo();
			// Box's space amount becomes the quota total and space used becomes the quota used,
			// alongside the user's id and name.
			accountInfo.setId(currentUser.getId());
			accountInfo.setName(currentUser.getName());
			accountInfo.setQuotaTotal(currentUser.getSpaceAmount());
			accountInfo.setQuotaUsed(currentUser.getSpaceUsed());

			// The built AccountInfo is logged through its toString before it is returned.
			Logger.getStorages().info("box-storage-operator get-account-info", accountInfo.toString());

			return accountInfo;
		} catch (ParserException e) {
			throw new CloudStorageException();
		}
	}
}
