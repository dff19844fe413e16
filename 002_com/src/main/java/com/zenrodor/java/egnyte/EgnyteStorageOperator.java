package com.zenrodor.java.egnyte;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.f.e.e.metadata.FileEntry;
import com.zenrodor.java.f.e.e.metadata.FolderEntry;
import com.zenrodor.java.f.e.e.metadata.UploadResponse;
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
import com.zenrodor.java.network.content.StringContent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Operator for the 'Egnyte' cloud storage provider
 */
public class EgnyteStorageOperator extends AuthRetryProvider {

    // shared date formatter to parse dates
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyyy HH:mm:ss z", Locale.US);

    // current egnyte domain
    @JsonProperty("domain")
    private String domain;

    // allowed operations for the provider
    private EnumSet<Capability> allowedOperations = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER,
            Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /**
     * Initialization constructor
     *
     * @param authenticator the authenticator which will be used by the operator
     * @param domain the domain of the storage which will be used by the operator
     */
    @JsonCreator
    public EgnyteStorageOperator(@JsonProperty("authenticator") EgnyteAuthenticator authenticator, @JsonProperty("domain") final String domain) {
        // Java requires the superclass call first; the authenticator is handed to
        // AuthRetryProvider.
        super(authenticator);

        // The domain is captured once here and is not read back from the authenticator afterwards,
        // so every URL this instance builds uses this value.
        this.domain = domain;
    }

    /**
     * Makes the fs endpoint url with the current server configuration
     *
     * @return the fs endpoint url with the current server configuration
     */
    private UrlBuilder getFsUrl() {
        return UrlBuilder.create("https", String.format("%s.egnyte.com", this.domain)).addPathSegment("pubapi").addPathSegment("v1").addPathSegment("fs");
    }

    /**
     * Makes the fs-content endpoint url with the current server configuration
     *
     * @return the fs-content endpoint url with the current server configuration
     */
    private UrlBuilder getFsContentUrl() {
        // Same host and API version as getFsUrl but ending in fs-content, the path this class uses
        // for uploading and downloading file bytes.
        return UrlBuilder.create("https", String.format("%s.egnyte.com", this.domain)).addPathSegment("pubapi").addPathSegment("v1").addPathSegment("fs-content");
    }

    @Override
    public String getRootId() {
        // The root path; child ids are built by appending to it, so a folder named Shared under
        // the root gets the id "/Shared/" in listChildren.
        return "/";
    }

    @Override
    public String getRootName() {
        return "Egnyte";
    }

    @Override
    public boolean supports(final Capability operation) {
        // Any capability outside the fixed set built when the instance is created answers false.
        return this.allowedOperations.contains(operation);
    }

    @Override
    public CloudItem uploadFile(final String rootId, final String parentId, final String folderName, final Callback2<Long> progressCallback, final CancellationToken cancellationToken)
            throws CloudStorageException, CancelledException {
        try {
            // initialize
            final File file = new File(folderName);
            // Only the last element of the local path is used as the remote name; for example, the
            // local path /tmp/x/report.pdf under parent /Shared/ uploads as report.pdf.
            final UrlBuilder urlBuilder = this.getFsContentUrl().addPathSegment(parentId).addPathSegment(file.getName());

            // build request
            final ProgressRequest request = new ProgressRequest(HttpMethod.POST, urlBuilder, progressCallback);
            // Authentication must be applied before the request is sent; with an
            // EgnyteAuthenticator this adds an "Authorization: Bearer <token>" header.
            this.getTypedAuthenticator().authenticate(request);
            request.setContent(new FileContent(folderName));

            // send request
            final StringContent content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

            // deserialize and return item
            final UploadResponse uploadResponse = Parsers.json.read(content.getContentString(), UploadResponse.class);
            // The false argument marks the item as a file, matching the false used for files in
            // listChildren.
            return new CloudItem(parentId, uploadResponse.getId(), file.getName(), false);
        } catch (final ParserException e) {
            e.printStackTrace();
            // A response that cannot be parsed surfaces as a CloudStorageException; the parser's
            // exception is only printed, not attached as the cause.
            throw new CloudStorageException();
        }
    }

