/*
 * Maps storage operations onto WebDAV requests against the account's base URL: PUT for uploads, a
 * download request for reads, PROPFIND for existence checks and listings, and COPY, MOVE, DELETE
 * and MKCOL for changes. Item ids are server paths relative to that base URL. createUrl turns any
 * id, relative or absolute, into a full URL under baseUrlWithPort, and listFiles and copyTree turn
 * returned hrefs back into such ids by stripping the base. Each operation builds a request,
 * authorizes it through the account, sends it through execute (which sets the Host header), and
 * hands the response to a checker. The checkers map failed statuses, including per-resource
 * statuses inside 207 multi-status bodies, to StorageException with message keys. The base URL
 * forms are fixed at construction, and the date formats are static and shared under one lock.
 */
package com.zenrodor.java.cloud.webdav;

import com.annimon.stream.function.ThrowableConsumer;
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
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.f.e.p.davxml.DavResponse;
import com.zenrodor.java.f.e.p.davxml.MultiStatus;
import com.zenrodor.java.f.e.p.davxml.PropStat;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpConstants;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.network.http.NetworkUtil;

import io.reactivex.Observable;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds two spellings of the base URL, because servers may return hrefs with or without the
 * default port written out; createUrl, listFiles and copyTree strip either one to get back a path
 * id.
 */
public abstract class AbstractWebDavStorageOperator extends StorageOperator {

    /**
     * Body of every PROPFIND sent here: it asks for all properties, which isFolder and listFiles
     * then read from the first propstat of each response.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><propfind xmlns=\"DAV:\"><allprop/></propfind>";
    private static final String DESTINATION_HEADER = "Destination";
    private static final String DEPTH_HEADER = "Depth";
    private static final String ROOT_PATH = "/";
    /**
     * Placeholder port used only by init; it is written into the URL and then replaced away again,
     * so only its rendered form "host:1" matters.
     */
    private static final int SINGLE_DIGIT = 1;
    private static final char SPACE = ' ';

    /**
     * Shared by all instances, and a SimpleDateFormat keeps parse state, so parseDate uses all
     * three formats only inside one lock on this object. They are tried in declaration order: RFC
     * 1123, then ISO with a literal Z, then ISO with a numeric offset.
     */
    private static final SimpleDateFormat RFC1123_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    private static final SimpleDateFormat ISO_DATE_FORMAT_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    private static final SimpleDateFormat ISO_DATE_FORMAT_OFFSET = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    protected String baseUrlWithoutPort;
    /**
     * Same base URL with the port written out and no trailing slash; createUrl builds every
     * request URL on this form.
     */
    protected String baseUrlWithPort;
    /**
     * Set only for a non-default port; it stays 0 when the base URL uses the HTTP or HTTPS default
     * port, as the init log shows.
     */
    protected int port;

    /**
     * The base URL forms are derived right after super, so they are in place before any operation
     * on this instance runs.
     */
    public AbstractWebDavStorageOperator(AbstractWebDavAccount account) {
        super(account);

        init(account.getBaseUrl());
    }

    /**
     * The WebDAV account this operator was created with.
     */
    protected AbstractWebDavAccount getAccount() {
        return (AbstractWebDavAccount) getAuthenticator2();
    }

    /**
     * Derives the with-port and without-port forms from the configured base URL; the three
     * branches cover the HTTP default port, the HTTPS default port and any other port.
     */
    private void init(String baseUrl) {
        HttpUrl2 url;

        // For a default port the rendered URL serves as the without-port form, and the port is
        // inserted after the host name to build the with-port form.
        if ((url = HttpUrl2.parse(baseUrl)).getPort() == HttpConstants.HTTP_PORT) {
            this.baseUrlWithPort = url.toString().replace(url.getHost(), url.getHost() + ":80");
            this.baseUrlWithoutPort = url.toString();
        } else if (url.getPort() == HttpConstants.HTTPS_PORT) {
            this.baseUrlWithPort = url.toString().replace(url.getHost(), url.getHost() + ":443");
            this.baseUrlWithoutPort = url.toString();
        } else {
            this.port = url.getPort();
            this.baseUrlWithPort = url.toString();

            //NOTE: we use 1 (single digit smallest number) in order to replace it with empty string AND keep the sub-path of the host
            url.setPort(SINGLE_DIGIT);
            this.baseUrlWithoutPort = url.toString().replace(url.getHost() + ":" + SINGLE_DIGIT, url.getHost());
        }

        while (this.baseUrlWithoutPort.endsWith("/")) {
            this.baseUrlWithoutPort = this.baseUrlWithoutPort.substring(0, this.baseUrlWithoutPort.length() - 1);
        }

        while (this.baseUrlWithPort.endsWith("/")) {
            this.baseUrlWithPort = this.baseUrlWithPort.substring(0, this.baseUrlWithPort.length() - 1);
        }

        // Logging only. If JSON serialization fails, the same values are logged as plain text, so
        // init does not fail because of logging.
        try {
            HashMap map = new HashMap<>();
            map.put("hostNoPort", this.baseUrlWithoutPort);
            map.put("hostWithPort", this.baseUrlWithPort);
            map.put("port", String.valueOf(this.port));
            Logger.getInstance().debug("abstract-web-dav-storage-operator init", JsonMapper.jsonWriter.write(map));
        } catch (JsonException e) {
            Logger.getInstance().info("abstract-web-dav-storage-operator init | hostNoPort: " + baseUrlWithoutPort + " hostWithPort: " + baseUrlWithPort + "port: " + port);
        }
    }

