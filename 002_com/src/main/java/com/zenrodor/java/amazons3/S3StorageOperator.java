/*
 * Maps folder-and-file operations onto an S3 bucket over HTTPS, treating keys that end in "/" as
 * folders and all other keys as files. Each operation builds a URL on the bucket host, adds the
 * Host header, has the AmazonS3Storage authenticator sign the request, then sends it through
 * fetchWithRetry inherited from AuthRetryProvider. Copies are server-side PUTs carrying an
 * x-amz-copy-source header. Moves and renames are a copy followed by a delete. Folder copy, rename
 * and delete walk the tree by calling listChildren and recursing into subfolders. listChildren
 * pages through the delimiter-based bucket listing, turning object keys into file items and common
 * prefixes into folder items.
 */
package com.zenrodor.java.amazons3;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.DownloadRequest;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.s3.model.CommonPrefix;
import com.zenrodor.java.s3.model.ListObjectsResult;
import com.zenrodor.java.s3.model.ObjectContents;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every network call goes through fetchWithRetry from AuthRetryProvider, and the authenticator
 * handed to that base class must be an AmazonS3Storage, because the getters below cast to it.
 */
public class S3StorageOperator extends AuthRetryProvider {
    //region Constants

    private static final String HOST_HEADER = "Host";
    /**
     * Holds "/" + bucket + source key, URL-encoded, on the PUT requests of copyFile, copyFolder,
     * renameFile and renameFolder, so the object is copied on the server and no body is sent.
     */
    private static final String COPY_SOURCE_HEADER = "x-amz-copy-source";
    /**
     * setFlags sets this header to "public-read", the only permission it sends.
     */
    private static final String ACL_HEADER = "x-amz-acl";

    /**
     * One formatter is shared by every caller, and SimpleDateFormat keeps mutable parse state, so
     * listChildren only uses it inside synchronized(dateFormatter). The quoted 'Z' is matched as
     * literal text, not read as a zone.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Each call returns a new builder, because every operation appends its own path segments and
     * query entries to it. The host comes from the storage account.
     */
    private UrlBuilder buildBaseUrl() {
        return UrlBuilder.create("https", getAmazonS3Storage().getHostName());
    }

    /**
     * supports() answers from this set alone, so any capability not listed here is reported as
     * unsupported.
     */
    private final static EnumSet<Capability> SUPPORTED_CAPABILITIES = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED,
            Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    //endregion


    //region Properties

    private AmazonS3Storage getAmazonS3Storage() {
        // The constructor only accepts an AmazonS3Storage, so this cast holds for any
        // authenticator passed in that way.
        return (AmazonS3Storage) super.getAuthenticator();
    }

    // the requests are signed by the S3 account itself
    @Override
    public AmazonS3Storage getAuthenticator() {
        return this.getAmazonS3Storage();
    }

    //endregion

    //region Constructor

    @JsonCreator
    public S3StorageOperator(@JsonProperty("authenticator") AmazonS3Storage authenticator) {
        // Jackson builds the operator from the "authenticator" property of the serialized form.
        super(authenticator);
    }

    //endregion

    //region Infos

    @Override
    public String getRootId() {
        // The root is "/". listChildren also treats "" as the root, and uploadFile and
        // createFolder leave "/" untouched instead of trimming its slash.
        return "/";
    }

    @Override
    public String getRootName() {
        return "S3";
    }

    //endregion

    //region Supported operations

    @Override
    public boolean supports(Capability capability) {
        return SUPPORTED_CAPABILITIES.contains(capability);
    }

    //endregion

    //region Action operations