    /**
     * Streams the item's fs-content URL into a local file whose name comes from encodeId, and
     * returns that name once fetchWithRetry has finished; the response itself is not inspected.
     */
    @Override
    public String download(final CloudItem item, final Callback2<Long> progressCallback, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // initialize
        final UrlBuilder urlBuilder = this.getFsContentUrl().addPathSegment(item.getId());
        final String fileName = this.encodeId(item);

        // send request
        final DownloadRequest request = new DownloadRequest(urlBuilder, fileName, progressCallback);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);

        // return file name
        return fileName;
    }

    /**
     * GETs the item's metadata. The result is true only when the body parses to an entry that is
     * not a folder, so a folder path answers false. A NotExistException from the fetch also means
     * false, while unparseable JSON becomes a CloudStorageException.
     */
    @Override
    public boolean fileExists(final String itemId, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // get info
            final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(itemId);
            final Request request = new Request(HttpMethod.GET, urlBuilder);
            this.getTypedAuthenticator().authenticate(request);

            final StringContent content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            final FileEntry folder = Parsers.json.read(content.getContentString(), FileEntry.class);
            return (folder != null) && (!folder.isFolder());
        } catch (final NotExistException e) {
            return false;
        } catch (final ParserException e) {
            throw new CloudStorageException();
        }
    }

    /**
     * Mirror of fileExists for folders: it adds list_content=false to the URL, and the result is
     * true only for a parsed entry whose isFolder is true.
     */
    @Override
    public boolean folderExists(final String folderId, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // get info
            final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(folderId).addFragmentParam("list_content", "false");
            final Request request = new Request(HttpMethod.GET, urlBuilder);
            this.getTypedAuthenticator().authenticate(request);

            final StringContent content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            final FolderEntry folder = Parsers.json.read(content.getContentString(), FolderEntry.class);
            return (folder != null) && (folder.isFolder());
        } catch (final NotExistException e) {
            return false;
        } catch (final ParserException e) {
            throw new CloudStorageException();
        }
    }

    /**
     * The file keeps its own name at the destination. Example: itemId "/Shared/docs/a.txt" and
     * destinationFolderId "/Shared/backup" give the body
     * {"action":"copy","destination":"/Shared/backup/a.txt"}. An itemId without "/" makes
     * lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    @Override
    public void copyFile(final String rootId, final String destinationFolderId, final String itemId, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // build url
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(itemId);
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // build content
        request.setContent(new StringContent(new StringBuilder("{\"action\":\"copy\",\"destination\":\"").append(destinationFolderId)
                .append(itemId.substring(itemId.lastIndexOf("/"), itemId.length())).append("\"}").toString()));
        // Marks the body as JSON; every action POST in this class sets the same header before
        // authenticating.
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send copy request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * Folder ids end with a trailing character, normally "/", which must be dropped before the
     * folder's own name can be cut out.
     */
    @Override
    public void copyFolder(final String rootId, final String destinationFolderId, final String itemId, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Example: "/Shared/docs/" becomes "/Shared/docs". An empty itemId makes substring(0, -1)
        // throw StringIndexOutOfBoundsException.
        String egnyteCompatibleItemId = itemId.substring(0, (itemId.length() - 1));
        // Keeps the last segment together with its leading slash, "/docs", which is appended to
        // the destination, so destination "/Shared/backup" yields "/Shared/backup/docs". If no "/"
        // is left, lastIndexOf gives -1 and substring throws.
        egnyteCompatibleItemId = egnyteCompatibleItemId.substring(egnyteCompatibleItemId.lastIndexOf("/"), egnyteCompatibleItemId.length());

        // build url
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(itemId);
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // build content
        request.setContent(new StringContent(
                new StringBuilder("{\"action\":\"copy\",\"destination\":\"").append(destinationFolderId).append(egnyteCompatibleItemId).append("\"}").toString()));
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send copy request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * Same request shape as copyFile but with action "move"; the file keeps its name, so
     * "/a/b.txt" moved to "/c" targets "/c/b.txt".
     */
    @Override
    public void moveFile(final String rootId, final String destinationFolderId, final String sourceLocation, final CancellationToken cancellationToken)
            throws CloudStorageException, CancelledException {
        // build url
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(sourceLocation);
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // build content
        request.setContent(new StringContent(new StringBuilder("{\"action\":\"move\",\"destination\":\"").append(destinationFolderId)
                .append(sourceLocation.substring(sourceLocation.lastIndexOf("/"), sourceLocation.length())).append("\"}").toString()));
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send move request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * Strips the trailing slash and then keeps the last segment, as copyFolder does, but sends
     * action "move".
     */
    @Override
    public void moveFolder(final String rootId, final String destinationFolderId, final String sourceLocation, final CancellationToken cancellationToken)
            throws CloudStorageException, CancelledException {
        // Example: sourceLocation "/Shared/docs/" becomes "/Shared/docs" here and "/docs" on the
        // next line, so destination "/Archive" targets "/Archive/docs".
        String egnyteCompatibleSourceLocation = sourceLocation.substring(0, (sourceLocation.length() - 1));
        egnyteCompatibleSourceLocation = egnyteCompatibleSourceLocation.substring(egnyteCompatibleSourceLocation.lastIndexOf("/"), egnyteCompatibleSourceLocation.length());

        // build url
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(sourceLocation);
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // build content
        request.setContent(new StringContent(
                new StringBuilder("{\"action\":\"move\",\"destination\":\"").append(destinationFolderId).append(egnyteCompatibleSourceLocation).append("\"}").toString()));
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send move request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * A rename is sent as a move within the same parent folder.
     */
    @Override
    public void renameFile(final String itemId, final String newName, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // build url
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(itemId);
        // Example: itemId "/Shared/docs/a.txt" and newName "b.txt" keep the prefix up to and
        // including the last "/", "/Shared/docs/", so the destination is "/Shared/docs/b.txt".
        // With no "/" in itemId, lastIndexOf gives -1, the prefix is empty and the destination is
        // newName alone.
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // build content
        request.setContent(new StringContent(new StringBuilder("{\"action\":\"move\",\"destination\":\"").append(itemId.substring(0, itemId.lastIndexOf("/") + 1)).append(newName)
                .append("\"}").toString()));
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send move request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * Also a move within the parent folder, but the trailing slash of the folder id is dropped
     * first so that the parent path can be found.
     */
    @Override
    public void renameFolder(final String itemId, final String newName, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // build url
        final String itemInProviderTrashFolderId = itemId.substring(0, itemId.length() - 1).substring(0, itemId.substring(0, itemId.length() - 1).lastIndexOf("/") + 1);
        // The parent path computed above works like this: for itemId "/Shared/docs/", the trimmed
        // "/Shared/docs" has its last "/" at index 7, giving "/Shared/", so newName "reports"
        // targets "/Shared/reports".
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(itemId);
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // build content
        request.setContent(new StringContent(
                new StringBuilder("{\"action\":\"move\",\"destination\":\"").append(itemInProviderTrashFolderId).append(newName).append("\"}").toString()));
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send move request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * Sends a DELETE on the item's fs path. Nothing is parsed, so success means only that
     * fetchWithRetry returned without throwing.
     */
    @Override
    public void deleteFile(final String directoryPath, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // send delete request
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(directoryPath);
        final Request request = new Request(HttpMethod.DELETE, urlBuilder);
        this.getTypedAuthenticator().authenticate(request);

        // request
        this.fetchWithRetry(request, cancellationToken);
    }

    /**
     * Folder ids are passed on unchanged, trailing slash included.
     */
    @Override
    public void deleteFolder(final String directoryPath, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // uses the same delete request
        this.deleteFile(directoryPath, cancellationToken);
    }

    @Override
    public void setFlags(final String itemId, final EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Every item reports only Permission.None here, while listChildren sets Directory on its
     * folder entries.
     */
    @Override
    public EnumSet<Permission> getFlags(final String itemId) {
        return EnumSet.of(Permission.None);
    }

    /**
     * POSTs {"action":"add_folder"} to the path of the new folder itself, built from parent and
     * name as two segments. It then returns the new id without reading the response. Example:
     * itemId "/Shared/" and itemName "new" return "/Shared/new/", which matches the folder id form
     * used by listChildren.
     */
    @Override
    public String createFolder(final String itemId, final String itemName, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // configure url and request
        final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(itemId).addPathSegment(itemName);
        final Request request = new Request(HttpMethod.POST, urlBuilder);

        // set headers and content then authenticate request
        request.setContent(new StringContent("{\"action\":\"add_folder\"}"));
        request.addHeader("Content-Type", "application/json");
        this.getTypedAuthenticator().authenticate(request);

        // send request
        this.fetchWithRetry(request, cancellationToken);

        // return new folder path
        return itemId + itemName + "/";
    }

    @Override
    public String createFile(final String itemId, final String roomId, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * One GET with list_content=true returns the folder together with its subfolders and files.
     * Folders are added before files, and a missing folders or files array simply adds nothing.
     */
    @Override
    public List<CloudItem> listChildren(final String folderId, final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // configure url and request
            final UrlBuilder urlBuilder = this.getFsUrl().addPathSegment(folderId).addFragmentParam("list_content", "true");
            final Request request = new Request(HttpMethod.GET, urlBuilder);

            // authenticate and send request
            this.getTypedAuthenticator().authenticate(request);
            final StringContent content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            final FolderEntry folder = Parsers.json.read(content.getContentString(), FolderEntry.class);
            // Cancellation is checked right after the network call and again before each entry, so
            // a cancellation during a large listing ends in an exception instead of a partial
            // list.
            cancellationToken.throwIfCancelled();

            // initialize folder items list
            final List<CloudItem> folderItems = new ArrayList<>();

            // parse folders
            if ((folder != null) && (folder.getFolders() != null)) {
                for (final FolderEntry currentFolder : folder.getFolders()) {
                    // throw if cancelled
                    cancellationToken.throwIfCancelled();

                    final EnumSet<Permission> flags = EnumSet.of(Permission.Directory);
                    // Subfolders get size 0, no dates, the folder flag set to true and the id
                    // parent + name + "/"; for example, "/Shared/" plus "docs" gives
                    // "/Shared/docs/".
                    folderItems.add(new CloudItem(folderId, folderId + currentFolder.getName() + "/", currentFolder.getName(), 0L, null, null, null, true, flags));
                }
            }

            // parse files
            if ((folder != null) && (folder.getFiles() != null)) {
                for (final FileEntry currentFile : folder.getFiles()) {
                    // throw if cancelled
                    cancellationToken.throwIfCancelled();

                    // read modified date
                    Date modifiedDate = null;
                    try {
                        // SimpleDateFormat keeps its parse state in the instance, and this
                        // formatter is static and shared, so parsing is serialized on it.
                        synchronized (EgnyteStorageOperator.dateFormatter) {
                            modifiedDate = EgnyteStorageOperator.dateFormatter.parse(currentFile.getLastModified());
                        }
                    } catch (final ParseException e) {
                        // A date that fails to parse is logged and left null; the file is still
                        // listed.
                        Logger.getStorages().errorWithThrowable("egnyte-storage-operator get-children-info", e);
                    }

                    // flags
                    final EnumSet<Permission> flags = EnumSet.of(Permission.None);
                    // File ids are parent + name with no trailing slash, and the one parsed date
                    // fills all three date arguments.
                    folderItems.add(new CloudItem(folderId, folderId + currentFile.getName(), currentFile.getName(), currentFile.getSize(), modifiedDate, modifiedDate, modifiedDate, false,
                            flags));
                }
            }

            return folderItems;
        } catch (final ParserException e) {
            // Unparseable listing JSON becomes a CloudStorageException without the parser's
            // exception as its cause.
            throw new CloudStorageException();
        }
    }

    @Override
    public AccountInfo getAccountInfo(final CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // no request is sent; the domain serves as id and name, quotas are unknown
        final AccountInfo accountInfo = new AccountInfo();
        accountInfo.setId(this.domain);
        accountInfo.setName(this.domain);
        accountInfo.setQuotaTotal(-1L);
        accountInfo.setQuotaUsed(-1L);

        Logger.getStorages().infoWithData("egnyte-storage-operator get-account-info", accountInfo.toString());

        return accountInfo;
    }
}