    @Override
    public String getRootId() {
        // The root id "/" resolves through createUrl to the base URL plus "/", which is the base
        // folder itself.
        return ROOT_PATH;
    }

    @Override
    public StorageItem uploadFile(String parentId, String localFilePath, ProgressListener<Long> onUploadProgress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // Stores the local file under parentId, using the local file's own name.
        return upload(parentId, localFilePath, onUploadProgress, cancelToken);
    }

    @Override
    public StorageItem updateFile(String fileId, String parentId, String localFilePath, ProgressListener<Long> onUploadProgress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // Only the presence of fileId is checked. The PUT target is parentId plus the local file's
        // name, so the stored name comes from localFilePath.
        if (fileId == null) {
            throw new IllegalArgumentException();
        }

        return upload(parentId, localFilePath, onUploadProgress, cancelToken);
    }

    /**
     * newId is the parent folder path. The file is sent as a PUT body with a generic binary
     * content type, and progress is reported through onUploadProgress.
     */
    private StorageItem upload(String newId, String localFilePath, ProgressListener<Long> onUploadProgress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        UploadRequest uploadRequest;
        HttpUrl2 url;
        FileContent content;
        LocalFile file;
        String name;

        name = (file = LocalFile.fromPath(localFilePath)).getName();
        // e.g. newId "/docs" and local file /tmp/a.txt give the URL base + /docs/a.txt.
        url = createUrl(newId).appendPath(name);
        content = new FileContent("application/octet-stream", localFilePath);
        (uploadRequest = new UploadRequest(HttpMethod.PUT, url, onUploadProgress)).setContent(content);
        getAccount().authorize(uploadRequest);

        // checkResult throws on any failed status, including failures reported inside a 207 body,
        // so no item is built for a failed upload.
        checkResult(execute(uploadRequest, cancelToken));

        //NOTE: we use the given id as parentId and attach a "/" if it does not end with one
        String parentId = newId;
        // e.g. "/docs" becomes "/docs/", so the returned id is "/docs/a.txt"; "/docs/" is used as
        // is, which avoids "/docs//a.txt".
        if (!newId.endsWith("/")) {
            parentId += "/";
        }

        // Uses the same argument order as listFiles: parent id, path id, name, size. The size is
        // the local file length, not a value read back from the server.
        return StorageItem.create(newId, parentId + name, name, file.length());
    }

    @Override
    public String downloadFile(StorageItem item, ProgressListener<Long> onDownloadProgress, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // Fetches the item's path into the file chosen by createLocalPath and returns that local
        // path.
        String localPath;
        HttpUrl2 url;
        DownloadRequest downloadRequest;

        url = createUrl(item.getId());
        localPath = createLocalPath(item);
        downloadRequest = new DownloadRequest(url, localPath, onDownloadProgress);
        getAccount().authorize(downloadRequest);

        // A 404 gets its own file-not-found message; every other failure gets the generic mapping.
        handleErrors(execute(downloadRequest, cancelToken));

        return localPath;
    }

