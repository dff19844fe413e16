/*
 * Adapts a Google Drive v2 REST account to the app's cloud storage interface. Each operation
 * builds a URL from a fresh builder, authenticates the request through the typed authenticator,
 * sends it with fetchWithRetry and parses the JSON reply into Drive model objects. Items are
 * addressed by Drive ids, with "root" as the top folder, so arguments named path or localPath
 * often carry ids or titles. Copy and move are built from smaller calls: a folder copy recurses
 * over a paged listing, a file copy copies and then re-parents, and move and rename both PATCH
 * metadata that getFileMetadata has read. Public methods that parse replies turn parser failures
 * into CloudStorageException.
 */
package com.zenrodor.java.drive;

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
import com.zenrodor.java.network.content.MultipartMode;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.mailru.response.DriveAbout;
import com.zenrodor.java.f.e.f.model.DriveFile;
import com.zenrodor.java.f.e.f.model.DriveFileList;
import com.zenrodor.java.f.e.f.model.DriveFileReference;
import com.zenrodor.java.f.e.f.model.DriveParentReference;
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
import java.util.TimeZone;

/**
 * Every request goes through the base class's getTypedAuthenticator and fetchWithRetry. The only
 * state shared across calls and instances is the static date formatter.
 */
public class GoogleDriveStorageOperator extends AuthRetryProvider {
    /**
     * Each URL helper returns a new builder because callers change it in place with addPathSegment
     * and addHeader and ignore the return value, so a shared builder would carry segments from one
     * request into the next. This one targets upload/drive/v2/files, used for content uploads; the
     * other two target metadata endpoints.
     */
    private static UrlBuilder filesUploadUrl() {
        return UrlBuilder.create("https", "www.googleapis.com")
                .addPathSegment("upload").addPathSegment("drive").addPathSegment("v2").addPathSegment("files");
    }

    private static UrlBuilder filesUrl() {
        return UrlBuilder.create("https", "www.googleapis.com")
                .addPathSegment("drive").addPathSegment("v2").addPathSegment("files");
    }

    private static UrlBuilder aboutUrl() {
        return UrlBuilder.create("https", "www.googleapis.com")
                .addPathSegment("drive").addPathSegment("v2").addPathSegment("about");
    }

