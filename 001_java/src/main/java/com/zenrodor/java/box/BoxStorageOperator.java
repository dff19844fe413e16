package com.zenrodor.java.box;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.storage.providers.box.model.BoxError;
import com.zenrodor.java.storage.providers.box.model.BoxItem;
import com.zenrodor.java.storage.providers.box.model.BoxUser;
import com.zenrodor.java.storage.providers.box.model.ItemList;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * {@link StorageOperator} implementation for Box
 */
public class BoxStorageOperator extends StorageOperator {

    /**
     * Utility value to parse date
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Holds features which are supported by operator
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
            Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE,
            Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * Retrieves the Box REST api endpoint uri
     *
     * @return http uri object
     */
    static HttpUrl2 getApiUrl() {
        return HttpUrl2.of("https", "api.box.com")
                .addPathSegment("2.0");
    }

    /**
     * Retrieves the Box REST api endpoint file-upload uri
     *
     * @return http uri object
     */
    private static HttpUrl2 getUploadUrl() {
        return HttpUrl2.of("https", "upload.box.com")
                .addPathSegment("api").addPathSegment("2.0");
    }

    /**
     * Escapes a value for use inside a JSON string literal
     *
     * @param value raw value
     * @return escaped value, or {@code null} if the value is {@code null}
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Creates a new {@link BoxStorageOperator} instance
     *
     * @param authenticator data object holding the authentication data
     */
    @JsonCreator
    public BoxStorageOperator(@JsonProperty("authenticator") BoxAuthenticator authenticator) {
        super(authenticator);
    }

    /**
     * Gets root item identifier
     *
     * @return root item identifier
     */
    @Override
    public String getRootId() {
        return "0";
    }

    /**
     * Gets root item name
     *
     * @return root item name
     */
    @Override
    public String getRootName() {
        return "Box";
    }

    /**
     * Indicates if {@link BoxStorageOperator} supports a requested feature
     *
     * @param capability requested feature
     * @return {@code true} if feature is supported, otherwise {@code false}
     */
    @Override
    public boolean supports(Capability capability) {
        return this.supportedFeatures.contains(capability);
    }

