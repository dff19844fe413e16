package com.zenrodor.java.googledrive;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.mailru.response.DriveAbout;
import com.zenrodor.java.mailru.response.DriveErrorResponse;
import com.zenrodor.java.storage.provider.googledrive.model.DriveFile;
import com.zenrodor.java.storage.provider.googledrive.model.DriveFileList;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.MultipartContent;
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
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains all necessary code to interact with the Google Drive provider
 */
public class GoogleDriveOperator extends StorageOperator {

    /**
     * Mime type Drive uses to mark folders; every folder-or-file decision in this class compares
     * an item's mimeType with it, and createFolderInternal sets it to make a new folder.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Pattern for UTC timestamps with milliseconds and a literal Z. SimpleDateFormat keeps mutable
     * state and is not thread-safe, so every format and parse call below synchronizes on this one
     * instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        // The Z in the pattern is literal text, not a zone; without UTC here, format would write
        // local wall-clock time behind it and parse would read service times as local, shifting
        // every date by the zone offset.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Operations advertised through supports; assigned once in the constructor and not changed
     * anywhere in this class.
     */
    private EnumSet<Capability> capabilities;

    /**
     * Shared-drive id, or null for the user's own drive; it is read on every call to getRootId and
     * on every listing request, so it decides which corpus is searched.
     */
    String teamDriveId;

    /**
     * Upload base: the /upload/drive/v3/files endpoint, which accepts file bytes as well as
     * metadata, with supportsTeamDrives=true so items in shared drives are accepted.
     */
    private static HttpUrl2 buildUploadUrl() {
        HttpUrl2 httpUrl = HttpUrl2.create("https", "www.googleapis.com");
        httpUrl.addPathSegment("upload");
        httpUrl.addPathSegment("drive");
        httpUrl.addPathSegment("v3");
        httpUrl.addPathSegment("files");
        httpUrl.addQueryParameter("supportsTeamDrives", "true");
        return httpUrl;
    }

    /**
     * Metadata base /drive/v3/files, also with supportsTeamDrives=true; every item operation other
     * than upload starts from it, including the download, which adds alt=media.
     */
    static HttpUrl2 buildFilesUrl() {
        HttpUrl2 httpUrl = HttpUrl2.create("https", "www.googleapis.com");
        httpUrl.addPathSegment("drive");
        httpUrl.addPathSegment("v3");
        httpUrl.addPathSegment("files");
        httpUrl.addQueryParameter("supportsTeamDrives", "true");
        return httpUrl;
    }

    /**
     * About endpoint for account and quota data; unlike the two file URLs it carries no
     * supportsTeamDrives parameter.
     */
    private static HttpUrl2 buildAboutUrl() {
        HttpUrl2 httpUrl = HttpUrl2.create("https", "www.googleapis.com");
        httpUrl.addPathSegment("drive");
        httpUrl.addPathSegment("v3");
        httpUrl.addPathSegment("about");
        return httpUrl;
    }

    @JsonCreator
    public GoogleDriveOperator(@JsonProperty("authenticator") GoogleDriveAuthenticator authenticator, String teamDriveId) {
        super(authenticator);
        // The capability set is fixed here and supports answers from it alone; rename, copy and
        // move of both files and folders are listed.
        capabilities = EnumSet.of(
                Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED,
                Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE,
                Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);
        this.teamDriveId = teamDriveId;
    }

    @Override
    public String getRootId() {
        // A shared drive's id also serves as the id of its top folder; without one, Drive's alias
        // root names the user's own drive.
        if (teamDriveId != null) {
            return teamDriveId;
        }
        return "root";
    }

    @Override
    public String getRootName() {
        return "Google Drive";
    }

    @Override
    public boolean supports(Capability capability) {
        return capabilities.contains(capability);
    }

