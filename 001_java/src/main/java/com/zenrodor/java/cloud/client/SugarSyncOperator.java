/*
 * Implements a storage operator for the SugarSync REST API. In this API every file and folder id
 * is a full resource URL, and the code tells the two apart only by whether the id contains the
 * text "file" or "folder". Each operation parses such an id into a request, has the inherited
 * authenticator sign it, and sends it through execute with the caller's cancel token. Failed
 * statuses become StorageException message keys, either through checkResponse or through a
 * per-operation wrapper that first picks a more specific not-found key. Uploads, renames and moves
 * take two calls each: a read or metadata request whose result feeds a second request. Folder
 * listings are delivered as an RxJava Observable.
 */
package com.zenrodor.java.cloud.client;

import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.cloud.client.model.CollectionContents;
import com.zenrodor.java.cloud.client.model.CollectionEntry;
import com.zenrodor.java.cloud.client.model.FileDetails;
import com.zenrodor.java.cloud.client.model.FileEntry;
import com.zenrodor.java.cloud.client.model.FolderDetails;
import com.zenrodor.java.cloud.client.model.UserInfo;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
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
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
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
 * The operation methods share no mutable state beyond the fields set at construction, so each call
 * stands alone apart from the server-side effects of earlier calls.
 */
public class SugarSyncOperator extends StorageOperator {
    /**
     * The %s slot takes the user id, so the root id is that user's folders URL. Because the path
     * ends in "folders", the root id passes every contains("folder") check, for example in
     * createFolder and folderExists.
     */
    private static final String USER_FOLDERS_URL_FORMAT = "https://api.sugarsync.com/user/%s/folders";
    /**
     * A single parser is shared by every instance, and SimpleDateFormat keeps mutable state while
     * parsing, so parseDate synchronizes on it. The Z letter expects an RFC 822 style zone such as
     * -0800 after the milliseconds.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    @JsonProperty("userId")
    private String userId;

    /**
     * The root id is not serialized because the constructor derives it again from userId on every
     * deserialization.
     */
    @JsonIgnore
    private final String rootId;

    /**
     * supports answers from this set alone, so any capability not listed here is reported as
     * unsupported.
     */
    private EnumSet<Capability> features = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * Builds an https URL whose only path segment is "user"; getClient reads the account data from
     * it.
     */
    private static HttpUrl2 createUserUrl() {
        return HttpUrl2.create("https", "api.sugarsync.com").addPathSegment("user");
    }

    /**
     * Jackson calls this constructor with the stored authenticator and user id. The authenticator
     * goes to the superclass, and getAuthenticator returns it for signing every request below.
     */
    @JsonCreator
    public SugarSyncOperator(@JsonProperty("authenticator") SugarSyncAccount authenticator, @JsonProperty("userId") String userId) {
        super(authenticator);

        // init
        this.userId = userId;
        // The root id is computed once here and never changes afterwards, since the field is
        // final.
        this.rootId = String.format(USER_FOLDERS_URL_FORMAT, userId);
    }

    @Override
    public boolean supports(Capability capability) {
        return this.features.contains(capability);
    }

    @Override
    public String getRootId() {
        return this.rootId;
    }

    @Override
    public String getRootName() {
        return "SugarSync";
    }

    /**
     * Uploads in two requests. First a POST of an XML file description to the parent folder URL;
     * the server answers with a Location header naming the new file. Then uploadData PUTs the
     * bytes to that location. The returned item uses the Location value as its id and the local
     * file's length as its size, and the media type is always sent as application/octet-stream.
     */
    @Override
    public StorageItem uploadFile(String parentId, String localFilePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // get file and name
        LocalFile file = LocalFile.of(localFilePath);
        String fileName = file.getName();
        String mimeType = "application/octet-stream";

        // build metadata-xml request body
        String requestBodyString = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                        "<file><displayName>%s</displayName><mediaType>%s</mediaType>" +
                        "</file>", escapeXml(fileName), mimeType);
        // The ResponseBody type carries the outgoing XML here, tagged with an XML content type and
        // UTF-8.
        ResponseBody requestBody = new ResponseBody("application/xml; charset=UTF-8", requestBodyString);

        // create metadata object
        HttpRequest metadataRequest = new HttpRequest(HttpMethod.POST, HttpUrl2.parse(parentId));
        this.getAuthenticator().authenticate(metadataRequest);

