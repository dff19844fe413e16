/*
 * Implements storage operations against an HTTP file API whose base address each subclass supplies
 * through getBaseUri. Every operation builds a URL from a resource segment ("file", "dir", "meta",
 * "user", "zone") plus query parameters, has the authenticator sign the request, runs it through
 * executeRequest with the cancel token, and hands the response to a per-operation check method.
 * Those check methods turn NotFound and Conflict into operation-specific message keys, then defer
 * to checkResponse, which maps the remaining failure codes to general keys and takes the server's
 * text from an ErrorInfo body. Successful JSON bodies are read into FileMetadata, UserInfo or
 * QuotaInfo and turned into StorageItem or AccountInfo values. Item ids are the decoded server
 * paths, so an id is passed straight back as a "path" query value.
 */
package com.zenrodor.java.network.error;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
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
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.network.error.ErrorInfo;
import com.zenrodor.java.network.error.FileMetadata;
import com.zenrodor.java.network.error.QuotaInfo;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Subclasses only provide getBaseUri; the root id and authenticator are JSON properties, so an
 * instance can be written out and rebuilt through the JsonCreator constructor.
 */
public abstract class AbstractStratoStorage extends StorageOperator {

    /**
     * Besides being returned by getRootId, this is the string that getClient matches zone names
     * against when it picks the quota to report.
     */
    @JsonProperty("rootId")
    private volatile String rootId;

    /**
     * The capability set is fixed at construction, and nothing in the class changes it afterwards,
     * so supports always gives the same answer for a given capability.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
            Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE,
            Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE,
            Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * Jackson uses this constructor to rebuild the operator from its "authenticator" and "rootId"
     * properties.
     */
    @JsonCreator
    public AbstractStratoStorage(@JsonProperty("authenticator") Authenticator authenticator,
                                 @JsonProperty("rootId") String rootId) {
        super(authenticator);

        this.rootId = rootId;
    }

    @Override
    public String getRootId() {
        return rootId;
    }

    @Override
    public boolean supports(Capability capability) {
        return supportedFeatures.contains(capability);
    }

    @Override
    public StorageItem uploadFile(String parentDirId, String localFilePath, ProgressListener<Long> progress,
                                     CancelToken token) throws StorageException, NetworkException, CancelledException {
        // A new upload passes overwrite=false, which makes the shared upload send a POST.
        return uploadFile(false, parentDirId, localFilePath, progress, token);
    }

    @Override
    public StorageItem updateFile(String fileId, String parentDirId, String localFilePath,
                                   ProgressListener<Long> progress, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // A null fileId is rejected before any request is sent.
        if (fileId == null) {
            throw new IllegalArgumentException();
        }

        // The upload then uses PUT and addresses the target by parentDirId and the local file's
        // name, the same way a new upload does.
        return uploadFile(true, parentDirId, localFilePath, progress, token);
    }