    private void handleErrors(HttpResponse response) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.NotFound) {
                throw new StorageException(status, null, "MSG_FileToDownloadNotFound");
            }
            throwForStatus(status);
        });
    }

    @Override
    public boolean fileExists(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // A Depth 0 PROPFIND asks about the resource itself only. A 404 answer means false rather
        // than an error. The result is true only when a first response exists and isFolder says it
        // is not a folder, so a folder at that path gives false.
        try {
            HttpUrl2 url;
            HttpRequest propFindRequest;
            HttpResponse response;
            ResponseBody body;
            MultiStatus multiStatus;
            DavResponse davResponse;

            url = createUrl(fileId);
            propFindRequest = new HttpRequest(HttpMethod.PROPFIND, url);
            propFindRequest.setBody(new ResponseBody("text/plain; charset=UTF-8", PROPFIND_BODY));
            propFindRequest.addHeader(DEPTH_HEADER, "0");
            getAccount().authorize(propFindRequest);

            // A plain 404 status is checked before checkResult, which would otherwise throw for
            // it.
            if ((response = execute(propFindRequest, cancelToken)).getStatusCode() == HttpStatus.NotFound) {
                return false;
            }

            checkResult(response);
            body = (ResponseBody) response.getBody();
            // A body that cannot be read as multi-status XML goes to the catch below and becomes
            // an ExpectationFailed StorageException with the bad-response message.
            multiStatus = JsonMapper.xmlReader.read(body.getContent(), MultiStatus.class);
            // With Depth 0 the first response describes the requested resource; a missing or empty
            // list counts as not existing.
            davResponse = multiStatus.getResponses() != null && !multiStatus.getResponses().isEmpty() ? multiStatus.getResponses().get(0) : null;

            return (davResponse != null && !isFolder(davResponse));
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    @Override
    public boolean folderExists(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // Same PROPFIND as fileExists; only the final test differs, and it is true only for a
        // folder.
        try {
            HttpUrl2 url;
            HttpRequest propFindRequest;
            HttpResponse response;
            ResponseBody body;
            MultiStatus multiStatus;
            DavResponse davResponse;

            url = createUrl(folderId);
            propFindRequest = new HttpRequest(HttpMethod.PROPFIND, url);
            propFindRequest.setBody(new ResponseBody("text/plain; charset=UTF-8", PROPFIND_BODY));
            propFindRequest.addHeader(DEPTH_HEADER, "0");
            getAccount().authorize(propFindRequest);

            if ((response = execute(propFindRequest, cancelToken)).getStatusCode() == HttpStatus.NotFound) {
                return false;
            }

            checkResult(response);
            body = (ResponseBody) response.getBody();
            multiStatus = JsonMapper.xmlReader.read(body.getContent(), MultiStatus.class);
            davResponse = multiStatus.getResponses() != null && !multiStatus.getResponses().isEmpty() ? multiStatus.getResponses().get(0) : null;

            return (davResponse != null && isFolder(davResponse));
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    @Override
    public void copyFile(String sourceParentId, String targetFolderId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // sourceParentId is not needed, because the file's path id alone addresses the source.
        copy(targetFolderId, fileId, false, cancelToken);
    }


    /**
     * Server-side copy with COPY. e.g. fileId "/a/b.txt" and targetFolderId "/c" send COPY
     * base/a/b.txt with Destination base/c/b.txt. isFolder only selects the error messages.
     */
    private void copy(String targetFolderId, String fileId, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 sourceUrl;
        HttpUrl2 targetUrl;
        HttpRequest copyRequest;

        sourceUrl = createUrl(fileId);
        targetUrl = createUrl(targetFolderId);
        // The destination keeps the source's last path segment. A folder URL ending in "/" still
        // yields the folder name, because getName drops trailing slashes.
        targetUrl.appendPath(nameOf(sourceUrl));

        copyRequest = new HttpRequest(HttpMethod.COPY, sourceUrl);
        copyRequest.addHeader(DESTINATION_HEADER, targetUrl.toUrlString());
        getAccount().authorize(copyRequest);

        checkCopy(execute(copyRequest, cancelToken), isFolder);
    }

    @Override
    public void copyFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        copy(targetFolderId, folderId, true, cancelToken);
    }

    /**
     * Maps 404 to source not found, 412 to destination already exists and 409 to invalid target,
     * each with a file or folder message. Other failures go to throwForStatus. copyTree also uses
     * this for its listing request.
     */
    private void checkCopy(HttpResponse response, boolean isFolder) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.NotFound) {
                String uiMessage = isFolder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
                throw new StorageException(status, null, uiMessage);
            }
            if (status == HttpStatus.PreconditionFailed) {
                String uiMessage = isFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
                throw new StorageException(status, null, uiMessage);
            }
            if (status == HttpStatus.Conflict) {
                String uiMessage = isFolder ? "MSG_InvalidCopyFolderTarget" : "MSG_InvalidCopyFileTarget";
                throw new StorageException(status, null, uiMessage);
            }
            throwForStatus(status);
        });
    }

    @Override
    public void moveFile(String sourceParentId, String targetFolderId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        move(targetFolderId, fileId, false, cancelToken);
    }

    @Override
    public void moveFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        move(targetFolderId, folderId, true, cancelToken);
    }

    /**
     * Builds its URLs the same way as copy, but sends MOVE. e.g. id "/a/b.txt" and target "/c"
     * move the item to base/c/b.txt.
     */
    private void move(String targetFolderId, String id, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 sourceUrl;
        HttpUrl2 targetUrl;
        HttpRequest moveRequest;

        sourceUrl = createUrl(id);
        targetUrl = createUrl(targetFolderId);
        targetUrl.appendPath(nameOf(sourceUrl));

        moveRequest = new HttpRequest(HttpMethod.MOVE, sourceUrl);
        moveRequest.addHeader(DESTINATION_HEADER, targetUrl.toUrlString());
        getAccount().authorize(moveRequest);

        checkMove(execute(moveRequest, cancelToken), isFolder);
    }

    /**
     * Same status mapping as checkCopy, with the move message keys.
     */
    private void checkMove(HttpResponse response, boolean isFolder) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.NotFound) {
                String uiMessage = isFolder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
                throw new StorageException(status, null, uiMessage);
            }
            if (status == HttpStatus.PreconditionFailed) {
                String uiMessage = isFolder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
                throw new StorageException(status, null, uiMessage);
            }
            if (status == HttpStatus.Conflict) {
                String uiMessage = isFolder ? "MSG_InvalidMoveFolderTarget" : "MSG_InvalidMoveFileTarget";
                throw new StorageException(status, null, uiMessage);
            }
            throwForStatus(status);
        });
    }

    @Override
    public void renameFile(String fileId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        rename(fileId, newName, false, cancelToken);
    }

    @Override
    public void renameFolder(String folderId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        rename(folderId, newName, true, cancelToken);
    }

    /**
     * Rename is a MOVE within the same parent. e.g. id "/a/b.txt" with name "c.txt" sends
     * Destination base/a/c.txt.
     */
    private void rename(String id, String name, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 sourceUrl;
        HttpUrl2 targetUrl;
        HttpRequest moveRequest;

        sourceUrl = createUrl(id);
        targetUrl = createUrl(id).getParent().appendPath(name);

        moveRequest = new HttpRequest(HttpMethod.MOVE, sourceUrl);
        moveRequest.addHeader(DESTINATION_HEADER, targetUrl.toUrlString());
        getAccount().authorize(moveRequest);

        checkRename(execute(moveRequest, cancelToken), isFolder);
    }

    /**
     * There is no Conflict branch here, so a 409 falls through to throwForStatus and gets
     * MSG_Conflict.
     */
    private void checkRename(HttpResponse response, boolean isFolder) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.NotFound) {
                String uiMessage = isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
                throw new StorageException(status, null, uiMessage);
            }
            if (status == HttpStatus.PreconditionFailed) {
                String uiMessage = isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
                throw new StorageException(status, null, uiMessage);
            }
            throwForStatus(status);
        });
    }

    @Override
    public void deleteFile(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        delete(fileId, false, cancelToken);
    }

    @Override
    public void deleteFolder(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        delete(folderId, true, cancelToken);
    }

    /**
     * Sends DELETE for the path; isFolder only selects the not-found message.
     */
    private void delete(String id, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url;
        HttpRequest deleteRequest;

        url = createUrl(id);
        deleteRequest = new HttpRequest(HttpMethod.DELETE, url);
        getAccount().authorize(deleteRequest);

        checkDelete(execute(deleteRequest, cancelToken), isFolder);
    }

    private void checkDelete(HttpResponse response, boolean isFolder) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.NotFound) {
                String uiMessage = isFolder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
                throw new StorageException(status, null, uiMessage);
            }
            throwForStatus(status);
        });
    }

    @Override
    public void setCapabilities(String fileId, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public EnumSet<Permission> getCapabilities(String fileId) {
        // Gives the same answer for every id, without sending a request.
        return EnumSet.of(Permission.None);
    }

    @Override
    public String createFolder(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url;
        HttpRequest mkColRequest;

        url = createUrl(parentId).appendPath(name);
        mkColRequest = new HttpRequest(HttpMethod.MKCOL, url);
        getAccount().authorize(mkColRequest);

        // A 405 answer is read as the folder already existing. Other failures go to
        // throwForStatus.
        checkStatus(execute(mkColRequest, cancelToken));

        // The returned id is the new URL's path string rather than parentId plus name. createUrl
        // accepts either form when it is passed back, as traced there.
        return url.getPathString();
    }

    @Override
    public String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Used only for MKCOL responses.
     */
    private void checkStatus(HttpResponse response) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.MethodNotAllowed) {
                throw new StorageException(status, null, "MSG_FolderToCreateAlreadyExists");
            }
            throwForStatus(status);
        });
    }

    @Override
    public Observable<List<StorageItem>> listFiles(String folderId, CancelToken cancelToken) {
        return Observable.create(emitter -> {
            try {
                HttpUrl2 url;
                HttpRequest propFindRequest;
                HttpResponse response;
                MultiStatus multiStatus;

                url = createUrl(folderId);
                propFindRequest = new HttpRequest(HttpMethod.PROPFIND, url);
                propFindRequest.setBody(new ResponseBody("text/plain; charset=UTF-8", PROPFIND_BODY));
                // Depth 1 returns the folder itself plus its direct children; the folder's own
                // entry is filtered out below.
                propFindRequest.addHeader(DEPTH_HEADER, "1");
                getAccount().authorize(propFindRequest);

                response = execute(propFindRequest, cancelToken);
                // A 404 becomes folder not found. For a 207 answer, the statuses inside the body
                // are checked as well.
                checkResponse(response);
                String content = ((ResponseBody) response.getBody()).getContent();

                // Cancellation is checked after the response arrives and again for each entry, so
                // it stops the work before parsing and between items.
                cancelToken.throwIfCancelled();

                multiStatus = JsonMapper.xmlReader.read(content, MultiStatus.class);

                String basePart = HttpUrl2.parse(baseUrlWithPort).getPath();
                List<StorageItem> items = new ArrayList<>();

                // A null parse result gives an empty list rather than an error.
                if (multiStatus == null) {
                    emitter.onNext(items);
                    emitter.onComplete();
                    return;
                }

                for (DavResponse resp : multiStatus.getResponses()) {
                    String href;
                    cancelToken.throwIfCancelled();

                    //NOTE: removing base url with or without port of the provider (e.g. https://host.example/ and https://host.example:443/)
                    href = NetworkUtil.decode(resp.getHref()).replaceFirst(baseUrlWithPort, "").replaceFirst(baseUrlWithoutPort, "");

                    //NOTE: if the base url could not be removed, remove the sub path of the base url instead
                    if (basePart != null && href.equals(NetworkUtil.decode(resp.getHref()))) {
                        href = href.replaceFirst(basePart, "");
                    }

                    // Ids always start with "/" like getRootId, e.g. "docs/" becomes "/docs/".
                    if (!href.startsWith(ROOT_PATH)) {
                        href = ROOT_PATH.concat(href);
                    }

                    boolean folder = isFolder(resp);
                    EnumSet<Permission> permissions = folder ? EnumSet.of(Permission.Directory) : EnumSet.of(Permission.None);

                    // Folder ids end with "/", which is the form the self-entry check below
                    // compares against.
                    if (folder && !href.endsWith("/")) {
                        href = href + "/";
                    }

                    // Skips the listed folder's own entry. It matches only when folderId is
                    // written in this same form, such as "/docs/" with a leading and a trailing
                    // slash.
                    if (href.equals(folderId)) {
                        continue;
                    }

                    // The name comes from the path, e.g. "/docs/a.txt" gives "a.txt", unless the
                    // server sends a display name.
                    String name = getName(href);
                    long size = 0L;
                    Date created = null;
                    Date modified = null;

                    // Only the first propstat is read. Without it the item keeps its path name,
                    // size 0 and no dates.
                    if (resp.getPropStat() != null
                        && resp.getPropStat().get(0) != null
                        && resp.getPropStat().get(0).getProp() != null) {

                        if (resp.getPropStat().get(0).getProp().getDisplayName() != null) {
                            name = resp.getPropStat().get(0).getProp().getDisplayName();
                        }

                        size = resp.getPropStat().get(0).getProp().getContentLength();

                        // The standard creation date is preferred, with the Windows-style property
                        // as a fallback. parseDate returns null when no format matches.
                        if (resp.getPropStat().get(0).getProp().getCreationDate() != null) {
                            created = parseDate(resp.getPropStat().get(0).getProp().getCreationDate());
                        } else if (resp.getPropStat().get(0).getProp().getWin32CreationTime() != null) {
                            created = parseDate(resp.getPropStat().get(0).getProp().getWin32CreationTime());
                        }

                        if (resp.getPropStat().get(0).getProp().getLastModified() != null) {
                            modified = parseDate(resp.getPropStat().get(0).getProp().getLastModified());
                        } else if (resp.getPropStat().get(0).getProp().getWin32LastModifiedTime() != null) {
                            modified = parseDate(resp.getPropStat().get(0).getProp().getWin32LastModifiedTime());
                        }

                        if (resp.getPropStat().get(0).getProp().getWin32LastAccessTime() != null) {
                            parseDate(resp.getPropStat().get(0).getProp().getWin32LastAccessTime());
                        }
                    }

                    // A second check for the self entry, this time on the name, e.g. when the
                    // display name equals folderId.
                    if (name.equals(folderId)) {
                        continue;
                    }

                    if (folder) {
                        // Every item records folderId as its parent and the normalized href as its
                        // own id.
                        items.add(StorageItem.createFolder(folderId, href, name).withCreationDate(created).withLastModified(modified));
                    } else {
                        items.add(StorageItem.create(folderId, href, name, size).withCreationDate(created).withLastModified(modified));
                    }
                }

                emitter.onNext(items);
                emitter.onComplete();
            } catch (CancelledException e) {
                // a cancelled listing ends with the cancellation as its error
                emitter.onError(e);
            } catch (Exception e) {
                // Any other failure, such as a StorageException from checkResponse or a
                // JsonException from the XML reader, ends the stream with that error.
                emitter.onError(e);
            }
        });
    }

    /**
     * Maps a 404 to folder not found and leaves the rest to throwForStatus; listFiles relies on
     * this.
     */
    final void checkResponse(HttpResponse response) throws StorageException {
        checkWith(response, status -> {
            if (status == HttpStatus.NotFound) {
                throw new StorageException(status, null, "MSG_FolderNotFound");
            }
            throwForStatus(status);
        });
    }

    @Override
    public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        AccountInfo accountInfo;

        accountInfo = new AccountInfo();
        accountInfo.setId(getAccount().getUsername());
        accountInfo.setName(getAccount().getUsername());
        // Both space values are set to -1 instead of being queried from the server.
        accountInfo.setUsedSpace(-1);
        accountInfo.setTotalSpace(-1);

        Logger.getInstance().debug("abstract-web-dav-storage-operator get-account-info", accountInfo.toString());

        return accountInfo;
    }

    @Override
    public HttpResponse execute(HttpRequest request, CancelToken cancelToken) throws CancelledException, NetworkException {
        HttpUrl2 requestUrl = request.getUrl();
        int requestPort = requestUrl.getPort();
        // e.g. a URL on host.example with port 8443 gets Host "host.example:8443". Port 80, port
        // 443 or a port of zero or below gets just "host.example".
        request.addHeader("Host", requestPort > 0 && requestPort != HttpConstants.HTTP_PORT && requestPort != HttpConstants.HTTPS_PORT ? requestUrl.getHost() + ":" + requestPort : requestUrl.getHost());

        return super.execute(request, cancelToken);
    }

    /**
     * Copies a folder: it creates a folder named after the source under destinationId, then copies
     * each direct child into it with a server-side COPY. Child folders go through copyFolder, so
     * deeper levels are copied by the server, not by recursion here. e.g. sourceId "/a/" and
     * destinationId "/b" create /b/a, then copy each child of /a/ into it.
     */
    protected void copyTree(String sourceId, String destinationId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            HttpUrl2 url;
            HttpRequest propFindRequest;
            HttpResponse response;
            ResponseBody body;
            MultiStatus multiStatus;
            String destinationPath;

            url = createUrl(sourceId);
            // MKCOL is sent before the listing, so an existing destination folder fails here with
            // the already-exists message and nothing is copied.
            destinationPath = createFolder(destinationId, nameOf(url), cancelToken);
            // Ensures the destination ends with "/", as upload also does for parent ids.
            if (!destinationPath.endsWith("/")) {
                destinationPath += "/";
            }

            propFindRequest = new HttpRequest(HttpMethod.PROPFIND, url);
            propFindRequest.setBody(new ResponseBody("text/plain; charset=UTF-8", PROPFIND_BODY));
            propFindRequest.addHeader(DEPTH_HEADER, "1");
            getAccount().authorize(propFindRequest);

            response = execute(propFindRequest, cancelToken);
            // isFolder is true, so a 404 for the source reads as folder to copy not found.
            checkCopy(response, true);
            body = (ResponseBody) response.getBody();

            cancelToken.throwIfCancelled();

            multiStatus = JsonMapper.xmlReader.read(body.getContent(), MultiStatus.class);

            String basePart = HttpUrl2.parse(baseUrlWithPort).getPath();

            for (DavResponse resp : multiStatus.getResponses()) {
                String href;
                cancelToken.throwIfCancelled();

                //NOTE: removing base url with or without port of the provider (e.g. https://host.example/ and https://host.example:443/)
                href = NetworkUtil.decode(resp.getHref()).replaceFirst(baseUrlWithPort, "").replaceFirst(baseUrlWithoutPort, "");

                //NOTE: if the base url could not be removed, remove the sub path of the base url instead
                if (basePart != null && href.equals(NetworkUtil.decode(resp.getHref()))) {
                    href = href.replaceFirst(basePart, "");
                }

                if (!href.startsWith(ROOT_PATH)) {
                    href = ROOT_PATH.concat(href);
                }

                if (isFolder(resp) && !href.endsWith("/")) {
                    href = href + "/";
                }

                // Skips the source's own entry. sourceId must be in the normalized form with
                // leading and trailing slash to match.
                if (href.equals(sourceId)) {
                    continue;
                }

                if (isFolder(resp)) {
                    // An empty source parent id is enough, because copy does not use it.
                    copyFolder("", destinationPath, href, cancelToken);
                } else {
                    copyFile("", destinationPath, href, cancelToken);
                }
            }

        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Checks run in a fixed order. Positive folder markers win. An explicit negative answer, or a
     * resourcetype without collection, means a file. Only then is the href shape used. e.g. with
     * no properties, "/docs/readme" counts as a folder because its last segment has no dot,
     * "/docs/a.txt" counts as a file, and "/docs/" counts as a folder.
     */
    private boolean isFolder(DavResponse resp) {
        if (resp.getPropStat() != null
            && resp.getPropStat().get(0) != null
            && resp.getPropStat().get(0).getProp() != null) {

            String isFolder = resp.getPropStat().get(0).getProp().getIsFolder();
            String isCollection = resp.getPropStat().get(0).getProp().getIsCollection();

            // These are exact, case-sensitive matches: "t" for isfolder, and "1" or "TRUE" for
            // iscollection.
            if ("t".equals(isFolder)) {
                return true;

            } else if ("1".equals(isCollection) || "TRUE".equals(isCollection)) {
                return true;
            }

            if (resp.getPropStat().get(0).getProp().getContentType() != null) {
                for (String contentType : resp.getPropStat().get(0).getProp().getContentType()) {
                    if ("httpd/unix-directory".equals(contentType) || "httpd/unix-directory+protected".equals(contentType)) {
                        return true;
                    }
                }
            }

            // A resourcetype containing a collection element is the standard WebDAV folder marker.
            if (resp.getPropStat().get(0).getProp().getResourceType() != null
                && resp.getPropStat().get(0).getProp().getResourceType().getCollection() != null) {
                return true;
            }

            // Decides "file" without looking at the href.
            if ("0".equals(isCollection) || "FALSE".equals(isCollection)
                || resp.getPropStat().get(0).getProp().getResourceType() != null) {
                return false;
            }
        }

        // Reached only when the properties are missing or say nothing either way.
        if (resp.getHref() != null && (resp.getHref().endsWith("/") || !getName(NetworkUtil.decode(resp.getHref())).contains("."))) {
            return true;
        }

        return false;
    }

    final HttpUrl2 createUrl(String path) {
        String url;
        if (path.startsWith(baseUrlWithPort)) {
            path = path.replace(baseUrlWithPort, "");
        } else if (path.startsWith(baseUrlWithoutPort)) {
            path = path.replace(baseUrlWithoutPort, "");
        } else {
            //NOTE this can fail or not correctly replace the base url with or without port
            //hence we force this operation

            try {
                //NOTE: keep only protocol, host and port of baseUrlWithoutPort (e.g. https://host.example/gw => https://host.example)
                URI uri = new URI(baseUrlWithoutPort);
                String rootWithoutPort = uri.getScheme() + "://" + uri.getAuthority();

                //NOTE: keep only protocol, host and port of baseUrlWithPort (e.g. https://host.example:443/gw => https://host.example:443)
                URI baseUri = new URI(baseUrlWithPort);
                String rootWithPort = baseUri.getScheme() + "://" + baseUri.getAuthority();

                if (path.startsWith(rootWithPort)) {
                    path = path.replace(rootWithPort, "");
                } else if (path.startsWith(rootWithoutPort)) {
                    path = path.replace(rootWithoutPort, "");
                } else {
                    //NOTE: try to attach protocol, host and port to the path and remove the full base url including its sub path
                    if ((rootWithPort + path).startsWith(baseUrlWithPort)) {
                        path = (rootWithPort + path).replace(baseUrlWithPort, "");
                    } else if ((rootWithoutPort + path).startsWith(baseUrlWithoutPort)) {
                        path = (rootWithoutPort + path).replace(baseUrlWithoutPort, "");
                    }
                }
            } catch (URISyntaxException e) {
                //NOTE: not going to handle as we might still have a correct path
            }
        }
        // The path is appended verbatim to a base without a trailing slash, so relative ids must
        // begin with "/" to get a separator.
        url = baseUrlWithPort + path;
        Logger.getInstance().info("abstract-web-dav-storage-operator create-url | " + url);
        return HttpUrl2.parse(url);
    }

    /**
     * Returns null for a null value or when no format matches, so callers keep the date unset.
     */
    final Date parseDate(String value) {
        Date parsedDate = null;

        if (value != null) {
            synchronized (RFC1123_DATE_FORMAT) {
                try {
                    parsedDate = RFC1123_DATE_FORMAT.parse(value);
                    // The parsed time is shifted by getTimeOffset(), added to the millisecond
                    // value.
                    parsedDate = new Date(parsedDate.getTime() + getTimeOffset());
                } catch (Exception e) {
                    try {
                        // The literal Z is not read as a zone, so the string is parsed in the
                        // formatter's time zone and then shifted like the RFC 1123 form.
                        parsedDate = ISO_DATE_FORMAT_UTC.parse(value);
                        parsedDate = new Date(parsedDate.getTime() + getTimeOffset());
                    } catch (Exception e1) {
                        try {
                            // The numeric offset is read from the string itself, so no extra shift
                            // is added.
                            parsedDate = ISO_DATE_FORMAT_OFFSET.parse(value);
                        } catch (ParseException e2) {
                            // Only the last failed attempt is logged; parsedDate stays null.
                            Logger.getInstance().error("abstract-web-dav-storage-operator parse-date", e2);
                        }
                    }
                }
            }
        }

        return parsedDate;
    }

    private String nameOf(HttpUrl2 url) {
        // The last segment of the URL's path; see getName.
        return getName(url.getPathString());
    }

    /**
     * Returns the name of the file or folder at the end of the path.
     *
     * @param path the path the get name from
     * @return the name
     */
    final String getName(String path) {
        // e.g. "/docs/a.txt" gives "a.txt" and "/docs/" gives "docs", while "/" and "" both give
        // "/".
        while (path.length() != 0 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        if (path.length() == 0) {
            return ROOT_PATH;
        }

        return path.substring(path.lastIndexOf("/") + 1, path.length());
    }

    /**
     * A 207 answer has its body inspected per resource. Any other unsuccessful status goes
     * straight to the consumer, and successful ones pass untouched. Every consumer used here ends
     * by throwing, so a failure never returns normally.
     */
    private void checkWith(HttpResponse response, ThrowableConsumer<HttpStatus, StorageException> throwable) throws StorageException {
        if (response.getStatusCode() == HttpStatus.MultiStatus) {
            checkMultiStatus(response, throwable);
        } else if (!response.getStatusCode().isSuccessful()) {
            throwable.accept(response.getStatusCode());
        }
    }

    private void checkResult(HttpResponse response) throws StorageException {
        // Applies the generic status mapping with no operation-specific messages.
        checkWith(response, this::throwForStatus);
    }

    /**
     * Always throws. Statuses without a case, such as 500, get a null message key.
     */
    private void throwForStatus(HttpStatus status) throws StorageException {
        String uiMessage = null;

        switch (status) {
            case Forbidden:
                uiMessage = "MSG_Forbidden";
                break;
            case Conflict:
            case PreconditionFailed:
                uiMessage = "MSG_Conflict";
                break;
            case Locked:
                uiMessage = "MSG_NoWritePermission";
                break;
            case BadGateway:
            case FailedDependency:
                uiMessage = "MSG_NoConnectionToProvider";
                break;
            case InsufficientStorage:
                uiMessage = "MSG_QuotaExceeded";
                break;
            case Unauthorized:
                uiMessage = "MSG_Unauthorized";
                break;
            case NotFound:
                uiMessage = "MSG_NotFound";
                break;
            case BadRequest:
            case UnprocessableEntity:
                uiMessage = "MSG_BadRequest";
                break;
            case UriTooLong:
                uiMessage = "MSG_PathTooLong";
                break;
        }

        throw new StorageException(status, null, uiMessage);
    }

    /**
     * Uses a resource's own status if present, otherwise each of its propstat statuses. The first
     * failing status is passed to the consumer, which throws and so ends the check. e.g. a
     * response with status "HTTP/1.1 423 Locked" gives MSG_NoWritePermission through
     * throwForStatus.
     */
    private void checkMultiStatus(HttpResponse response, ThrowableConsumer<HttpStatus, StorageException> throwable) throws StorageException {
        try {
            ResponseBody body = (ResponseBody) response.getBody();
            MultiStatus multiStatus = JsonMapper.xmlReader.read(body.getContent(), MultiStatus.class);

            for (DavResponse resp : multiStatus.getResponses()) {
                if (resp.getStatus() != null) {
                    HttpStatus httpStatus = parseStatusLine(resp.getStatus());
                    if (!httpStatus.isSuccessful()) {
                        throwable.accept(httpStatus);
                    }
                } else {
                    for (PropStat propStat : resp.getPropStat()) {
                        if (propStat.getStatus() != null) {
                            HttpStatus httpStatus = parseStatusLine(propStat.getStatus());
                            if (!httpStatus.isSuccessful()) {
                                throwable.accept(httpStatus);
                            }
                        }
                    }
                }
            }
        } catch (JsonException e) {
            Logger.getInstance().error("abstract-web-dav-storage-operator handle-multi-status-error", e);
            // Covers both an unreadable body and a malformed status line from parseStatusLine.
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Splits into at most three parts, so a reason phrase with spaces stays whole. e.g. "HTTP/1.1
     * 404 Not Found" gives the parts "HTTP/1.1", "404" and "Not Found", and so status 404.
     */
    private HttpStatus parseStatusLine(String statusLine) throws JsonException {
        int code;
        String[] parts = statusLine.split(" ", 3);
        // A line without a reason phrase, such as "HTTP/1.1 200", has two parts and is rejected as
        // a bad provider response.
        if (parts.length != 3) {
            // invalid status line, see https://tools.ietf.org/html/rfc2616#section-6.1
            throw new JsonException("Invalid Status-Line (see https://tools.ietf.org/html/rfc2616#section-6.1)");
        } else {
            // A non-numeric code throws NumberFormatException, which the JsonException handlers do
            // not catch.
            code = Integer.valueOf(parts[1]);
        }
        return HttpStatus.fromInt(code);
    }
}