        // send metadata request
        metadataRequest.setBody(requestBody);
        HttpResponse metadataResponse = execute(metadataRequest, cancelToken);
        // The check runs before the Location header is read, so a rejected metadata request throws
        // and no data upload is attempted.
        this.checkResponse(metadataResponse);

        // upload data
        String fileId = metadataResponse.getHeaders().get("Location");
        this.uploadData(fileId, localFilePath, progressListener, cancelToken);

        return StorageItem.of(parentId, fileId, fileName, file.length());
    }

    /**
     * Creates a new version of an existing file. It POSTs to previousRevisionId plus "/version",
     * then uploads the bytes to the Location the server returns. The returned item keeps
     * previousRevisionId as its id, and parentId only fills in the item's parent field. A null
     * previousRevisionId throws IllegalArgumentException before any request is sent.
     */
    @Override
    public StorageItem updateFile(String previousRevisionId, String parentId, String localFilePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (previousRevisionId == null) {
            throw new IllegalArgumentException();
        }

        // get file and name
        LocalFile localFile = LocalFile.of(localFilePath);

        // create metadata object
        HttpRequest request = new HttpRequest(HttpMethod.POST, HttpUrl2.parse(previousRevisionId).addPathSegment("version"));
        this.getAuthenticator().authenticate(request);

        // send metadata request
        HttpResponse metadataResponse = execute(request, cancelToken);
        this.checkResponse(metadataResponse);

        // upload data
        String fileId = metadataResponse.getHeaders().get("Location");
        this.uploadData(fileId, localFilePath, progressListener, cancelToken);

        return StorageItem.of(parentId, previousRevisionId, localFile.getName(), localFile.length());
    }

    /**
     * Sends the whole local file with PUT to fileId plus "/data", for example "<id>/data".
     * Progress is reported through the listener handed to UploadRequest. Both uploadFile and
     * updateFile call this only after their metadata step succeeded and gave the target id.
     */
    private void uploadData(String fileId, String localFilePath, ProgressListener<Long> onUploadProgress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        String fileMimeType = "application/octet-stream";
        FileContent fileContent = new FileContent(fileMimeType, localFilePath);

        // create data request
        UploadRequest request = new UploadRequest(HttpMethod.PUT, HttpUrl2.parse(fileId).addPathSegment("data"), onUploadProgress);
        this.getAuthenticator().authenticate(request);

        // upload file
        request.setBody(fileContent);
        HttpResponse response = execute(request, cancelToken);
        this.checkResponse(response);
    }

    /**
     * Downloads in two steps. It first reads the file details, because their fileData value is the
     * URL that serves the content. It then streams that URL into the local path chosen by the
     * inherited checkDownloadResponseTarget and returns that path. An id without "file" fails with
     * BadRequest before any request is sent.
     */
    @Override
    public String downloadFile(StorageItem source, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!source.getId().contains("file")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        // get file details
        FileDetails details = this.getFileInfo(source.getId(), cancelToken);

        // get the local file path
        String localFilePath = this.checkDownloadResponseTarget(source);

        // download file
        DownloadRequest request = new DownloadRequest(HttpUrl2.parse(details.getFileData()), localFilePath, progressListener);
        this.getAuthenticator().authenticate(request);
        HttpResponse response = execute(request, cancelToken);
        this.checkDownloadResponse(response);

        return localFilePath;
    }

    /**
     * A 404 on download gets its own message key; every other failure goes through the general
     * mapping in checkResponse.
     */
    private void checkDownloadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), null, "MSG_FileToDownloadNotFound");
        }
        this.checkResponse(response);
    }

    /**
     * An id without "file" counts as absent without a request. A 404 also counts as absent, any
     * other failure status throws through checkResponse, and success means the file exists.
     */
    @Override
    public boolean fileExists(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!fileId.contains("file")) {
            return false;
        }

        // create file info request
        HttpRequest fileInfoRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(fileId));
        this.getAuthenticator().authenticate(fileInfoRequest);

        // get file details
        HttpResponse fileInfoResponse = execute(fileInfoRequest, cancelToken);

        if (fileInfoResponse.getStatusCode() == HttpStatus.NotFound) {
            return false;
        }

        this.checkResponse(fileInfoResponse);
        return true;
    }

    /**
     * Same pattern as fileExists, keyed on "folder". The root id passes the text check, so a check
     * on the root goes to the server.
     */
    @Override
    public boolean folderExists(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!folderId.contains("folder")) {
            return false;
        }

        // create folder info request
        HttpRequest folderInfoRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(folderId));
        this.getAuthenticator().authenticate(folderInfoRequest);

        // get folder details
        HttpResponse folderInfoResponse = execute(folderInfoRequest, cancelToken);

        if (folderInfoResponse.getStatusCode() == HttpStatus.NotFound) {
            return false;
        }

        this.checkResponse(folderInfoResponse);
        return true;
    }

    /**
     * Reads the source's display name first so the copy keeps it. It then POSTs a fileCopy XML
     * element to the target folder, naming the source id in the source attribute. getFileInfo
     * throws BadRequest for ids without "file", and a 404 on the copy itself gives the
     * file-specific copy message.
     */
    @Override
    public void copyFile(String parentId, String newParentId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // get request file details
        FileDetails details = this.getFileInfo(fileId, cancelToken);

        // create copy request
        HttpRequest request = new HttpRequest(HttpMethod.POST, HttpUrl2.parse(newParentId));

        // build metadata-xml request body
        String requestBodyString = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                        "<fileCopy source=\"%s\">" +
                        "<displayName>%s</displayName>" +
                        "</fileCopy>", escapeXml(fileId), escapeXml(details.getDisplayName()));
        ResponseBody requestBody = new ResponseBody("application/xml; charset=UTF-8", requestBodyString);
        request.setBody(requestBody);
        this.getAuthenticator().authenticate(request);

        // send request
        HttpResponse response = execute(request, cancelToken);
        this.checkCopyResponse(response, false);
    }

    /**
     * Copies a folder tree depth first. It creates a folder with the same display name under
     * newParentId, lists the source folder's contents, then copies each subfolder recursively and
     * each file into the new folder. Steps run one after another, so a failure partway stops the
     * walk and leaves the folders and files already created in place. Unparseable listing JSON
     * becomes ExpectationFailed.
     */
    @Override
    public void copyFolder(String parentId, String newParentId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            // create new folder
            String folderName = this.getFolderInfo(folderId, cancelToken).getDisplayName();
            // The Location of the new folder becomes the target parent for every child copied
            // below, so nesting is rebuilt level by level.
            String url = this.createFolder(newParentId, folderName, cancelToken);

            // create file list request
            HttpRequest folderListRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(folderId).addPathSegment("contents"));
            this.getAuthenticator().authenticate(folderListRequest);

            // send get list request
            HttpResponse response = execute(folderListRequest, cancelToken);
            // Passing true makes a 404 on the listing report the folder-specific copy message.
            this.checkCopyResponse(response, true);

            // get response
            String fileListContent = ((ResponseBody) response.getBody()).string();

            // parse the folder items
            CollectionContents contents = JsonMapper.MAPPER.read(fileListContent, CollectionContents.class);

            // A folder with no subfolders or no files can yield null lists, so each one is checked
            // before it is iterated.
            if (contents.getCollectionFolders() != null) {
                // copy all folders
                for (CollectionEntry folder : contents.getCollectionFolders()) {
                    // Each nested level adds one recursive call, so the recursion depth equals the
                    // nesting depth of the source tree.
                    this.copyFolder(parentId, url, folder.getRef(), cancelToken);
                }
            }

            if (contents.getCollectionFiles() != null) {
                // copy all files
                for (FileEntry file : contents.getCollectionFiles()) {
                    this.copyFile(parentId, url, file.getRef(), cancelToken);
                }
            }
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Turns a 404 into a folder or file copy message chosen by the flag; every other status goes
     * through checkResponse.
     */
    private void checkCopyResponse(HttpResponse response, boolean isFolderResponse) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String message = isFolderResponse ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
            throw new StorageException(response.getStatusCode(), null, message);
        }
        this.checkResponse(response);
    }

    /**
     * Moves by rewriting metadata. It reads the file's details, sets the parent to the new folder,
     * and PUTs the whole serialized details object back to the file's own URL. Both ids are
     * checked by text first, so a bad id fails with BadRequest before any network call.
     */
    @Override
    public void moveFile(String parentId, String newParentId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!fileId.contains("file")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        } else if (!newParentId.contains("folder")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        // JsonException can come from reading the details or from writing them back, and both
        // become ExpectationFailed.
        try {
            // get request file details
            FileDetails details = this.getFileInfo(fileId, cancelToken);

            // set new parent id
            details.setParent(newParentId);

            // create update request
            HttpRequest request = new HttpRequest(HttpMethod.PUT, HttpUrl2.parse(fileId));
            request.setBody(new ResponseBody("application/xml; charset=UTF-8", JsonMapper.MAPPER.write(details)));
            this.getAuthenticator().authenticate(request);

            // send request
            HttpResponse response = execute(request, cancelToken);
            this.checkMoveResponse(response, false);
        } catch (JsonException ex) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Works like moveFile for folders. Both ids must contain "folder", and a folder moved into
     * itself fails with Conflict before any request is sent. That test compares the two id
     * strings, so moving X into X is caught this way.
     */
    @Override
    public void moveFolder(String parentId, String newParentId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!folderId.contains("folder") | !newParentId.contains("folder")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        } else if (folderId.equals(newParentId)) {
            throw new StorageException(HttpStatus.Conflict, null, "MSG_InvalidMoveFolderTarget");
        }

        try {
            // get request folder details
            FolderDetails details = this.getFolderInfo(folderId, cancelToken);

            // set new parent id
            details.setParent(newParentId);

            // create update request
            HttpRequest request = new HttpRequest(HttpMethod.PUT, HttpUrl2.parse(folderId));
            request.setBody(new ResponseBody("application/xml; charset=UTF-8", JsonMapper.MAPPER.write(details)));
            this.getAuthenticator().authenticate(request);

            // send request
            HttpResponse response = execute(request, cancelToken);
            this.checkMoveResponse(response, true);
        } catch (JsonException ex) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Turns a 404 into a folder or file move message chosen by the flag; every other status goes
     * through checkResponse.
     */
    private void checkMoveResponse(HttpResponse response, boolean isFolderResponse) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String message = isFolderResponse ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
            throw new StorageException(response.getStatusCode(), null, message);
        }
        this.checkResponse(response);
    }

    /**
     * Renames by reading the file's details, replacing the display name, and PUTting the
     * serialized details back to the same URL. A 404 on the update gives the file-specific rename
     * message.
     */
    @Override
    public void renameFile(String fileId, String newFileName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!fileId.contains("file")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        try {
            // get request file details
            FileDetails details = this.getFileInfo(fileId, cancelToken);

            // set new name
            details.setDisplayName(newFileName);

            // create update request
            HttpRequest request = new HttpRequest(HttpMethod.PUT, HttpUrl2.parse(fileId));
            request.setBody(new ResponseBody("application/xml; charset=UTF-8", JsonMapper.MAPPER.write(details)));
            this.getAuthenticator().authenticate(request);

            // send request
            HttpResponse response = execute(request, cancelToken);
            this.checkRenameResponse(response, false);
        } catch (JsonException ex) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Same read, modify and write sequence as renameFile, on folder details.
     */
    @Override
    public void renameFolder(String folderId, String newFolderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!folderId.contains("folder")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        try {
            FolderDetails details = this.getFolderInfo(folderId, cancelToken);
            details.setDisplayName(newFolderName);

            HttpRequest request = new HttpRequest(HttpMethod.PUT, HttpUrl2.parse(folderId));
            request.setBody(new ResponseBody("application/xml; charset=UTF-8", JsonMapper.MAPPER.write(details)));
            this.getAuthenticator().authenticate(request);

            // send request
            HttpResponse response = execute(request, cancelToken);
            this.checkRenameResponse(response, true);
        } catch (JsonException ex) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Turns a 404 into a folder or file rename message chosen by the flag; every other status goes
     * through checkResponse.
     */
    private void checkRenameResponse(HttpResponse response, boolean isFolderResponse) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String message = isFolderResponse ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
            throw new StorageException(response.getStatusCode(), null, message);
        }

        this.checkResponse(response);
    }

    /**
     * Sends a single DELETE to the file's URL after the text check; there is no lookup first.
     */
    @Override
    public void deleteFile(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!fileId.contains("file")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        HttpRequest request = new HttpRequest(HttpMethod.DELETE, HttpUrl2.parse(fileId));
        this.getAuthenticator().authenticate(request);

        HttpResponse response = execute(request, cancelToken);
        this.checkDeleteResponse(response, false);
    }

    /**
     * Sends a single DELETE to the folder's URL; whether its contents go with it is left to the
     * server.
     */
    @Override
    public void deleteFolder(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        if (!folderId.contains("folder")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        HttpRequest request = new HttpRequest(HttpMethod.DELETE, HttpUrl2.parse(folderId));
        this.getAuthenticator().authenticate(request);

        HttpResponse response = execute(request, cancelToken);
        this.checkDeleteResponse(response, true);
    }

    /**
     * Turns a 404 into a folder or file delete message chosen by the flag; every other status goes
     * through checkResponse.
     */
    private void checkDeleteResponse(HttpResponse response, boolean isFolderResponse) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String message = isFolderResponse ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
            throw new StorageException(response.getStatusCode(), null, message);
        }
        this.checkResponse(response);
    }

    /**
     * Always throws, whatever the id or permissions passed in.
     */
    @Override
    public void setCapabilities(String fileOrFolderId, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException(); // not supported
    }

    /**
     * Returns a set holding only Permission.None for every id, without any request.
     */
    @Override
    public EnumSet<Permission> getCapabilities(String fileOrFolderId) {
        return EnumSet.of(Permission.None); // not supported
    }

    /**
     * Creates a folder by POSTing a folder XML element to the parent URL and returns the server's
     * Location header, which is the new folder's id. The root id is accepted as a parent because
     * its path ends in "folders".
     */
    @Override
    public String createFolder(String parentId, String folderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // parent id can only be a folder id
        if (!parentId.contains("folder")) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }

        HttpRequest request = new HttpRequest(HttpMethod.POST, HttpUrl2.parse(parentId));

        // build folder-xml request body
        String requestBodyString = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                        "<folder>" +
                        "<displayName>%s</displayName>" +
                        "</folder>", escapeXml(folderName));
        ResponseBody requestBody = new ResponseBody("application/xml; charset=UTF-8", requestBodyString);
        request.setBody(requestBody);
        this.getAuthenticator().authenticate(request);

        HttpResponse response = execute(request, cancelToken);
        this.checkResponse(response);

        // parse url from headers
        return response.getHeaders().get("Location");
    }

    /**
     * Always throws, so file creation here goes only through uploadFile.
     */
    @Override
    public String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * The request is sent only when the Observable is subscribed, and again on each new
     * subscription. A successful listing emits exactly one list, folders first and then files, and
     * then completes. Any failure, including cancellation, arrives through onError instead.
     */
    @Override
    public Observable<List<StorageItem>> listFiles(String parentId, CancelToken cancelToken) {
        return Observable.create(emitter -> {
            try {
                // create folder contents request
                HttpRequest contentsRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(parentId).addPathSegment("contents"));
                this.getAuthenticator().authenticate(contentsRequest);

                // send request
                HttpResponse response = execute(contentsRequest, cancelToken);
                // A 404 here reports the folder-not-found message instead of the generic not-found
                // message.
                this.checkFolderResponse(response);

                // parse the folder items
                String contentsString = ((ResponseBody) response.getBody()).string();
                CollectionContents contents = JsonMapper.MAPPER.read(contentsString, CollectionContents.class);

                List<StorageItem> items = new ArrayList<>();

                if (contents.getCollectionFolders() != null) {
                    for (CollectionEntry folder : contents.getCollectionFolders()) {
                        items.add(StorageItem.ofFolder(parentId, folder.getRef(), folder.getDisplayName()));
                    }
                }

                if (contents.getCollectionFiles() != null) {
                    for (FileEntry file : contents.getCollectionFiles()) {
                        // Cancellation is checked once per file entry, so a long file list can
                        // stop partway; the folder loop has no such check.
                        cancelToken.throwIfCancelled();
                        // The date is null when the entry has no timestamp or it does not match
                        // DATE_FORMAT, and the item is built with that null.
                        Date lastModified = this.parseDate(file.getLastModified());
                        items.add(StorageItem.of(parentId, file.getRef(), file.getDisplayName(), file.getSize()).withLastModified(lastModified));
                    }
                }

                emitter.onNext(items);
                emitter.onComplete();
            } catch (CancelledException ex) {
                // a cancelled listing ends with the cancellation as its error
                emitter.onError(ex);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }

    /**
     * Package-private and final; listFiles uses it to map a 404 to a folder-specific message
     * before the general mapping.
     */
    final void checkFolderResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), null, "MSG_FolderNotFound");
        }
        this.checkResponse(response);
    }

    /**
     * Reads the user resource and copies the username into the name, the nickname into the id, and
     * the quota limit and usage. The result is logged before it is returned, and unparseable JSON
     * becomes ExpectationFailed.
     */
    @Override
    public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            // create user info request
            HttpRequest userInfoRequest = new HttpRequest(HttpMethod.GET, createUserUrl());
            this.getAuthenticator().authenticate(userInfoRequest);

            // get user info
            HttpResponse response = execute(userInfoRequest, cancelToken);
            this.checkResponse(response);

            // get response
            String userInfoContent = ((ResponseBody) response.getBody()).string();

            // parse the user info
            UserInfo info = JsonMapper.MAPPER.read(userInfoContent, UserInfo.class);

            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setName(info.getUsername());
            accountInfo.setId(info.getNickname());
            accountInfo.setQuotaLimit(info.getQuota().getLimit());
            accountInfo.setQuotaUsage(info.getQuota().getUsage());

            Logger.getInstance().log("sugar-sync-storage-operator get-account-info", accountInfo.toString());

            return accountInfo;
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Validates the id by text, GETs the file URL and parses the body as FileDetails. The
     * BadRequest thrown inside the try is a StorageException, so it passes the JsonException
     * handler untouched and reaches the caller as is.
     */
    private FileDetails getFileInfo(String fileId, CancelToken cancelToken) throws StorageException, CancelledException, NetworkException {
        try {
            if (!fileId.contains("file")) {
                throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
            }

            // create file info request
            HttpRequest fileInfoRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(fileId));
            this.getAuthenticator().authenticate(fileInfoRequest);

            // get file info
            HttpResponse response = execute(fileInfoRequest, cancelToken);
            this.checkResponse(response);

            // get response
            String fileInfoContent = ((ResponseBody) response.getBody()).string();

            // parse the file info
            return JsonMapper.MAPPER.read(fileInfoContent, FileDetails.class);
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * The folder counterpart of getFileInfo. It yields the details object that copyFolder,
     * moveFolder and renameFolder read or rewrite.
     */
    private FolderDetails getFolderInfo(String folderId, CancelToken cancelToken) throws StorageException, CancelledException, NetworkException {
        try {
            if (!folderId.contains("folder")) {
                throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
            }

            // create folder info request
            HttpRequest folderInfoRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(folderId));
            this.getAuthenticator().authenticate(folderInfoRequest);

            // get folder info
            HttpResponse response = execute(folderInfoRequest, cancelToken);
            this.checkResponse(response);

            // get response
            String folderInfoContent = ((ResponseBody) response.getBody()).string();

            // parse the folder info
            return JsonMapper.MAPPER.read(folderInfoContent, FolderDetails.class);
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Returns null for a null input. A string that fails to parse is also turned into null: the
     * exception is only logged and never thrown.
     */
    final Date parseDate(String date) {
        Date result = null;

        if (date != null) {
            try {
                // The lock covers only the parse call, so concurrent listings wait on each other
                // just for the length of one parse.
                synchronized (DATE_FORMAT) {
                    result = DATE_FORMAT.parse(date);
                }
            } catch (Exception e) {
                Logger.getInstance().log("sugar-sync-storage-operator parse-date", e);
            }
        }

        return result;
    }

    /**
     * Returns quietly for successful statuses and throws for every other status. Five statuses get
     * fixed message keys, and any server error becomes the no-connection key. Any other failure
     * still throws, with a null message; a 409, for example, gives StorageException(Conflict,
     * null, null).
     */
    private void checkResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;

            // handle according to status code
            switch (response.getStatusCode()) {
                case BadRequest:
                    message = "MSG_BadRequest";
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
                case PayloadTooLarge:
                    message = "MSG_FileTooLarge";
                    break;
                default:
                    if (response.getStatusCode().isServerError()) {
                        message = "MSG_NoConnectionToProvider";
                    }
                    break;
            }

            throw new StorageException(response.getStatusCode(), null, message);
        }
    }

    // escapes text that is placed into the hand-built xml request bodies
    private static String escapeXml(String value) {
        // A null value is returned as null, and String.format then inserts the text "null" into
        // the XML.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c", while escaping the ampersand
        // last would turn "&lt;" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Runs a folder listing into the emitter of a ApiSubscription subscription.
    static void emitListing(SugarSyncOperator client, String path, CancelToken token, ObservableEmitter emitter) {
        // Subscribing here is what sends the listing request. The single list, the completion and
        // any error are then forwarded one for one to the given emitter.
        client.listFiles(path, token).subscribe(emitter::onNext, emitter::onError, emitter::onComplete);
    }
}