    @Override
    public StorageItem uploadFile(String parentId, String file, ProgressListener<Long> progressListener, CancelToken cancelToken)
            throws StorageException, NetworkException, CancelledException {
        // Create path: no file id is passed, so executeUpload POSTs a new file under parentId.
        return doUpload(false, null, parentId, file, progressListener, cancelToken);
    }

    @Override
    public StorageItem updateFile(String fileId, String parentId, String file, ProgressListener<Long> progressListener, CancelToken cancelToken)
            throws StorageException, NetworkException, CancelledException {
        // The id becomes the path segment of the PATCH URL, so a null id is refused with
        // IllegalArgumentException before any request is built.
        if (fileId == null) {
            throw new IllegalArgumentException();
        }
        return doUpload(true, fileId, parentId, file, progressListener, cancelToken);
    }

    private StorageItem doUpload(boolean update, String fileId, String parentId, String file, ProgressListener<Long> progressListener, CancelToken cancelToken)
            throws StorageException, NetworkException, CancelledException {
        return executeUpload(update, fileId, parentId, file, progressListener, cancelToken);
    }

    /**
     * Sends one multipart/related request whose first part is JSON metadata (name, modified time
     * and, on create, the parent) and whose second part is the raw file. On create it POSTs to the
     * upload endpoint with parents set; on update it PATCHes /upload/.../files/{fileId} without
     * parents, so the file keeps its place. The fields parameter asks for the metadata that
     * toStorageItem reads. A 409 reply becomes StorageConflictException, and a body that cannot be
     * written or read becomes StorageException with ExpectationFailed.
     */
    private StorageItem executeUpload(boolean update, String fileId, String parentId, String file, ProgressListener<Long> progressListener, CancelToken cancelToken)
            throws StorageException, NetworkException, CancelledException {
        try {
            LocalFile localFile = LocalFile.fromPath(file);
            final String name = localFile.getName();
            // The local modification time is sent as the item's modifiedTime, so the stored item
            // carries the disk timestamp rather than the time of upload.
            final Date lastModified = new Date(localFile.lastModified());

            // create upload request
            DriveFile data = new DriveFile();
            // uploadType=multipart tells the upload endpoint that metadata and content arrive
            // together in one body.
            HttpUrl2 url = buildUploadUrl().addQueryParameter("uploadType", "multipart");
            if (update) {
                url.addPathSegment(fileId); // update
            } else {
                // Parents are only set on create; toStorageItem still receives this parentId for
                // the result in both cases.
                data.setParents(Collections.singletonList(parentId)); // create
            }
            url.addQueryParameter("fields", "parents,id,modifiedTime,createdTime,viewedByMeTime,size,name,mimeType");

            // set general info
            data.setName(name);
            // Locked because DATE_FORMAT is one static SimpleDateFormat shared by all instances;
            // parseDate takes the same lock.
            synchronized (DATE_FORMAT) { data.setModifiedTime(DATE_FORMAT.format(lastModified)); }

            // create and authenticate request
            UploadRequest request = new UploadRequest(update ? HttpMethod.PATCH : HttpMethod.POST, url, progressListener);
            getAuthenticator().authenticate(request);

            // set multipart compatible content
            String jsonContent = JsonMapper.JsonSerializer.write(data);
            ResponseBody metaData = new ResponseBody("application/json; charset=UTF-8", jsonContent);
            FileContent fileContent = new FileContent("application/octet-stream", file);
            // The boundary is fixed text. Part order matters: the upload endpoint reads the first
            // part as metadata and the second as the media, so the JSON part must be added before
            // the file part.
            MultipartContent content = new MultipartContent("multipart/related; boundary=\"bc_boundary\"");
            content.addPart(null, metaData);
            content.addPart(null, fileContent);
            request.setContent(content);

            // execute upload request
            HttpResponse response = execute(request, cancelToken);
            checkUploadResponse(response);

            // deserialize response
            final String jsonResponse = ((ResponseBody)response.getContent()).getString();

            // The returned item uses the caller's parentId rather than the parents list sent back
            // by the service.
            return toStorageItem(parentId, JsonMapper.JsonSerializer.read(jsonResponse, DriveFile.class));
        } catch (JsonException e) {
            // Catches a JsonException from writing the request body as well as from reading the
            // reply.
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Only Conflict gets an upload-specific key; every other failure takes the generic mapping in
     * checkResponse.
     */
    private void checkUploadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.Conflict) {
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), "MSG_FileToUploadAlreadyExists");
        }
        checkResponse(response);
    }

    /**
     * Streams the item's content from /files/{id}?alt=media straight to the path chosen by
     * getDownloadPath and returns that path; the response body is the file itself, not JSON. A 404
     * gets the key MSG_FileToDownloadNotFound, and other failures take the generic mapping.
     */
    @Override
    public String downloadFile(StorageItem file, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        String destination = getDownloadPath(file);

        // create download request
        DownloadRequest request = new DownloadRequest(buildFilesUrl().addPathSegment(file.getId()).addQueryParameter("alt", "media"), destination, progressListener);
        getAuthenticator().authenticate(request);

        // execute download request
        checkDownloadResponse(execute(request, cancelToken));
        return destination;
    }

    private void checkDownloadResponse(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), "MSG_FileToDownloadNotFound");
        }
        checkResponse(response);
    }

    /**
     * Answers true only for an existing item that is not a folder: a 404 gives false, other
     * failing statuses throw through checkResponse, and a reply that cannot be parsed counts as
     * existing. No fields parameter is sent, so the check relies on the default Drive v3 metadata,
     * which includes mimeType.
     */
    @Override
    public boolean fileExists(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url = buildFilesUrl().addPathSegment(fileId);

        // create metadata request
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        getAuthenticator().authenticate(request);

        try {
            // execute request
            HttpResponse response = execute(request, cancelToken);

            // 404 is tested before checkResponse because checkResponse would turn it into an
            // exception instead of a plain false.
            if (response.getStatusCode() == HttpStatus.NotFound) {
                return false;
            }

            checkResponse(response);

            String jsonContent = ((ResponseBody)response.getContent()).getString();
            DriveFile file = JsonMapper.JsonSerializer.read(jsonContent, DriveFile.class);

            // An id that names an existing folder yields false here; folderExists gives the
            // opposite answer for the same reply.
            return !file.getMimeType().equals(FOLDER_MIME_TYPE);
        } catch (JsonException e) {
            return true;
        }
    }

    /**
     * Same request and rules as fileExists with the mime test reversed: true only for an existing
     * folder, or when the reply cannot be parsed; 404 gives false.
     */
    @Override
    public boolean folderExists(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url = buildFilesUrl().addPathSegment(folderId);

        // create metadata request
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        getAuthenticator().authenticate(request);

        try {
            // execute request
            HttpResponse response = execute(request, cancelToken);

            if (response.getStatusCode() == HttpStatus.NotFound) {
                return false;
            }

            checkResponse(response);

            String jsonContent = ((ResponseBody)response.getContent()).getString();
            DriveFile file = JsonMapper.JsonSerializer.read(jsonContent, DriveFile.class);

            return file.getMimeType().equals(FOLDER_MIME_TYPE);
        } catch (JsonException e) {
            return true;
        }
    }

    /**
     * Uses the /files/{id}/copy endpoint with a JSON body naming only newParentId as the parent,
     * so one POST makes the copy in the target folder. A 404, 409 or 403 reply is given a
     * file-specific key by checkCopyResponse.
     */
    @Override
    public void copyFile(String parentId, String newParentId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            // create copy file request
            DriveFile data = new DriveFile();
            data.setParents(Collections.singletonList(newParentId));
            HttpUrl2 url = buildFilesUrl().addPathSegment(fileId).addPathSegment("copy");
            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            getAuthenticator().authenticate(request);

            String jsonContent = JsonMapper.JsonSerializer.write(data);
            ResponseBody content = new ResponseBody("application/json; charset=UTF-8", jsonContent);
            request.setContent(content);

            // check response
            checkCopyResponse(execute(request, cancelToken), false);
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Copies a folder tree depth first. It fetches sourceFolder's metadata for its name, creates a
     * folder of that name under targetFolderId, pages through all untrashed children of the
     * source, and then copies each child into the new folder, recursing for subfolders. All pages
     * are gathered before the first child is copied, and each nested folder repeats the metadata,
     * create and list requests.
     */
    @Override
    public void copyFolder(String sourceFolderId, String targetFolderId, String sourceFolder, CancelToken cancelToken)
            throws StorageException, NetworkException, CancelledException {
        try {
            HttpUrl2 url = buildFilesUrl().addPathSegment(sourceFolder);

            // create metadata request
            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            getAuthenticator().authenticate(request);

            // execute request
            HttpResponse response = execute(request, cancelToken);
            // The metadata GET goes through the copy checks with the folder flag set, so a missing
            // source reports MSG_FolderToCopyNotFound rather than the generic key.
            checkCopyResponse(response, true);

            // get source folder metadata
            String jsonContent = ((ResponseBody)response.getContent()).getString();
            DriveFile sourceFolderMetadata = JsonMapper.JsonSerializer.read(jsonContent, DriveFile.class);

            // create new folder in target folder
            final String folderId = createFolderInternal(targetFolderId, sourceFolderMetadata.getName(), true, cancelToken);

            // prepare query
            String nextPageToken = null;
            // Drive query text selecting direct children of the source folder that are not in the
            // trash.
            String queryString = new StringBuilder()
                    .append("'").append(sourceFolder).append("'")
                    .append(" in parents")
                    .append(" and trashed = false")
                    .toString();

            // query source folder
            ArrayList<DriveFile> files = new ArrayList<>();
            DriveFileList fileList;
            // Each pass fetches one page; the loop condition stores the next page token and stops
            // when the service returns none.
            do {
                // The URL is rebuilt for every page, and only pages after the first carry
                // pageToken. pageSize 1000 is the largest page Drive v3 allows. With a shared
                // drive the query runs over that drive's corpus and includes its items; otherwise
                // it searches the user's own corpus.
                HttpUrl2 queryUrl = buildFilesUrl()
                        .addQueryParameter("q", queryString)
                        .addQueryParameter("fields", "files(createdTime,id,mimeType,modifiedTime,name,shared,size,viewedByMeTime,parents)")
                        .addQueryParameter("pageSize", "1000")
                        .addQueryParameter("corpora", teamDriveId != null ? "teamDrive" : "user")
                        .addQueryParameter("includeTeamDriveItems", teamDriveId != null ? "true" : "false");
                if (teamDriveId != null) {
                    queryUrl = queryUrl.addQueryParameter("teamDriveId", teamDriveId);
                }

                // append page token if it exists
                if (nextPageToken != null) {
                    queryUrl.addQueryParameter("pageToken", nextPageToken);
                }

                // execute paged query request
                HttpRequest queryRequest = new HttpRequest(HttpMethod.GET, queryUrl);
                getAuthenticator().authenticate(queryRequest);

                HttpResponse queryResponse = execute(queryRequest, cancelToken);

                // A 404 on the child listing reports MSG_FolderNotFound.
                checkFolderExists(queryResponse);

                // get files list from deserialized response
                String queryContent = ((ResponseBody)queryResponse.getContent()).getString();
                fileList = JsonMapper.JsonSerializer.read(queryContent, DriveFileList.class);

                Collections.addAll(files, fileList.getFiles());
            } while ((nextPageToken = fileList.getNextPageToken()) != null);

            // copy files and folders
            for (DriveFile file : files) {
                // Children are sorted by mime type: folders recurse into copyFolder with the new
                // folder as target, everything else goes through the single-request copyFile.
                if (file.getMimeType().equals(FOLDER_MIME_TYPE)) {
                    copyFolder(sourceFolderId, folderId, file.getId(), cancelToken);
                } else {
                    copyFile(sourceFolderId, folderId, file.getId(), cancelToken);
                }
            }
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Shared by copyFile and by copyFolder's metadata GET. The flag picks folder or file wording
     * for 404, 409 and 403; 409 raises StorageConflictException, a distinct type from the other
     * failures, and any other failing status falls through to checkResponse.
     */
    private void checkCopyResponse(HttpResponse response, boolean sourceFolder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorMessage = sourceFolder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorMessage = sourceFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        if (response.getStatusCode() == HttpStatus.Forbidden) {
            String errorMessage = sourceFolder ? "MSG_InvalidCopyFolderTarget" : "MSG_InvalidCopyFileTarget";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        checkResponse(response);
    }

    @Override
    public void moveFile(String parentId, String newParentId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // moveItem reads the item's current parents from the service; only the new parent and the
        // item id are handed on.
        moveItem(newParentId, fileId, false, cancelToken);
    }

    @Override
    public void moveFolder(String parentId, String newParentId, String oldFolderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        moveItem(newParentId, oldFolderId, true, cancelToken);
    }

    /**
     * Moves with one PATCH that adds newParentId and removes every current parent, so the item
     * leaves all its old folders and joins the new one. It first GETs the item's metadata to learn
     * those parents; a failure there throws from getFileMetadata with the generic keys, before the
     * move-specific ones can apply.
     */
    private void moveItem(String newParentId, String itemId, boolean folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            DriveFile metaData = getFileMetadata(itemId, cancelToken);

            // prepare collection of old parents
            StringBuilder oldParentsBuilder = new StringBuilder();
            for (String oldParent : metaData.getParents()) {
                oldParentsBuilder.append(oldParent).append(",");
            }
            // Drops the trailing comma: for parents a and b the builder holds "a,b," and the cut
            // leaves "a,b".
            oldParentsBuilder.deleteCharAt(oldParentsBuilder.length() - 1);

            // create move file request
            HttpUrl2 url = buildFilesUrl()
                    .addPathSegment(metaData.getId())
                    .addQueryParameter("addParents", newParentId)
                    .addQueryParameter("removeParents", oldParentsBuilder.toString());
            // The PATCH has no body; the parent change is carried entirely by the query
            // parameters.
            HttpRequest request = new HttpRequest(HttpMethod.PATCH, url);
            getAuthenticator().authenticate(request);

            checkMoveResponse(execute(request, cancelToken), folder);
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Same pattern as checkCopyResponse with move wording: the flag picks folder or file keys for
     * 404, 409 and 403.
     */
    private void checkMoveResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorMessage = folder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorMessage = folder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        if (response.getStatusCode() == HttpStatus.Forbidden) {
            String errorMessage = folder ? "MSG_InvalidMoveFolderTarget" : "MSG_InvalidMoveFileTarget";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        checkResponse(response);
    }

    @Override
    public void renameFile(String fileId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        renameItem(fileId, newName, false, cancelToken);
    }

    @Override
    public void renameFolder(String folderId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        renameItem(folderId, newName, true, cancelToken);
    }

    /**
     * Renames by PATCHing /files/{id} with a JSON body holding only the new name; the same request
     * serves files and folders, and the flag only picks the message keys.
     */
    private void renameItem(String folderId, String newName, boolean folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            DriveFile file = new DriveFile();
            file.setName(newName);
            HttpUrl2 url = buildFilesUrl().addPathSegment(folderId);

            // create rename file request
            HttpRequest request = new HttpRequest(HttpMethod.PATCH, url);
            getAuthenticator().authenticate(request);

            String jsonContent = JsonMapper.JsonSerializer.write(file);
            ResponseBody content = new ResponseBody("application/json; charset=UTF-8", jsonContent);
            request.setContent(content);

            checkRenameResponse(execute(request, cancelToken), folder);
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Rename has no 403-specific key; a Forbidden reply takes MSG_Forbidden from checkResponse.
     */
    private void checkRenameResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorMessage = folder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorMessage = folder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        checkResponse(response);
    }

    @Override
    public void deleteFile(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        deleteItem(fileId, false, cancelToken);
    }

    @Override
    public void deleteFolder(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        deleteItem(folderId, true, cancelToken);
    }

    /**
     * Sends DELETE on /files/{id}, which in Drive v3 removes the item permanently rather than
     * moving it to the trash; the flag only changes the 404 message key.
     */
    private void deleteItem(String fileId, boolean folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url = buildFilesUrl().addPathSegment(fileId);

        // create delete file request
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
        getAuthenticator().authenticate(request);

        checkDeleteResponse(execute(request, cancelToken), folder);
    }

    private void checkDeleteResponse(HttpResponse response, boolean folder) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            String errorMessage = folder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        checkResponse(response);
    }

    @Override
    public void setCapabilities(String id, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public EnumSet<Permission> getCapabilities(String id) {
        // Reports Permission.None for any id without contacting the service.
        return EnumSet.of(Permission.None);
    }

    @Override
    public String createFolder(String parentId, String folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // Public creation path; root=false keeps MSG_FolderToCreateAlreadyExists for a 409 reply.
        return createFolderInternal(parentId, folder, false, cancelToken);
    }

    @Override
    public String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Creates a folder with one POST to /files whose JSON body sets the name, the folder mime type
     * and a single parent, and returns the id the service assigns. The root flag only chooses the
     * 409 message key: copyFolder passes true, createFolder false.
     */
    private String createFolderInternal(String parentId, String folder, boolean root, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildFilesUrl());
            getAuthenticator().authenticate(request);

            DriveFile metaData = new DriveFile();
            metaData.setName(folder);
            metaData.setMimeType(FOLDER_MIME_TYPE);
            metaData.setParents(Collections.singletonList(parentId));

            String jsonContent = JsonMapper.JsonSerializer.write(metaData);
            ResponseBody content = new ResponseBody("application/json; charset=UTF-8", jsonContent);
            request.setContent(content);

            // execute request
            HttpResponse httpResponse = execute(request, cancelToken);
            checkCreateFolderResponse(httpResponse, root);

            // deserialize & return folder id from response
            String jsonResponse = ((ResponseBody)httpResponse.getContent()).getString();
            return JsonMapper.JsonSerializer.read(jsonResponse, DriveFile.class).getId();
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    private void checkCreateFolderResponse(HttpResponse response, boolean root) throws StorageException {
        if (response.getStatusCode() == HttpStatus.Conflict) {
            String errorMessage = root ? "MSG_MoveFolderAlreadyExists" : "MSG_FolderToCreateAlreadyExists";
            throw new StorageConflictException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }

        checkResponse(response);
    }

    @Override
    public Observable<List<StorageItem>> listFiles(String folderId, CancelToken cancelToken) {
        // Lists the untrashed direct children of folderId. Observable.create defers all work until
        // subscription; then every page is fetched, converted and emitted as a single List before
        // the stream completes. Cancellation is checked before each page and each conversion, and
        // any failure, including CancelledException and JsonException, ends the stream through
        // onError instead of being thrown to the caller.
        return Observable.create(emitter -> {
            try {
                // prepare query
                String queryString = new StringBuilder()
                        .append("'").append(folderId).append("'")
                        .append(" in parents")
                        .append(" and trashed = false")
                        .toString();
                String nextPageToken = null;

                // query folder page by page
                ArrayList<DriveFile> files = new ArrayList<>();
                DriveFileList fileList;
                do {
                    // Checked before each page request, so a cancel stops the listing between
                    // pages.
                    cancelToken.throwIfCancelled();
                    HttpUrl2 url = buildFilesUrl()
                            .addQueryParameter("q", queryString)
                            .addQueryParameter("fields", "files(createdTime,id,mimeType,modifiedTime,name,shared,size,viewedByMeTime,parents)")
                            .addQueryParameter("pageSize", "1000")
                            .addQueryParameter("corpora", teamDriveId != null ? "teamDrive" : "user")
                            .addQueryParameter("includeTeamDriveItems", teamDriveId != null ? "true" : "false");
                    if (teamDriveId != null) {
                        url = url.addQueryParameter("teamDriveId", teamDriveId);
                    }

                    // append page token if it exists
                    if (nextPageToken != null) {
                        url.addQueryParameter("pageToken", nextPageToken);
                    }

                    HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                    getAuthenticator().authenticate(request);

                    HttpResponse response = execute(request, cancelToken);
                    // No 404-specific key here: a missing folder surfaces as MSG_NotFound from
                    // checkResponse.
                    checkResponse(response);

                    String jsonContent = ((ResponseBody)response.getContent()).getString();
                    fileList = JsonMapper.JsonSerializer.read(jsonContent, DriveFileList.class);

                    Collections.addAll(files, fileList.getFiles());
                } while ((nextPageToken = fileList.getNextPageToken()) != null);

                // convert to storage items, skipping trashed ones
                ArrayList<StorageItem> items = new ArrayList<>();
                for (DriveFile file : files) {
                    cancelToken.throwIfCancelled();
                    // toStorageItem gives null for an item whose trashed flag is true; such
                    // entries are left out of the emitted list.
                    StorageItem item = toStorageItem(folderId, file);
                    if (item != null) {
                        items.add(item);
                    }
                }

                // One emission carries the whole listing, so a subscriber receives nothing until
                // every page has arrived.
                emitter.onNext(items);
                emitter.onComplete();
            } catch (CancelledException e) {
                // a cancelled listing ends with the cancellation as its error
                emitter.onError(e);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Used for the paged child queries in copyFolder; only 404 gets its own key,
     * MSG_FolderNotFound.
     */
    private void checkFolderExists(HttpResponse response) throws StorageException {
        if (response.getStatusCode() == HttpStatus.NotFound) {
            throw new StorageException(response.getStatusCode(), getErrorMessage(response), "MSG_FolderNotFound");
        }

        checkResponse(response);
    }

    /**
     * Fetches account data from the about endpoint, asking only for quota limit and usage and the
     * user's name and address fields, and maps them into an AccountInfo. Both the id and the name
     * take the user's display name. The finished result is written to the shared Logger before it
     * is returned.
     */
    @Override
    public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.GET, buildAboutUrl().addQueryParameter("fields", "storageQuota(limit,usage),user(displayName,emailAddress,permissionId)"));
            getAuthenticator().authenticate(request);

            HttpResponse response = execute(request, cancelToken);
            checkResponse(response);

            String jsonContent = ((ResponseBody)response.getContent()).getString();
            DriveAbout about = JsonMapper.JsonSerializer.read(jsonContent, DriveAbout.class);
            // Checked after the reply is parsed and before the result is built, so a cancel that
            // arrives during the request still discards its answer.
            cancelToken.throwIfCancelled();

            // create account metadata
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(about.getUser().getDisplayName());
            accountInfo.setName(about.getUser().getDisplayName());
            accountInfo.setQuotaLimit(about.getStorageQuota().getLimit());
            accountInfo.setQuotaUsed(about.getStorageQuota().getUsage());

            // log result
            Logger.getInstance().log("google-drive-storage-operator get-account-info", accountInfo.toString());

            return accountInfo;
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Returns an item's metadata with the same field list the listings use, including parents,
     * which moveItem needs. A failing status throws through checkResponse, and a JsonException is
     * passed to the caller rather than converted here.
     */
    private DriveFile getFileMetadata(String fileId, CancelToken cancelToken) throws StorageException, CancelledException, NetworkException, JsonException {
        // prepare get info request
        HttpUrl2 url = buildFilesUrl().addPathSegment(fileId)
                .addQueryParameter("fields", "createdTime,id,mimeType,modifiedTime,name,shared,size,viewedByMeTime,parents");
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        getAuthenticator().authenticate(request);

        // execute request
        HttpResponse response = execute(request, cancelToken);
        checkResponse(response);

        // deserialize response
        String jsonContent = ((ResponseBody)response.getContent()).getString();
        return JsonMapper.JsonSerializer.read(jsonContent, DriveFile.class);
    }

    /**
     * Converts Drive metadata into a StorageItem under the given parent: folder or file by mime
     * type, a missing size read as 0, and missing or unparsable dates left null. Returns null when
     * the trashed flag is true, so every caller must be ready for null.
     */
    private StorageItem toStorageItem(String parentId, DriveFile file) {
        boolean folder = file.getMimeType().equals(FOLDER_MIME_TYPE);
        // Boxed values are null when the reply did not include them; null trashed counts as not
        // trashed, and null size as 0.
        boolean deleted = file.getTrashed() != null ? file.getTrashed() : false;
        long size = file.getSize() != null ? file.getSize() : 0;

        // try to parse dates
        Date created = parseDate(file.getCreatedTime());
        Date accessed = parseDate(file.getViewedByMeTime());
        Date modified = parseDate(file.getModifiedTime());

        if (deleted) {
            return null;
        }

        if (folder) {
            return StorageItem.newFolder(parentId, file.getId(), file.getName())
                    .withCreated(created)
                    .withAccessed(accessed)
                    .withModified(modified);
        } else {
            return StorageItem.newFile(parentId, file.getId(), file.getName(), size)
                    .withCreated(created)
                    .withAccessed(accessed)
                    .withModified(modified);
        }
    }

    /**
     * Parses one service timestamp under the formatter's lock. Null input gives null, and a parse
     * failure is logged and also gives null, so one bad date never fails a listing; for example a
     * value without the .SSS part does not match the pattern and comes back null.
     */
    private Date parseDate(String date) {
        Date returnDate = null;

        if (date != null) {
            try {
                synchronized (DATE_FORMAT) { returnDate = DATE_FORMAT.parse(date); }
            } catch (Exception e) {
                Logger.getInstance().logException("google-drive-storage-operator parse-date", e);
            }
        }

        return returnDate;
    }

    /**
     * Generic failure mapping that every check method calls last. Any failing status throws
     * StorageException with the status, the provider's message and a key for 400, 401, 403, 404 or
     * 500; any other failing code, such as 503, throws with a null key. A successful status
     * returns without effect.
     */
    private void checkResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String errorMessage = null;

            switch (response.getStatusCode()) {
                case BadRequest:
                    errorMessage = "MSG_BadRequest";
                    break;
                case Unauthorized:
                    errorMessage = "MSG_Unauthorized";
                    break;
                case Forbidden:
                    errorMessage = "MSG_Forbidden";
                    break;
                case NotFound:
                    errorMessage = "MSG_NotFound";
                    break;
                case InternalServerError:
                    // A server error is reported as no connection to the provider.
                    errorMessage = "MSG_NoConnectionToProvider";
                    break;
            }

            throw new StorageException(response.getStatusCode(), getErrorMessage(response), errorMessage);
        }
    }

    /**
     * Reads the error body as Drive's JSON error object and returns its error.message. A body that
     * is not that JSON is logged and gives null, so the caller still builds its StorageException,
     * just without the provider text.
     */
    private String getErrorMessage(HttpResponse response) {
        try {
            ResponseBody content = (ResponseBody)response.getContent();
            String jsonContent = content.getString();
            DriveErrorResponse errorResponse = JsonMapper.JsonSerializer.read(jsonContent, DriveErrorResponse.class);
            return errorResponse.getError().getMessage();
        } catch (JsonException e) {
            Logger.getInstance().logException("google-drive-storage-operator handle-general-error", e);
            return null;
        }
    }
}
