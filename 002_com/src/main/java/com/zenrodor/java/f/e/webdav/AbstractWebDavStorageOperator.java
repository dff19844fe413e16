package com.zenrodor.java.f.e.webdav;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.DownloadRequest;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.webdav.xml.DavMultiStatus;
import com.zenrodor.java.webdav.xml.DavResponse;

import cz.msebera.android.httpclient.client.utils.URIBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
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
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractWebDavStorageOperator extends AuthRetryProvider {
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><propfind xmlns=\"DAV:\"><allprop/></propfind>";

    private static final String destinationHeader = "Destination";
    private static final String depthHeader = "Depth";
    private static final String pathSeparator = "/";

    private static final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    private static final SimpleDateFormat isoDateFormatWithZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    protected String hostNoPort;
    protected String hostWithPort;
    protected int port;

    public AbstractWebDavStorageOperator(WebDavAccount authenticator) {
        super(authenticator);
        // the address the requests go to (the host setting's, for a mapped host): the server's
        // hrefs are paths of it
        this.init(com.zenrodor.java.network.HostMapping.map(authenticator.getBaseUrl()));
    }

    private void init(String baseUrl) {

        try {
            URIBuilder urlBuilder = new URIBuilder(baseUrl);

            if (urlBuilder.getPort() < 0) {
                this.hostNoPort = urlBuilder.build().toString();

                if (urlBuilder.getScheme() == null || !urlBuilder.getScheme().equals("http")) {
                    this.port = 443;
                } else {
                    this.port = 80;
                }

                urlBuilder.setPort(this.port);
                this.hostWithPort = urlBuilder.build().toString();
            } else {
                this.port = urlBuilder.getPort();
                this.hostWithPort = urlBuilder.build().toString();

                urlBuilder.setPort(-1);
                this.hostNoPort = urlBuilder.build().toString();
            }
        } catch (URISyntaxException ex) {
            this.hostNoPort = baseUrl;
            this.hostWithPort = baseUrl;
        }

        while (this.hostNoPort.endsWith(pathSeparator))
            this.hostNoPort = this.hostNoPort.substring(0, this.hostNoPort.length() - 1);

        while (this.hostWithPort.endsWith(pathSeparator))
            this.hostWithPort = this.hostWithPort.substring(0, this.hostWithPort.length() - 1);

        try {
            Map<String, String> items = new HashMap<>();
            items.put("hostNoPort", this.hostNoPort);
            items.put("hostWithPort", this.hostWithPort);
            items.put("port", String.valueOf(this.port));
            Logger.getStorages().infoWithData("abstract-web-dav-storage-operator init", Parsers.json.serialize(items), new Object[0]);
        } catch (ParserException ex) {
            Logger.getStorages().info("abstract-web-dav-storage-operator init | hostNoPort: " + this.hostNoPort + " hostWithPort: " + this.hostWithPort + "port: " + this.port);
        }
    }

    /**
     * Returns the root id of the cloud.
     * @return the root id
     */
    @Override
    public String getRootId() {
        return pathSeparator;
    }

    @Override
    public CloudItem uploadFile(String name, String parentId, String content, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            String fileName = new File(content).getName();

            UrlBuilder url = this.createUrl(parentId).addPathSegment(fileName);

            FileContent body = new FileContent(content);
            ProgressRequest request = new ProgressRequest(HttpMethod.PUT, url, progressCallback);
            request.setContent(body);
            this.getTypedAuthenticator().authorizeRequest(request);

            this.fetchWithRetry(request, cancellationToken);

            String id = url.buildUri().toString();

            return new CloudItem(parentId, id, fileName, false);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            throw new CloudStorageException();
        }
    }

    /**
     * Downloads the file to a local path and returns this path.
     * @param item the cloud item to download
     * @param progressCallback the progress callback
     * @param cancellationToken the cancellation token
     * @return the local path to which the file was downloaded
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the download fails
     */
    @Override
    public String download(CloudItem item, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CancelledException, CloudStorageException {
        UrlBuilder url = this.createUrl(item.getId());
        String temporaryPath = this.encodeId(item);

        DownloadRequest request = new DownloadRequest(url, temporaryPath, progressCallback);
        this.getTypedAuthenticator().authorizeRequest(request);

        this.fetchWithRetry(request, cancellationToken);

        return temporaryPath;
    }

    /**
     * Checks whether a cloud item with the given id exists and is not a folder.
     * @param id the item id
     * @param token the cancellation token
     * @return true if a cloud item with the given id exists and is not a folder, false otherwise
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public boolean fileExists(String id, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            UrlBuilder url = this.createUrl(id);

            Request request = new Request(HttpMethod.PROPFIND, url);
            request.setContent(new StringContent(PROPFIND_BODY));
            request.addHeader(depthHeader, "0");

            this.getTypedAuthenticator().authorizeRequest(request);

            HttpExchange response = this.fetchWithRetry(request, token);

            String content = ((StringContent) response.getContent()).getContentString();
            DavMultiStatus multiStatus = Parsers.xml.read(content, DavMultiStatus.class);
            DavResponse davResponse = null;
            if (multiStatus.getResponses() != null && !multiStatus.getResponses().isEmpty()) {
                davResponse = multiStatus.getResponses().get(0);
            }

            return davResponse != null && !this.isFolderResponse(davResponse);
        } catch (NotExistException ex) {
            return false;
        } catch (ParserException ex) {
            throw new CloudStorageException();
        }
    }

    /**
     * Checks whether a cloud item with the given id exists and whether it is a folder.
     * @param id the item id
     * @param token the cancellation token
     * @return true if a cloud item with the given id exists and is a folder, false otherwise
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public boolean folderExists(String id, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            UrlBuilder url = this.createUrl(id);

            Request request = new Request(HttpMethod.PROPFIND, url);
            request.setContent(new StringContent(PROPFIND_BODY));
            request.addHeader(depthHeader, "0");

            this.getTypedAuthenticator().authorizeRequest(request);

            HttpExchange response = this.fetchWithRetry(request, token);

            String content = ((StringContent) response.getContent()).getContentString();
            DavMultiStatus multiStatus = Parsers.xml.read(content, DavMultiStatus.class);
            DavResponse davResponse = null;
            if (multiStatus.getResponses() != null && !multiStatus.getResponses().isEmpty()) {
                davResponse = multiStatus.getResponses().get(0);
            }

            return davResponse != null && this.isFolderResponse(davResponse);
        } catch (NotExistException ex) {
            return false;
        } catch (ParserException ex) {
            throw new CloudStorageException();
        }
    }

    /**
     * Copies a cloud item into a target folder (WebDAV COPY).
     * @param newName not used
     * @param targetParentId the id of the target parent (folder)
     * @param id the id of the cloud item to copy
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void copyFile(String newName, String targetParentId, String id, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            UrlBuilder srcUrl = this.createUrl(id);
            UrlBuilder destUrl = this.createUrl(targetParentId);

            destUrl.addPathSegment(this.getRelativePath(srcUrl));

            Request request = new Request(HttpMethod.COPY, srcUrl);
            request.addHeader(destinationHeader, destUrl.buildString());

            this.getTypedAuthenticator().authorizeRequest(request);
            this.fetchWithRetry(request, token);
        } catch (URISyntaxException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator copy-file", ex);
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator copy-file", ex);
            throw new CloudStorageException();
        }
    }

    /**
     * Copies a cloud item into a target folder; same as {@link #copyFile}.
     * @param newName not used
     * @param targetParentId the id of the target parent (folder)
     * @param id the id of the cloud item to copy
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void copyFolder(String newName, String targetParentId, String id, CancellationToken token) throws CancelledException, CloudStorageException {
        this.copyFile(newName, targetParentId, id, token);
    }

    /**
     * Moves a cloud item into a target folder (WebDAV MOVE).
     * @param id not used
     * @param parentId the id of the target parent (folder)
     * @param itemId the id of the cloud item to move
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void moveFile(String id, String parentId, String itemId, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            UrlBuilder srcUrl = this.createUrl(itemId);
            UrlBuilder destUrl = this.createUrl(parentId);

            destUrl.addPathSegment(this.getRelativePath(srcUrl));

            Request request = new Request(HttpMethod.MOVE, srcUrl);
            request.addHeader(destinationHeader, destUrl.buildString());

            this.getTypedAuthenticator().authorizeRequest(request);
            this.fetchWithRetry(request, token);
        } catch (URISyntaxException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator move-file", ex);
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator move-file", ex);
            throw new CloudStorageException();
        }
    }

    /**
     * Moves a cloud item into a target folder; same as {@link #moveFile}.
     * @param id not used
     * @param parentId the id of the target parent (folder)
     * @param itemId the id of the cloud item to move
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void moveFolder(String id, String parentId, String itemId, CancellationToken token) throws CancelledException, CloudStorageException {
        this.moveFile(id, parentId, itemId, token);
    }

    /**
     * Renames an item by moving it to a new name within its parent.
     * @param path the id of the item
     * @param fileName the new name
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void renameFile(String path, String fileName, CancellationToken token) throws CancelledException, CloudStorageException {
        UrlBuilder url = this.createUrl(path);
        UrlBuilder destUrl = this.createUrl(path).removeLastPathSegment().addPathSegment(fileName);

        try {

            Request request = new Request(HttpMethod.MOVE, url);
            request.addHeader(destinationHeader, destUrl.buildString());

            this.getTypedAuthenticator().authorizeRequest(request);
            this.fetchWithRetry(request, token);
        } catch (URISyntaxException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator rename-file", ex);
            throw new CloudStorageException();
        }
    }

    /**
     * Renames an item; same as {@link #renameFile}.
     * @param path the id of the item
     * @param fileName the new name
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void renameFolder(String path, String fileName, CancellationToken token) throws CancelledException, CloudStorageException {
        this.renameFile(path, fileName, token);
    }

    /**
     * Deletes the item at the given path (WebDAV DELETE).
     * @param path the id of the item
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void deleteFile(String path, CancellationToken token) throws CancelledException, CloudStorageException {
        UrlBuilder url = this.createUrl(path);

        Request request = new Request(HttpMethod.DELETE, url);

        this.getTypedAuthenticator().authorizeRequest(request);
        this.fetchWithRetry(request, token);
    }

    /**
     * Deletes the item at the given path; same as {@link #deleteFile}.
     * @param path the id of the item
     * @param token the cancellation token
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public void deleteFolder(String path, CancellationToken token) throws CancelledException, CloudStorageException {
        this.deleteFile(path, token);
    }

    /**
     * Not supported.
     * @param path the id of the item
     * @param flags the flags
     * @throws CancelledException
     * @throws CloudStorageException
     */
    @Override
    public void setFlags(String path, EnumSet<Permission> flags) throws CancelledException, CloudStorageException {
        throw new RuntimeException();
    }

    /**
     * Get the flags of a cloud item.
     * @param path the id of the item
     * @return the flags of the cloud item.
     */
    @Override
    public EnumSet<Permission> getFlags(String path) {
        return EnumSet.of(Permission.None);
    }

    /**
     * Creates a folder with the given name in the parent (WebDAV MKCOL).
     * @param parentPath The parent directory
     * @param name The name of the new folder
     * @param token the cancellation token
     * @return The encoded URL of the new folder
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public String createFolder(String parentPath, String name, CancellationToken token) throws CancelledException, CloudStorageException {
        UrlBuilder url = this.createUrl(parentPath).addPathSegment(name);
        Request request = new Request(HttpMethod.MKCOL, url);

        this.getTypedAuthenticator().authorizeRequest(request);
        this.fetchWithRetry(request, token);

        try {
            return url.buildEncodedString();
        } catch (URISyntaxException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator create-directory", ex);
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException ex) {
            Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator create-directory", ex);
            throw new CloudStorageException();
        }
    }

    /**
     * Not supported.
     * @param path the id of the item
     * @param name the name
     * @param token the cancellation token
     * @return never returns
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException
     */
    @Override
    public String createFile(String path, String name, CancellationToken token) throws CancelledException, CloudStorageException {
        throw new RuntimeException();
    }

    /**
     * Returns the immediate child items of the cloud item with the given id.
     * @param id the cloud item id
     * @param token the cancellation token
     * @return a list of the immediate child items
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public List<CloudItem> listChildren(String id, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            UrlBuilder url = this.createUrl(id);

            Request request = new Request(HttpMethod.PROPFIND, url);
            request.setContent(new StringContent(PROPFIND_BODY));
            request.addHeader(depthHeader, "1");

            this.getTypedAuthenticator().authorizeRequest(request);
            HttpExchange response = this.fetchWithRetry(request, token);

            String responseBodyText = ((StringContent) response.getContent()).getContentString();

            token.throwIfCancelled();

            DavMultiStatus responseBody = Parsers.xml.read(responseBodyText, DavMultiStatus.class);

            String currentPath = null;
            try {
                URIBuilder urlBuilder = new URIBuilder(this.hostWithPort);
                currentPath = urlBuilder.getPath();
            } catch (URISyntaxException ex) {
                Logger.getStorages().warnWithThrowable("abstract-web-dav-storage-operator get-children-info", ex, new Object[0]);
            }

            List<CloudItem> result = new ArrayList<>();

            if (responseBody == null)
                return result;

            for (DavResponse davResponse : responseBody.getResponses()) {
                try {
                    token.throwIfCancelled();

                    String decoded = CertificateUtils.urlDecode(davResponse.getHref());
                    String thumbnail = decoded.replaceFirst(this.hostWithPort, "");
                    thumbnail = thumbnail.replaceFirst(this.hostNoPort, "");

                    // href did not contain the host, strip the base path instead
                    if (currentPath != null && thumbnail.equals(CertificateUtils.urlDecode(davResponse.getHref()))) {
                        thumbnail = thumbnail.replaceFirst(currentPath, "");
                    }
                    if (!thumbnail.startsWith(pathSeparator)) {
                        thumbnail = pathSeparator + thumbnail;
                    }

                    boolean isFolder = this.isFolderResponse(davResponse);

                    EnumSet<Permission> flags = EnumSet.of(Permission.None);
                    if (isFolder) {
                        flags = EnumSet.of(Permission.Directory);
                    }
                    if (isFolder && !thumbnail.endsWith(pathSeparator)) {
                        thumbnail += pathSeparator;
                    }

                    if (thumbnail.equals(id))
                        continue;

                    String name = this.getName(thumbnail);
                    long size = 0;
                    Date creationDate = null;
                    Date lastModificationDate = null;
                    Date contentModificationDate = null;

                    if (davResponse.getPropStat() != null && davResponse.getPropStat().get(0) != null && davResponse.getPropStat().get(0).getProp() != null) {
                        if (davResponse.getPropStat().get(0).getProp().getDisplayName() != null) {
                            name = davResponse.getPropStat().get(0).getProp().getDisplayName();
                        }

                        size = davResponse.getPropStat().get(0).getProp().getContentLength();

                        if (davResponse.getPropStat().get(0).getProp().getCreationDate() != null) {
                            creationDate = this.parseDate(davResponse.getPropStat().get(0).getProp().getCreationDate());
                        } else if (davResponse.getPropStat().get(0).getProp().getWin32CreationTime() != null) {
                            creationDate = this.parseDate(davResponse.getPropStat().get(0).getProp().getWin32CreationTime());
                        }

                        if (davResponse.getPropStat().get(0).getProp().getLastModified() != null) {
                            contentModificationDate = this.parseDate(davResponse.getPropStat().get(0).getProp().getLastModified());
                        } else if (davResponse.getPropStat().get(0).getProp().getWin32LastModifiedTime() != null) {
                            contentModificationDate = this.parseDate(davResponse.getPropStat().get(0).getProp().getWin32LastModifiedTime());
                        }

                        if (davResponse.getPropStat().get(0).getProp().getWin32LastAccessTime() != null) {
                            lastModificationDate = this.parseDate(davResponse.getPropStat().get(0).getProp().getWin32LastAccessTime());
                        }
                    }

                    if (name.equals(id))
                        continue;

                    result.add(new CloudItem(id, thumbnail, name, size, creationDate, lastModificationDate, contentModificationDate, isFolder, flags));
                } catch (UnsupportedEncodingException ex) {
                    Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator get-children-info", ex);
                }
            }

            return result;
        } catch (ParserException ex) {
            throw new CloudStorageException();
        }
    }

    /**
     * Retrieves the account info.
     * @param token the cancellation token
     * @return the account info
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public AccountInfo getAccountInfo(CancellationToken token) throws CancelledException, CloudStorageException {
        AccountInfo accountInfo = new AccountInfo();

        accountInfo.setId(((WebDavAccount) this.getTypedAuthenticator()).getUsername());
        accountInfo.setName(((WebDavAccount) this.getTypedAuthenticator()).getUsername());

        accountInfo.setQuotaTotal(-1L);
        accountInfo.setQuotaUsed(-1L);

        Logger.getStorages().infoWithData("abstract-web-dav-storage-operator get-account-info", accountInfo.toString(), new Object[0]);
        return accountInfo;
    }

    /**
     * Adds the Host header and executes the request.
     * @param request The request that has to be executed
     * @param cancellationToken the cancellation token
     * @return The result of the request
     * @throws CancelledException if the operation was cancelled
     * @throws CloudStorageException if the operation fails
     */
    @Override
    public HttpExchange fetchWithRetry(Request request, CancellationToken cancellationToken) throws CancelledException, CloudStorageException {
        try {
            // with a port other than the scheme's own, the port belongs in Host: the server checks
            // a Digest answer's URI against it
            URI uri = request.getResource().buildUri();
            request.addHeader("Host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
            return super.fetchWithRetry(request, cancellationToken);
        } catch (URISyntaxException ex) {
            Logger.getStorages().errorWithThrowable("abstract-webdav-operator execute", ex);
            throw new CloudStorageException();
        }
    }

    protected void copyDirectoryRecursive(String sourcePath, String destinationPath, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            UrlBuilder srcUrl = this.createUrl(sourcePath);
            String destThumbnail = this.createFolder(destinationPath, this.getRelativePath(srcUrl), token);
            if (!destThumbnail.endsWith(pathSeparator)) {
                destThumbnail += pathSeparator;
            }

            Request request = new Request(HttpMethod.PROPFIND, srcUrl);
            request.setContent(new StringContent(PROPFIND_BODY));
            request.addHeader(depthHeader, "1");

            this.getTypedAuthenticator().authorizeRequest(request);
            HttpExchange response = this.fetchWithRetry(request, token);

            String responseBodyText = ((StringContent) response.getContent()).getContentString();

            token.throwIfCancelled();

            DavMultiStatus responseBody = Parsers.xml.read(responseBodyText, DavMultiStatus.class);

            String currentPath = null;
            try {
                URIBuilder urlBuilder = new URIBuilder(this.hostWithPort);
                currentPath = urlBuilder.getPath();
            } catch (URISyntaxException ex) {
                Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator copy-directory-recursive", ex);
            }

            for (DavResponse davResponse : responseBody.getResponses()) {
                try {
                    token.throwIfCancelled();

                    String decoded = CertificateUtils.urlDecode(davResponse.getHref());
                    String thumbnail = decoded.replaceFirst(this.hostWithPort, "");
                    thumbnail = thumbnail.replaceFirst(this.hostNoPort, "");

                    // href did not contain the host, strip the base path instead
                    if (currentPath != null && thumbnail.equals(CertificateUtils.urlDecode(davResponse.getHref()))) {
                        thumbnail = thumbnail.replaceFirst(currentPath, "");
                    }
                    if (!thumbnail.startsWith(pathSeparator)) {
                        thumbnail = pathSeparator + thumbnail;
                    }

                    boolean isFolder = this.isFolderResponse(davResponse);

                    if (isFolder && !thumbnail.endsWith("/")) {
                        thumbnail += "/";
                    }

                    if (thumbnail.equals(sourcePath)) {
                        continue;
                    }

                    if (isFolder) {
                        this.copyFolder("", destThumbnail, thumbnail, token);
                    } else {
                        this.copyFile("", destThumbnail, thumbnail, token);
                    }
                } catch (UnsupportedEncodingException ex) {
                    Logger.getStorages().errorWithThrowable("abstract-web-dav-storage-operator copy-directory-recursive", ex);
                }
            }
        } catch (ParserException ex) {
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException ex) {
            throw new CloudStorageException();
        } catch (URISyntaxException ex) {
            throw new CloudStorageException();
        }
    }

    private boolean isFolderResponse(DavResponse response) {
        if (response.getPropStat() != null && response.getPropStat().get(0) != null && response.getPropStat().get(0).getProp() != null) {
            String isFolderValue = response.getPropStat().get(0).getProp().getIsFolder();
            String isCollection = response.getPropStat().get(0).getProp().getIsCollection();

            if ("t".equals(isFolderValue)) {
                return true;
            }
            if ("1".equals(isCollection) || "TRUE".equals(isCollection)) {
                return true;
            }
            if (response.getPropStat().get(0).getProp().getContentType() != null) {
                for (String contentType : response.getPropStat().get(0).getProp().getContentType()) {
                    if ("httpd/unix-directory".equals(contentType) || "httpd/unix-directory+protected".equals(contentType)) {
                        return true;
                    }
                }
            }
            if (response.getPropStat().get(0).getProp().getResourceType() != null
                    && response.getPropStat().get(0).getProp().getResourceType().getCollection() != null) {
                return true;
            }
            if ("0".equals(isCollection) || "FALSE".equals(isCollection)
                    || response.getPropStat().get(0).getProp().getResourceType() != null) {
                return false;
            }
        }
        // no property tells folder from file: decide by the href
        try {
            return response.getHref() != null && (response.getHref().endsWith("/") || !this.getName(CertificateUtils.urlDecode(response.getHref())).contains("."));
        } catch (UnsupportedEncodingException ex) {
            return response.getHref() != null && response.getHref().endsWith("/");
        }
    }

    private UrlBuilder createUrl(String relativeItemId) {
        String requestFullUrl;

        if (relativeItemId.startsWith(this.hostWithPort)) {
            relativeItemId = relativeItemId.replace(this.hostWithPort, "");
        } else if (relativeItemId.startsWith(this.hostNoPort)) {
            relativeItemId = relativeItemId.replace(this.hostNoPort, "");
        } else {
            try {
                URI hostUri = new URI(this.hostNoPort);
                String hostNoPort = hostUri.getScheme() + "://" + hostUri.getAuthority();

                hostUri = new URI(this.hostWithPort);
                String hostWithPort = hostUri.getScheme() + "://" + hostUri.getAuthority();

                if (relativeItemId.startsWith(hostWithPort)) {
                    relativeItemId = relativeItemId.replace(hostWithPort, "");
                } else if (relativeItemId.startsWith(hostNoPort)) {
                    relativeItemId = relativeItemId.replace(hostNoPort, "");
                } else if ((hostWithPort + relativeItemId).startsWith(this.hostWithPort)) {
                    relativeItemId = (hostWithPort + relativeItemId).replace(this.hostWithPort, "");
                } else if ((hostNoPort + relativeItemId).startsWith(this.hostNoPort)) {
                    relativeItemId = (hostNoPort + relativeItemId).replace(this.hostNoPort, "");
                }
            } catch (URISyntaxException ex) { }
        }

        requestFullUrl = this.hostWithPort + relativeItemId;

        Logger.getStorages().info("abstract-web-dav-storage-operator create-url | " + requestFullUrl);
        return UrlBuilder.parse(requestFullUrl);
    }

    private Date parseDate(String input) {
        synchronized (rfc822DateFormat) {
        try {
            return rfc822DateFormat.parse(input);
        } catch (ParseException ex) {
            try {
                Date date = isoDateFormat.parse(input);
                return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
            } catch (ParseException ex1) {
                try {
                    return isoDateFormatWithZone.parse(input);
                } catch (ParseException ex2) {
                    Logger.getStorages().warnWithThrowable("abstract-web-dav-storage-operator parse-date", ex, new Object[0]);
                }
            }
        }
        }

        return null;
    }

    private String getRelativePath(UrlBuilder uri) throws URISyntaxException, UnsupportedEncodingException {
        return this.getName(uri.buildEncodedString());
    }

    private String getName(String path) {
        while (path.length() != 0 && path.endsWith(pathSeparator)) {
            path = path.substring(0, path.length() - 1);
        }

        if (path.length() == 0) {
            return pathSeparator;
        }

        path = path.substring(path.lastIndexOf(pathSeparator) + 1, path.length());

        return path;
    }
}