    //region upload file
    @Override
    public CloudItem uploadFile(String folderName, String parentId, String content, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // content is a local file path whose last name component becomes the object name. For
            // example, "/tmp/a.txt" uploads as "a.txt".
            String folder = new File(content).getName();

            String parent = parentId;
            if (!parentId.equals("/") && parent.endsWith("/")) {
                parent = parent.substring(0, parent.length() - 1);
            }

            UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(parent).addPathSegment(folder);

            ProgressRequest request = new ProgressRequest(HttpMethod.PUT, urlBuilder, progressCallback);
            // The request body streams from the local file, and progress is reported through
            // progressCallback.
            request.setContent(new FileContent(content));
            request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
            // Headers are added before authenticate is called, so the request is complete when it
            // is signed. Every method below keeps this order.
            this.getAuthenticator().authenticate(request);

            this.fetchWithRetry(request, cancellationToken);

            // The item is built from the untrimmed parentId, the full request URI as a string, the
            // file name and false.
            return new CloudItem(parentId, urlBuilder.buildUri().toString(), folder, false);

        } catch (URISyntaxException e) {
            throw new CloudStorageException();
        }
    }
    //endregion upload file

    //region download file

    @Override
    public String download(CloudItem file, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(file.getId());

        // encodeId produces the string passed to DownloadRequest. The same string is returned, so
        // the caller gets back the value the download was written under.
        String id = this.encodeId(file);
        DownloadRequest request = new DownloadRequest(urlBuilder,id,progressCallback);
        request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
        this.getAuthenticator().authenticate(request);

        this.fetchWithRetry(request, cancellationToken);

        return id;
    }

    //endregion download file

    //region exist file

    @Override
    public boolean fileExists(String path, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(path);

        Request request = new Request(HttpMethod.HEAD, urlBuilder);
        request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
        this.getAuthenticator().authenticate(request);

        // A HEAD answered with OK counts as a file only if the path has no trailing slash. A
        // folder key such as "docs/" therefore yields false here even when it exists.
        if(this.fetchWithRetry(request, cancellationToken).getStatusCode() == HttpStatus.OK && !path.endsWith("/")) {
            //file exists on amazon-s3
            return true;
        }

        return false;
    }
    //endregion exists file

    //region exists folder

    @Override
    public boolean folderExists(String path, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(path);

        Request request = new Request(HttpMethod.HEAD, urlBuilder);
        request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
        this.getAuthenticator().authenticate(request);

        // This mirrors fileExists: an OK answer counts only when the path ends with "/", which is
        // how folder keys are named.
        if(this.fetchWithRetry(request, cancellationToken).getStatusCode() == HttpStatus.OK && path.endsWith("/")) {
            //folder exists on amazon-s3
            return true;
        }

        return false;
    }

    //endregion

    //region copy file

    @Override
    public void copyFile(String oldParentId, String targetParentId, String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // name of the source file
            String oldFile = itemId.substring(itemId.lastIndexOf("/") + 1, itemId.length());
            String targetPath = targetParentId + oldFile;
            if(!targetPath.startsWith("/")) { targetPath = "/" + targetPath;}

            String itemPath = itemId;
            if(!itemId.startsWith("/")) { itemPath = "/" + itemPath;}

            //building the correct source
            String path = "/" + getAmazonS3Storage().getBucket() + itemPath;

            //encoded the source
            path = CertificateUtils.urlEncode(path);

            //build the request
            UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(targetPath);
            Request request = new Request(HttpMethod.PUT, urlBuilder);
            request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
            request.addHeader(COPY_SOURCE_HEADER, path);
            this.getAuthenticator().authenticate(request);

            this.fetchWithRetry(request, cancellationToken);

        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }

    //endregion copy file

    //region copy folder

    @Override
    public void copyFolder(String oldParentId, String targetParentId, String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            //cut the last / and get second last /
            String sub = itemId.substring(0, itemId.length() - 1);
            String oldFolderName = sub.substring(sub.lastIndexOf("/") + 1, sub.length()) + "/";

            String targetPath = targetParentId + oldFolderName;
            if(!targetPath.startsWith("/")) { targetPath = "/" + targetPath;}


            String itemPath = itemId;
            if(!itemId.startsWith("/")) { itemPath = "/" + itemPath;}

            //building the correct source
            String path = "/" + getAmazonS3Storage().getBucket() + itemPath;

            //encoded the source
            path = CertificateUtils.urlEncode(path);

            //build the request
            UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(targetPath);
            Request request = new Request(HttpMethod.PUT, urlBuilder);
            request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
            request.addHeader(COPY_SOURCE_HEADER, path);
            this.getAuthenticator().authenticate(request);

            // The folder key itself is copied first, so the new folder exists before its children
            // are placed under it.
            this.fetchWithRetry(request, cancellationToken);

            // copy all children to the new folder
            List<CloudItem> items = listChildren(itemId, cancellationToken);
            for (CloudItem item :
                    items) {
                if(item.isDirectory()) {
                    copyFolder(null, targetPath, item.getId(), cancellationToken);
                }else {
                    copyFile(null, targetPath, item.getId(), cancellationToken);
                }
            }

        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }

    //endregion copy folder

    //region move file

    @Override
    public void moveFile(String oldParentId, String targetParentId, String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // The delete runs only after copyFile returns. If the copy throws, the source is kept.
        copyFile(oldParentId, targetParentId, itemId, cancellationToken);
        deleteFile(itemId, cancellationToken);
    }

    //endregion move file

    //region move folder
    @Override
    public void moveFolder(String oldParentId, String targetParentId, String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // deleteFolder runs only after the whole tree has been copied, so a failure partway
        // through leaves the source folder in place.
        copyFolder(oldParentId, targetParentId, itemId, cancellationToken);
        deleteFolder(itemId, cancellationToken);
    }
    //endregion move folder

    //region rename file
    @Override
    public void renameFile(String itemId, String newName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
            try {
                //destination in the same folder
                String parentPath = itemId.substring(0, itemId.lastIndexOf("/") + 1);
                String targetPath = parentPath + newName;
                if(!targetPath.startsWith("/")) { targetPath = "/" + targetPath;}

                String itemPath = itemId;
                if(!itemId.startsWith("/")) { itemPath = "/" + itemPath;}

                //building the correct source
                String path = "/" + getAmazonS3Storage().getBucket() + itemPath;

                //encoded the source
                path = CertificateUtils.urlEncode(path);

                //build the request
                UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(targetPath);
                Request request = new Request(HttpMethod.PUT, urlBuilder);
                request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
                request.addHeader(COPY_SOURCE_HEADER, path);
                this.getAuthenticator().authenticate(request);

                this.fetchWithRetry(request, cancellationToken);

                //remove the old file
                deleteFile(itemId, cancellationToken);

            } catch (UnsupportedEncodingException e) {
                throw new CloudStorageException();
            }
    }
    //endregion rename file

    //region rename folder
    @Override
    public void renameFolder(String itemId, String newName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            //cut the last / and get second last /
            String sub = itemId.substring(0, itemId.length() - 1);
            //generate the correct destination
            String dest = sub.substring(0,sub.lastIndexOf("/") + 1) + newName + "/";
            if(!dest.startsWith("/")) { dest = "/" + dest;}

            String itemPath = itemId;
            if(!itemId.startsWith("/")) { itemPath = "/" + itemPath;}

            //building the correct source
            String path = "/" + getAmazonS3Storage().getBucket() + itemPath;

            //encoded the source
            path = CertificateUtils.urlEncode(path);

            //build the request
            UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(dest);
            Request request = new Request(HttpMethod.PUT, urlBuilder);
            request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
            request.addHeader(COPY_SOURCE_HEADER, path);
            this.getAuthenticator().authenticate(request);

            this.fetchWithRetry(request, cancellationToken);

            // copy all children to the renamed folder
            List<CloudItem> items = listChildren(itemId, cancellationToken);
            for (CloudItem item :
                    items) {
                if(item.isDirectory()) {
                    copyFolder(null, dest, item.getId(), cancellationToken);
                }else {
                    copyFile(null, dest, item.getId(), cancellationToken);
                }
            }

            //remove the old folder
            deleteFolder(itemId, cancellationToken);

        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }
    //endregion rename folder

    //region delete file
    @Override
    public void deleteFile(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Removes exactly one key. deleteFolder also uses it to remove a folder's own
        // "/"-terminated key.
        UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(id);
        Request request = new Request(HttpMethod.DELETE, urlBuilder);
        request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
        this.getAuthenticator().authenticate(request);

        this.fetchWithRetry(request, cancellationToken);
    }
    //endregion delete file

    //region delete folder
    @Override
    public void deleteFolder(String ide, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        //remove all childs
        List<CloudItem> items = listChildren(ide, cancellationToken);
        for (CloudItem item :
                items) {
            if(item.isDirectory()) {
                deleteFolder(item.getId(), cancellationToken);
            }else {
                deleteFile(item.getId(), cancellationToken);
            }
        }
        //remove parent
        deleteFile(ide, cancellationToken);
    }
    //endregion delete folder

    //region set attribute
    @Override
    public void setFlags(String id, EnumSet<Permission> fileAttributes) throws CloudStorageException, CancelledException {
        // Only a set containing PublicRead sends a request. The ACL header then grants public read
        // access.
        if (fileAttributes.contains(Permission.PublicRead)) {
            // An "acl" entry with no value is added to the object URL, next to the path segment.
            UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(id).addHeader("acl", null);
            Request request = new Request(HttpMethod.PUT, urlBuilder);
            request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
            request.addHeader(ACL_HEADER, "public-read");
            this.getAuthenticator().authenticate(request);

            // setFlags receives no token, so a fresh CancellationToken is passed and the caller
            // cannot cancel this request.
            this.fetchWithRetry(request, new CancellationToken());

        } else {
            throw new RuntimeException();
        }
    }

    //endregion set attribute

    //region get attribute
    @Override
    public EnumSet<Permission> getFlags(String id) {
        return EnumSet.of(Permission.None);
    }
    //endregion get attribute

    //region create folder

    @Override
    public String createFolder(String parentId, String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        String parentId2 = parentId;
        // The parent's trailing slash is trimmed for URL building, as in uploadFile, and the root
        // "/" is kept.
        if (!parentId.equals("/") && parentId2.endsWith("/")) {
            parentId2 = parentId2.substring(0, parentId2.length() - 1);
        }

        // The name must end in "/" so the new key counts as a folder in fileExists, folderExists
        // and listChildren.
        if (!id.endsWith("/")) {
            id += "/";
        }

        UrlBuilder urlBuilder = this.buildBaseUrl().addPathSegment(parentId2).addPathSegment(id);
        // A PUT with no content creates an empty object whose "/"-terminated key stands for the
        // folder.
        Request request = new Request(HttpMethod.PUT, urlBuilder);
        request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());
        this.getAuthenticator().authenticate(request);

        this.fetchWithRetry(request, cancellationToken);

        // The returned id joins the untrimmed parentId with the slash-terminated name. For
        // example, "docs/" + "new/" gives "docs/new/", and "/" + "new" gives "/new/".
        return parentId + id;
    }

    //endregion

    //region link

    @Override
    public String createFile(String file, String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public List<CloudItem> listChildren(String path, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

        try {
            List<CloudItem> items = new ArrayList<>();
            //the server returns one page at a time: the following page starts after its NextMarker
            String marker = null;
            ListObjectsResult result;
            do {
                //list only the direct children
                UrlBuilder urlBuilder = this.buildBaseUrl().addHeader("delimiter", "/");
                //ignore root path
                if(!"".equals(path) && !"/".equals(path)) {
                    // The prefix limits the listing to keys under path, and the "/" delimiter
                    // groups deeper keys into common prefixes. For example, with path "docs/",
                    // "docs/a.txt" comes back as an object and "docs/sub/x.txt" only as the prefix
                    // "docs/sub/".
                    urlBuilder.addHeader("prefix", path);
                }
                if (marker != null) {
                    // Later pages resume after the marker from the previous page. The first
                    // request has no marker.
                    urlBuilder.addHeader("marker", marker);
                }

                Request request = new Request(HttpMethod.GET, urlBuilder);
                request.addHeader(HOST_HEADER, getAmazonS3Storage().getHostName());

                this.getAuthenticator().authenticate(request);

                // The response body is read as a string and parsed as XML. A ParserException is
                // turned into CloudStorageException in the catch below.
                StringContent content = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

                result = Parsers.xml.read(content.getContentString(), ListObjectsResult.class);

                //add files
                if(result != null && result.getContents() != null && !result.getContents().isEmpty()) {
                    for (ObjectContents obj : result.getContents()) {
                        CloudItem item = null;
                        // Cancellation is checked before each listed object, so a long page can be
                        // abandoned partway through.
                        cancellationToken.throwIfCancelled();

                        // don't add parent element to children list
                        if(!obj.getKey().equals(path)) {

                            cancellationToken.throwIfCancelled();
                            Date t = null;

                            try {
                                if (obj.getLastModified() != null) {
                                    Date serverTime;
                                    synchronized (dateFormatter) {
                                        serverTime = dateFormatter.parse(obj.getLastModified());
                                    }
                                    t = new Date(serverTime.getTime() + TimeZone.getDefault().getOffset(serverTime.getTime()));
                                }
                            } catch (ParseException e) {
                                Logger.getStorages().log("amazon-s3-storage-operator get-children-info", e);
                            }

                            // The id keeps the full key, and the name is the part after the last
                            // "/". For example, key "docs/a.txt" gives name "a.txt".
                            String id = obj.getKey();
                            String name = obj.getKey();

                            if (name.contains("/")) {
                                name = name.substring(name.lastIndexOf("/") + 1);
                            }


                            // Size arrives as text in the XML. Long.parseLong throws
                            // NumberFormatException if it is not a decimal number.
                            long size= Long.parseLong(obj.getSize());

                            EnumSet<Permission> attrs = EnumSet.of(Permission.None);

                            // Files get the listed path as their parent, a null value for two of
                            // the constructor fields, the parsed time (null if it was missing or
                            // failed to parse), false for the folder flag, and Permission.None.
                            item = new CloudItem(path, id, name, size, null, null, t, false, attrs);

                            items.add(item);
                        }
                    }
                }

                //add all subfolders
                if(result != null && result.getCommonPrefixes() != null && !result.getCommonPrefixes().isEmpty()) {
                    for (CommonPrefix common :result.getCommonPrefixes()) {
                        cancellationToken.throwIfCancelled();
                        String id = common.getPrefix();
                        // The trailing slash is cut before the last segment is taken. For example,
                        // prefix "docs/sub/" gives "docs/sub", then the name "sub".
                        String name = id.substring(0, id.lastIndexOf("/"));
                        if (name.contains("/")) {
                            name = name.substring(name.lastIndexOf("/") + 1);
                        }
                        long size=0L;
                        EnumSet<Permission> attrs = EnumSet.of(Permission.None);

                        // Folders get size 0, no time and true for the folder flag. Their id keeps
                        // the trailing slash, so it can be passed straight back to listChildren.
                        CloudItem item = new CloudItem(path, id, name, size, null, null, null, true, attrs);

                        items.add(item);
                    }
                }
                // A page that is truncated leads to another request from its NextMarker. A null
                // result, an untruncated page or a missing NextMarker sets marker to null and ends
                // the loop.
                marker = result != null && result.isTruncated() ? result.getNextMarker() : null;
            } while (marker != null);

            return items;

        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    //endregion link

    //region Info operations

    //region get account info

    @Override
    public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // No request is sent. The account id is the configured region and the name is the bucket.
        final AccountInfo info = new AccountInfo();
        info.setId(getAmazonS3Storage().getAwsRegion());
        info.setName(getAmazonS3Storage().getBucket());
        // Both quota fields are set to -1, since no request here reads any quota.
        info.setQuotaTotal(-1L);
        info.setQuotaUsed(-1L);
        Logger.getStorages().log("amazon-s3-storage-operator get-account-info", info.toString());

        return info;
    }

    //endregion get account info

    //endregion Info operations

    //endregion Action operations
}
