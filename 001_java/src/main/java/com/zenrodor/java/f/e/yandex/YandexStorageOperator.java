package com.zenrodor.java.f.e.yandex;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.operator.yandex.model.DiskInfo;
import com.zenrodor.java.storage.operator.yandex.model.ErrorResponse;
import com.zenrodor.java.storage.operator.yandex.model.LinkResponse;
import com.zenrodor.java.storage.operator.yandex.model.ResourceItem;
import com.zenrodor.java.cloud.api.model.ResourceResponse;
import com.zenrodor.java.cloud.api.model.UserProfile;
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
import com.zenrodor.java.network.http.NetworkUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * YandexStorageOperator represents the {@link StorageOperator} for Yandex.
 */
public class YandexStorageOperator extends StorageOperator {

	private static final SimpleDateFormat dateFormat = AppInfo.supportsIsoOffsetPattern() ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
			Capability.RENAME_FOLDER, Capability.RENAME_FILE,
			Capability.COPY_FOLDER, Capability.COPY_FILE,
			Capability.MOVE_FOLDER, Capability.MOVE_FILE,
			Capability.FULL_TOPLEVEL_ACCESS);

	static HttpUrl2 diskUrl() {
		return HttpUrl2.create("https", "cloud-api.yandex.net").addPathSegment("v1").addPathSegment("disk");
	}

	private static HttpUrl2 userInfoUrl() {
		return HttpUrl2.create("https", "login.yandex.ru").addPathSegment("info");
	}

	/**
	 * Creates a new yandex storage operator.
	 * @param authenticator the authenticator.
	 */
	@JsonCreator
	public YandexStorageOperator(@JsonProperty("authenticator") Authenticator authenticator) {
		super(authenticator);
	}

	/**
	 * Gets the id of the root.
	 * @return the id.
	 */
	@Override
	public String getRootId() {
		return "disk:/";
	}

	/**
	 * Gets the name of the root.
	 * @return the name.
	 */
	@Override
	public String getRootName() {
		return "Yandex Disk";
	}

	/**
	 * Determines whether a feature is supported.
	 * @param feature the feature.
	 * @return true or false.
	 */
	@Override
	public boolean supports(Capability feature) {
		return supportedFeatures.contains(feature);
	}

	/**
	 * Creates a file with the given content.
	 * @param parentId the id of the parent.
	 * @param filePath the file content.
	 * @param progress the delegate reporting progress.
	 * @param cancelToken a token for cancellation.
	 * @return the created file.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public StorageItem uploadFile(String parentId, String filePath, ProgressListener<Long> progress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		return uploadFile(false, parentId, filePath, progress, cancelToken);
	}

	/**
	 * Uploads a file with the given content.
	 * @param fileId the id of the file.
	 * @param parentId the id of the parent.
	 * @param filePath the file content.
	 * @param progress the delegate reporting progress.
	 * @param cancelToken a token for cancellation.
	 * @return the uploaded file.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public StorageItem updateFile(String fileId, String parentId, String filePath, ProgressListener<Long> progress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		if (fileId == null) {
			throw new IllegalArgumentException();
		}
		return uploadFile(true, parentId, filePath, progress, cancelToken);
	}

	/**
	 * Uploads a file with the given content.
	 * @param isUpload whether an existing file is overwritten.
	 * @param parentId the id of the parent.
	 * @param filePath the file content.
	 * @param progress the delegate reporting progress.
	 * @param cancelToken a token for cancellation.
	 * @return the uploaded file.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	private StorageItem uploadFile(boolean isUpload, String parentId, String filePath, ProgressListener<Long> progress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		LocalFile localFile = LocalFile.fromPath(filePath);
		String fileName = localFile.getName();
		String filePathDisk = parentId + (parentId.endsWith("/") ? "" : "/") + fileName;

		HttpUrl2 uploadUrl = diskUrl().addPathSegment("resources").addPathSegment("upload").addQueryParameter("path", filePathDisk);

		if (isUpload) {
			uploadUrl = uploadUrl.addQueryParameter("overwrite", "true");
		}

		HttpRequest uploadRequest = new HttpRequest(HttpMethod.GET, uploadUrl);
		getAuthenticator().authorize(uploadRequest);

		try {
			HttpResponse response = execute(uploadRequest, cancelToken);
			checkResponse(response);
			String responseContent = ((ResponseBody) response.getBody()).getContent();
			LinkResponse uploadResponse = JsonMapper.JsonSerializer.read(responseContent, LinkResponse.class);

			HttpUrl2 downloadUrl = HttpUrl2.parse(uploadResponse.getHref());
			UploadRequest putRequest = new UploadRequest(HttpMethod.PUT, downloadUrl, progress);
			putRequest.setContent(new FileContent("application/octet-stream", filePath));
			getAuthenticator().authorize(putRequest);

			response = execute(putRequest, cancelToken);
			checkResponse(response);

			return StorageItem.ofFile(parentId, filePathDisk, fileName, localFile.length());
		} catch (JsonException ex) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Downloads the given file.
	 * @param file the file.
	 * @param progress the delegate reporting progress.
	 * @param cancelToken a token for cancellation.
	 * @return the local file path.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public String downloadFile(StorageItem file, ProgressListener<Long> progress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		String tmpFilePath = getTempFilePath(file);

		HttpUrl2 downloadUrl = diskUrl().addPathSegment("resources").addPathSegment("download").addQueryParameter("path", file.getId());

		try {
			HttpRequest request = new HttpRequest(HttpMethod.GET, downloadUrl);
			getAuthenticator().authorize(request);

			HttpResponse response = execute(request, cancelToken);
			checkDownloadResponse(response);
			String responseContent = ((ResponseBody) response.getBody()).getContent();
			LinkResponse downloadResponse = JsonMapper.JsonSerializer.read(responseContent, LinkResponse.class);

			String directLinkUrl = NetworkUtil.urlEncode(downloadResponse.getHref());
			downloadUrl = HttpUrl2.parse(directLinkUrl);
			DownloadRequest downloadRequest = new DownloadRequest(downloadUrl, tmpFilePath, progress);
			getAuthenticator().authorize(downloadRequest);

			response = execute(downloadRequest, cancelToken);
			checkResponse(response);
			return tmpFilePath;
		} catch (JsonException ex) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Checks the given response code.
	 * @param response the response.
	 * @throws StorageException
	 */
	private void checkDownloadResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), "MSG_FileToDownloadNotFound");
		}
		checkResponse(response);
	}

	/**
	 * Determines whether an file with the given id does exist.
	 * @param fileId the id of the file.
	 * @param cancelToken a token for cancellation.
	 * @return true or false.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public boolean fileExists(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = diskUrl().addPathSegment("resources").addQueryParameter("path", fileId);
		HttpRequest request = new HttpRequest(HttpMethod.GET, url);
		getAuthenticator().authorize(request);

		try {
			HttpResponse response = execute(request, cancelToken);
			if (response.getStatusCode() == HttpStatus.NotFound) {
				return false;
			}

			checkResponse(response);
			String responseContent = ((ResponseBody) response.getBody()).getContent();

			ResourceResponse resourceResponse = JsonMapper.JsonSerializer.read(responseContent, ResourceResponse.class);
			return resourceResponse.getType().equals("file");
		} catch (JsonException ex) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Determines whether an folder with the given id does exist.
	 * @param folderId the id of the folder
	 * @param cancelToken a token for cancellation.
	 * @return true or false.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public boolean folderExists(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = diskUrl().addPathSegment("resources").addQueryParameter("path", folderId);
		HttpRequest request = new HttpRequest(HttpMethod.GET, url);
		getAuthenticator().authorize(request);

		try {
			HttpResponse response = execute(request, cancelToken);
			if (response.getStatusCode() == HttpStatus.NotFound) {
				return false;
			}

			checkResponse(response);
			String responseContent = ((ResponseBody) response.getBody()).getContent();

			ResourceResponse resourceResponse = JsonMapper.JsonSerializer.read(responseContent, ResourceResponse.class);
			return resourceResponse.getType().equals("dir");
		} catch (JsonException ex) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Copies the given file to the parent with the given id.
	 * @param fileId the id of the file to be copied.
	 * @param parentId the id of the parent.
	 * @param fileName the file name.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void copyFile(String fileId, String parentId, String fileName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		copy(parentId, fileName, false, cancelToken);
	}

	/**
	 * Copies the given folder to the parent with the given id.
	 * @param folderId the id of the folder to be copied.
	 * @param parentId the id of the parent.
	 * @param folderName the folder name.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void copyFolder(String folderId, String parentId, String folderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		copy(parentId, folderName, true, cancelToken);
	}

	/**
	 * Copies the given file or folder to the parent with the given id.
	 * @param parentId the id of the parent.
	 * @param fileName the file name.
	 * @param isFolder flag to mark a folder.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	private void copy(String parentId, String fileName, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		int startIndex = fileName.lastIndexOf("/");
		int length = fileName.length();
		String copyFilePath = parentId + (parentId.endsWith("/") ? "" : "/") + fileName.substring(startIndex + 1, length);

		HttpUrl2 url = diskUrl().addPathSegment("resources").addPathSegment("copy").addQueryParameter("path", copyFilePath).addQueryParameter("from", fileName);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		getAuthenticator().authorize(request);

		HttpResponse response = execute(request, cancelToken);
		checkCopyResponse(response, isFolder);
	}

	/**
	 * Checks the copy response.
	 * @param response the response.
	 * @param isFolder flag to mark folder
	 * @throws StorageException
	 */
	private void checkCopyResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorText = isFolder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorText = isFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		checkResponse(response);
	}

	/**
	 * Moves the given file to the parent with the given id.
	 * @param fileId the id of the file to be moved.
	 * @param parentId the id of the parent.
	 * @param fileName the file name.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void moveFile(String fileId, String parentId, String fileName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		move(parentId, fileName, false, cancelToken);
	}

	/**
	 * Moves the given folder to the parent with the given id.
	 * @param folderId the id of the folder to be moved.
	 * @param parentId the id of the parent.
	 * @param folderName the folder name.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void moveFolder(String folderId, String parentId, String folderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		move(parentId, folderName, true, cancelToken);
	}

	/**
	 * Moves the given file or folder to the parent with the given id.
	 * @param parentId the id of the parent.
	 * @param fileName the file name.
	 * @param isFolder flag to mark a folder.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	private void move(String parentId, String fileName, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		int startIndex = fileName.lastIndexOf("/");
		int length = fileName.length();
		String moveFilePath = parentId + (parentId.endsWith("/") ? "" : "/") + fileName.substring(startIndex + 1, length);

		HttpUrl2 url = diskUrl().addPathSegment("resources").addPathSegment("move").addQueryParameter("path", moveFilePath).addQueryParameter("from", fileName);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		getAuthenticator().authorize(request);

		HttpResponse response = execute(request, cancelToken);
		checkMoveResponse(response, isFolder);
	}

	/**
	 * Checks the move response.
	 * @param response the response.
	 * @param isFolder flag to mark a folder.
	 * @throws StorageException
	 */
	private void checkMoveResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorText = isFolder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorText = isFolder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		checkResponse(response);
	}

	/**
	 * Renames the given file to the new name.
	 * @param fileId the id of the file.
	 * @param newName the new name.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void renameFile(String fileId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		rename(fileId, newName, false, cancelToken);
	}

	/**
	 * Renames the given folder to the new name.
	 * @param folderId the id of the folder.
	 * @param newName the new name.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void renameFolder(String folderId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		rename(folderId, newName, true, cancelToken);
	}

	/**
	 * Renames the given file or folder to the new name.
	 * @param fileId the id of the file.
	 * @param newName the new name.
	 * @param isFolder flag to mark a folder.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	private void rename(String fileId, String newName, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		String renameFilePath = fileId.substring(0, fileId.lastIndexOf("/") + 1) + newName;

		HttpUrl2 url = diskUrl().addPathSegment("resources").addPathSegment("move").addQueryParameter("path", renameFilePath).addQueryParameter("from", fileId);
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);
		getAuthenticator().authorize(request);

		HttpResponse response = execute(request, cancelToken);
		checkRenameResponse(response, isFolder);
	}

	/**
	 * Checks the rename response.
	 * @param response the response.
	 * @param isFolder flag to mark a folder.
	 * @throws StorageException
	 */
	private void checkRenameResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorText = isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		if (response.getStatusCode() == HttpStatus.Conflict) {
			String errorText = isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
			throw new StorageConflictException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		checkResponse(response);
	}

	/**
	 * Deletes the given file.
	 * @param fileId the id of the file.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void deleteFile(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		delete(fileId, false, cancelToken);
	}

	/**
	 * Deletes the given folder.
	 * @param folderId the id of the folder.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void deleteFolder(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		delete(folderId, true, cancelToken);
	}

	/**
	 * Deletes the given entity.
	 * @param id the id of the entity.
	 * @param isFolder flag to mark folder.
	 * @param cancelToken a token for cancellation.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	private void delete(String id, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		HttpUrl2 url = diskUrl().addPathSegment("resources").addQueryParameter("path", id);
		HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
		getAuthenticator().authorize(request);

		HttpResponse response = execute(request, cancelToken);
		checkDeleteResponse(response, isFolder);
	}

	/**
	 * Checks the delete response.
	 * @param response the response.
	 * @param isFolder flag to mark folder.
	 * @throws StorageException
	 */
	private void checkDeleteResponse(HttpResponse response, boolean isFolder) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			String errorText = isFolder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), errorText);
		}
		checkResponse(response);
	}

	/**
	 * Changes the permissions of the given file.
	 * @param fileId the id of the file.
	 * @param permissions the permissions.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public void setCapabilities(String fileId, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
		/**
		 * unsupported feature
		 */
		throw new RuntimeException();
	}

	/**
	 * Gets the permissions of the given file.
	 * @param fileId the id of the file.
	 * @return the permissions.
	 */
	@Override
	public EnumSet<Permission> getCapabilities(String fileId) {
		return EnumSet.of(Permission.None);
	}

	/**
	 * Creates a folder.
	 * @param parentId the id of the parent.
	 * @param folderName the name of the folder.
	 * @param cancelToken a token for cancellation.
	 * @return the id of the folder.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public String createFolder(String parentId, String folderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		String filePathDisk = parentId + (parentId.endsWith("/") ? "" : "/") + folderName;

		HttpUrl2 url = diskUrl().addPathSegment("resources").addQueryParameter("path", filePathDisk);
		HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
		getAuthenticator().authorize(request);

		HttpResponse response = execute(request, cancelToken);
		checkCreateFolderResponse(response);
		return filePathDisk;
	}

	/**
	 * Creates a file. Not supported; always throws.
	 * @param parentId the id of the parent.
	 * @param fileName the name of the file.
	 * @param cancelToken a token for cancellation.
	 * @return never returns normally.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public String createFile(String parentId, String fileName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		throw new RuntimeException();
	}

	/**
	 * Checks the create folder response.
	 * @param response the response.
	 * @throws StorageException
	 */
	private void checkCreateFolderResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode() == HttpStatus.Conflict) {
			throw new StorageConflictException(response.getStatusCode(), readErrorDescription(response), "MSG_FolderToCreateAlreadyExists");
		}
		checkResponse(response);
	}

	/**
	 * Gets the child files of the given folder, loading them page by page.
	 * @param folderId the id of the root folder.
	 * @param cancelToken a token for cancellation.
	 * @return a list of the child files.
	 */
	@Override
	public Observable<List<StorageItem>> listFiles(String folderId, CancelToken cancelToken) {
		return Observable.create(emitter -> {
			try {
				boolean hasMore = true;
				int offset = 0;
				List<ResourceItem> resourceItems = new ArrayList<>();
				List<StorageItem> items = new ArrayList<>();
				while (hasMore) {
					HttpUrl2 url = diskUrl().addPathSegment("resources").addQueryParameter("offset", String.valueOf(offset)).addQueryParameter("limit", "100").addQueryParameter("path", folderId);
					HttpRequest request = new HttpRequest(HttpMethod.GET, url);
					getAuthenticator().authorize(request);

					HttpResponse response = execute(request, cancelToken);
					checkFolderResponse(response);
					String responseContent = ((ResponseBody) response.getBody()).getContent();
					ResourceResponse resourceResponse = JsonMapper.JsonSerializer.read(responseContent, ResourceResponse.class);

					int total = resourceResponse.getEmbedded().getTotal();
					offset = Math.min(total, offset + 100);
					if (offset == total) {
						hasMore = false;
					}

					ResourceItem[] page = resourceResponse.getEmbedded().getItems();
					if (page != null) {
						resourceItems.addAll(Arrays.asList(page));
					}
				}
				for (ResourceItem resourceItem : resourceItems) {
					items.add(toItem(folderId, resourceItem));
				}
				emitter.onNext(items);
				emitter.onComplete();
			} catch (CancelledException ex) {
				// cancellation ends the stream without an error
				emitter.onComplete();
			} catch (Exception ex) {
				emitter.onError(ex);
			}
		});
	}

	/**
	 * Checks the folder response.
	 * @param response the response.
	 * @throws StorageException
	 */
	final void checkFolderResponse(HttpResponse response) throws StorageException {
		if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), "MSG_FolderNotFound");
		}
		checkResponse(response);
	}

	/**
	 * Gets the account info.
	 * @return the account info.
	 * @throws StorageException
	 * @throws NetworkException
	 * @throws CancelledException
	 */
	@Override
	public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
		try {
			HttpUrl2 url = diskUrl();
			HttpRequest request = new HttpRequest(HttpMethod.GET, url);
			getAuthenticator().authorize(request);

			HttpResponse response = execute(request, cancelToken);
			checkResponse(response);
			String responseContent = ((ResponseBody) response.getBody()).getContent();
			DiskInfo diskInfo = JsonMapper.JsonSerializer.read(responseContent, DiskInfo.class);

			url = userInfoUrl().addQueryParameter("format", "json");
			request = new HttpRequest(HttpMethod.GET, url);
			getAuthenticator().authorize(request);

			response = execute(request, cancelToken);
			checkResponse(response);
			responseContent = ((ResponseBody) response.getBody()).getContent();
			UserProfile profile = JsonMapper.JsonSerializer.read(responseContent, UserProfile.class);

			AccountInfo info = new AccountInfo();
			info.setId(profile.getId());
			info.setName(profile.getRealName());
			info.setTotalSpace(diskInfo.getTotalSpace());
			info.setUsedSpace(diskInfo.getUsedSpace());
			return info;
		} catch (JsonException ex) {
			throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
		}
	}

	/**
	 * Converts a resource item to a storage item.
	 * @param basePath the base path.
	 * @param resourceItem the resource item.
	 * @return the storage item.
	 */
	private StorageItem toItem(String basePath, ResourceItem resourceItem) {
		String id = resourceItem.getPath();
		String name = resourceItem.getName();
		boolean isFolder = resourceItem.getType().equals("dir");
		Date createdDate = parseDate(resourceItem.getCreated());
		Date modifiedDate = parseDate(resourceItem.getModified());

		if (isFolder) {
			return StorageItem.ofFolder(basePath, id, name).withCreated(createdDate).withModified(modifiedDate);
		} else {
			long size = resourceItem.getSize();
			return StorageItem.ofFile(basePath, id, name, size).withCreated(createdDate).withModified(modifiedDate);
		}
	}

	/**
	 * Parses the given date.
	 * @param dateString the date as {@link String}.
	 * @return the date.
	 */
	private Date parseDate(String dateString) {
		Date date = null;
		if (dateString != null) {
			try {
				synchronized (dateFormat) {
					date = dateFormat.parse(dateString);
				}
			} catch (Exception ex) {
				Logger.getInstance().log("yandex-storage-operator parse-date", ex);
			}
		}
		return date;
	}

	/**
	 * Checks whether the given response was successful.
	 * @param response the response.
	 * @throws StorageException
	 */
	private void checkResponse(HttpResponse response) throws StorageException {
		if (!response.getStatusCode().isSuccessful()) {
			String key = null;
			switch (response.getStatusCode()) {
				case BadRequest:
					key = "MSG_BadRequest";
					break;
				case Unauthorized:
					key = "MSG_Unauthorized";
					break;
				case Forbidden:
					key = "MSG_Forbidden";
					break;
				case NotFound:
					key = "MSG_NotFound";
					break;
				case Locked:
					key = "MSG_NoWritePermission";
					break;
				case Conflict:
					key = "MSG_Conflict";
					break;
				case TooManyRequests:
					key = "MSG_TooManyRequests";
					break;
				case ServiceUnavailable:
					key = "MSG_NoConnectionToProvider";
					break;
				case InsufficientStorage:
					key = "MSG_QuotaExceeded";
					break;
			}
			throw new StorageException(response.getStatusCode(), readErrorDescription(response), key);
		}
	}

	private String readErrorDescription(HttpResponse response) {
		try {
			ResponseBody body = (ResponseBody) response.getBody();
			ErrorResponse errorResponse = JsonMapper.JsonSerializer.read(body.getContent(), ErrorResponse.class);
			return errorResponse.getDescription();
		} catch (JsonException ex) {
			Logger.getInstance().log("yandex-storage-operator handle-general-error", ex);
			return null;
		}
	}

	// Runs a folder listing into the emitter of a ResourceListSubscriber subscription.
	static void emitListing(YandexStorageOperator owner, String path, CancelToken token, ObservableEmitter emitter) {
		owner.listFiles(path, token).subscribe(emitter::onNext, emitter::onError, emitter::onComplete);
	}
}
