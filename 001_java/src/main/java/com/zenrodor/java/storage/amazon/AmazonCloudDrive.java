/*
 * Maps the StorageOperator operations onto a cloud drive's REST endpoints. Each operation builds a
 * URL from either the metadata or the content base address and has the authenticator sign the
 * request. It then sends the request through executeWithReauth and passes the status to a small
 * checker before parsing JSON into Node objects. The checkers turn NotFound and Conflict into
 * operation-specific message keys and hand everything else to checkSuccess for generic keys. Nodes
 * become StorageItems through toFileItem, which uses parseDate and the shared static formatter. An
 * unparseable response body surfaces as a StorageException with ExpectationFailed status and no
 * message.
 */
package com.zenrodor.java.storage.amazon;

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
import com.zenrodor.java.storage.provider.amazon.model.ErrorResponse;
import com.zenrodor.java.storage.provider.amazon.model.Node;
import com.zenrodor.java.f.e.quota.NodesResponse;
import com.zenrodor.java.f.e.quota.StorageQuota;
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

public class AmazonCloudDrive extends StorageOperator {

    /**
     * Shared by all instances. The trailing Z is a quoted literal, so a value like
     * 2015-03-02T10:15:30.123Z is read in the formatter's own time zone, and parseDate then
     * applies getTimeZoneOffset to the result.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * supports() reports a capability as available only when it appears in this set; anything not
     * listed here answers false.
     */
    private static final EnumSet<Capability> restrictedOperations = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE,
                                                                               Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * Base address for requests that carry file bytes: the multipart POST to nodes and the content
     * endpoint of a node.
     */
    @JsonProperty("contentUrl")
    private String contentUrl;
    /**
     * Base address for metadata, trash, children listing and quota requests. getClient also reuses
     * it as the account id and name.
     */
    @JsonProperty("metadataUrl")
    String metadataUrl;
    /**
     * Stored as given by the deserializer and returned unchanged by getRootId; no request reads or
     * changes it.
     */
    @JsonProperty("rootId")
    private String rootId;

    /**
     * Lets Jackson rebuild the operator from its serialized form: the authenticator goes to the
     * superclass and the three addresses are kept as fields.
     */
    @JsonCreator
    public AmazonCloudDrive(@JsonProperty("authenticator") AmazonCloudDriveStorage authenticator, @JsonProperty("metadataUrl") String metadataUrl,
                            @JsonProperty("contentUrl") String contentUrl, @JsonProperty("rootId") String rootId) {

        super(authenticator);

        this.metadataUrl = metadataUrl;
        this.contentUrl = contentUrl;
        this.rootId = rootId;
    }

    @Override
    public String getRootId() {
        return this.rootId;
    }

    @Override
    public String getRootName() {
        return "Amazon Cloud Drive";
    }

    @Override
    public boolean supports(Capability capability) {
        // Pure set lookup with no request, so the answer is fixed for the life of the process.
        return AmazonCloudDrive.restrictedOperations.contains(capability);
    }

