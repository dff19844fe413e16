/*
 * Performs file and folder operations on Amazon Cloud Drive, addressing nodes by id and using the
 * metadataUrl and contentUrl found during authentication. Each operation builds a URL from one of
 * the two base URLs, has the authenticator add its bearer header, sends the request through
 * fetchWithRetry, and reads the JSON answer with Parsers.json. The folder versions of move, rename
 * and delete reuse the file versions, because both kinds are nodes on the same endpoints. Child
 * listings are fetched page by page until no next token comes back. uploadFile uses the same
 * paging to look for an existing file with the same name before it chooses between overwriting and
 * creating.
 */
package com.zenrodor.java.storage.provider.amazon;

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
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.quota.ItemListResponse;
import com.zenrodor.java.quota.NodeInfo;
import com.zenrodor.java.quota.StorageQuota;
import com.zenrodor.java.quota.UploadResponse;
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
 * Operates Amazon Cloud Drive
 */
public class AmazonOperator extends AuthRetryProvider {

    /**
     * ISO 8601 date format
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Set of supported capabilities
     */
    private static final EnumSet<Capability> supportedCapabilities = EnumSet.of(
            Capability.CHECK_ONLINE_CONNECTED,
            Capability.RENAME_FOLDER,
            Capability.RENAME_FILE,
            Capability.MOVE_FOLDER,
            Capability.MOVE_FILE
    );

    /**
     * The url for requesting metadata
     */
    @JsonProperty("metadataUrl")
    private String metadataUrl;

    /**
     * The url for requesting content
     */
    @JsonProperty("contentUrl")
    private String contentUrl;

    /**
     * Contains the id of the root element
     */
    @JsonProperty("rootId")
    private String rootId;

    /**
     * Initializes a new instance of the {@link AmazonOperator}
     *
     * @param authenticator The authenticator
     * @param metadataUrl The Amazon metadata URL
     * @param contentUrl The Amazon content URL
     * @param rootId The id of the root element
     */
    @JsonCreator
    public AmazonOperator(@JsonProperty("authenticator") AmazonAuthenticator authenticator, @JsonProperty("metadataUrl") String metadataUrl,
                          @JsonProperty("contentUrl") String contentUrl, @JsonProperty("rootId") String rootId) {
        // Jackson can also build this class from saved values. The authenticator goes up to
        // AuthRetryProvider, and this class reaches it again through getTypedAuthenticator.
        super(authenticator);
        this.metadataUrl = metadataUrl;
        this.contentUrl = contentUrl;
        this.rootId = rootId;
    }

    @Override
    public String getRootId() {
        // Returns the id found by the authenticator's fetchRootId; nothing here checks that it is
        // set.
        return this.rootId;
    }

    @Override
    public String getRootName() {
        // A fixed label that does not depend on the account.
        return "Amazon Cloud Drive";
    }

    @Override
    public boolean supports(Capability operation) {
        // Only the five capabilities in supportedCapabilities are reported; copying and setting
        // flags are not among them.
        return supportedCapabilities.contains(operation);
    }