    /**
     * Uploads the local file as the request body, then builds the returned StorageItem from the
     * server's JSON reply. Local length and modification time serve as defaults, and positive
     * server values replace them. Server times are multiplied by 1000 before being given to Date,
     * which takes milliseconds: a created value of 1000 becomes Date(1000000).
     */
    private StorageItem uploadFile(boolean overwrite, String parentDirId, String localFilePath,
                                   ProgressListener<Long> progress, CancelToken token) throws StorageException, NetworkException, CancelledException {
        try {
            LocalFile localFile = LocalFile.fromPath(localFilePath);
            String fileName = localFile.getName();

            long remoteSize = localFile.length();
            // Stays null unless the server reports a positive creation time; it is later passed as
            // the item's creation date.
            Date remoteAccessTimestamp = null;
            Date remoteModificationTimestamp = new Date(localFile.lastModified());

            // Resulting address: <base>/file?dir=<parentDirId>&name=<local file name>.
            HttpUrl2 url = getBaseUri().appendPath("file").addQuery("dir", parentDirId).addQuery("name", fileName);

            // The overwrite flag decides the method: PUT replaces an existing file, POST creates a
            // new one.
            UploadRequest uploadRequest = new UploadRequest(overwrite ? HttpMethod.PUT : HttpMethod.POST, url, progress);
            getAuthenticator().authenticate(uploadRequest);

            // The body is read from the local path and sent as a generic octet-stream, whatever
            // kind of file it is.
            uploadRequest.setContent(new FileContent("application/octet-stream", localFilePath));

            HttpResponse response = executeRequest(uploadRequest, token);
            // Non-success statuses throw here, so the body below is only parsed for a successful
            // upload.
            checkResponse(response);

            String uploadResponseBody = ((ResponseBody) response.getBody()).getString();
            FileMetadata uploadedFile = JsonMapper.instance.read(uploadResponseBody, FileMetadata.class);

            // The decoded server path becomes the new item's id.
            String remotePath = NetworkUtil.urlDecode(uploadedFile.getPath());

            if (uploadedFile.getCreated() > 0) {
                remoteAccessTimestamp = new Date(uploadedFile.getCreated() * 1000);
            }
            if (uploadedFile.getModified() > 0) {
                remoteModificationTimestamp = new Date(uploadedFile.getModified() * 1000);
            }
            // A zero size from the server keeps the local length instead.
            if (uploadedFile.getSize() > 0) {
                remoteSize = uploadedFile.getSize();
            }

            return StorageItem.createFile(parentDirId, remotePath, fileName, remoteSize)
                    .withCreationDate(remoteAccessTimestamp)
                    .withModificationDate(remoteModificationTimestamp);
        } catch (JsonException e) {
            // A reply that cannot be parsed is reported as ExpectationFailed with a bad-response
            // key; createFolder and getClient use the same mapping.
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    @Override
    public String downloadFile(StorageItem file, ProgressListener<Long> progress, CancelToken token)
            throws StorageException, NetworkException, CancelledException {
        // The target path comes from the inherited getLocalPath, and that same path is returned
        // once the download has passed its checks.
        String localFilePath = getLocalPath(file);

        // The item id is sent as the "path" query value: <base>/file?path=<id>.
        HttpUrl2 url = getBaseUri().appendPath("file").addQuery("path", file.getId());
        DownloadRequest request = new DownloadRequest(url, localFilePath, progress);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkDownloadResponse(response);

        return localFilePath;
    }

    /**
     * Gives a missing download its own message key; every other status goes through checkResponse.
     */
    private void checkDownloadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), "MSG_FileToDownloadNotFound");
        }

        checkResponse(response);
    }

    @Override
    public boolean fileExists(String fileId, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // getMetadata returns null for a 404, for a success status other than 200, and for an
        // unparsable body, so each of those cases yields false here.
        FileMetadata file = getMetadata(fileId, token);
        // The item must also have type "file"; an existing folder at the same path yields false.
        if (file != null && file.getType().equals("file")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean folderExists(String dirId, CancelToken token) throws StorageException, NetworkException, CancelledException {
        FileMetadata file = getMetadata(dirId, token);
        // Only type "dir" counts as a folder here, while parseMembers treats every non-"file" type
        // as a folder.
        if (file != null && file.getType().equals("dir")) {
            return true;
        }
        return false;
    }

    @Override
    public void copyFile(String file, String targetDirectory, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {

        String path;
        // Joins the target directory and the last segment of newName with exactly one slash:
        // "/a/b" or "/a/b/" with newName "/x/c.txt" both give "/a/b/c.txt".
        if (targetDirectory.endsWith("/")) {
            path = targetDirectory + getFileName(newName);
        } else {
            path = targetDirectory.concat("/") + getFileName(newName);
        }

        // Resulting address: <base>/file/copy?src=<newName>&dst=<joined path>.
        HttpUrl2 url = getBaseUri().appendPath("file").appendPath("copy").addQuery("src", newName).addQuery("dst", path);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        // false selects the file-specific message keys.
        checkCopyResponse(response, false);
    }

    @Override
    public void copyFolder(String directory, String targetDirectory, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
        String path;
        // Same one-slash join as copyFile, keeping only the last segment of newName.
        if (targetDirectory.endsWith("/")) {
            path = targetDirectory + getFileName(newName);
        } else {
            path = targetDirectory.concat("/") + getFileName(newName);
        }

        // Same request shape as copyFile, but under the "dir" segment.
        HttpUrl2 url = getBaseUri().appendPath("dir").appendPath("copy").addQuery("src", newName).addQuery("dst", path);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkCopyResponse(response, true);

    }

    /**
     * The specific checks run before checkResponse because checkResponse also handles NotFound and
     * Conflict, but only with the general keys. A Conflict is raised as StorageConflictException
     * so callers can tell an existing target from other failures.
     */
    private void checkCopyResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorKey = folder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorKey = folder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        checkResponse(response);

    }

    @Override
    public void moveFile(String file, String targetDirectory, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
        String path;
        // Same one-slash join as the copy methods.
        if (targetDirectory.endsWith("/")) {
            path = targetDirectory + getFileName(newName);
        } else {
            path = targetDirectory.concat("/") + getFileName(newName);
        }

        // Resulting address: <base>/file/move?src=<newName>&dst=<joined path>.
        HttpUrl2 url = getBaseUri().appendPath("file").appendPath("move").addQuery("src", newName).addQuery("dst", path);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkMoveResponse(response, false);
    }

    @Override
    public void moveFolder(String directory, String targetDirectory, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
        String path;
        if (targetDirectory.endsWith("/")) {
            path = targetDirectory + getFileName(newName);
        } else {
            path = targetDirectory.concat("/") + getFileName(newName);
        }

        // Same request shape as moveFile, but under the "dir" segment.
        HttpUrl2 url = getBaseUri().appendPath("dir").appendPath("move").addQuery("src", newName).addQuery("dst", path);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkMoveResponse(response, true);
    }

    /**
     * NotFound and Conflict get move-specific keys, and Conflict is raised as
     * StorageConflictException; every other status falls through to checkResponse.
     */
    private void checkMoveResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorKey = folder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorKey = folder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        checkResponse(response);

    }

    @Override
    public void renameFile(String fileId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // Renaming takes the bare new name rather than a joined path:
        // <base>/file/rename?path=<fileId>&name=<newName>.
        HttpUrl2 url = getBaseUri().appendPath("file").appendPath("rename").addQuery("path", fileId).addQuery("name", newName);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkRenameResponse(response, false);
    }

    @Override
    public void renameFolder(String directoryId, String newName, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // Same as renameFile, but under the "dir" segment.
        HttpUrl2 url = getBaseUri().appendPath("dir").appendPath("rename").addQuery("path", directoryId).addQuery("name", newName);
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkRenameResponse(response, true);
    }

    /**
     * Same order as the copy and move checks: specific 404 and 409 keys first, general mapping
     * last.
     */
    private void checkRenameResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorKey = folder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorKey = folder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        checkResponse(response);

    }

    @Override
    public void deleteFile(String fileId, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // DELETE to <base>/file?path=<fileId>; nothing is returned, so success is only the absence
        // of an exception.
        HttpUrl2 url = getBaseUri().appendPath("file").addQuery("path", fileId);
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkDeleteResponse(response, false);
    }

    @Override
    public void deleteFolder(String directoryId, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // Sends recursive=true with every folder delete; the caller has no way to turn it off.
        HttpUrl2 url = getBaseUri().appendPath("dir").addQuery("path", directoryId).addQuery("recursive", "true");
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
        getAuthenticator().authenticate(request);

        HttpResponse response = executeRequest(request, token);
        checkDeleteResponse(response, true);
    }

    /**
     * Only NotFound gets a delete-specific key; a Conflict here gets the general MSG_Conflict from
     * checkResponse.
     */
    private void checkDeleteResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorKey = folder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorKey);
        }

        checkResponse(response);
    }

    /**
     * Always throws an unchecked RuntimeException with no message, and no request is sent.
     */
    @Override
    public void setCapabilities(String directoryId, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        // not supported
        throw new RuntimeException();
    }

    @Override
    public EnumSet<Permission> getCapabilities(String directoryId) {
        // Returns Permission.None for any directory id, without asking the server.
        return EnumSet.of(Permission.None);
    }

    @Override
    public String createFolder(String parentId, String directoryName, CancelToken token) throws StorageException, NetworkException, CancelledException {
        try {
            String path;
            // Joins parent and name with one slash: "/a" or "/a/" with "new" both give "/a/new".
            // Unlike the copy and move methods, the name is used whole and is not cut to its last
            // segment.
            if (parentId.endsWith("/")) {
                path = parentId + directoryName;
            } else {
                path = parentId.concat("/") + directoryName;
            }

            // The folder path goes in the query: POST <base>/dir?path=<joined path>.
            HttpUrl2 url = getBaseUri().appendPath("dir").addQuery("path", path);
            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            getAuthenticator().authenticate(request);

            HttpResponse response = executeRequest(request, token);
            checkCreateResponse(response);

            String responseBody = ((ResponseBody) response.getBody()).getString();
            FileMetadata metadata = JsonMapper.instance.read(responseBody, FileMetadata.class);

            // The returned id is the path the server reports, decoded, which may differ from the
            // path that was sent.
            return NetworkUtil.urlDecode(metadata.getPath());
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Always throws an unchecked RuntimeException; files are only created through uploadFile.
     */
    @Override
    public String createFile(String parentId, String name, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // not supported
        throw new RuntimeException();
    }

    private void checkCreateResponse(HttpResponse response) throws StorageException {
        // An existing folder is raised as StorageConflictException with a create-specific key;
        // other failures go through checkResponse.
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), "MSG_FolderToCreateAlreadyExists");
        }

        checkResponse(response);
    }

    @Override
    public Observable<List<StorageItem>> listFiles(String parentDirId, CancelToken token) {
        // Nothing is sent until the Observable is subscribed, and each subscription sends its own
        // request. A subscriber gets either one list followed by onComplete, or a single error.
        return Observable.create(emitter -> {
            try {
                // The "fields" value asks for the members and the member properties that
                // parseMembers reads.
                HttpUrl2 url = getBaseUri().appendPath("dir").addQuery("path", parentDirId)
                        .addQuery("fields",
                                "members,members.ctime,members.mtime,members.name,members.path,members.size,members.type");
                HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                getAuthenticator().authenticate(request);

                HttpResponse response = executeRequest(request, token);
                checkFolderResponse(response);

                String responseBody = ((ResponseBody) response.getBody()).getString();
                FileMetadata folder = JsonMapper.instance.read(responseBody, FileMetadata.class);

                // A folder reply without a members array is treated as a bad response rather than
                // as an empty folder.
                if (folder.getMembers() != null) {
                    emitter.onNext(parseMembers(parentDirId, folder, token));
                    emitter.onComplete();
                    return;
                }

                emitter.onError(new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse"));
            } catch (CancelledException e) {
                // cancelled: the stream ends with the cancellation as its error
                emitter.onError(e);
            } catch (Exception e) {
                // Network, storage and JSON failures are all delivered through onError instead of
                // being thrown to the subscriber.
                emitter.onError(e);
            }
        });
    }

    /**
     * Turns each member of a parsed folder into a StorageItem under parentDirId, using the decoded
     * member path as id and its last segment as name. Timestamps follow the same rule as uploads:
     * only positive values are used, multiplied by 1000. A member of size 0 is kept as a
     * zero-length file.
     */
    protected List<StorageItem> parseMembers(String parentDirId, FileMetadata folder, CancelToken token) throws CancelledException {
        String remotePath;
        List<StorageItem> result = new ArrayList<>();
        for (FileMetadata file : folder.getMembers()) {

            remotePath = NetworkUtil.urlDecode(file.getPath());

            // skip .hidrive entries
            if (getFileName(remotePath).equals(".hidrive")) {
                continue;
            }

            // Checked once for each kept member, so a cancel during a long listing throws
            // CancelledException and the partly built list is dropped.
            token.throwIfCancelled();

            // Any type other than "file", including "dir" and any unknown type, becomes a folder.
            boolean isFolder = !file.getType().equals("file");

            Date remoteAccessTimestamp = null;
            Date remoteModificationTimestamp = null;
            if (file.getCreated() > 0) {
                remoteAccessTimestamp = new Date(file.getCreated() * 1000);
            }
            if (file.getModified() > 0) {
                remoteModificationTimestamp = new Date(file.getModified() * 1000);
            }

            if (isFolder) {
                result.add(StorageItem.createFolder(parentDirId, remotePath, getFileName(remotePath))
                        .withCreationDate(remoteAccessTimestamp)
                        .withModificationDate(remoteModificationTimestamp));
            } else {
                result.add(StorageItem.createFile(parentDirId, remotePath, getFileName(remotePath), file.getSize())
                        .withCreationDate(remoteAccessTimestamp)
                        .withModificationDate(remoteModificationTimestamp));
            }

        }

        return result;
    }

    /**
     * Package-private and final, so related classes in this package can reuse the folder-specific
     * 404 handling but cannot change it.
     */
    final void checkFolderResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), "MSG_FolderNotFound");
        }

        checkResponse(response);
    }

    /**
     * Makes two requests: the user record for the name and language, then the user's zones for
     * quota and usage. A failure in either throws before anything is returned.
     */
    @Override
    public AccountInfo getClient(CancelToken token) throws StorageException, NetworkException, CancelledException {
        try {
            // get user field
            HttpRequest request = new HttpRequest(HttpMethod.GET, getBaseUri().appendPath("user").appendPath("me").addQuery("fields", "alias,home,language"));
            getAuthenticator().authenticate(request);
            HttpResponse response = executeRequest(request, token);
            checkResponse(response);
            String responseBody = ((ResponseBody) response.getBody()).getString();

            UserInfo userInfo = JsonMapper.instance.read(responseBody, UserInfo.class);
            AccountInfo accountInfo = new AccountInfo();

            // Name falls back from the alias to the last segment of the decoded home path: a home
            // of "/users/abc" gives "abc". If both are null, id and name stay unset.
            if (userInfo.getAlias() != null) {
                accountInfo.setId(userInfo.getAlias());
                accountInfo.setName(userInfo.getAlias());
            } else if (userInfo.getHome() != null) {
                String aliasFallback = getFileName(NetworkUtil.urlDecode(userInfo.getHome()));
                accountInfo.setId(aliasFallback);
                accountInfo.setName(aliasFallback);
            }

            if (userInfo.getLanguage() != null) {
                // The language value is stored as the account's country.
                accountInfo.setCountry(userInfo.getLanguage());
            }

            // get storage zones
            HttpUrl2 url = getBaseUri().appendPath("zone").addQuery("scope", "user");
            HttpRequest quotaRequest = new HttpRequest(HttpMethod.GET, url);
            getAuthenticator().authenticate(quotaRequest);
            response = executeRequest(quotaRequest, token);
            checkResponse(response);

            responseBody = ((ResponseBody) response.getBody()).getString();

            List<QuotaInfo> quotaInfoList = JsonMapper.instance.readList(responseBody, QuotaInfo.class);
            int matchLength = 0;

            // Keeps the zone with the longest name found inside rootId. For rootId
            // "/users/abc/docs" and zones "/users" then "/users/abc", matchLength goes 0 to 6 to
            // 10, so the second zone sets the figures. A later zone of equal length does not
            // replace an earlier one.
            if (quotaInfoList != null)
                for (QuotaInfo quotaInfo : quotaInfoList) {
                    if (quotaInfo.getName() != null && getRootId().contains(quotaInfo.getName()) && quotaInfo.getName().length() > matchLength
                            && quotaInfo.getName().length() <= getRootId().length()) {
                        // update strength of match
                        matchLength = quotaInfo.getName().length();

                        // The quota arrives as a string and is used only when it is neither null
                        // nor the literal "null"; otherwise the zone's available value is reported
                        // instead. Long.parseLong throws NumberFormatException on non-numeric
                        // text, and that exception is not caught here.
                        if (quotaInfo.getQuota() != null && !quotaInfo.getQuota().equals("null")) {
                            accountInfo.setQuota(Long.parseLong(quotaInfo.getQuota()));
                        } else {
                            accountInfo.setQuota(quotaInfo.getAvailable());
                        }

                        // Usage always comes from the same zone that supplied the quota.
                        accountInfo.setUsed(quotaInfo.getUsed());
                    }
                }

            Logger.getInstance().log("strato-storage-operator get-account-info", accountInfo.toString());
            return accountInfo;
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Returns null instead of throwing for three cases: a 404, a success status other than 200
     * (such as 204), and a body that cannot be parsed. Other failure statuses still throw through
     * checkResponse.
     */
    private FileMetadata getMetadata(String path, CancelToken token) throws StorageException, NetworkException, CancelledException {
        try {
            HttpUrl2 url = getBaseUri().appendPath("meta").addQuery("path", path);
            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            getAuthenticator().authenticate(request);

            HttpResponse response = executeRequest(request, token);

            if (response.getStatusCode() == HttpStatus.NotFound) {
                return null;
            }

            checkResponse(response);

            // Reached only for success statuses, so this filters out successful replies that are
            // not a plain 200.
            if (response.getStatusCode() != HttpStatus.OK) {
                return null;
            }

            String responseBody = ((ResponseBody) response.getBody()).getString();
            return JsonMapper.instance.read(responseBody, FileMetadata.class);

        } catch (JsonException e) {
            // return null, if file object cannot be parsed
            return null;
        }
    }

    /**
     * Returns the text after the last slash: "/a/b/c.txt" gives "/c.txt", which becomes "c.txt"
     * once the slashes are stripped. A trailing slash yields an empty string, and a path without
     * slashes is returned unchanged.
     */
    private static String getFileName(String path) {
        if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/")).replaceAll("/", "");
        }

        return path;
    }

    /**
     * Reads the failure body as ErrorInfo and returns its message. An unparsable body is logged
     * and gives null, so a StorageException may carry a null message.
     */
    private String getErrorMessage(HttpResponse response) {
        try {
            ResponseBody _body = (ResponseBody) response.getBody();

            String responseBody = _body.getString();
            ErrorInfo errorInfo = JsonMapper.instance.read(responseBody, ErrorInfo.class);
            return errorInfo.getMessage();
        } catch (JsonException e) {
            Logger.getInstance().log("strato-storage-operator handle-general-error", e);
            return null;
        }
    }

    /**
     * Called afresh for every request; each caller appends its own segments and query values to
     * the result.
     */
    protected abstract HttpUrl2 getBaseUri();

    private void checkResponse(HttpResponse response) throws StorageException {
        // Successful statuses return without effect, so callers go on to read the body.
        if (!response.getStatusCode().isSuccessful()) {
            String errorKey = null;

            switch (response.getStatusCode()) {
                case BadRequest:
                    errorKey = "MSG_BadRequest";
                    break;
                case Unauthorized:
                    errorKey = "MSG_Unauthorized";
                    break;
                case Forbidden:
                    errorKey = "MSG_Forbidden";
                    break;
                case NotFound:
                    errorKey = "MSG_NotFound";
                    break;
                case PayloadTooLarge:
                    errorKey = "MSG_FileTooLarge";
                    break;
                case UnprocessableEntity:
                    errorKey = "MSG_IllegalItemName";
                    break;
                case InternalServerError:
                    errorKey = "MSG_NoConnectionToProvider";
                    break;
                case InsufficientStorage:
                    errorKey = "MSG_QuotaExceeded";
                    break;
                case Conflict:
                    errorKey = "MSG_Conflict";
                    break;
                // Statuses not listed still throw, but with a null message key.
                default:
                    break;
            }

            // The exception always carries the raw status code, so callers can branch on it even
            // when errorKey is null.
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorKey);

        }
    }

    // Runs a folder listing into the emitter of a ListFilesOnSubscribe subscription.
    static void emitFiles(AbstractStratoStorage storage, String folderId, CancelToken token, ObservableEmitter<StorageItem> emitter) {
        // Flattens the single list that listFiles emits into one onNext call per item, in list
        // order, then forwards onComplete. An error from the listing is passed straight to the
        // target emitter.
        storage.listFiles(folderId, token).subscribe(items -> items.forEach(emitter::onNext), emitter::onError, emitter::onComplete);
    }
}
