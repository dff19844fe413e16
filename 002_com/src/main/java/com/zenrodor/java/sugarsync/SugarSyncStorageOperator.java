/*
 * Performs file and folder operations against SugarSync's REST API, where item ids are resource
 * URLs that are turned back into requests with UrlBuilder.parse. Each method builds a Request, has
 * the SugarSyncAuthenticator add the Authorization header, and sends it through fetchWithRetry
 * inherited from AuthRetryProvider. Reads parse the XML body into model classes through
 * Parsers.xml. Ids are sorted by substring: "file" or "folder" decides which operations accept
 * them. Renames and moves fetch the current details, change one field and PUT the whole document
 * back. Folder copies recreate the folder and recurse through its contents, and create calls
 * return the new id from the Location header.
 */
package com.zenrodor.java.sugarsync;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.DownloadRequest;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.storage.exception.QuotaExceededException;
import com.zenrodor.java.storage.exception.ServerErrorException;
import com.zenrodor.java.cloud.client.model.CollectionContents;
import com.zenrodor.java.box.response.CollectionSummary;
import com.zenrodor.java.cloud.client.model.FileDetails;
import com.zenrodor.java.box.response.FileSummary;
import com.zenrodor.java.cloud.client.model.FolderDetails;
import com.zenrodor.java.box.response.User;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class SugarSyncStorageOperator extends AuthRetryProvider {
	
	/**
	 * Used only by getAccountInfo to fetch the signed-in user's document.
	 */
	private static UrlBuilder userUrl() {
		return UrlBuilder.create("https", "api.sugarsync.com").addPathSegment("user");
	}
	
	private static final String foldersUrlFormat = "https://api.sugarsync.com/user/%s/folders";
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is static and shared, so listChildren
	 * parses under a lock on it. The pattern requires milliseconds and a numeric zone offset.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	
	/**
	 * Derived from userId in the constructor and not serialized.
	 */
	@JsonIgnore
	private final String rootId;
	
	@JsonProperty("userId")
	private String userId;
	
	/**
	 * String.format prints a null userId as "null", so the root URL is still built without an
	 * exception.
	 */
	@JsonCreator
	public SugarSyncStorageOperator(@JsonProperty("authenticator") SugarSyncAuthenticator authenticator, @JsonProperty("userId") String userId) {
		super(authenticator);
		this.userId = userId;
		this.rootId = String.format(foldersUrlFormat, userId);
	}
	
	@Override
	public String getRootId() {
		return this.rootId;
	}

	@Override
	public String getRootName() {
		return "SugarSync";
	}

	@Override
	public boolean supports(Capability type) {
		return capabilities.contains(type);
	}
	
	/**
	 * supports answers from this set alone, so any capability not listed is reported as
	 * unsupported.
	 */
	private EnumSet<Capability> capabilities = EnumSet.of(
		Capability.CHECK_ONLINE_CONNECTED,
		Capability.CHECK_SUBFOLDER_ENCRYPTED,
		Capability.RENAME_FOLDER,
		Capability.RENAME_FILE,
		Capability.COPY_FOLDER,
		Capability.COPY_FILE,
		Capability.MOVE_FOLDER,
		Capability.MOVE_FILE
	);
	
	@Override
	public CloudItem uploadFile(String parentFolderId, String parentId, String localPath, Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		String name = new File(localPath).getName();
		String id = createFile(parentId, name, cancellationToken);
		
		FileContent content = new FileContent(localPath);
		
		ProgressRequest request = new ProgressRequest(HttpMethod.PUT, UrlBuilder.parse(id).addPathSegment("data"), progress);
		getTypedAuthenticator().authenticate(request);
		request.setContent(content);
		fetchWithRetry(request, cancellationToken);
		
		return new CloudItem(parentId, id, name, false);
	}
	
	@Override
	public String download(CloudItem item, Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!item.getId().contains("file"))
			throw new QuotaExceededException();
			
		FileDetails fileDetails = getFileInfo(item.getId(), cancellationToken);
		
		String localPath = encodeId(item);
		DownloadRequest request = new DownloadRequest(UrlBuilder.parse(fileDetails.getFileData()), localPath, progress);
		getTypedAuthenticator().authenticate(request);
		
		fetchWithRetry(request, cancellationToken);
		
		return localPath;
	}
	
	@Override
	public boolean fileExists(String cloudId,  CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("file"))
			return false;
			
		try {
			Request request = new Request(HttpMethod.GET, UrlBuilder.parse(cloudId));
			getTypedAuthenticator().authenticate(request);
			fetchWithRetry(request, cancellationToken);
			return true;
		}
		
		catch (NotExistException e) {
			return false;
		}
	}
	
	@Override
	public boolean folderExists(String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("folder"))
			return false;
			
		try {
			Request request = new Request(HttpMethod.GET, UrlBuilder.parse(cloudId));
			getTypedAuthenticator().authenticate(request);
			fetchWithRetry(request, cancellationToken);
			return true;
		}
		
		catch (NotExistException e) {
			return false;
		}
	}
	
	@Override
	public void copyFile(String parentFolderId, String parentId, String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		FileDetails details = getFileInfo(cloudId, cancellationToken);
		
		Request request = new Request(HttpMethod.POST, UrlBuilder.parse(parentId));		
		String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><fileCopy source=\"%s\"><displayName>%s</displayName></fileCopy>", cloudId, escapeXml(details.getDisplayName()));		
	
		StringContent content = new StringContent(xml);	
		request.setContent(content);
	
		request.addHeader("Content-Type", "application/xml; charset=UTF-8");
		getTypedAuthenticator().authenticate(request);
		fetchWithRetry(request, cancellationToken);
	}
	
	@Override
	public void copyFolder(String parentFolderId, String parentId, String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		try {
			FolderDetails folderDetails = getFolderInfo(cloudId, cancellationToken);
			// The returned value is the new folder's Location URL, and it becomes the parent for
			// every child copy.
			String newName = this.createFolder(parentId, folderDetails.getDisplayName(), cancellationToken);
			
			Request request = new Request(HttpMethod.GET, UrlBuilder.parse(cloudId).addPathSegment("contents"));	
			getTypedAuthenticator().authenticate(request);
			
			HttpExchange exchange = fetchWithRetry(request, cancellationToken);
			String xml = ((StringContent) exchange.getContent()).getContentString();
			
			CollectionContents folderContents = Parsers.xml.read(xml, CollectionContents.class);
			
			// Either list may be null, so each is checked before iterating.
			if (folderContents.getCollectionFolders() != null) {
				for(CollectionSummary item : folderContents.getCollectionFolders()) {
					copyFolder(parentFolderId, newName, item.getRef(), cancellationToken);
				}
			}
			
			if (folderContents.getCollectionFiles() != null) {
				for(FileSummary file : folderContents.getCollectionFiles()) {
					copyFile(parentFolderId, newName, file.getRef(), cancellationToken);
				}
			}
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}
	}
		
	@Override
	public void moveFile(String parentFolderId, String parentId, String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("file"))
			throw new QuotaExceededException();
			
		if(!parentId.contains("folder"))
			throw new ServerErrorException();
		
		try {
			FileDetails fileDetails = getFileInfo(cloudId, cancellationToken);
			fileDetails.setParent(parentId);
			
			Request request = new Request(HttpMethod.PUT, UrlBuilder.parse(cloudId));
			StringContent content = new StringContent(Parsers.xml.write(fileDetails));
			request.setContent(content);
			request.addHeader("Content-Type", "application/xml");
			getTypedAuthenticator().authenticate(request);		
			fetchWithRetry(request, cancellationToken);
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}		
	}
	
	
	@Override
	public void moveFolder(String parentFolderId, String parentId, String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Both ids must name folders; otherwise ServerErrorException is thrown before any request.
		if (!cloudId.contains("folder") | !parentId.contains("folder"))
			throw new ServerErrorException();
			
		// Moving a folder onto itself is rejected before any request is made.
		if (cloudId.equals(parentId))
			throw new CloudStorageException();
		
		try {
			FolderDetails folderDetails = getFolderInfo(cloudId, cancellationToken);
			
			folderDetails.setParent(parentId);
			
			Request request = new Request(HttpMethod.PUT, UrlBuilder.parse(cloudId));
			StringContent content = new StringContent(Parsers.xml.write(folderDetails));
			
			request.setContent(content);
			request.addHeader("Content-Type", "application/xml");
			getTypedAuthenticator().authenticate(request);
			
			fetchWithRetry(request, cancellationToken);
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}		
	}
	
	@Override
	public void renameFile(String cloudId, String dstPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("file"))
			throw new QuotaExceededException();
		
		try {
			FileDetails details = getFileInfo(cloudId, cancellationToken);
			details.setDisplayName(dstPath);
			
			Request request = new Request(HttpMethod.PUT, UrlBuilder.parse(cloudId));
			StringContent content = new StringContent(Parsers.xml.write(details));
			request.setContent(content);
			request.addHeader("Content-Type", "application/xml");
			getTypedAuthenticator().authenticate(request);		
			fetchWithRetry(request, cancellationToken);
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}	
	}
	
	@Override
	public void renameFolder(String cloudId, String dstPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("folder"))
			throw new QuotaExceededException();
		
		try {
			FolderDetails details = getFolderInfo(cloudId, cancellationToken);
			details.setDisplayName(dstPath);
			
			Request request = new Request(HttpMethod.PUT, UrlBuilder.parse(cloudId));
			StringContent content = new StringContent(Parsers.xml.write(details));
			request.setContent(content);
			request.addHeader("Content-Type", "application/xml");
			getTypedAuthenticator().authenticate(request);		
			fetchWithRetry(request, cancellationToken);
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}	
	}
	
	@Override
	public void deleteFile(String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("file"))
			throw new QuotaExceededException();
		
		Request request = new Request(HttpMethod.DELETE, UrlBuilder.parse(cloudId));
		getTypedAuthenticator().authenticate(request);		
		fetchWithRetry(request, cancellationToken);
	}
	
	@Override
	public void deleteFolder(String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if (!cloudId.contains("folder"))
			throw new ServerErrorException();
		
		Request request = new Request(HttpMethod.DELETE, UrlBuilder.parse(cloudId));
		getTypedAuthenticator().authenticate(request);		
		fetchWithRetry(request, cancellationToken);
	}
	
	@Override
	public void setFlags(String cloudId, EnumSet<Permission> attributes) throws CloudStorageException, CancelledException {
		throw new RuntimeException();
	}
	
	@Override
	public EnumSet<Permission> getFlags(String id) {
		return EnumSet.of(Permission.None);
	}
	
	@Override
	public String createFolder(String parentFolderId, String thumbnailId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		if(!parentFolderId.contains("folder"))
			throw new ServerErrorException();
		
		Request request = new Request(HttpMethod.POST, UrlBuilder.parse(parentFolderId));
		
		String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><folder><displayName>%s</displayName></folder>", escapeXml(thumbnailId));
	
		StringContent content = new StringContent(xml);	
		request.setContent(content);
	
		request.addHeader("Content-Type", "application/xml; charset=UTF-8");
		getTypedAuthenticator().authenticate(request);		
		HttpExchange exchange = fetchWithRetry(request, cancellationToken);
		return exchange.getHeaders().get("Location");
	}
	
	@Override
	public String createFile(String parentFolderId, String linkId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
						
		try {
			Request folderRequest = new Request(HttpMethod.GET, UrlBuilder.parse(parentFolderId).addPathSegment("contents"));
			getTypedAuthenticator().authenticate(folderRequest);
			
			HttpExchange folderExchange = fetchWithRetry(folderRequest, cancellationToken);
			String folderXml = ((StringContent) folderExchange.getContent()).getContentString();
			CollectionContents folderContents = Parsers.xml.read(folderXml, CollectionContents.class);

			FileSummary existingFile = null;

			if (folderContents.getCollectionFiles() != null) {
				for (FileSummary file : folderContents.getCollectionFiles()) {
					if (file.getDisplayName().equals(linkId)) {
						existingFile = file;
						break;
					}
				}
			}

			// a file with the same name gets a new version, otherwise a new file is created
			if (existingFile != null) {
				Request request = new Request(HttpMethod.POST, UrlBuilder.parse(existingFile.getRef()).addPathSegment("version"));
				getTypedAuthenticator().authenticate(request);
			
				HttpExchange exchange = fetchWithRetry(request, cancellationToken);
				return exchange.getHeaders().get("Location");
			}

			String xml = String.format(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?><file><displayName>%s</displayName><mediaType>%s</mediaType></file>",
				escapeXml(linkId),
				"application/octet-stream");
			StringContent content = new StringContent(xml);

			Request request = new Request(HttpMethod.POST, UrlBuilder.parse(parentFolderId));
			request.addHeader("Content-Type", "application/xml; charset=UTF-8");
			getTypedAuthenticator().authenticate(request);
			request.setContent(content);

			HttpExchange exchange = fetchWithRetry(request, cancellationToken);
			return exchange.getHeaders().get("Location");
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}
	}
	
	@Override
	public List<CloudItem> listChildren(String cloudId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		try {
			Request folderRequest = new Request(HttpMethod.GET, UrlBuilder.parse(cloudId).addPathSegment("contents"));
			getTypedAuthenticator().authenticate(folderRequest);
			
			HttpExchange folderExchange = fetchWithRetry(folderRequest, cancellationToken);
			String folderXml = ((StringContent) folderExchange.getContent()).getContentString();
			CollectionContents folderContents = Parsers.xml.read(folderXml, CollectionContents.class);
			
			List<CloudItem> items = new ArrayList<CloudItem>();
			
			if (folderContents.getCollectionFolders() != null) {
				for (CollectionSummary folder : folderContents.getCollectionFolders()) {
					EnumSet<Permission> flags = EnumSet.of(Permission.Directory);
					
					items.add(new CloudItem(cloudId, folder.getRef(), folder.getDisplayName(), 0L, null, null, null, true, flags));
				}
			}

			if (folderContents.getCollectionFiles() != null) {
				for (FileSummary file : folderContents.getCollectionFiles()) {
					// Cancellation is checked once per file; the folder loop has no such check.
					cancellationToken.throwIfCancelled();

					Date modified = null;
					try {
						// Taken on the shared static formatter; see dateFormatter.
						synchronized (dateFormatter) {
							modified = file.getLastModified() == null ? null : dateFormatter.parse(file.getLastModified());
						}
						
					} catch (ParseException parseException) {
						Logger.getStorages().errorWithThrowable("sugar-sync-storage-operator get-children-info", parseException);
					}
					
					EnumSet<Permission> flags = EnumSet.of(Permission.None);
					
					items.add(new CloudItem(cloudId, file.getRef(), file.getDisplayName(), file.getSize(), null, null, modified, false, flags));
				}
			}
					
			return items;
			
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}
	}
	
	@Override
	public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		try {
			Request request = new Request(HttpMethod.GET, userUrl());		
			getTypedAuthenticator().authenticate(request);
			HttpExchange exchange = fetchWithRetry(request, cancellationToken);
			String xml = ((StringContent) exchange.getContent()).getContentString();
			
			User user = Parsers.xml.read(xml, User.class);

			AccountInfo accountInfo = new AccountInfo();
			accountInfo.setName(user.getUsername());
			accountInfo.setId(user.getNickname());
			accountInfo.setQuotaTotal(user.getQuota().getLimit());
			accountInfo.setQuotaUsed(user.getQuota().getUsage());
			Logger.getStorages().infoWithData("sugar-sync-storage-operator get-account-info", accountInfo.toString());
			
			return accountInfo;
			
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}
	}
	
	/**
	 * Used by download, copyFile, moveFile and renameFile. Ids without "file" raise
	 * QuotaExceededException before any request; otherwise a GET on the id is parsed into
	 * FileDetails.
	 */
	private FileDetails getFileInfo(String fileId, CancellationToken cancellationToken) throws CancelledException, CloudStorageException {
		try {
			if (!fileId.contains("file"))
				throw new QuotaExceededException();
				
			Request request = new Request(HttpMethod.GET, UrlBuilder.parse(fileId));		
			getTypedAuthenticator().authenticate(request);
			HttpExchange exchange = fetchWithRetry(request, cancellationToken);
			String xml = ((StringContent) exchange.getContent()).getContentString();

			return Parsers.xml.read(xml, FileDetails.class);
		
		} catch (ParserException parserException) {
			throw new CloudStorageException();
		}		
	}

	/**
	 * The folder counterpart of getFileInfo, used by copyFolder, moveFolder and renameFolder.
	 */
	private FolderDetails getFolderInfo(String folderId, CancellationToken cancellationToken) throws CancelledException, CloudStorageException {
		try {
			if (!folderId.contains("folder"))
				throw new QuotaExceededException();
				
			Request request = new Request(HttpMethod.GET, UrlBuilder.parse(folderId));		
			getTypedAuthenticator().authenticate(request);
			HttpExchange exchange = fetchWithRetry(request, cancellationToken);
			String xml = ((StringContent) exchange.getContent()).getContentString();

			return Parsers.xml.read(xml, FolderDetails.class);
		} 
		catch (ParserException parserException) {
			throw new CloudStorageException();
		}		
	}
	
	/**
	 * Same replacement order as the authenticator's version: the ampersand goes first so entities
	 * are not escaped twice.
	 */
	private String escapeXml(String text) {
		return text.replace("&", "&amp;")
			  .replace("<", "&lt;")
			  .replace(">", "&gt;")
			  .replace("\"", "&quot;")
			  .replace("'", "&apos;");
	}
}