    /**
     * Uploads a new file to the Box storage
     *
     * @param parentId          parent item identifier or folder, where the file will be uploaded
     * @param source            source path, where the file, which should be uploaded, is located
     * @param progressUpdater   progress updater used to stream updates of the progress
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return new item instance with filled data (at least id, name and type)
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public StorageItem uploadFile(String parentId, String source, ProgressListener<Long> progressUpdater,
            CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        return uploadFile(false, null, parentId, source, progressUpdater, cancellationToken);
    }

    /**
     * Uploads a new version of an existing file to the Box storage
     *
     * @param id                item identifier or folder, where the upload is triggered
     * @param parentId          parent item identifier of the file, where the new version will be uploaded
     * @param source            source path, which should be uploaded
     * @param progressUpdater   progress updater used to stream updates of the progress
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return item instance which represents the meta-data of the uploaded/updated item
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public StorageItem updateFile(String id, String parentId, String source,
            ProgressListener<Long> progressUpdater, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        if (id == null) {
            // for upload of new versions using the item identifier is mandatory
            throw new IllegalArgumentException();
        }
        return uploadFile(true, id, parentId, source, progressUpdater, cancellationToken);
    }

    /**
     * Uploads a new file or new version of an existing file to the Box storage
     *
     * @param version           indicates if a new file or a new version of an existing file should be uploaded
     * @param id                item identifier or folder, where the upload is triggered
     * @param parentId          parent item identifier of the file, where the new version will be uploaded
     * @param source            source path, which should be uploaded
     * @param progressUpdater   progress updater used to stream updates of the progress
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return item instance which represents the meta-data of the uploaded/updated item
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    private StorageItem uploadFile(boolean version, String id, String parentId, String source,
            ProgressListener<Long> progressUpdater, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        try {
            // collect meta-data which will be used by the upload request
            LocalFile sourceFile = LocalFile.fromPath(source);
            String sourceName = sourceFile.getName();
            HttpUrl2 apiUrl;
            if (version) {
                apiUrl = getUploadUrl().addPathSegment("files").addPathSegment(id).addPathSegment("content");
            } else {
                apiUrl = getUploadUrl().addPathSegment("files").addPathSegment("content");
            }
            UploadRequest request = new UploadRequest(HttpMethod.POST, apiUrl, progressUpdater);
            getAuthenticator().authenticate(request);

            // collect request body which will be used by the upload request
            ResponseBody parentLocatorBody = new ResponseBody("text/plain; charset=UTF-8", parentId);

            FileContent contentBody = new FileContent("application/octet-stream", source, sourceName);

            Date fileLastModifiedDate = new Date(sourceFile.lastModified());
            String convertedLastModifiedDate;
            synchronized (dateFormat) {
                convertedLastModifiedDate = dateFormat.format(fileLastModifiedDate);
            }

            String attributesJson = String.format("{\"name\":\"%s\", \"parent\":{\"id\":\"%s\"}, \"content_modified_at\" : \"%s\"}", escapeJson(sourceName), parentId, convertedLastModifiedDate);
            ResponseBody attributesBody = new ResponseBody("application/json; charset=UTF-8", attributesJson);

            MultipartContent postBody = new MultipartContent("multipart/mixed; boundary=\"bc_boundary\"");
            postBody.addPart("parent_id", parentLocatorBody);
            postBody.addPart("filename", contentBody);
            postBody.addPart("attributes", attributesBody);
            request.setContent(postBody);

            // send request
            HttpResponse response = execute(request, cancellationToken);

            // deserialize response and create item from response content
            checkUploadResponse(response);
            String json = (((ResponseBody) response.getContent()).getText());
            ItemList result = JsonMapper.INSTANCE.read(json, ItemList.class);

            return toStorageItem(result.getEntries()[0], parentId);
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response which should be checked
     * @throws StorageException an exception with concrete error description
     */
    private void checkUploadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), "MSG_FileToUploadAlreadyExists");
        }
        checkResponse(response);
    }

    /**
     * Downloads a file from the Box storage
     *
     * @param source            item which should be downloaded
     * @param progressUpdater   progress updater used to stream updates of the progress
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return path to downloaded file in local filesystem
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public String downloadFile(StorageItem source, ProgressListener<Long> progressUpdater,
                             CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // collect meta-data which will be used by the download request
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("files").addPathSegment(source.getId()).addPathSegment("content");

        // collect target path
        String sourceName = getDownloadPath(source);
        DownloadRequest request = new DownloadRequest(apiUrl, sourceName, progressUpdater);
        getAuthenticator().authenticate(request);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // check response and return download path
        checkDownloadResponse(response);
        return sourceName;
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response to check
     * @throws StorageException an exception with a concrete error description
     */
    private void checkDownloadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), "MSG_FileToDownloadNotFound");
        }
        checkResponse(response);
    }

    /**
     * Checks if a file exists on the Box storage
     *
     * @param id                file identifier to check
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return {@code true} if file exists, otherwise {@code false}
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public boolean fileExists(String id, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("files").addPathSegment(id)
                // set fields which should be fetched
                .addQueryParameter("fields", "name");

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.GET, apiUrl);
        getAuthenticator().authenticate(request);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // checks if item was not found and interpret the response
        if (response.getStatusCode() == HttpStatus.NotFound) {
            return false;
        }
        checkResponse(response);
        return true;
    }

    /**
     * Checks if a folder exists on the Box storage
     *
     * @param id                item identifier to check
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return {@code true} if file exists, otherwise {@code false}
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public boolean folderExists(String id, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("folders").addPathSegment(id)
                // set fields which should be fetched
                .addQueryParameter("fields", "name");

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.GET, apiUrl);
        getAuthenticator().authenticate(request);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // checks if item was not found and interpret the response
        if (response.getStatusCode() == HttpStatus.NotFound) {
            return false;
        }
        checkResponse(response);
        return true;
    }

    /**
     * Copies an existing file into another folder on the Box storage
     *
     * @param sourceId          identifier of the source item
     * @param sourceParentId    identifier of the source parent item (or folder)
     * @param targetParentId    identifier of the target parent item (or folder)
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void copyFile(String sourceParentId, String targetParentId, String sourceId, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("files").addPathSegment(sourceId).addPathSegment("copy");

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.POST, apiUrl);
        getAuthenticator().authenticate(request);

        // set destination for copy
        ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"parent\": {\"id\" : " + targetParentId + "}}");
        request.setContent(postBody);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkCopyResponse(response, false);
    }

    /**
     * Copies an existing folder into another folder on the Box storage
     *
     * @param sourceId          identifier of the source item
     * @param sourceParentId    identifier of the source parent item (or folder)
     * @param targetParentId    identifier of the target parent item (or folder)
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void copyFolder(String sourceParentId, String targetParentId, String sourceId, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("folders").addPathSegment(sourceId).addPathSegment("copy");

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.POST, apiUrl);
        getAuthenticator().authenticate(request);

        // set destination for copy
        ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"parent\": {\"id\" : " + targetParentId + "}}");
        request.setContent(postBody);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkCopyResponse(response, true);
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response to check
     * @param isFolder if true then method was called by copy folder
     * @throws StorageException an exception with a concrete error description
     */
    private void checkCopyResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.BadRequest) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_InvalidCopyFolderTarget" : "MSG_InvalidCopyFileTarget");
        }
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists");
        }
        checkResponse(response);
    }

    /**
     * Moves an existing file into another folder on the Box storage
     *
     * @param sourceId          identifier of the source item
     * @param sourceParentId    identifier of the source parent item (or folder)
     * @param targetParentId    identifier of the target parent item (or folder)
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void moveFile(String sourceParentId, String targetParentId, String sourceId, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("files").addPathSegment(sourceId);

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.PUT, apiUrl);
        getAuthenticator().authenticate(request);

        // set destination for move
        ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"parent\": {\"id\" : " + targetParentId + "}}");
        request.setContent(postBody);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkMoveResponse(response, false);
    }

    /**
     * Moves an existing folder into another folder on the Box storage
     *
     * @param sourceId          identifier of the source item
     * @param sourceParentId    identifier of the source parent item (or folder)
     * @param targetParentId    identifier of the target parent item (or folder)
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void moveFolder(String sourceParentId, String targetParentId, String sourceId, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("folders").addPathSegment(sourceId);

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.PUT, apiUrl);
        getAuthenticator().authenticate(request);

        // set destination for move
        ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"parent\": {\"id\" : " + targetParentId + "}}");
        request.setContent(postBody);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkMoveResponse(response, true);
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response to check
     * @param isFolder if true then method was called by move folder
     * @throws StorageException an exception with a concrete error description
     */
    private void checkMoveResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.BadRequest) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_InvalidMoveFolderTarget" : "MSG_InvalidMoveFileTarget");
        }
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists");
        }
        checkResponse(response);
    }

    /**
     * Renames an existing file on the Box storage
     *
     * @param id                item identifier
     * @param name              the new name
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void renameFile(String id, String name, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("files").addPathSegment(id);

        // create request and post body
        HttpRequest request = new HttpRequest(HttpMethod.PUT, apiUrl);
        getAuthenticator().authenticate(request);

        // set the new name
        ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"name\":\"" + escapeJson(name) + "\"}");
        request.setContent(postBody);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkRenameResponse(response, false);
    }

    /**
     * Renames an existing folder on the Box storage
     *
     * @param id                item identifier
     * @param name              the new name
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void renameFolder(String id, String name, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("folders").addPathSegment(id);

        // create request and post body
        HttpRequest request = new HttpRequest(HttpMethod.PUT, apiUrl);
        getAuthenticator().authenticate(request);

        // set the new name
        ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"name\":\"" + escapeJson(name) + "\"}");
        request.setContent(postBody);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkRenameResponse(response, true);
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response to check
     * @param isFolder if true then method was called by rename folder
     * @throws StorageException an exception with a concrete error description
     */
    private void checkRenameResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound");
        }
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists");
        }
        checkResponse(response);
    }

    /**
     * Deletes an existing file on the Box storage
     *
     * @param id                item identifier which should be deleted
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void deleteFile(String id, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("files").addPathSegment(id);

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, apiUrl);
        getAuthenticator().authenticate(request);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkDeleteResponse(response, false);
    }

    /**
     * Deletes an existing folder on the Box storage
     *
     * @param id                item identifier which should be deleted
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void deleteFolder(String id, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // create the request url
        HttpUrl2 apiUrl = getApiUrl().addPathSegment("folders").addPathSegment(id).addQueryParameter("recursive", "true");

        // create request
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, apiUrl);
        getAuthenticator().authenticate(request);

        // send request
        HttpResponse response = execute(request, cancellationToken);

        // interpret the response
        checkDeleteResponse(response, true);
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response to check
     * @param isFolder if true then method was called by delete folder
     * @throws StorageException an exception with a concrete error description
     */
    private void checkDeleteResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), isFolder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound");
        }
        checkResponse(response);
    }

    /**
     * Sets item-permissions on the Box storage
     *
     * @param id                item identifier which should be modified
     * @param permissions       set of new permissions
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public void setCapabilities(String id, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        // Setting permissions is not supported by this operator
        throw new RuntimeException();
    }

    /**
     * Gets the actual item-permissions defined on the Box storage
     *
     * @param id item identifier
     * @return current item permissions set
     */
    @Override
    public EnumSet<Permission> getCapabilities(String id) {
        // default permission is None
        return EnumSet.of(Permission.None);
    }

    /**
     * Creates a new folder in the Box storage
     *
     * @param parentId          parent folder in which the new folder should be added
     * @param name              name of the folder to create
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return item identifier of the created folder
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public String createFolder(String parentId, String name, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        try {
            // create the request url
            HttpUrl2 apiUrl = getApiUrl().addPathSegment("folders");

            // create request and post body
            HttpRequest request = new HttpRequest(HttpMethod.POST, apiUrl);
            getAuthenticator().authenticate(request);

            // set name and parent of the new folder
            ResponseBody postBody = new ResponseBody("application/json; charset=UTF-8", "{\"name\":\"" + escapeJson(name) + "\", \"parent\": {\"id\": \"" + parentId + "\"}}");
            request.setContent(postBody);

            // send request
            HttpResponse response = execute(request, cancellationToken);

            // interpret the response
            checkCreateFolderResponse(response);
            String json = ((ResponseBody) response.getContent()).getText();

            // deserialize the response and return the id of the created folder
            BoxItem folder = JsonMapper.INSTANCE.read(json, BoxItem.class);
            return folder.getId();
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Would create an empty file; not supported by this operator
     *
     * @param parentId          identifier of the folder to create the file in
     * @param name              name of the new file
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return never returns
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public String createFile(String parentId, String name, CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        // creating empty files is not supported by this operator
        throw new RuntimeException();
    }

    /**
     * Check response and throws exceptions based on the reason of the error
     *
     * @param response response to check
     * @throws StorageException an exception with a concrete error description
     */
    private void checkCreateFolderResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), "MSG_FolderToCreateAlreadyExists");
        }
        checkResponse(response);
    }

    /**
     * Lists a the items defined by the folder on the Box storage
     *
     * @param folder            folder to list
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return observable which emits the retrieved items
     */
    @Override
    public Observable<List<StorageItem>> listFiles(String folder, CancelToken cancellationToken) {
        return Observable.create(ListFilesSubscriber.create(this, folder, cancellationToken));
    }

    /**
     * Check response and throws exceptions based on the reason of theh error
     *
     * @param response response to check
     * @throws StorageException an exception with concrete error description
     */
    final void checkFolderResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), "MSG_FolderNotFound");
        }
        checkResponse(response);
    }

    /**
     * Gets access information for the current storage account
     *
     * @param cancellationToken token which is used to indicate asynchronous task cancellation state
     * @return access information
     * @throws StorageException       if there is an error at the storage level
     * @throws NetworkException       if there is an error at the network level
     * @throws CancelledException     if cancellation of the asynchronous operation was triggered
     */
    @Override
    public AccountInfo getClient(CancelToken cancellationToken) throws StorageException, NetworkException, CancelledException {
        try {
            // create the request url
            HttpUrl2 apiUrl = getApiUrl().addPathSegment("users").addPathSegment("me");

            // create request
            HttpRequest request = new HttpRequest(HttpMethod.GET, apiUrl);
            getAuthenticator().authenticate(request);

            // send request
            HttpResponse response = execute(request, cancellationToken);

            // deserialize the response and return
            checkResponse(response);
            String json = ((ResponseBody) response.getContent()).getText();
            BoxUser result = JsonMapper.INSTANCE.read(json, BoxUser.class);
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(result.getId());
            accountInfo.setName(result.getName());
            accountInfo.setTotalSpace(result.getSpaceAmount());
            accountInfo.setUsedSpace(result.getSpaceUsed());
            Logger.getInstance().debug("box-storage-operator get-account-info", accountInfo.toString());
            return accountInfo;
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Converts {@link BoxItem} to the internal representation {@link StorageItem}
     *
     * @param folder           provider specific item
     * @param parentIdentifier item's parent item identifier
     * @return general storage item representation
     */
    StorageItem toStorageItem(BoxItem folder, String parentIdentifier) {
        boolean isFolder = folder.getType().equals("folder");

        Date createdAt, modifiedAt;
        // dates for folder and file are in different object fields
        if (isFolder) {
            createdAt = parseDate(folder.getCreatedAt());
        } else {
            createdAt = parseDate(folder.getContentCreatedAt());
        }

        if (isFolder) {
            modifiedAt = parseDate(folder.getModifiedAt());
        } else {
            modifiedAt = parseDate(folder.getContentModifiedAt());
        }

        if (isFolder) {
            return StorageItem.folder(parentIdentifier, folder.getId(), folder.getName())
                    .withCreatedAt(createdAt)
                    .withModifiedAt(modifiedAt);
        } else {
            return StorageItem.file(parentIdentifier, folder.getId(), folder.getName(), folder.getSize())
                    .withCreatedAt(createdAt)
                    .withModifiedAt(modifiedAt);
        }
    }

    /**
     * Converts date string (in Box specific format) to {@link Date} instance
     *
     * @param rawDate date string which should be converted to {@link Date} instance
     * @return {@link Date} instance or {@code null} if parsing failed
     */
    private Date parseDate(String rawDate) {
        Date date = null;

        // check if date is available
        if (rawDate != null) {
            try {
                int zoneStart = Math.max(rawDate.lastIndexOf("-"), rawDate.lastIndexOf("+"));
                String timeZone = rawDate.substring(zoneStart);
                timeZone = timeZone.replace(":", "");
                rawDate = rawDate.substring(0, zoneStart) + timeZone;
                synchronized (dateFormat) {
                    date = dateFormat.parse(rawDate);
                }
            } catch (Exception e) {
                Logger.getInstance().error("box-storage-operator parse-date", e);
            }
        }

        return date;
    }

    /**
     * General exception handler for box responses
     *
     * @param response box response which should be checked for an error
     * @throws StorageException a prepared exception for the error
     */
    private void checkResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            // check for error message
            String message = null;
            String scopedMessage = null;
            String additionalInfo = null;
            try {
                ResponseBody errorBody = (ResponseBody) response.getContent();
                BoxError error = JsonMapper.INSTANCE.read(errorBody.getText(), BoxError.class);
                scopedMessage = error.getCode();
                if (error.getMessage() != null) {
                    additionalInfo = error.getMessage();
                } else {
                    additionalInfo = error.getDescription();
                }
            } catch (JsonException e) {
                Logger.getInstance().error("box-storage-operator handle-general-error", e);
            }

            // prepare error message for known error identifiers
            switch (response.getStatusCode()) {
                case BadRequest:
                    message = "MSG_BadRequest";

                    // check for scoped bad request error messages
                    if ("item_name_invalid".equals(scopedMessage) || "item_name_too_long".equals(scopedMessage)) {
                        message = "MSG_IllegalItemName";
                    }
                    break;
                case Unauthorized:
                    message = "MSG_Unauthorized";
                    break;
                case Forbidden:
                    message = "MSG_Forbidden";
                    break;
                case NotFound:
                    message = "MSG_NotFound";
                    break;
                case Conflict:
                    message = "MSG_Conflict";
                    break;
                case TooManyRequests:
                    message = "MSG_TooManyRequests";
                    break;
                case InternalServerError:
                case ServiceUnavailable:
                    message = "MSG_NoConnectionToProvider";
                    break;
                default:
                    break;
            }
            // throw the prepared exception (message stays null for unknown status codes)
            throw new StorageException(response.getStatusCode(), additionalInfo, message);
        }
    }

    /**
     * Retrieves error message from the response (server response body)
     *
     * @param response server response
     * @return server error message or {@code null} if parsing failed
     */
    private String getErrorMessage(HttpResponse response) {
        try {
            ResponseBody errorBody = (ResponseBody) response.getContent();
            BoxError error = JsonMapper.INSTANCE.read(errorBody.getText(), BoxError.class);
            if (error.getMessage() != null) {
                return error.getMessage();
            } else {
                return error.getDescription();
            }
        } catch (JsonException e) {
            Logger.getInstance().error("box-storage-operator handle-general-error", e);
            return null;
        }
    }

}