    /**
     * Shared by all instances and threads, and SimpleDateFormat is not thread-safe, which is why
     * listChildren parses inside synchronized blocks on it. The quoted 'Z' is matched as a
     * literal, so no zone is read from the text and parsing uses the JVM default zone.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Queried by supports. Operations outside this set, such as changing flags or createFile,
     * either throw or return fixed values further down.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
                                                                     Capability.CHECK_SUBFOLDER_ENCRYPTED,
                                                                     Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /**
     * Jackson builds the operator from a serialized form whose "authenticator" property holds the
     * GoogleDriveStorage, which is handed to the retry provider base.
     */
    @JsonCreator
    public GoogleDriveStorageOperator(@JsonProperty("authenticator") GoogleDriveStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootId() {
        // Drive accepts the alias "root" in place of the top folder's id, so it works as a
        // parentId and inside parent queries.
        return "root";
    }

    @Override
    public String getRootName() {
        return "Google Drive";
    }

    @Override
    public boolean supports(Capability op) {
        return this.supportedFeatures.contains(op);
    }

    /*
        Upload
    */
    @Override
    public CloudItem uploadFile(String id, String parentId, String localPath, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Chooses between three targets. An explicit id is overwritten with PUT. Otherwise a
        // same-titled, untrashed file in parentId is looked up and overwritten, and only when none
        // is found is a new file POSTed. All three routes send the same multipart body.
        try {
            var name = new File(localPath).getName();
            var url = filesUploadUrl()
                    .addHeader("uploadType", "multipart");

            ProgressRequest request;
            if (id != null) {
                url.addPathSegment(id);
                request = new ProgressRequest(HttpMethod.PUT, url, progressCallback);
            } else {
                // Look for an existing file with the same name to overwrite it
                var query = new StringBuilder().append("'").append(parentId).append("' in parents and trashed = false and title = '").append(name.replace("\\", "\\\\").replace("'", "\\'")).append("'").toString();
                // The title in the query above has backslashes doubled before quotes are escaped;
                // the reverse order would double the backslash added for each quote. For
                // O'Brien.txt the clause reads title = 'O\'Brien.txt'. One result is enough to
                // decide the route.
                var maxResults = "1";
                var parentCheckUrl = filesUrl()
                        .addHeader("q", query)
                        .addHeader("maxResults", maxResults);

                var parentCheckRequest = new Request(HttpMethod.GET, parentCheckUrl);
                this.getTypedAuthenticator().authenticate(parentCheckRequest);

                var parentCheckContent = (StringContent) this.fetchWithRetry(parentCheckRequest, cancellationToken).getContent();

                DriveFileList parentCheckResponse;
                // Exactly one match switches to PUT on that file's id, replacing its content. Zero
                // matches fall through to POST, which creates a new file under parentId.
                if ((parentCheckResponse = Parsers.json.read(parentCheckContent.getContentString(), DriveFileList.class)).getFiles().length == 1) {
                    url.addPathSegment(parentCheckResponse.getFiles()[0].getId());
                    request = new ProgressRequest(HttpMethod.PUT, url, progressCallback);
                } else {
                    request = new ProgressRequest(HttpMethod.POST, url, progressCallback);
                }
            }

            // Authentication is applied before the Content-Type header and body are set. The
            // boundary named in the header has to be the one the multipart body is written with.
            this.getTypedAuthenticator().authenticate(request);

            request.addHeader("Content-Type", "multipart/related; boundary=\"bc_boundary\"");

            // The metadata sets the title and a single parent, so an overwritten file is also
            // given the local file's name and placed under parentId.
            var metadata = new DriveFile();
            metadata.setTitle(name);

            var parentReference = new DriveParentReference();
            parentReference.setId(parentId);
            DriveParentReference[] references = {parentReference};
            metadata.setParents(references);

            var metadataString = Parsers.json.write(metadata);
            var metadataContent = new StringContent(metadataString);
            metadataContent.addHeader("Content-Type", "application/json");

            var fileContent = new FileContent(localPath);

            // The JSON metadata part goes first and the file bytes second, the order Drive's
            // multipart upload expects. STRICT mode is set on the container before it is attached
            // to the request.
            var multipartContent = new MultipartContent();
            multipartContent.addContent(metadataContent);
            multipartContent.addContent(fileContent);
            multipartContent.setMode(MultipartMode.STRICT);
            request.setContent(multipartContent);

            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            var response = Parsers.json.read(content.getContentString(), DriveFileReference.class);

            // The id comes from the upload reply, so it is the new file's id or the overwritten
            // one's. The item is marked as not a folder.
            return new CloudItem(parentId, response.getId(), name, false);
        } catch (ParserException _exception) {
        }

        // Reached only when a reply could not be parsed. The parse error is dropped and replaced
        // by a generic storage error.
        throw new CloudStorageException();
    }

    /*
        Download
    */
    @Override
    public String download(CloudItem file, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Two round trips. The file's metadata supplies downloadUrl, then an authenticated
        // DownloadRequest streams the content to the path chosen by getLocalPath, reporting
        // progress to progressCallback.
        try {
            var metadataUrl = filesUrl().addPathSegment(file.getId());
            var metadataRequest = new Request(HttpMethod.GET, metadataUrl);
            this.getTypedAuthenticator().authenticate(metadataRequest);

            var metadataContent = (StringContent) this.fetchWithRetry(metadataRequest, cancellationToken).getContent();
            var driveFile = Parsers.json.read(metadataContent.getContentString(), DriveFile.class);

            var localPath = this.getLocalPath(file);
            var request = new DownloadRequest(UrlBuilder.parse(driveFile.getDownloadUrl()), localPath, progressCallback);
            this.getTypedAuthenticator().authenticate(request);
            this.fetchWithRetry(request, cancellationToken);

            // The returned path is the one computed before the fetch, not one read from the reply.
            return localPath;
        } catch (ParserException _exception) {
        }

        throw new CloudStorageException();
    }

    /*
        Existence checks
    */
    @Override
    public boolean fileExists(String path, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // path is used as a Drive id. Any item that exists and is not a folder counts as a file,
        // Google Docs types included. A missing item surfaces as NotExistException from the fetch
        // and maps to false.
        var url = filesUrl().addPathSegment(path);

        var request = new Request(HttpMethod.GET, url);
        this.getTypedAuthenticator().authenticate(request);

        try {
            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            var metadata = Parsers.json.read(content.getContentString(), DriveFile.class);

            if (!metadata.getMimeType().equals("application/vnd.google-apps.folder")) {
                return true;
            } else {
                return false;
            }
        } catch (NotExistException _exception) {
            return false;
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    @Override
    public boolean folderExists(String path, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Mirrors fileExists. Only the Drive folder MIME type gives true; other items and missing
        // ids give false, and parse failures become CloudStorageException.
        var url = filesUrl().addPathSegment(path);

        var request = new Request(HttpMethod.GET, url);
        this.getTypedAuthenticator().authenticate(request);

        try {
            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            var metadata = Parsers.json.read(content.getContentString(), DriveFile.class);

            if (metadata.getMimeType().equals("application/vnd.google-apps.folder")) {
                return true;
            } else {
                return false;
            }
        } catch (NotExistException _exception) {
            return false;
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    /*
        Copy, Move, Rename, Delete
    */
    @Override
    public void copyFile(String path, String from, String to, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Here to is the source file's id and from is the destination folder. Drive's copy
        // endpoint makes a duplicate, and moveFile then re-parents that duplicate under from.
        try {
            var url = filesUrl().addPathSegment(to).addPathSegment("copy");
            var request = new Request(HttpMethod.POST, url);
            this.getTypedAuthenticator().authenticate(request);

            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            var response = Parsers.json.read(content.getContentString(), DriveFile.class);

            // response.getId() is the new copy, so the move changes only the duplicate and leaves
            // the source where it was.
            this.moveFile(path, from, response.getId(), cancellationToken);
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }

    }

    @Override
    public void copyFolder(String path, String from, String to, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Recursive copy in which to is the source folder and from is the destination parent. The
        // source's title is read first and a folder with that title is created under from. Its new
        // id, held in fromId, becomes the destination for every child.
        try {
            var url = filesUrl().addPathSegment(to);
            var request = new Request(HttpMethod.GET, url);
            this.getTypedAuthenticator().authenticate(request);

            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            var response = Parsers.json.read(content.getContentString(), DriveFile.class);

            var fromId = this.createFolder(from, response.getTitle(), cancellationToken);
            // Lists the source's untrashed children a thousand per page, following nextPageToken
            // until it is null. All pages are collected before any copying starts.
            var query = new StringBuilder().append("'").append(to).append("' in parents and trashed = false").toString();

            String pageToken = null;
            var list = new ArrayList<DriveFile>();
            DriveFileList listResponse;
            do {
                var listUrl = filesUrl().addHeader("q", query).addHeader("maxResults", "1000");

                if (pageToken != null) {
                    listUrl.addHeader("pageToken", pageToken);
                }

                var listRequest = new Request(HttpMethod.GET, listUrl);
                this.getTypedAuthenticator().authenticate(listRequest);

                var listContent = (StringContent)this.fetchWithRetry(listRequest, cancellationToken).getContent();
                listResponse = Parsers.json.read(listContent.getContentString(), DriveFileList.class);

                Collections.addAll(list, listResponse.getFiles());
            } while ((pageToken = listResponse.getNextPageToken()) != null);

            // Subfolders recurse with the new folder as destination; files go through copyFile,
            // which copies and re-parents each one. Recursion depth equals the folder nesting
            // depth, and each level sends at least three requests: metadata, create and list.
            for (var item : list) {
                if (item.getMimeType().equals("application/vnd.google-apps.folder")) {
                    this.copyFolder(path, fromId, item.getId(), cancellationToken);
                } else {
                    this.copyFile(path, fromId, item.getId(), cancellationToken);
                }
            }
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void moveFile(String from, String fromParent, String to, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            var file = this.getFileMetadata(to, cancellationToken);
            var parent = this.getFileMetadata(fromParent, cancellationToken);

            DriveParentReference[] parents = new DriveParentReference[1];
            var parentReference = new DriveParentReference();
            // A parent that has no parents of its own is treated as the root. Otherwise the
            // reference also links to the grandparent through the selfLink of the parent's first
            // parent.
            var isRoot = parent.getParents().length == 0;
            parentReference.setId(parent.getId());
            parentReference.setRoot(isRoot);
            parentReference.setKind(parent.getKind());
            parentReference.setSelfLink(parent.getSelfLink());
            if (!isRoot) {
                parentReference.setParentLink(parent.getParents()[0].getSelfLink());
            }
            parents[0] = parentReference;

            file.setParents(parents);

            // The PATCH body is the full metadata just fetched, with only the parents changed.
            this.updateMetadata(file, cancellationToken);
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void moveFolder(String path, String from, String to, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Folders are moved the same way as files, by rewriting their parents.
        this.moveFile(path, from, to, cancellationToken);
    }

    @Override
    public void renameFile(String fileId, String localPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // localPath is used as the new title. The rest of the fetched metadata is sent back
        // unchanged in the PATCH.
        try {
            var file = this.getFileMetadata(fileId, cancellationToken);
            file.setTitle(localPath);
            this.updateMetadata(file, cancellationToken);
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void renameFolder(String fileId, String localPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        this.renameFile(fileId, localPath, cancellationToken);
    }

    @Override
    public void deleteFile(String folderId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Sends DELETE on the id and parses no reply. In Drive v2 this removes the item
        // permanently rather than moving it to trash. deleteFolder reuses this method for folders.
        var url = filesUrl().addPathSegment(folderId);
        var request = new Request(HttpMethod.DELETE, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void deleteFolder(String folderId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        this.deleteFile(folderId, cancellationToken);
    }

    /*
        Attributes
    */
    @Override
    public void setFlags(String id, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
        // Always throws, without sending a request.
        throw new RuntimeException();
    }

    @Override
    public EnumSet<Permission> getFlags(String id) {
        // Returns a new set holding only None for any id and sends no request. Real flags are
        // worked out per item in listChildren.
        return EnumSet.of(Permission.None);
    }

    /*
        Misc
    */
    @Override
    public String createFolder(String parentId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // POSTs JSON metadata with the folder MIME type and a single parent to the metadata
        // endpoint; no media upload is involved. Returns the id Drive assigns. Drive allows
        // duplicate titles, so two calls create two folders.
        try {
            var request = new Request(HttpMethod.POST, filesUrl());
            this.getTypedAuthenticator().authenticate(request);
            request.addHeader("Content-Type", "application/json");

            var folder = new DriveFile();

            folder.setTitle(name);
            folder.setMimeType("application/vnd.google-apps.folder");

            var parentReference = new DriveParentReference();
            parentReference.setId(parentId);
            DriveParentReference[] references = new DriveParentReference[1];
            references[0] = parentReference;
            folder.setParents(references);

            var folderString = Parsers.json.write(folder);
            request.setContent(new StringContent(folderString));

            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            return Parsers.json.read(content.getContentString(), DriveFile.class).getId();
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    @Override
    public String createFile(String id, String localPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Always throws RuntimeException without sending a request.
        throw new RuntimeException();
    }

    /*
        Listing and account info
    */
    @Override
    public List<CloudItem> listChildren(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Builds the parents query for id, pages through results a thousand at a time, then turns
        // each DriveFile into a CloudItem with parsed dates and permission flags. Cancellation is
        // checked before each page and before each item.
        try {
            var query = new StringBuilder().append("'").append(id).append("' in parents and trashed = false").toString();

            String pageToken = null;
            var list = new ArrayList<DriveFile>();
            DriveFileList response;
            do {
                cancellationToken.throwIfCancelled();

                var url = filesUrl().addHeader("q", query).addHeader("maxResults", "1000");

                if (pageToken != null) {
                    url.addHeader("pageToken", pageToken);
                }

                var request = new Request(HttpMethod.GET, url);
                this.getTypedAuthenticator().authenticate(request);

                var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
                response = Parsers.json.read(content.getContentString(), DriveFileList.class);

                Collections.addAll(list, response.getFiles());
            } while ((pageToken = response.getNextPageToken()) != null);

            var returnList = new ArrayList<CloudItem>();

            // Parsed timestamps are shifted by the local time zone offset
            var now = new Date(System.currentTimeMillis());
            var timeZone = TimeZone.getDefault();
            long offset = timeZone.getOffset(now.getTime());

            for (var item : list) {
                cancellationToken.throwIfCancelled();

                var isDirectory = item.getMimeType().equals("application/vnd.google-apps.folder");
                // Folders and items without a size report 0. Otherwise Drive's size string is
                // parsed as a long.
                var filesize = isDirectory || item.getFileSize() == null ? 0 : Long.parseLong(item.getFileSize());

                Date modifiedAt = null;
                Date viewedAt = null;
                Date createdAt = null;

                // All three dates share one try, so a parse failure is logged and leaves the dates
                // not yet parsed as null; the item is still listed.
                try {
                    if (item.getModifiedDate() != null) {
                        // Because of the literal 'Z', the text is read as local wall-clock time,
                        // and then the zone offset at that instant is added. In a UTC+2 zone,
                        // 12:00:00.000Z parses to 10:00 UTC and becomes 12:00 UTC after the shift.
                        // The offset is taken at each date's own instant, so dates on either side
                        // of a daylight-saving change get their own offset.
                        synchronized (dateFormatter) { modifiedAt = dateFormatter.parse(item.getModifiedDate()); }
                        modifiedAt = new Date(modifiedAt.getTime() + timeZone.getOffset(modifiedAt.getTime()));
                    }

                    if (item.getLastViewedByMeDate() != null) {
                        synchronized (dateFormatter) { viewedAt = dateFormatter.parse(item.getLastViewedByMeDate()); }
                        viewedAt = new Date(viewedAt.getTime() + timeZone.getOffset(viewedAt.getTime()));
                    }

                    if (item.getCreatedDate() != null) {
                        synchronized (dateFormatter) { createdAt = dateFormatter.parse(item.getCreatedDate()); }
                        createdAt = new Date(createdAt.getTime() + timeZone.getOffset(createdAt.getTime()));
                    }
                } catch (ParseException exception) {
                    Logger.getStorages().errorWithThrowable("google-drive-storage-operator get-children-info", exception);
                }

                // Starts as {None}; each flag that applies is added and None removed, so None
                // survives only for a plain, visible, editable file. A hidden read-only folder
                // yields {Directory, Hidden, ReadOnly}.
                var fileAttributes = EnumSet.of(Permission.None);
                if (isDirectory) {
                    fileAttributes.add(Permission.Directory);
                    fileAttributes.remove(Permission.None);
                }
                if (item.getLabels().isHidden()) {
                    fileAttributes.add(Permission.Hidden);
                    fileAttributes.remove(Permission.None);
                }
                if (!item.isEditable()) {
                    fileAttributes.add(Permission.ReadOnly);
                    fileAttributes.remove(Permission.None);
                }

                // Trashed items are skipped here as well as by the query. Each CloudItem records
                // id as its parent.
                if (!item.getLabels().isTrashed()) {
                    returnList.add(new CloudItem(id, item.getId(), item.getTitle(), filesize, createdAt, viewedAt, modifiedAt, isDirectory, fileAttributes));
                }
            }

            return returnList;
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    @Override
    public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Reads the about resource. The user's display name fills both the id and the name, and
        // the quota figures come straight from the reply.
        try {
            var request = new Request(HttpMethod.GET, aboutUrl());
            this.getTypedAuthenticator().authenticate(request);

            var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            var driveAbout = Parsers.json.read(content.getContentString(), DriveAbout.class);

            // Checked again after the fetch, so a cancelled call neither builds nor logs the
            // result.
            cancellationToken.throwIfCancelled();

            var accountInfo = new AccountInfo();
            accountInfo.setId(driveAbout.getUser().getDisplayName());
            accountInfo.setName(driveAbout.getUser().getDisplayName());
            accountInfo.setQuotaTotal(driveAbout.getQuotaBytesTotal());
            accountInfo.setQuotaUsed(driveAbout.getQuotaBytesUsed());

            Logger.getStorages().infoWithData("google-drive-storage-operator get-account-info", accountInfo.toString());

            return accountInfo;
        } catch (ParserException _exception) {
            throw new CloudStorageException();
        }
    }

    /**
     * Shared GET of one item's metadata. ParserException is left to the caller, which wraps it in
     * CloudStorageException.
     */
    private DriveFile getFileMetadata(String id, CancellationToken cancellationToken) throws CancelledException, CloudStorageException, ParserException {
        var url = filesUrl().addPathSegment(id);
        var request = new Request(HttpMethod.GET, url);
        this.getTypedAuthenticator().authenticate(request);
        var content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
        return Parsers.json.read(content.getContentString(), DriveFile.class);
    }

    /**
     * PATCHes the item with the serialized DriveFile as JSON, so every field the serializer writes
     * is sent back; the reply is not parsed. moveFile and renameFile call it after
     * getFileMetadata.
     */
    private void updateMetadata(DriveFile driveFile, CancellationToken cancellationToken) throws ParserException, CancelledException, CloudStorageException {
        var url = filesUrl().addPathSegment(driveFile.getId());
        var request = new Request(HttpMethod.PATCH, url);
        this.getTypedAuthenticator().authenticate(request);

        var body = Parsers.json.write(driveFile);
        request.setContent(new StringContent(body));
        request.addHeader("Content-Type", "application/json");

        this.fetchWithRetry(request, cancellationToken);
    }
}