    /**
     * Creates a new file node in one request: a multipart POST whose first part is the JSON
     * metadata (name, kind FILE, parent) and whose second part is the file bytes. The server's
     * Node reply is converted into the returned item.
     */
    @Override
    public StorageItem uploadFile(String parentId, String localPath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws
            StorageException, NetworkException, CancelledException {

        try {

            LocalFile localFile = LocalFile.fromPath(localPath);

            // New nodes are posted to the content address, not the metadata one, because the
            // request also carries the file bytes.
            HttpUrl2 url = HttpUrl2.parse(this.contentUrl).addPathSegments("nodes");

            UploadRequest request = new UploadRequest(HttpMethod.POST, url, progressListener);
            // Signing happens before the body is attached; every request in this class follows
            // that same order.
            this.getAuthenticator().authorizeRequest(request);

            // upload content in combination with metadata

            Node metadata = new Node();
            metadata.setName(localFile.getName());
            metadata.setKind("FILE");
            // The parent list holds only parentId, so the new file is placed in exactly one
            // folder.
            metadata.setParents(new String[]{parentId});

            String content = JsonMapper.JsonSerializer.write(metadata);
            ResponseBody metadataPart = new ResponseBody("application/json; charset=UTF-8", content);

            FileContent localFilePart = new FileContent("application/octet-stream", localPath);

            // The part order matters: metadata is added before content, so the node description
            // comes first in the body.
            MultipartContent formUpload = new MultipartContent("multipart/mixed; boundary=\"bc_boundary\"");
            formUpload.addPart("metadata", metadataPart);
            formUpload.addPart("content", localFilePart);

            // Attaches the multipart body to the request through setAuthentication, the same call
            // the other methods use to attach their JSON bodies.
            request.setAuthentication(formUpload);

            HttpResponse response = this.executeWithReauth(request, cancelToken);
            // A 409 here becomes a StorageConflictException rather than the generic conflict key.
            this.checkUploadResponse(response);

            // The cast assumes every response body arrives as a ResponseBody.
            String json = ((ResponseBody)response.getBody()).getContentString();
            Node node = JsonMapper.JsonSerializer.read(json, Node.class);

            return this.toFileItem(node, parentId);

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Conflict is checked first so an existing name raises the StorageConflictException subtype,
     * which callers can tell apart from other storage errors; any other status falls through to
     * checkSuccess.
     */
    private void checkUploadResponse(HttpResponse response) throws StorageException {

        if (response.getStatusCode() == HttpStatus.Conflict) {

            throw new StorageConflictException(response.getStatusCode(), this.readErrorMessage(response), "MSG_FileToUploadAlreadyExists");
        }

        this.checkSuccess(response);
    }

    /**
     * Replaces the bytes of an existing node with a PUT to nodes/{id}/content. Only a content part
     * is sent, so the node's name and parents are left as they are. parentId is used only to label
     * the returned item.
     */
    @Override
    public StorageItem updateFile(String id, String parentId, String localPath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws
            StorageException, NetworkException, CancelledException {

        // A null id is rejected before any URL is built or any request is sent.
        if (id == null) {

            throw new IllegalArgumentException();
        }

        try {

            HttpUrl2 url = HttpUrl2.parse(this.contentUrl).addPathSegments("nodes").addPathSegments(id).addPathSegments("content");

            UploadRequest request = new UploadRequest(HttpMethod.PUT, url, progressListener);
            this.getAuthenticator().authorizeRequest(request);

            FileContent localFilePart = new FileContent("application/octet-stream", localPath);

            MultipartContent formUpload = new MultipartContent("multipart/mixed; boundary=\"bc_boundary\"");
            formUpload.addPart("content", localFilePart);

            request.setAuthentication(formUpload);

            HttpResponse response = this.executeWithReauth(request, cancelToken);
            // Unlike uploadFile, a conflict here is not special-cased; a 409 ends up as
            // MSG_Conflict in checkSuccess.
            this.checkSuccess(response);

            String json = ((ResponseBody) response.getBody()).getContentString();
            Node node = JsonMapper.JsonSerializer.read(json, Node.class);

            return this.toFileItem(node, parentId);

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Downloads the item's bytes to the local path given by getDecodedId. It returns that local
     * path once the download succeeds.
     */
    @Override
    public String downloadFile(StorageItem item, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException,
            CancelledException {

        HttpUrl2 url = HttpUrl2.parse(this.contentUrl).addPathSegments("nodes").addPathSegments(item.getId()).addPathSegments("content");

        String localPath = this.getDecodedId(item);

        DownloadRequest request = new DownloadRequest(url, localPath, progressListener);
        this.getAuthenticator().authorizeRequest(request);

        HttpResponse response = this.executeWithReauth(request, cancelToken);
        // A 404 is reported as MSG_FileToDownloadNotFound; other failures go through checkSuccess.
        this.checkDownloadResponse(response);

        return localPath;
    }

    private void checkDownloadResponse(HttpResponse response) throws StorageException {

        if (response.getStatusCode() == HttpStatus.NotFound) {

            throw new StorageException(response.getStatusCode(), this.readErrorMessage(response), "MSG_FileToDownloadNotFound");

        }

        this.checkSuccess(response);
    }

    /**
     * Fetches the node's metadata. A 404 answers false; otherwise the answer is true only when the
     * node's kind is FILE, so an existing folder also yields false.
     */
    @Override
    public boolean fileExists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        try {

            HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("nodes").addPathSegments(id);

            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            this.getAuthenticator().authorizeRequest(request);

            HttpResponse response = this.executeWithReauth(request, cancelToken);

            // NotFound is tested before checkSuccess; otherwise checkSuccess would turn it into an
            // exception instead of a false result.
            if (response.getStatusCode() == HttpStatus.NotFound) {

                return false;

            } else {

                this.checkSuccess(response);

                ResponseBody responseBody = (ResponseBody) response.getBody();
                String json = responseBody.getContentString();

                Node node = JsonMapper.JsonSerializer.read(json, Node.class);

                return node.getKind().equals("FILE");
            }

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Uses the same metadata GET as fileExists. A 404 answers false, and otherwise the result depends
     * only on whether the node's kind is FOLDER. No children are fetched.
     */
    @Override
    public boolean folderExists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        try {

            HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("nodes").addPathSegments(id);

            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            this.getAuthenticator().authorizeRequest(request);

            HttpResponse response = this.executeWithReauth(request, cancelToken);

            if (response.getStatusCode() == HttpStatus.NotFound) {

                return false;

            } else {

                this.checkSuccess(response);

                ResponseBody responseBody = (ResponseBody) response.getBody();
                String json = responseBody.getContentString();

                Node node = JsonMapper.JsonSerializer.read(json, Node.class);

                return node.getKind().equals("FOLDER");
            }

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    @Override
    public void copyFile(String sourceParentId, String targetParentId, String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        throw new RuntimeException();
    }

    @Override
    public void copyFolder(String sourceParentId, String targetParentId, String id, CancelToken cancelToken) throws StorageException, NetworkException,
            CancelledException {

        throw new RuntimeException();
    }

    @Override
    public void moveFile(String sourceParentId, String targetParentId, String id, CancelToken cancelToken) throws StorageException, NetworkException,
            CancelledException {

        // The PATCH body sets the parent list to the target alone, which is why the source parent
        // never needs to be sent.
        this.moveItem(targetParentId, id, false, cancelToken);
    }


    @Override
    public void moveFolder(String sourceParentId, String targetParentId, String id, CancelToken cancelToken) throws StorageException, NetworkException,
            CancelledException {

        // Runs the same re-parenting PATCH as moveFile, but with folder set to true. That flag
        // only changes which not-found or conflict message keys are raised.
        this.moveItem(targetParentId, id, true, cancelToken);
    }

    /**
     * Moves a node by sending a PATCH to its metadata whose body sets only the parents field to
     * the single target, replacing whatever parents it had. The folder flag affects error messages
     * only.
     */
    private void moveItem(String targetParentId, String id, boolean folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        try {

            // A fresh Node carries only the field being changed, so the serialized body describes
            // just the parent change.
            Node node = new Node();
            node.setParents(new String[]{targetParentId});

            String content = JsonMapper.JsonSerializer.write(node);

            HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("nodes").addPathSegments(id);

            HttpRequest request = new HttpRequest(HttpMethod.PATCH, url);
            this.getAuthenticator().authorizeRequest(request);
            request.setAuthentication(new ResponseBody("application/json; charset=UTF-8", content));

            HttpResponse response = this.executeWithReauth(request, cancelToken);
            // The response body is not read on success; a move returns nothing.
            this.checkMoveResponse(response, folder);

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Picks message keys by status and flag. For example, a 404 with folder true gives
     * MSG_FolderToMoveNotFound, and a 409 with folder false gives MSG_MoveFileAlreadyExists. Other
     * failures go to checkSuccess.
     */
    private void checkMoveResponse(HttpResponse response, boolean folder) throws StorageException {

        if (response.getStatusCode() == HttpStatus.NotFound) {

            String key = folder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
            throw new StorageException(response.getStatusCode(), this.readErrorMessage(response), key);

        } else if (response.getStatusCode() == HttpStatus.Conflict) {

            String key = folder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
            throw new StorageException(response.getStatusCode(), this.readErrorMessage(response), key);
        }

        this.checkSuccess(response);
    }

    @Override
    public void renameFolder(String id, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        // PATCHes node id so its name becomes newName; folder false selects the file message keys
        // in checkRenameResponse, the other way round from renameFile.
        this.renameItem(id, newName, false, cancelToken);
    }

    @Override
    public void renameFile(String id, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        // PATCHes node id so its name becomes newName; folder true selects the folder message keys
        // in checkRenameResponse, the other way round from renameFolder.
        this.renameItem(id, newName, true, cancelToken);
    }

    /**
     * Renames a node with a PATCH whose body sets only the name. Parents and content are left
     * untouched, and on success the response body is ignored.
     */
    private void renameItem(String id, String newName, boolean folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        try {

            Node node = new Node();
            node.setName(newName);

            String content = JsonMapper.JsonSerializer.write(node);

            HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("nodes").addPathSegments(id);

            HttpRequest request = new HttpRequest(HttpMethod.PATCH, url);
            this.getAuthenticator().authorizeRequest(request);
            request.setAuthentication(new ResponseBody("application/json; charset=UTF-8", content));

            HttpResponse response = this.executeWithReauth(request, cancelToken);
            this.checkRenameResponse(response, folder);

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Only NotFound gets an operation-specific key here; a name collision falls through to
     * checkSuccess and becomes MSG_Conflict.
     */
    private void checkRenameResponse(HttpResponse response, boolean folder) throws StorageException {

        if (response.getStatusCode() == HttpStatus.NotFound) {

            String key = folder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
            throw new StorageException(response.getStatusCode(), this.readErrorMessage(response), key);
        }

        this.checkSuccess(response);
    }

    @Override
    public void deleteFile(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        // Uses the trash endpoint with folder false, so a missing node reports
        // MSG_FileToDeleteNotFound.
        this.trashItem(id, false, cancelToken);
    }

    @Override
    public void deleteFolder(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        // Sends the same trash PUT as deleteFile; the true flag only switches the not-found key to
        // MSG_FolderToDeleteNotFound.
        this.trashItem(id, true,  cancelToken);
    }

    /**
     * Moves a node to the trash with a bodiless PUT to trash/{id} on the metadata address. The
     * flag picks the not-found message key.
     */
    private void trashItem(String id, boolean folder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("trash").addPathSegments(id);

        HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
        this.getAuthenticator().authorizeRequest(request);

        HttpResponse response = this.executeWithReauth(request, cancelToken);
        this.checkTrashResponse(response, folder);
    }

    /**
     * Example: a 404 with folder false throws with MSG_FileToDeleteNotFound; any other failure is
     * classified by checkSuccess.
     */
    private void checkTrashResponse(HttpResponse response, boolean folder) throws StorageException {

        if (response.getStatusCode() == HttpStatus.NotFound) {

            String key = folder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";
            throw new StorageException(response.getStatusCode(), this.readErrorMessage(response), key);
        }

        this.checkSuccess(response);
    }

    @Override
    public void setCapabilities(String id, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {

        throw new RuntimeException();
    }

    /**
     * Answers the same single-element set for every id, without any request.
     */
    @Override
    public EnumSet<Permission> getCapabilities(String id) {

        return EnumSet.of(Permission.None);
    }

    /**
     * Creates a folder named folderName under sourceParentId by POSTing a FOLDER node to the
     * metadata address. It returns the id the server assigns to the new node.
     */
    @Override
    public String createFolder(String sourceParentId, String folderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        try {

            HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("nodes");

            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            this.getAuthenticator().authorizeRequest(request);

            Node node = new Node();
            node.setName(folderName);
            node.setKind("FOLDER");
            node.setParents(new String[]{sourceParentId});

            String content = JsonMapper.JsonSerializer.write(node);
            request.setAuthentication(new ResponseBody("application/json; charset=UTF-8", content));

            HttpResponse response = this.executeWithReauth(request, cancelToken);
            // A 409 means a node with that name already exists under the parent and is reported as
            // MSG_FolderToCreateAlreadyExists.
            this.checkCreateFolderResponse(response);

            String json = ((ResponseBody)response.getBody()).getContentString();
            // The request node is overwritten with the server's reply, whose id is the new
            // folder's.
            node = JsonMapper.JsonSerializer.read(json, Node.class);

            return node.getId();

        } catch (JsonException e) {

            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    @Override
    public String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        throw new RuntimeException();
    }

    /**
     * Conflict is singled out before checkSuccess so the caller sees the folder-specific key
     * rather than MSG_Conflict.
     */
    private void checkCreateFolderResponse(HttpResponse response) throws StorageException {

        if (response.getStatusCode() == HttpStatus.Conflict) {

            throw new StorageException(response.getStatusCode(), this.readErrorMessage(response), "MSG_FolderToCreateAlreadyExists");
        }

        this.checkSuccess(response);
    }

    /**
     * The requests only run when the Observable is subscribed. All pages are gathered before
     * anything is emitted, so a subscriber receives the whole folder as one list followed by
     * completion, or an error.
     */
    @Override
    public Observable<List<StorageItem>> listFiles(String parentId, CancelToken cancelToken) {

        return Observable.create(emitter -> {

            try {

                String next = null;
                ArrayList<Node> nodes = new ArrayList<Node>();
                NodesResponse nodesResponse;

                // fetch pages of children until no next token is returned
                do {

                    // Cancellation is checked before each page request, so a long listing stops
                    // between pages rather than mid-request.
                    cancelToken.throwIfCancelled();

                    HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("nodes").addPathSegments(parentId).addPathSegments("children");

                    // The first request carries no startToken; each later one sends the token
                    // returned by the previous page.
                    if (next != null) {

                        url.addQueryParameter("startToken", next);
                    }

                    HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                    this.getAuthenticator().authorizeRequest(request);

                    HttpResponse response = this.executeWithReauth(request, cancelToken);
                    this.checkSuccess(response);

                    String json = ((ResponseBody) response.getBody()).getContentString();
                    nodesResponse = JsonMapper.JsonSerializer.read(json, NodesResponse.class);

                    // Children are appended in page order, so the final list keeps the server's
                    // ordering across pages.
                    Collections.addAll(nodes, nodesResponse.getData());

                } while ((next = nodesResponse.getNextToken()) != null);

                List<StorageItem> children = new ArrayList<StorageItem>();

                for (Node node : nodes) {

                    // Cancellation is checked again during conversion; when it fires, the
                    // subscriber gets neither the list nor a terminal event.
                    cancelToken.throwIfCancelled();

                    children.add(this.toFileItem(node, parentId));
                }

                emitter.onNext(children);
                emitter.onComplete();
                return;

            } catch (CancelledException e) {

                // cancelled: end silently without emitting

            } catch (Exception e) {

                // Every other failure, including storage, network and JSON errors, is delivered to
                // the subscriber instead of being thrown.
                emitter.onError(e);
            }
        });
    }

    /**
     * Reads the quota endpoint and builds an AccountInfo from it. Request and status failures are
     * thrown, but an unparseable quota body only zeroes the figures.
     */
    @Override
    public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        AccountInfo accountInfo = new AccountInfo();

        HttpUrl2 url = HttpUrl2.parse(this.metadataUrl).addPathSegments("account").addPathSegments("quota");

        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        this.getAuthenticator().authorizeRequest(request);

        HttpResponse response = this.executeWithReauth(request, cancelToken);
        this.checkSuccess(response);

        ResponseBody responseBody = (ResponseBody) response.getBody();

        try {

            String json = responseBody.getContentString();
            StorageQuota storageQuota = JsonMapper.JsonSerializer.read(json, StorageQuota.class);
            accountInfo.setQuotaTotal(storageQuota.getQuota());
            // Used space is derived as quota minus available; for example, a quota of 100 with 30
            // available gives 70 used.
            accountInfo.setQuotaUsed(storageQuota.getQuota() - storageQuota.getAvailable());

        } catch (JsonException e) {

            // Zero values keep the result usable when the body can't be read, instead of failing
            // the whole call.
            accountInfo.setQuotaTotal(0L);
            accountInfo.setQuotaUsed(0L);
        }

        // The metadata address serves as both id and name, so different accounts on the same
        // address look identical here.
        accountInfo.setId(this.metadataUrl);
        accountInfo.setName(this.metadataUrl);

        Logger.getStorages().infoWithData("amazon-cloud-drive-storage-operator get-account-info", accountInfo.toString());

        return accountInfo;
    }

    /**
     * Turns a server Node into a StorageItem under parentId. Only the kind FOLDER counts as a
     * folder, and every other kind is treated as a file.
     */
    private StorageItem toFileItem(Node node, String parentId) {

        boolean folder = node.getKind().equals("FOLDER");
        // Nodes without content properties get a size of 0 instead of failing.
        long size = node.getContentProperties() == null ? 0 : node.getContentProperties().getSize();
        Date dateCreated = this.parseDate(node.getCreatedDate());
        Date dateModified = this.parseDate(node.getModifiedDate());

        if (folder) {

            // Folders use the overload without a size, so the computed size is discarded for them.
            return StorageItem.create(parentId, node.getId(), node.getName()).setCreated(dateCreated).setLastModified(dateModified);
        }

        return StorageItem.create(parentId, node.getId(), node.getName(), size).setCreated(dateCreated).setLastModified(dateModified);
    }

    /**
     * Returns null for a null input and also when parsing fails. A failure is logged as a warning
     * rather than thrown, so one bad timestamp never breaks a listing.
     */
    private Date parseDate(String string) {

        Date date = null;
        if (string != null) {

            try {

                synchronized (AmazonCloudDrive.dateFormat) {
                    date = AmazonCloudDrive.dateFormat.parse(string);
                }
                // Shifts the parsed instant by getTimeZoneOffset; for example, an offset of
                // 3600000 ms turns 10:00 into 11:00.
                date = new Date(date.getTime() + this.getTimeZoneOffset());

            } catch (Exception parseException) {

                Logger.getStorages().warnWithException("amazon-cloud-drive-storage-operator parse-date", parseException);
            }
        }

        return date;
    }

    /**
     * Does nothing for successful statuses. For failures it throws a StorageException carrying the
     * status, the server's message and a message key chosen by the switch.
     */
    private void checkSuccess(HttpResponse response) throws StorageException {

        if (!response.getStatusCode().isSuccessful()) {

            // The error message is read before the switch so every thrown exception carries the
            // server's text when it can be parsed.
            String error = this.readErrorMessage(response);
            String key = null;

            switch (response.getStatusCode()) {

                case BadRequest:
                    key = "MSG_BadRequest";
                    break;

                case Unauthorized:
                    key = "MSG_Unauthorized";
                    break;

                case Forbidden:
                    key = "MSG_Forbidden";
                    break;

                case NotFound:
                    key = "MSG_NotFound";
                    break;

                case Conflict:
                    key = "MSG_Conflict";
                    break;

                case InternalServerError:
                // Both server-side statuses share one key, shown as a lost connection to the
                // provider.
                case ServiceUnavailable:
                    key = "MSG_NoConnectionToProvider";
                    break;
            }

            // Statuses not listed in the switch are still thrown, but with a null key.
            throw new StorageException(response.getStatusCode(), error, key);
        }
    }

    /**
     * Parses the body as an ErrorResponse and returns its message. If the body isn't valid JSON it
     * logs a warning and returns null, so callers must accept a null error text.
     */
    private String readErrorMessage(HttpResponse response) {

        try {

            ResponseBody responseBody = (ResponseBody) response.getBody();
            String json = responseBody.getContentString();

            return JsonMapper.JsonSerializer.read(json, ErrorResponse.class).getMessage();

        } catch (JsonException e) {

            Logger.getStorages().warnWithException("amazon-cloud-drive-storage-operator parse-error-message", e);

            return null;
        }
    }
}