    @Override
    public CloudItem uploadFile(String itemId, String parentId, String localPath, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Any ParserException, whether from the listing or from the upload answer, becomes a
        // CloudStorageException with no message.
        try {
            String name = new File(localPath).getName();
            // Built before the branch so the overwrite path can return it with the caller's itemId
            // unchanged.
            CloudItem item = new CloudItem(parentId, itemId, name, false);

            // overwrite existing item
            if (itemId != null) {
                // With a known id the content is replaced in place and no name lookup is done; the
                // returned item still carries the local file name.
                this.overwriteFileContent(itemId, localPath, progressCallback, cancellationToken);
                return item;
            }
            
            // create new item
            String nextToken = null;
            ArrayList<NodeInfo> nodes = new ArrayList<>();
            do {
                // Cancellation is checked before each page, so a long listing can stop between
                // requests.
                cancellationToken.throwIfCancelled();

                UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                        .addPathSegment("nodes")
                        .addPathSegment(parentId)
                        .addPathSegment("children");

                if (nextToken != null) {
                    // The token from the previous page selects the next page; it is set with
                    // addHeader on the builder.
                    url.addHeader("startToken", nextToken);
                }

                Request request = new Request(HttpMethod.GET, url);
                getTypedAuthenticator().authenticate(request);
                StringContent response = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

                ItemListResponse listItems = Parsers.json.read(response.getContentString(), ItemListResponse.class);
                Collections.addAll(nodes, listItems.getData());
                // A null next token marks the last page and ends the loop; if the first answer has
                // no token, there is only one page.
                nextToken = listItems.getNextToken();
            } while (nextToken != null);

            for (NodeInfo node : nodes) {
                // Names are compared with String.equals, so a match must be exact and
                // case-sensitive. If several children share the name, the first one in listing
                // order is overwritten.
                if (!node.getName().equals(name)) {
                    continue;
                }

                itemId = node.getId();
                this.overwriteFileContent(itemId, localPath, progressCallback, cancellationToken);
                return new CloudItem(parentId, itemId, name, false);
            }

            // if the name wasn't found, we can create a new node

            // create url
            UrlBuilder url = UrlBuilder.parse(this.contentUrl)
                    .addPathSegment("nodes");

            // create request
            ProgressRequest request = new ProgressRequest(HttpMethod.POST, url, progressCallback);
            // The body is multipart/mixed: the metadata part named metadata comes first, then the
            // file part named content.
            request.addHeader("Content-Type", "multipart/mixed; boundary=\"bc_boundary\"");
            getTypedAuthenticator().authenticate(request);

            // create metadata json
            NodeInfo metaDataNodeItem = new NodeInfo();
            metaDataNodeItem.setName(name);
            // Kind FILE and the single parent id place the new node under parentId, named after
            // the local file.
            metaDataNodeItem.setKind("FILE");
            metaDataNodeItem.setParents(new String[]{parentId});
            String metaDataJson = Parsers.json.write(metaDataNodeItem);

            // metadata content
            StringContent metadataContent = new StringContent(metaDataJson);
            metadataContent.setName("metadata");

            // filecontent
            FileContent fileContent = new FileContent(localPath);
            fileContent.setName("content");

            // multiparts
            MultipartContent multipartContent = new MultipartContent();
            multipartContent.addContent(metadataContent);
            multipartContent.addContent(fileContent);

            // set multipartcontent as content of request
            request.setContent(multipartContent);

            // upload the file
            StringContent response = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            // Only the id is read from the answer; the returned item carries the parent and the
            // local name given here.
            UploadResponse uploadResponse = Parsers.json.read(response.getContentString(), UploadResponse.class);

            return new CloudItem(parentId, uploadResponse.getId(), name, false);
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    /**
     * Overwrites content of a file
     *
     * @param itemId The item id
     * @param localPath The local file path
     * @param progressCallback Status callback
     * @param cancellationToken Token for canceling the upload
     * @throws CloudStorageException
     * @throws CancelledException
     */
    private void overwriteFileContent(String itemId, String localPath, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // create url
        UrlBuilder url = UrlBuilder.parse(this.contentUrl)
                .addPathSegment("nodes")
                .addPathSegment(itemId)
                .addPathSegment("content");

        // create request
        ProgressRequest request = new ProgressRequest(HttpMethod.PUT, url, progressCallback);
        // Replacing content uses PUT on contentUrl/nodes/{id}/content with a single content part
        // and no metadata part, so only the bytes are sent.
        request.addHeader("Content-Type", "multipart/mixed; boundary=\"bc_boundary\"");
        getTypedAuthenticator().authenticate(request);

        // filecontent
        FileContent filecontent = new FileContent(localPath);
        filecontent.setName("content");

        // multiparts
        MultipartContent multipartContent = new MultipartContent();
        multipartContent.addContent(filecontent);

        // set multipartcontent as content of request
        request.setContent(multipartContent);

        // upload the file
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public String download(CloudItem item, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // create url
        UrlBuilder url = UrlBuilder.parse(this.contentUrl)
                .addPathSegment("nodes")
                .addPathSegment(item.getId())
                .addPathSegment("content");

        // download the file
        String localPath = this.getLocalPath(item);
        // The target path comes from getLocalPath, and the same path is returned to the caller
        // once fetchWithRetry completes.
        DownloadRequest request = new DownloadRequest(url, localPath, progressCallback);
        getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);

        return localPath;
    }

    @Override
    public boolean fileExists(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                    .addPathSegment("nodes")
                    .addPathSegment(itemId);

            Request request = new Request(HttpMethod.GET, url);
            getTypedAuthenticator().authenticate(request);
            StringContent response = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

            NodeInfo node = Parsers.json.read(response.getContentString(), NodeInfo.class);
            // A folder id gives false here and true in folderExists. A missing node arrives as
            // NotExistException and also gives false instead of an error.
            return node.getKind().equals("FILE");
        } catch (NotExistException e) {
            return false;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public boolean folderExists(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                    .addPathSegment("nodes")
                    .addPathSegment(itemId);

            Request request = new Request(HttpMethod.GET, url);
            getTypedAuthenticator().authenticate(request);
            StringContent response = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

            NodeInfo node = Parsers.json.read(response.getContentString(), NodeInfo.class);
            // Mirror of fileExists, checking for kind FOLDER.
            return node.getKind().equals("FOLDER");
        } catch (NotExistException e) {
            return false;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void copyFile(String itemId, String parentId, String newName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public void copyFolder(String sourceItemId, String targetParentId, String targetName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public void moveFile(String localPath, String parentId, String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // fill nodeitem with new information
            NodeInfo nodeItem = new NodeInfo();
            // Only parents is set, so the PATCH body names the single new parent of the node.
            nodeItem.setParents(new String[]{parentId});
            String json = Parsers.json.write(nodeItem);

            // create url
            UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                    .addPathSegment("nodes")
                    .addPathSegment(itemId);

            // create request
            Request request = new Request(HttpMethod.PATCH, url);
            getTypedAuthenticator().authenticate(request);

            request.setContent(new StringContent(json));
            this.fetchWithRetry(request, cancellationToken);
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void moveFolder(String localPath, String parentId, String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Folders are nodes too, so the same PATCH of parents moves them.
        this.moveFile(localPath, parentId, itemId, cancellationToken);
    }

    @Override
    public void renameFile(String itemId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // fill nodeitem with new name
            NodeInfo nodeItem = new NodeInfo ();
            // Only name is set in the PATCH body, so the request changes just the node's name.
            nodeItem.setName(name);
            String json = Parsers.json.write(nodeItem);

            // create url
            UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                    .addPathSegment("nodes")
                    .addPathSegment(itemId);

            // create request
            Request request = new Request(HttpMethod.PATCH, url);
            getTypedAuthenticator().authenticate(request);

            request.setContent(new StringContent(json));
            this.fetchWithRetry(request, cancellationToken);
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void renameFolder(String itemId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Uses the same node PATCH as renameFile.
        this.renameFile(itemId, name, cancellationToken);
    }

    @Override
    public void deleteFile(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // create url
        UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                .addPathSegment("trash")
                .addPathSegment(itemId);

        // create request
        Request request = new Request(HttpMethod.PUT, url);
        // A PUT with no body on metadataUrl/trash/{id} moves the node to the trash.
        getTypedAuthenticator().authenticate(request);

        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void deleteFolder(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Folders are sent to the trash the same way as files.
        this.deleteFile(itemId, cancellationToken);
    }

    @Override
    public void setFlags(String itemId, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public EnumSet<Permission> getFlags(String itemId) {
        // Returns None for every id without making a request.
        return EnumSet.of(Permission.None);
    }

    @Override
    public String createFolder(String parentId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // create url
            UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                    .addPathSegment("nodes");

            // create request
            Request request = new Request(HttpMethod.POST, url);
            getTypedAuthenticator().authenticate(request);

            // fill nodeitem with new folder information
            NodeInfo nodeItem = new NodeInfo();
            nodeItem.setName(name);
            // Kind FOLDER and the single parent id make the new node a child folder of parentId.
            nodeItem.setKind("FOLDER");
            nodeItem.setParents(new String[]{parentId});

            String json = Parsers.json.write(nodeItem);

            request.setContent(new StringContent(json));

            StringContent response = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();
            NodeInfo node = Parsers.json.read(response.getContentString(), NodeInfo.class);

            // The new folder's id is the one the service assigned, read from the node in the
            // answer.
            return node.getId();
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public String createFile(String itemId, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    @Override
    public List<CloudItem> listChildren(String itemId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            String nextToken = null;
            ArrayList<NodeInfo> nodes = new ArrayList<>();
            do {
                // Same paging as in uploadFile: each page is requested with the previous page's
                // token until none comes back, and cancellation is checked before each request.
                cancellationToken.throwIfCancelled();

                UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                        .addPathSegment("nodes")
                        .addPathSegment(itemId)
                        .addPathSegment("children");

                if (nextToken != null) {
                    url.addHeader("startToken", nextToken);
                }

                Request request = new Request(HttpMethod.GET, url);
                getTypedAuthenticator().authenticate(request);
                StringContent response = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

                ItemListResponse listItems = Parsers.json.read(response.getContentString(), ItemListResponse.class);
                Collections.addAll(nodes, listItems.getData());
                nextToken = listItems.getNextToken();
            } while (nextToken != null);

            List<CloudItem> childs = new ArrayList<>();

            // the dates are parsed as local time, so the local offset (at each date) is added

            for (NodeInfo node : nodes) {
                // Cancellation is also checked between nodes while they are converted.
                cancellationToken.throwIfCancelled();

                boolean isFolder = node.getKind().equals("FOLDER");
                // Nodes without contentProperties, such as folders, get size 0.
                long size = node.getContentProperties() == null ? 0 : node.getContentProperties().getSize();

                Date modifiedDate = null;
                Date createdDate = null;
                try {
                    if (node.getModifiedDate() != null) {
                        // The formatter is a shared static SimpleDateFormat, which is not
                        // thread-safe, so each parse holds its lock.
                        synchronized (dateFormatter) { modifiedDate = dateFormatter.parse(node.getModifiedDate()); }
                        // In a UTC+2 zone, a stamp of 12:00 with the Z suffix parses as 12:00
                        // local time, which is 10:00 UTC. Adding the 2-hour offset gives 12:00
                        // UTC, the instant the stamp names.
                        modifiedDate = new Date(modifiedDate.getTime() + TimeZone.getDefault().getOffset(modifiedDate.getTime()));
                    }

                    if (node.getCreatedDate() != null) {
                        synchronized (dateFormatter) { createdDate = dateFormatter.parse(node.getCreatedDate()); }
                        createdDate = new Date(createdDate.getTime() + TimeZone.getDefault().getOffset(createdDate.getTime()));
                    }
                } catch (ParseException e) {
                    // A bad date is logged and left null. A modified date parsed before the
                    // failure is kept, and the node is still listed.
                    Logger.getStorages().errorWithThrowable("amazon-cloud-drive-storage-operator get-children-info", e);
                }

                EnumSet<Permission> flags;
                if (isFolder) {
                    // Folders get the Directory flag and files get None.
                    flags = EnumSet.of(Permission.Directory);
                } else {
                    flags = EnumSet.of(Permission.None);
                }

                // The listed itemId becomes each child's parent id.
                childs.add(new CloudItem(itemId, node.getId(), node.getName(), size, createdDate, null, modifiedDate, isFolder, flags));
            }

            return childs;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        AccountInfo info = new AccountInfo();

        // create request
        UrlBuilder url = UrlBuilder.parse(this.metadataUrl)
                .addPathSegment("account")
                .addPathSegment("quota");

        Request request = new Request(HttpMethod.GET, url);
        getTypedAuthenticator().authenticate(request);
        // Network and status errors from this request are passed on to the caller; only the
        // parsing of the answer is caught below.
        StringContent storageContent = (StringContent) this.fetchWithRetry(request, cancellationToken).getContent();

        // set data
        try {
            StorageQuota storageQuota = Parsers.json.read(storageContent.getContentString(), StorageQuota.class);
            info.setQuotaTotal(storageQuota.getQuota());
            // Used space is derived from the answer: a quota of 5000 with 1200 available gives
            // 3800 used.
            info.setQuotaUsed(storageQuota.getQuota() - storageQuota.getAvailable());
        } catch (ParserException e) {
            // If the answer cannot be read, the account reports zero total and zero used instead
            // of failing.
            info.setQuotaTotal(0);
            info.setQuotaUsed(0);
        }

        // Both the id and the name of the account are set to metadataUrl.
        info.setId(this.metadataUrl);
        info.setName(this.metadataUrl);

        Logger.getStorages().infoWithData("amazon-cloud-drive-storage-operator get-account-info", info.toString());

        return info;
    }
}
