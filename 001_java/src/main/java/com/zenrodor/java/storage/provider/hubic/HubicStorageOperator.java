/*
 * Maps the generic storage operations onto a hubiC object store reached at baseUrl, where every
 * item lives in the "default" container and its id is its slash-delimited path, with folder ids
 * ending in "/". Each operation builds a URL from buildRootUrl, lets the Authenticator authorize
 * the request, executes it through the inherited execute, then turns the status into a
 * StorageException through a check helper that names the missing item before falling back to
 * checkResponse. Folders are stored as marker objects with content type application/directory.
 * Copy, move and rename are built from COPY, PUT and DELETE requests, and folder copy, move,
 * rename and delete walk the tree recursively through listFiles. Account details come from two
 * separate calls to the public api.hubic.com account endpoints.
 */
package com.zenrodor.java.storage.provider.hubic;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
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
import com.zenrodor.java.storage.provider.hubic.model.HubicAccount;
import com.zenrodor.java.storage.provider.hubic.model.HubicEntry;
import com.zenrodor.java.storage.provider.hubic.model.HubicUsage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public class HubicStorageOperator extends StorageOperator {
    /**
     * Shared across all instances; SimpleDateFormat is not thread-safe, so each parse synchronizes
     * on this object. It reads listing timestamps after parseDate has cut off their fractional
     * part.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Reads the Last-Modified header of upload responses; Locale.US keeps day and month names in
     * English whatever the default locale is.
     */
    private static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * supports answers only from this set, so a capability missing here is reported as unsupported
     * even if a method for it exists.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);
    /**
     * Serialized under the same key the JsonCreator constructor reads, so a saved operator
     * restores with the same endpoint.
     */
    @JsonProperty("baseUrl")
    private String baseUrl;

    /**
     * Jackson builds the operator from the saved "authenticator" and "baseUrl" properties; the
     * authenticator goes to the superclass, which hands it back through getAuthenticator.
     */
    @JsonCreator
    public HubicStorageOperator(@JsonProperty("authenticator") Authenticator authenticator, @JsonProperty("baseUrl") String baseUrl) {
        super(authenticator);
        this.baseUrl = baseUrl;
    }

    /**
     * Parsed from baseUrl on every call; callers chain "default" and the item path onto the
     * result, so each request starts from the container root.
     */
    final HttpUrl2 buildRootUrl() {
        return HttpUrl2.parse(this.baseUrl);
    }

    /**
     * "/" marks the container root and is never sent as a path segment: ids built under it drop
     * the prefix, so a file at the top is simply "a.txt".
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public String getRootId() {
        return "/";
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public String getRootName() {
        return "hubiC";
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public boolean supports(Capability feature) {
        return this.supportedFeatures.contains(feature);
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public StorageItem uploadFile(String parentId, String localPath, ProgressListener<Long> listener, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        return upload(parentId, localPath, listener, cancel);
    }

    /**
     * fileId is only checked for null; the PUT target comes from parentId and the local file's
     * name, so the upload replaces whatever object sits at that path.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public StorageItem updateFile(String fileId, String parentId, String localPath, ProgressListener<Long> listener, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        if (fileId == null) {
            throw new IllegalArgumentException();
        }
        return upload(parentId, localPath, listener, cancel);
    }

    /**
     * Sends the local file as one PUT to default/<parent>/<fileName> and builds the returned item
     * from local data, taking only the modified date from the response.
     */
    private StorageItem upload(String parentId, String localPath, ProgressListener<Long> listener, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        LocalFile file = LocalFile.fromPath(localPath);
        String fileName = file.getName();
        HttpUrl2 uploadUrl = buildRootUrl().addPathSegment("default");
        // Folder ids carry a trailing slash, so "docs/" becomes the segment "docs" before the file
        // name is added.
        if (!parentId.equals(getRootId())) {
            uploadUrl.addPathSegment(parentId.substring(0, parentId.length() - 1));
        }
        uploadUrl.addPathSegment(fileName);
        UploadRequest request = new UploadRequest(HttpMethod.PUT, uploadUrl, listener);
        getAuthenticator().authorize(request);
        request.setContent(new FileContent("application/octet-stream", localPath));
        HttpResponse response = execute(request, cancel);
        // Any non-success status throws here, so the date parsing below only sees successful
        // responses.
        checkResponse(response);
        Date updatedAt = null;
        // Only 200 and 201 carry a Last-Modified header worth reading; if parsing fails the error
        // is logged and the item is returned with a null modified date.
        if ((response != null && response.getStatusCode() == HttpStatus.OK) || response.getStatusCode() == HttpStatus.Created) {
            try {
                String modifiedHeader = response.getHeaders().get("Last-Modified");
                synchronized (httpDateFormat) {
                    updatedAt = httpDateFormat.parse(modifiedHeader);
                }
            } catch (ParseException e) {
                Logger.getInstance().logError("hubi-c-storage-operator execute-upload", e);
            }
        }
        // The id is the parent path plus the name, e.g. parent "docs/" and "a.txt" give
        // "docs/a.txt", while the root parent gives just "a.txt"; the size is the local file's
        // length.
        return StorageItem.newFile(parentId, (parentId.equals(getRootId()) ? "" : parentId) + fileName, fileName, file.length()).withModifiedDate(updatedAt);
    }

    /**
     * Streams the object at default/<id> to the path chosen by getDownloadPath and returns that
     * path once the status has been checked.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public String downloadFile(StorageItem item, ProgressListener<Long> listener, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        String localPath = getDownloadPath(item);
        DownloadRequest request = new DownloadRequest(buildRootUrl().addPathSegment("default").addPathSegment(item.getId()), localPath, listener);
        getAuthenticator().authorize(request);
        checkDownloadResponse(execute(request, cancel));
        return localPath;
    }

    /**
     * A 404 gets the download-specific message; every other status goes through the generic
     * mapping.
     */
    private void checkDownloadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), null, "MSG_FileToDownloadNotFound");
        }
        checkResponse(response);
    }

    /**
     * Uses a GET on the object and judges only the status and Content-Type header; a 404 means
     * absent rather than an error.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public boolean fileExists(String itemId, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        HttpRequest request = new HttpRequest(HttpMethod.GET, buildRootUrl().addPathSegment("default").addPathSegment(itemId));
        getAuthenticator().authorize(request);
        HttpResponse response = execute(request, cancel);
        if (response.getStatusCode() == HttpStatus.NotFound) {
            return false;
        }
        checkResponse(response);
        // A folder marker (application/directory) or a response without Content-Type counts as not
        // a file.
        return (response.getHeaders().get("Content-Type") == null || response.getHeaders().get("Content-Type").equals("application/directory")) ? false : true;
    }

    /**
     * The root is reported as existing without a request, since "/" cannot be addressed as an
     * object.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public boolean folderExists(String itemId, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        if (itemId.equals(getRootId())) {
            return true;
        }
        HttpRequest request = new HttpRequest(HttpMethod.GET, buildRootUrl().addPathSegment("default").addPathSegment(itemId));
        getAuthenticator().authorize(request);
        HttpResponse response = execute(request, cancel);
        if (response.getStatusCode() == HttpStatus.NotFound) {
            return false;
        }
        checkResponse(response);
        // Only an object whose Content-Type is exactly application/directory counts as a folder.
        return response.getHeaders().get("Content-Type") != null && response.getHeaders().get("Content-Type").equals("application/directory");
    }

    /**
     * The source is taken from name, which must be the full item id; folder is the destination
     * folder id.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void copyFile(String itemId, String folder, String name, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        copyEntry(folder, name, false, cancel);
    }

    /**
     * Copies one object server-side with COPY; the move flag only chooses the not-found message,
     * and the caller deletes the source afterwards when moving.
     */
    private void copyEntry(String folder, String name, boolean move, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.COPY, buildRootUrl().addPathSegment("default").addPathSegment(name));
            getAuthenticator().authorize(request);
            // The destination keeps the source's own name: folder "backup/" and name "docs/a.txt"
            // give "/default/backup/a.txt".
            String destination = "/default/" + (folder.equals(getRootId()) ? "" : folder) + getFileName(name);
            // encodeUrl turns every slash into %2F, so the whole destination path travels as one
            // encoded header value.
            request.addHeader("Destination", encodeUrl(destination));
            checkCopyResponse(execute(request, cancel), false, move);
        } catch (UnsupportedEncodingException e) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void copyFolder(String parentId, String folder, String name, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        copyFolderEntries(folder, name, false, cancel);
    }

    /**
     * name is the source folder id ending in "/"; a folder of the same name is created under
     * folder, then each child is copied into it, folders recursively through copyFolder.
     */
    private void copyFolderEntries(String folder, String name, boolean move, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        try {
            // For "docs/sub/" the last slash is the trailing one, so the substring is "docs/sub"
            // and getFileName yields "sub".
            String folderName = getFileName(name.substring(0, name.lastIndexOf("/")));
            String subfolder = createFolder(folder, folderName, cancel);
            // blockingSingle waits for the listing, so children are copied one by one on the
            // calling thread.
            List<StorageItem> children = listFiles(name, cancel).blockingSingle();
            if (!children.isEmpty()) {
                for (StorageItem child : children) {
                    if (child.isDirectory()) {
                        copyFolder(null, subfolder, child.getId(), cancel);
                    } else {
                        copyFile(null, subfolder, child.getId(), cancel);
                    }
                }
            }
        } catch (NoSuchElementException e) {
            // A NoSuchElementException from the blocking listing is reported as a missing source
            // folder, worded by the move flag.
            String messageParameter = move ? "MSG_FolderToMoveNotFound" : "MSG_FolderToCopyNotFound";
            throw new StorageException(HttpStatus.NotFound, null, messageParameter);
        }
    }

    /**
     * Maps a 404 to a message chosen by move and folder, e.g. move with a file gives
     * "MSG_FileToMoveNotFound"; other failures fall through to checkResponse.
     */
    private void checkCopyResponse(HttpResponse response, boolean folder, boolean move) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String messageParameter = null;
            if (move) {
                messageParameter = folder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
            } else if (folder) {
                messageParameter = "MSG_FolderToCopyNotFound";
            } else {
                messageParameter = "MSG_FileToCopyNotFound";
            }
            throw new StorageException(response.getStatusCode(), null, messageParameter);
        }
        checkResponse(response);
    }

    /**
     * Copy first, then delete; if the copy throws, the delete is never reached and the source
     * remains.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void moveFile(String itemId, String folder, String name, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        copyEntry(folder, name, true, cancel);
        deleteFile(name, cancel);
    }

    /**
     * Copies the whole tree, then removes the source tree recursively with deleteFolder.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void moveFolder(String parentId, String folder, String name, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        copyFolderEntries(folder, name, true, cancel);
        deleteFolder(name, cancel);
    }

    /**
     * Renames by copying the object to a sibling path and deleting the original.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void renameFile(String name, String newName, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.COPY, buildRootUrl().addPathSegment("default").addPathSegment(name));
            getAuthenticator().authorize(request);
            // The new name stays in the same folder: "docs/a.txt" with newName "b.txt" becomes
            // "docs/b.txt"; a top-level name is used as given.
            if (name.contains("/")) {
                newName = name.substring(0, name.lastIndexOf("/") + 1) + newName;
            }
            String destination = "/default/" + newName;
            request.addHeader("Destination", encodeUrl(destination));
            HttpResponse response = execute(request, cancel);
            checkRenameResponse(response, false);
            // The original is deleted only on 201 Created; any other success status leaves both
            // objects in place.
            if (response.getStatusCode().equals(HttpStatus.Created)) {
                deleteFile(name, cancel);
            }
        } catch (UnsupportedEncodingException e) {
            throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
        }
    }

    /**
     * Builds a sibling folder named newName, copies the old folder's children into it, then
     * deletes the old folder.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void renameFolder(String name, String newName, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        String folderParentName;
        // For "docs/sub/" parentName is "docs/sub", so the new folder goes under "docs/"; for
        // "sub/" it has no slash and the new folder goes under the root.
        String parentName = name.substring(0, name.lastIndexOf("/"));
        if (parentName.contains("/")) {
            folderParentName = parentName.substring(0, parentName.lastIndexOf("/") + 1);
        } else {
            folderParentName = getRootId();
        }
        // The new folder is created before the source is listed, so a missing source leaves an
        // empty folder that the catch below removes.
        String subfolder = createFolder(folderParentName, newName, cancel);
        try {
            List<StorageItem> children = listFiles(name, cancel).blockingSingle();
            if (!children.isEmpty()) {
                for (StorageItem child : children) {
                    if (child.isDirectory()) {
                        copyFolder(null, subfolder, child.getId(), cancel);
                    } else {
                        copyFile(null, subfolder, child.getId(), cancel);
                    }
                }
            }
            // The old tree is removed only after every child has been copied without an exception.
            deleteFolder(name, cancel);
        } catch (NoSuchElementException e) {
            // Cleans up the folder created above before reporting that the folder to rename does
            // not exist.
            deleteFolder(subfolder, cancel);
            throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToRenameNotFound");
        }
    }

    /**
     * Chooses the folder or file rename message for a 404; other failures fall through to
     * checkResponse.
     */
    private void checkRenameResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String messageParameter = null;
            if (folder) {
                messageParameter = "MSG_FolderToRenameNotFound";
            } else {
                messageParameter = "MSG_FileToRenameNotFound";
            }
            throw new StorageException(response.getStatusCode(), null, messageParameter);
        }
        checkResponse(response);
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void deleteFile(String itemId, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        deleteEntry(itemId, false, cancel);
    }

    /**
     * Deletes depth-first: files and subfolders from the listing go first, and the folder's own
     * marker object is deleted last.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void deleteFolder(String itemId, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        try {
            List<StorageItem> children = listFiles(itemId, cancel).blockingSingle();
            for (StorageItem child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child.getId(), cancel);
                } else {
                    deleteFile(child.getId(), cancel);
                }
            }
            deleteEntry(itemId, true, cancel);
        } catch (NoSuchElementException e) {
            // A NoSuchElementException from the blocking listing is reported as a missing folder
            // to delete.
            throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToDeleteNotFound");
        }
    }

    /**
     * Issues a DELETE on default/<id>; the folder flag only chooses the not-found message.
     */
    private void deleteEntry(String itemId, boolean folder, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, buildRootUrl().addPathSegment("default").addPathSegment(itemId));
        getAuthenticator().authorize(request);
        checkDeleteResponse(execute(request, cancel), folder);
    }

    /**
     * Chooses the folder or file delete message for a 404; other failures fall through to
     * checkResponse.
     */
    private void checkDeleteResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String messageParameter = null;
            if (folder) {
                messageParameter = "MSG_FolderToDeleteNotFound";
            } else {
                messageParameter = "MSG_FileToDeleteNotFound";
            }
            throw new StorageException(response.getStatusCode(), null, messageParameter);
        }
        checkResponse(response);
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public void setCapabilities(String itemId, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Every item reports only Permission.None, whatever its id.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public EnumSet<Permission> getCapabilities(String itemId) {
        return EnumSet.of(Permission.None);
    }

    /**
     * The returned id is the parent path plus name plus "/": parent "docs/" and "sub" give
     * "docs/sub/", the root parent gives "sub/".
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public String createFolder(String parentId, String name, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        String folderId = (parentId.equals(getRootId()) ? "" : parentId) + name + "/";
        HttpRequest request = new HttpRequest(HttpMethod.PUT, buildRootUrl().addPathSegment("default").addPathSegment(folderId));
        getAuthenticator().authorize(request);
        // This content type is what folderExists, fileExists and listFiles test to tell the marker
        // object from a file.
        request.addHeader("Content-Type", "application/directory");
        checkResponse(execute(request, cancel));
        return folderId;
    }

    @Override // com.zenrodor.java.authenticator.StorageOperator
    public String createFile(String parentId, String name, CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Emits exactly one list, or one error, per subscription, with the request built and sent only
     * when subscribed.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public Observable<List<StorageItem>> listFiles(String folder, CancelToken cancel) {
        return Observable.create(subscriber -> {
            try {
                // prefix limits the listing to the folder's path and delimiter "/" folds deeper
                // paths into subdir entries, so only direct children come back.
                HttpUrl2 listUrl = buildRootUrl().addPathSegment("default").addQueryParameter("format", "json").addQueryParameter("prefix", folder.equals(getRootId()) ? "" : folder).addQueryParameter("delimiter", "/");
                HttpRequest request = new HttpRequest(HttpMethod.GET, listUrl);
                getAuthenticator().authorize(request);
                HttpResponse response = execute(request, cancel);
                checkFolderResponse(response);
                String responseString = ((ResponseBody) response.getBody()).getText();
                List<HubicEntry> entries = JsonSerializer.INSTANCE.readList(responseString, HubicEntry.class);
                // Cancellation is checked after parsing and before each entry, so a long listing
                // stops by throwing CancelledException into onError.
                cancel.throwIfCancelled();
                List<StorageItem> items = new ArrayList<>();
                for (HubicEntry entry : entries) {
                    cancel.throwIfCancelled();
                    StorageItem storageItem = null;
                    // A subdir entry is a folder whose id is the given path: "docs/sub/" loses its
                    // trailing slash and yields the name "sub".
                    if (entry.getSubdir() != null) {
                        String entryName = entry.getSubdir();
                        storageItem = StorageItem.newFolder(folder, entryName, getFileName(entryName.substring(0, entryName.length() - 1)).replaceAll("/", ""));
                    } else if (entry.getName() != null) {
                        String entryPath = null;
                        if (folder.equals(getRootId())) {
                            entryPath = entry.getName();
                        } else if (entry.getName().startsWith(folder)) {
                            entryPath = entry.getName();
                        } else {
                            entryPath = folder + entry.getName();
                        }
                        // A path ending in "/" is named from the part before that slash, so
                        // "docs/sub/" is named "sub" and "docs/a.txt" is named "a.txt".
                        String name = entryPath.endsWith("/") ? getFileName(entryPath.substring(0, entryPath.lastIndexOf("/"))) : getFileName(entryPath);
                        long size = entry.getBytes();
                        boolean folderEntry = entry.getContentType().equals("application/directory");
                        // A marker object always gets a trailing slash, so its id matches the id
                        // that createFolder and subdir entries use.
                        if (folderEntry && !entryPath.endsWith("/")) {
                            entryPath = entryPath + "/";
                        }
                        // parseDate returns null on a missing or unreadable timestamp, so an item
                        // can come back without a modified date.
                        Date modifiedDate = parseDate(entry.getLastModified());
                        if (folderEntry) {
                            storageItem = StorageItem.newFolder(folder, entryPath, name).withModifiedDate(modifiedDate);
                        } else {
                            storageItem = StorageItem.newFile(folder, entryPath, name, size).withModifiedDate(modifiedDate);
                        }
                    }
                    // Skips the folder's own marker object (its id equals folder), items named
                    // ".ovh" or with an empty name, and repeats found by items.contains, such as a
                    // marker that also appears as a subdir.
                    if (storageItem != null && !storageItem.getId().equals(folder) && !storageItem.getName().equals(".ovh") && !storageItem.getName().equals("") && !items.contains(storageItem)) {
                        items.add(storageItem);
                    }
                }
                subscriber.onNext(items);
                subscriber.onComplete();
            } catch (CancelledException e) {
                subscriber.onError(e);
            } catch (Exception e2) {
                subscriber.onError(e2);
            }
        });
    }

    /**
     * A 404 on a listing gets the folder-not-found message; other failures fall through to
     * checkResponse.
     */
    final void checkFolderResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), null, "MSG_FolderNotFound");
        }
        checkResponse(response);
    }

    /**
     * Makes two authorized calls, account and then usage, and fills AccountInfo from both; a
     * failure in either call throws before anything is returned.
     */
    @Override // com.zenrodor.java.authenticator.StorageOperator
    public AccountInfo getClient(CancelToken cancel) throws StorageException, NetworkException, CancelledException {
        try {
            AccountInfo accountInfo = new AccountInfo();
            // This endpoint is fixed and does not use baseUrl, unlike every other request here.
            HttpRequest accountRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.of("https", "api.hubic.com").addPathSegment("1.0").addPathSegment("account"));
            getAuthenticator().authorize(accountRequest);
            HttpResponse accountResponse = execute(accountRequest, cancel);
            checkResponse(accountResponse);
            String accountResponseString = ((ResponseBody) accountResponse.getBody()).getText();
            HubicAccount account = JsonSerializer.INSTANCE.read(accountResponseString, HubicAccount.class);
            accountInfo.setId(account.getEmail());
            // A full name is used only when both parts are present, otherwise the email stands in
            // as the display name.
            if (account.getFirstname() != null && account.getLastname() != null) {
                accountInfo.setName(account.getFirstname() + " " + account.getLastname());
            } else {
                accountInfo.setName(account.getEmail());
            }
            if (account.getLanguage() != null) {
                accountInfo.setCountry(account.getLanguage());
            }
            // Quota and used space come from this second call, so its failure leaves the account
            // unresolved even though the first call worked.
            HttpRequest usageRequest = new HttpRequest(HttpMethod.GET, HttpUrl2.of("https", "api.hubic.com").addPathSegment("1.0").addPathSegment("account").addPathSegment("usage"));
            getAuthenticator().authorize(usageRequest);
            HttpResponse usageResponse = execute(usageRequest, cancel);
            checkResponse(usageResponse);
            String usageResponseString = ((ResponseBody) usageResponse.getBody()).getText();
            HubicUsage usage = JsonSerializer.INSTANCE.read(usageResponseString, HubicUsage.class);
            accountInfo.setQuota(usage.getQuota());
            accountInfo.setUsed(usage.getUsed());
            Logger.getInstance().log("hubi-c-storage-operator get-account-info", accountInfo.toString(), new Object[0]);
            return accountInfo;
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Returns the text after the last slash, e.g. "docs/a.txt" gives "a.txt"; a string without a
     * slash comes back unchanged, and one ending in "/" gives "".
     */
    final String getFileName(String fileName) {
        if (fileName.contains("/")) {
            return fileName.substring(fileName.lastIndexOf("/")).replaceAll("/", "");
        }
        return fileName;
    }

    /**
     * The result of NetworkUtil.urlEncode still has each remaining "/" replaced by %2F.
     */
    private String encodeUrl(String path) throws UnsupportedEncodingException {
        return NetworkUtil.urlEncode(path).replaceAll("/", "%2F");
    }

    /**
     * Returns null for null input or any parse failure, logging the exception instead of throwing.
     */
    final Date parseDate(String dateText) {
        Date date = null;
        if (dateText != null) {
            try {
                // Everything from the last "." on is cut off, so "…T10:15:30.123456" is parsed as
                // "…T10:15:30"; text without a dot throws and is caught below.
                String withoutFraction = dateText.substring(0, dateText.lastIndexOf("."));
                synchronized (isoDateFormat) {
                    date = isoDateFormat.parse(withoutFraction);
                }
                // The pattern has no zone, so the inherited getTimeOffset value is added to the
                // parsed time in milliseconds.
                date = new Date(date.getTime() + getTimeOffset());
            } catch (Exception e) {
                Logger.getInstance().log("hubic-storage-operator parse-date", e, new Object[0]);
            }
        }
        return date;
    }

    /**
     * Throws on any unsuccessful status, choosing a message key only for the listed statuses; any
     * other failing status is still thrown, with a null message.
     */
    private void checkResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String messageParameter = null;
            switch (response.getStatusCode()) {
                case BadRequest:
                case LengthRequired:
                    messageParameter = "MSG_BadRequest";
                    break;
                case Unauthorized:
                    messageParameter = "MSG_Unauthorized";
                    break;
                case RangeNotSatisfiable:
                    messageParameter = "MSG_TooManyRequests";
                    break;
                case Forbidden:
                    messageParameter = "MSG_Forbidden";
                    break;
                case NotFound:
                    messageParameter = "MSG_NotFound";
                    break;
                case RequestTimeout:
                    messageParameter = "MSG_NoConnectionToProvider";
                    break;
            }
            throw new StorageException(response.getStatusCode(), null, messageParameter);
        }
    }
}
