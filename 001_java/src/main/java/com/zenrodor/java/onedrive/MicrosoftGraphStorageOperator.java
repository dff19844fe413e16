/*
 * Adapts a Microsoft Graph drive to the program's StorageOperator contract by turning each file
 * operation into an authorized HTTP request built from the session's base URL, checking every
 * response before its JSON body is read. The item ids it hands out and accepts are composite
 * strings, a drive id and an item id joined by a fixed separator, so nearly every method first
 * splits an id to place both parts in the request path. Every request goes through
 * getSession().authorize and then execute with the caller's cancel token. Per-operation check
 * methods map a few operation-specific error codes to their own message keys and otherwise defer
 * to checkGeneralResponse, which turns any error status into a StorageException. Uploads switch by
 * file size between a single PUT and a chunked upload session.
 */
package com.zenrodor.java.onedrive;

import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.support.StringUtils;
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
import com.zenrodor.java.network.content.ByteContent;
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
import com.zenrodor.java.storage.providers.onedrive.model.ChildrenPage;
import com.zenrodor.java.f.e.l.model.Drive;
import com.zenrodor.java.f.e.l.model.DriveItem;
import com.zenrodor.java.f.e.l.model.ErrorResponse;
import com.zenrodor.java.f.e.l.model.InnerError;
import com.zenrodor.java.onedrive.model.UploadChunkResponse;
import com.zenrodor.java.f.e.l.model.UploadSession;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Storage operator for drives reached through the Microsoft Graph API.
 */
public class MicrosoftGraphStorageOperator extends StorageOperator {

    /**
     * The four parsers are shared static instances that differ only in the number of
     * fractional-second digits; parseDate tries them from three digits down to none and locks each
     * one while parsing, because a SimpleDateFormat holds mutable state and is not safe for
     * concurrent use.
     */
    private static final SimpleDateFormat isoDateMillis = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final SimpleDateFormat isoDateCentis = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.US);
    private static final SimpleDateFormat isoDateDeci = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
    private static final SimpleDateFormat isoDateSeconds = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    /**
     * Joins a drive id and an item id into one composite id; extractDriveId and extractItemId
     * split it again at its first occurrence.
     */
    private static final String idSeparator = "**ONEDRIVE:ID:SEPARATOR**";
    /**
     * Compared against the end of the upload URL returned when a chunked upload session is opened.
     */
    private static final String nullSuffix = "%00";

    /**
     * Fixed per instance; supports answers only from this set, so any capability not listed here
     * is reported as unsupported.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(
            Capability.CHECK_ONLINE_CONNECTED,
            Capability.RENAME_FOLDER,
            Capability.RENAME_FILE,
            Capability.COPY_FOLDER,
            Capability.COPY_FILE,
            Capability.MOVE_FOLDER,
            Capability.MOVE_FILE,
            Capability.FULL_TOPLEVEL_ACCESS);

    public MicrosoftGraphStorageOperator(GraphSession session) {
        super(session);
    }

    /**
     * Returns everything before the first separator, so "d1**ONEDRIVE:ID:SEPARATOR**abc" gives
     * "d1"; the id must contain the separator, otherwise indexOf yields -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    final String extractDriveId(String itemId) {
        return itemId.substring(0, itemId.indexOf(MicrosoftGraphStorageOperator.idSeparator));
    }

    /**
     * Returns everything after the first separator, so "d1**ONEDRIVE:ID:SEPARATOR**abc" gives
     * "abc"; ids are expected to come from composeId, because a string without the separator
     * yields no meaningful item part.
     */
    final String extractItemId(String itemId) {
        return itemId.substring(itemId.indexOf(MicrosoftGraphStorageOperator.idSeparator) + MicrosoftGraphStorageOperator.idSeparator.length());
    }

    /**
     * Inverse of the two extract methods: composeId("d1", "abc") produces
     * "d1**ONEDRIVE:ID:SEPARATOR**abc", which they split back into "d1" and "abc".
     */
    private String composeId(String driveId, String itemId) {
        return driveId + MicrosoftGraphStorageOperator.idSeparator + itemId;
    }

    /**
     * The Graph session this operator was created with.
     */
    final Authenticator getSession() {
        return getAuthenticator2();
    }

    /**
     * Parsed anew on every call from the session's configured base URL, so each request builder
     * gets a fresh HttpUrl2 to append its own path segments to; the cast requires the
     * authenticator to be a GraphSession.
     */
    final HttpUrl2 getBaseUrl() {
        return HttpUrl2.parse(((GraphSession)getSession()).graphApiBaseUrl());
    }

    /**
     * The session's own drive, used for the root id and the account lookup; ids of items on other
     * drives carry their own drive id instead.
     */
    private String getDriveId() {
        return ((GraphSession)getSession()).driveId;
    }

    @Override
    public String getRootId() {
        // The root is addressed by the literal item id "root", e.g.
        // "d1**ONEDRIVE:ID:SEPARATOR**root"; copyItem and moveItem compare against this exact
        // string to detect a root destination.
        return composeId(getDriveId(), "root");
    }

    @Override
    public String getRootName() {
        return ((GraphSession)getSession()).rootName;
    }

    @Override
    public boolean supports(Capability capability) {
        // Pure set membership, with no request to the server.
        return this.supportedFeatures.contains(capability);
    }

    @Override
    public StorageItem uploadFile(String targetId, String localSourcePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // A plain upload never overwrites, so a file of the same name in the target folder makes
        // the request fail.
        return uploadFile(false, targetId, localSourcePath, progressListener, cancelToken);
    }

    @Override
    public StorageItem updateFile(String sourceId, String targetId, String localSourcePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // sourceId is not used: the file is uploaded again by name into targetId with overwrite
        // on, so an existing file of that name there is replaced.
        return uploadFile(true, targetId, localSourcePath, progressListener, cancelToken);
    }

    private StorageItem uploadFile(boolean overwrite, String targetId, String localSourcePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // Files smaller than 4194304 bytes (4 * 1024 * 1024, the same size as one chunk below) go
        // up in one PUT; a file of exactly that size or larger uses an upload session.
        if (LocalFile.fromPath(localSourcePath).length() < 4194304) {
            return uploadSimple(overwrite, targetId, localSourcePath, progressListener, cancelToken);
        }

        return uploadChunked(overwrite, targetId, localSourcePath, progressListener, cancelToken);
    }

    /**
     * Sends the whole file as the body of one PUT and parses the created or replaced DriveItem
     * from the response.
     */
    private StorageItem uploadSimple(boolean overwrite, String targetId, String localSourcePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            String name = LocalFile.fromPath(localSourcePath).getName();

            // "replace" or "fail" is sent as the conflict-behavior query parameter; with "fail" a
            // clash comes back as an error whose code chain checkUploadResponse searches for
            // nameAlreadyExists.
            String conflictBehavior;
            if (overwrite) {
                conflictBehavior = "replace";
            } else {
                conflictBehavior = "fail";
            }

            // Addresses the new file by a path relative to the parent item,
            // .../me/drives/{driveId}/items/{itemId}:/{name}:/content, where the colons delimit
            // the relative path in Graph URL syntax.
            HttpUrl2 url = getBaseUrl()
                    .addPathSegment("me")
                    .addPathSegment("drives")
                    .addPathSegment(extractDriveId(targetId))
                    .addPathSegment("items")
                    .addPathSegment(extractItemId(targetId) + ":")
                    .addPathSegment(name + ":")
                    .addPathSegment("content")
                    .addQueryParameter("@microsoft.graph.conflictBehavior", conflictBehavior);

            // The listener is optional; progress values from the request are passed on unchanged,
            // whereas the chunked path below shifts them by the chunk offset.
            UploadRequest request = new UploadRequest(HttpMethod.PUT, url, progress -> {
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            });
            request.setBody(new FileContent("application/octet-stream", localSourcePath));
            // Authorization comes after the request is built and before execute; every request in
            // this class follows that order.
            getSession().authorize(request);
            HttpResponse response = execute(request, cancelToken);

            // Errors are checked before the body is read, so a failed PUT never reaches the
            // DriveItem parser.
            checkUploadResponse(response);
            String body = ((ResponseBody)response.getBody()).getText();
            DriveItem item = JsonMapper.JsonSerializer.read(body, DriveItem.class);

            // The caller's targetId is passed as the parent, so the returned item's drive id is
            // taken from it.
            return toStorageItem(item, targetId);
        } catch (JsonException e) {
            // A success body that cannot be parsed is reported as a bad provider response with
            // status ExpectationFailed rather than as a JSON error.
            Logger.getInstance().warn("microsoft-graph-storage-operator simple-upload", e);
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Opens an upload session with one authorized POST, then sends the file in consecutive byte
     * ranges to the session URL until the server returns the finished DriveItem; an I/O failure or
     * a cancellation during the ranges deletes the session before the method exits.
     */
    private StorageItem uploadChunked(boolean overwrite, String targetId, String localSourcePath, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {

        try {
            LocalFile localFile = LocalFile.fromPath(localSourcePath);
            String name = localFile.getName();

            String conflictBehavior;
            if (overwrite) {
                conflictBehavior = "replace";
            } else {
                conflictBehavior = "fail";
            }

            HttpUrl2 url = getBaseUrl()
                    .addPathSegment("me")
                    .addPathSegment("drives")
                    .addPathSegment(extractDriveId(targetId))
                    .addPathSegment("items")
                    .addPathSegment(extractItemId(targetId) + ":")
                    .addPathSegment(name + ":")
                    .addPathSegment("createUploadSession")
                    .addQueryParameter("@microsoft.graph.conflictBehavior", conflictBehavior);

            // This POST only opens the session and carries no file bytes; its response body holds
            // the URL that the chunks are sent to.
            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            getSession().authorize(request);
            HttpResponse response = execute(request, cancelToken);

            checkUploadResponse(response);
            String body = ((ResponseBody)response.getBody()).getText();
            UploadSession session = JsonMapper.JsonSerializer.read(body, UploadSession.class);

            // Strip a trailing encoded null byte from the session URL
            if (session.getUploadUrl().endsWith(MicrosoftGraphStorageOperator.nullSuffix)) {
                session.setUploadUrl(session.getUploadUrl()
                        .substring(0, session.getUploadUrl().length() - MicrosoftGraphStorageOperator.nullSuffix.length()));
            }

            // The stripped session URL is run through NetworkUtil.urlEncode before parsing, and
            // the same uploadUrl object is reused for every chunk and for cancelling the session.
            HttpUrl2 uploadUrl = HttpUrl2.parse(NetworkUtil.urlEncode(session.getUploadUrl()));
            InputStream stream = null;

            try {
                stream = localFile.openInputStream();

                // lowerBound is the offset of the next byte to send and upperBound the total
                // length; the loop runs while lowerBound < upperBound or until the server returns
                // the finished item.
                long lowerBound = 0;
                long upperBound = localFile.length();
                long chunkSize = 0;
                DriveItem item = null;

                while (lowerBound < upperBound) {

                    // Each chunk is at most 4 MiB: a 10,000,000-byte file goes up as 4194304 bytes
                    // at offset 0, 4194304 bytes at 4194304 and 1611392 bytes at 8388608.
                    chunkSize = (int)(Math.min(4 * 1024 * 1024, upperBound - lowerBound));

                    // Copied into an effectively final local so the lambda captures this chunk's
                    // start; for the second chunk above, a progress value of 1000 is reported as
                    // 4194304 + 1000 = 4195304.
                    long chunkOffset = lowerBound;
                    UploadRequest chunkRequest = new UploadRequest(HttpMethod.PUT, uploadUrl, progress -> {
                        if (progressListener != null) {
                            progressListener.onProgress(chunkOffset + progress);
                        }
                    });
                    // The Content-Range end is inclusive, so the last chunk above is sent as
                    // "bytes 8388608-9999999/10000000".
                    chunkRequest.addHeader("Content-Range", "bytes " + lowerBound + "-" + (lowerBound + chunkSize - 1) + "/" + upperBound);
                    // authorize is called only when the upload URL contains neither "access_token"
                    // nor "api.onedrive.com"; otherwise the chunk goes out without it.
                    if (!session.getUploadUrl().contains("access_token") && !session.getUploadUrl().contains("api.onedrive.com")) {
                        getSession().authorize(chunkRequest);
                    }

                    // One read call must fill the whole buffer; a shorter read ends the upload
                    // with a BadRequest StorageException instead of sending a partial chunk.
                    byte[] bytes = new byte[(int)chunkSize];
                    if (stream.read(bytes) < bytes.length) {
                        throw new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest");
                    }
                    chunkRequest.setBody(new ByteContent("application/octet-stream", bytes));
                    HttpResponse chunkResponse = execute(chunkRequest, cancelToken);

                    checkUploadResponse(chunkResponse);
                    // The body is trimmed before parsing, and an error reported inside it ends the
                    // upload as a Conflict even though the status check passed.
                    String chunkBody = ((ResponseBody)chunkResponse.getBody()).getText().trim();
                    UploadChunkResponse uploadChunkResponse = JsonMapper.JsonSerializer.read(chunkBody, UploadChunkResponse.class);
                    if (uploadChunkResponse.hasError()) {
                        throw new StorageException(HttpStatus.Conflict, null, "MSG_Conflict");
                    }

                    // 202 Accepted means more bytes are expected: the offset the server reports,
                    // when it is zero or more, becomes the next start; otherwise the start
                    // advances by the chunk just sent.
                    if (chunkResponse.getStatusCode() == HttpStatus.Accepted) {

                        if (uploadChunkResponse.getOffset() >= 0) {
                            lowerBound = uploadChunkResponse.getOffset();
                        } else {
                            lowerBound += chunkSize;
                        }
                    } else if (chunkResponse.getStatusCode() == HttpStatus.OK || chunkResponse.getStatusCode() == HttpStatus.Created) {
                        // A 200 or 201 response carries the completed DriveItem, which ends the
                        // loop.
                        body = ((ResponseBody) chunkResponse.getBody()).getText();
                        item = JsonMapper.JsonSerializer.read(body, DriveItem.class);
                        break;
                    }
                }

                // Leaving the loop without a parsed item is reported as NotFound.
                if (item == null) {
                    throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
                } else {
                    return toStorageItem(item, targetId);
                }
            } catch (IOException e) {
                // An I/O failure abandons the server-side session with a DELETE; if that DELETE
                // returns an error status, checkGeneralResponse throws its exception in place of
                // the NotFound below.
                HttpResponse cancelUploadResponse = cancelUploadSession(uploadUrl);
                if (cancelUploadResponse != null) {
                    checkGeneralResponse(cancelUploadResponse);
                }
                Logger.getInstance().warn("microsoft-graph-storage-operator chunked-upload", e);
                throw new StorageException(HttpStatus.NotFound, null, "MSG_NotFound");
            } catch (CancelledException e) {
                // On cancellation the session is deleted too; the original CancelledException is
                // rethrown when the DELETE got no response or answered 204 No Content, while any
                // other success status becomes a bad provider response, since error statuses have
                // already thrown in checkGeneralResponse.
                HttpResponse cancelUploadResponse = cancelUploadSession(uploadUrl);
                if (cancelUploadResponse != null) {
                    checkGeneralResponse(cancelUploadResponse);
                }
                if (cancelUploadResponse == null || cancelUploadResponse.getStatusCode() == HttpStatus.NoContent) {
                    throw e;
                } else {
                    throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
                }
            } finally {
                // The stream is closed on every exit path, including the return and all throws; a
                // failure to close is only logged and does not replace the outcome.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Logger.getInstance().debug("microsoft-graph-storage-operator chunked-upload", e);
                    }
                }
            }
        } catch (JsonException e) {
            // Covers JSON failures from both the session response and the chunk responses.
            Logger.getInstance().warn("microsoft-graph-storage-operator chunked-upload", e);
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Uses a new CancelToken rather than the caller's, so the cleanup DELETE still runs after the
     * caller's token was cancelled; any exception, including one from authorize or the network,
     * yields null.
     */
    private HttpResponse cancelUploadSession(HttpUrl2 url) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
            getSession().authorize(request);
            return execute(request, new CancelToken());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only error statuses are inspected: the body is parsed as error JSON to get the message and
     * the code chain, and nameAlreadyExists anywhere in that chain becomes a
     * StorageConflictException with an upload-specific key before the general mapping runs.
     */
    private void checkUploadResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                // When the error body is not JSON, codes stays empty and message stays null, so
                // only the status-based mapping in checkGeneralResponse applies; every check
                // method below behaves the same way.
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-upload-file-error", e);
            }

            if (codes.contains("nameAlreadyExists")) {
                throw new StorageConflictException(response.getStatusCode(), message, "MSG_FileToUploadAlreadyExists");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public String downloadFile(StorageItem item, ProgressListener<Long> progressListener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // The local target path is derived from the item by the base class and is returned
        // unchanged once the response has passed the check.
        final String localTargetPath = toLocalPath(item);

        // Downloads address the item by id under /drives, without the /me prefix used by the
        // upload URLs.
        HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(item.getId())).addPathSegment("items").addPathSegment(extractItemId(item.getId())).addPathSegment("content");

        // The request is given the target path and the listener; this method itself writes nothing
        // and only checks the status afterwards.
        DownloadRequest request = new DownloadRequest(url, localTargetPath, progressListener);
        getSession().authorize(request);
        HttpResponse response = execute(request, cancelToken);

        checkDownloadResponse(response);

        return localTargetPath;
    }

    /**
     * itemNotFound anywhere in the code chain becomes a download-specific not-found key;
     * everything else falls through to checkGeneralResponse.
     */
    private void checkDownloadResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-download-file-error", e);
            }

            if (codes.contains("itemNotFound")) {
                throw new StorageException(response.getStatusCode(), message, "MSG_FileToDownloadNotFound");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public boolean fileExists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            // An item counts as a file only with a file facet and no folder facet; an item with
            // both or with neither gives false.
            DriveItem item = getItem(id, cancelToken);
            if (item.getFile() != null && item.getFolder() == null) {
                return true;
            } else {
                return false;
            }
        } catch (StorageException e) {
            // A NotFound status means the item is absent, while any other storage error propagates
            // to the caller.
            if (e.getStatus() == HttpStatus.NotFound) {
                return false;
            } else {
                throw e;
            }
        } catch (JsonException e) {
            // A success response whose body cannot be parsed is taken as existing, because getItem
            // only parses after the status check passed.
            return true;
        }
    }

    @Override
    public boolean folderExists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            DriveItem item = getItem(id, cancelToken);
            // Mirror of fileExists: true only for a folder facet without a file facet; NotFound
            // gives false and an unparsable body gives true.
            if (item.getFile() == null && item.getFolder() != null) {
                return true;
            } else {
                return false;
            }
        } catch (StorageException e) {
            if (e.getStatus() == HttpStatus.NotFound) {
                return false;
            } else {
                throw e;
            }
        } catch (JsonException e) {
            return true;
        }
    }

    @Override
    public void copyFile(String parentId, String targetId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // parentId is not used; a copy needs only the destination id and the item id.
        copyItem(targetId, itemId, false, cancelToken);
    }

    @Override
    public void copyFolder(String parentId, String targetId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        copyItem(targetId, itemId, true, cancelToken);
    }

    private void copyItem(String targetId, String itemId, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // The request goes to the source item's drive while the destination drive goes into the
        // body, so both ids must be composite.
        HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(itemId)).addPathSegment("items").addPathSegment(extractItemId(itemId)).addPathSegment("copy");
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        getSession().authorize(request);

        // For an ordinary destination the item part of its composite id becomes the parent
        // reference.
        String reference = extractItemId(targetId);
        // When the destination is this drive's root, its composite id holds the alias "root", so
        // the real id is fetched with an extra GET and used instead; a JSON failure there becomes
        // a bad provider response.
        if (targetId.equals(getRootId())) {
            try {
                reference = getItem(targetId, cancelToken).getId();
            } catch (JsonException e) {
                throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
            }
        }

        // The body names the destination through parentReference, e.g. { "parentReference": {
        // "driveId": "d1", "id": "abc" } }.
        request.setBody(new ResponseBody("application/json; charset=UTF-8",
                "{ " +
                        "\"parentReference\": { " + "\"driveId\": \"" + extractDriveId(targetId) + "\", " + "\"id\": \"" + reference + "\" " + "}" +
                        " }"));
        HttpResponse response = execute(request, cancelToken);

        // isFolder only chooses between Folder and File in the message keys.
        checkCopyResponse(response, isFolder);
    }

    /**
     * Keys are built by concatenation, e.g. a missing folder gives "MSG_" + "Folder" +
     * "ToCopyNotFound" = "MSG_FolderToCopyNotFound"; the checks run in order, so itemNotFound wins
     * over nameAlreadyExists when both codes are present.
     */
    private void checkCopyResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-copy-item-error", e);
            }

            if (codes.contains("itemNotFound")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageException(response.getStatusCode(), message, "MSG_" + item + "ToCopyNotFound");
            }

            if (codes.contains("nameAlreadyExists")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageConflictException(response.getStatusCode(), message, "MSG_Copy" + item + "AlreadyExists");
            }

            // A 403 not already matched by an error code is treated as an invalid copy target
            // rather than a generic forbidden error.
            if (response.getStatusCode() == HttpStatus.Forbidden) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageException(response.getStatusCode(), message, "MSG_InvalidCopy" + item + "Target");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public void moveFile(String parentId, String targetId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        moveItem(targetId, itemId, false, cancelToken);
    }

    @Override
    public void moveFolder(String parentId, String targetId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        moveItem(targetId, itemId, true, cancelToken);
    }

    private void moveItem(String targetId, String itemId, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // A move is a PATCH on the item's own URL whose body carries only the new parentReference.
        HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(itemId)).addPathSegment("items").addPathSegment(extractItemId(itemId));
        HttpRequest request = new HttpRequest(HttpMethod.PATCH, url);
        getSession().authorize(request);

        String reference = extractItemId(targetId);
        // Same root resolution as copyItem: the "root" alias is replaced by the id returned for
        // it.
        if (targetId.equals(getRootId())) {
            try {
                reference = getItem(targetId, cancelToken).getId();
            } catch (JsonException e) {
                throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
            }
        }

        request.setBody(new ResponseBody("application/json; charset=UTF-8",
                "{ " +
                        "\"parentReference\": { " + "\"driveId\": \"" + extractDriveId(targetId) + "\", " + "\"id\": \"" + reference + "\"" + "} " +
                        "}"));
        HttpResponse response = execute(request, cancelToken);

        checkMoveResponse(response, isFolder);
    }

    /**
     * Same order as the copy check, with keys such as "MSG_FileToMoveNotFound",
     * "MSG_MoveFileAlreadyExists" and "MSG_InvalidMoveFileTarget"; a 403 without a matching code
     * counts as an invalid move target.
     */
    private void checkMoveResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-move-item-error", e);
            }

            if (codes.contains("itemNotFound")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageException(response.getStatusCode(), message, "MSG_" + item + "ToMoveNotFound");
            }

            if (codes.contains("nameAlreadyExists")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageConflictException(response.getStatusCode(), message, "MSG_Move" + item + "AlreadyExists");
            }

            if (response.getStatusCode() == HttpStatus.Forbidden) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageException(response.getStatusCode(), message, "MSG_InvalidMove" + item + "Target");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public void renameFile(String id, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        renameItem(id, name, false, cancelToken);
    }

    @Override
    public void renameFolder(String id, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        renameItem(id, name, true, cancelToken);
    }

    /**
     * Renaming is a PATCH whose body holds only the name property, so no parent reference is sent.
     */
    private void renameItem(String id, String newName, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(id)).addPathSegment("items").addPathSegment(extractItemId(id));
        HttpRequest request = new HttpRequest(HttpMethod.PATCH, url);
        getSession().authorize(request);

        // The new name is escaped so quotes or backslashes in it keep the JSON valid.
        request.setBody(new ResponseBody("application/json; charset=UTF-8",
                "{ \"name\":\"" + escapeJson(newName) + "\"}"));
        HttpResponse response = execute(request, cancelToken);

        checkRenameResponse(response, isFolder);
    }

    /**
     * Unlike copy and move there is no separate 403 case, so a 403 falls to the general mapping
     * and becomes MSG_Forbidden unless an error code overrides it.
     */
    private void checkRenameResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-rename-item-error", e);
            }

            if (codes.contains("itemNotFound")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageException(response.getStatusCode(), message, "MSG_" + item + "ToRenameNotFound");
            }

            if (codes.contains("nameAlreadyExists")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageConflictException(response.getStatusCode(), message, "MSG_Rename" + item + "AlreadyExists");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public void deleteFile(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        deleteItem(id, false, cancelToken);
    }

    @Override
    public void deleteFolder(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        deleteItem(id, true, cancelToken);
    }

    /**
     * Same item URL as rename and move, but with DELETE and no body.
     */
    private void deleteItem(String id, boolean isFolder, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(id)).addPathSegment("items").addPathSegment(extractItemId(id));
        HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
        getSession().authorize(request);
        HttpResponse response = execute(request, cancelToken);

        checkDeleteResponse(response, isFolder);
    }

    /**
     * itemNotFound maps to keys such as "MSG_FolderToDeleteNotFound"; other errors use the general
     * mapping.
     */
    private void checkDeleteResponse(HttpResponse response, boolean isFolder) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-delete-item-error", e);
            }

            if (codes.contains("itemNotFound")) {
                String item;
                if (isFolder) {
                    item = "Folder";
                } else {
                    item = "File";
                }

                throw new StorageException(response.getStatusCode(), message, "MSG_" + item + "ToDeleteNotFound");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public void setCapabilities(String id, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Returns Permission.None for every id without sending any request.
     */
    @Override
    public EnumSet<Permission> getCapabilities(String id) {
        return EnumSet.of(Permission.None);
    }

    @Override
    public String createFolder(String id, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            // The folder is created as a new child of the parent with a POST to
            // .../items/{itemId}/children.
            HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(id)).addPathSegment("items").addPathSegment(extractItemId(id)).addPathSegment("children");
            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            getSession().authorize(request);

            // The empty "folder" object marks the new child as a folder, and the name is escaped
            // with escapeJson.
            request.setBody(new ResponseBody("application/json; charset=UTF-8",
                    "{\"name\": \"" + escapeJson(name) + "\", \"folder\": { } }"));
            HttpResponse response = execute(request, cancelToken);

            checkCreateDirectoryResponse(response);
            String body = ((ResponseBody)response.getBody()).getText();
            DriveItem createdFolder = JsonMapper.JsonSerializer.read(body, DriveItem.class);

            // The created folder's id is combined with the parent's drive id, so the result is a
            // composite id the other methods accept.
            return composeId(extractDriveId(id), createdFolder.getId());
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    @Override
    public String createFile(String parentId, String fileName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        throw new RuntimeException();
    }

    // Escapes backslashes and quotes so a name can be placed inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, because replacing quotes first would double the
        // backslashes just added for them: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A name clash here gives a plain StorageException with MSG_FolderToCreateAlreadyExists, not a
     * StorageConflictException as in the upload and copy checks.
     */
    private void checkCreateDirectoryResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-create-directory-error", e);
            }

            if (codes.contains("nameAlreadyExists")) {
                throw new StorageException(response.getStatusCode(), message, "MSG_FolderToCreateAlreadyExists");
            }

            checkGeneralResponse(response);
        }
    }

    @Override
    public Observable<List<StorageItem>> listFiles(String id, CancelToken cancelToken) {
        // Nothing runs until the Observable is subscribed; each subscription repeats the full
        // listing and emits one list holding the items of every page, then completes.
        return Observable.create(emitter -> {
            try {
                List<StorageItem> items = new ArrayList<StorageItem>();
                // Asks for up to 999 children per page sorted by name; later pages are fetched
                // from the server's next link, not from this builder.
                HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(id)).addPathSegment("items").addPathSegment(extractItemId(id)).addPathSegment("children")
                        .addQueryParameter("orderby", "name asc")
                        .addQueryParameter("$top", "999");
                // Follow the next links until every page has been read
                do {
                    HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                    getSession().authorize(request);
                    HttpResponse response = execute(request, cancelToken);
                    checkChildrenResponse(response);

                    String body = ((ResponseBody)response.getBody()).getText();
                    ChildrenPage page = JsonMapper.JsonSerializer.read(body, ChildrenPage.class);
                    // The next link is parsed as a complete URL and replaces the one built above;
                    // a null or empty link ends the loop after this page.
                    if (!StringUtils.isNullOrEmpty(page.getNextLink())) {
                        url = HttpUrl2.parse(page.getNextLink());
                    } else {
                        url = null;
                    }

                    if (page.getValue() != null) {
                        for (DriveItem driveItem : page.getValue()) {
                            // Cancellation is checked per item so a long page can be stopped
                            // midway, and the resulting CancelledException reaches onError.
                            cancelToken.checkCancelled();
                            StorageItem item = toStorageItem(driveItem, id);
                            // toStorageItem returns null for entries without an id or a name, and
                            // those are left out of the list.
                            if (item != null) {
                                items.add(item);
                            }
                        }
                    }
                } while (url != null);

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
     * Protected, so a subclass can override it; itemNotFound becomes MSG_FolderNotFound and
     * everything else goes to the general mapping.
     */
    protected void checkChildrenResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()) {
            String message = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-get-children-info-error", e);
            }

            if (codes.contains("itemNotFound")) {
                throw new StorageException(response.getStatusCode(), message, "MSG_FolderNotFound");
            }
            checkGeneralResponse(response);
        }
    }

    @Override
    public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        try {
            // Reads the session's own drive resource, from whose owner and quota the account info
            // is filled.
            HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(getDriveId());
            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            getSession().authorize(request);

            HttpResponse response = execute(request, cancelToken);

            checkGeneralResponse(response);

            String body = ((ResponseBody)response.getBody()).getText();
            Drive drive = JsonMapper.JsonSerializer.read(body, Drive.class);

            AccountInfo accountInfo = new AccountInfo();
            // A missing owner, user or display name gives an empty name rather than null, and a
            // missing drive id likewise becomes "".
            if (drive.getOwner() != null && drive.getOwner().getUser() != null && drive.getOwner().getUser().getDisplayName() != null) {
                accountInfo.setName(drive.getOwner().getUser().getDisplayName());
            } else {
                accountInfo.setName("");
            }
            if (drive.getId() != null) {
                accountInfo.setId(drive.getId());
            } else {
                accountInfo.setId("");
            }

            accountInfo.setCountry("");

            // Both stay 0 when the drive has no quota object.
            long totalBytes = 0, usedBytes = 0;
            if (drive.getQuota() != null) {
                totalBytes = drive.getQuota().getTotal();

                usedBytes = drive.getQuota().getUsed();
                // A used value of 0 is replaced by total minus remaining: total 100 and remaining
                // 60 give used 100 - 60 = 40.
                if (usedBytes == 0) {
                    usedBytes = totalBytes - drive.getQuota().getRemaining();
                }
            }

            accountInfo.setTotalSpace(totalBytes);
            accountInfo.setUsedSpace(usedBytes);

            Logger.getInstance().debug("microsoft-graph-storage-operator get-account-info", accountInfo.toString());

            return accountInfo;
        } catch (JsonException e) {
            throw new StorageException(HttpStatus.ExpectationFailed, null, "MSG_BadStorageProviderResponse");
        }
    }

    /**
     * Shared by the existence checks and the root resolution; an error status throws through
     * checkGeneralResponse before the body is parsed, and a JsonException is left for the caller
     * to handle.
     */
    private DriveItem getItem(String id, CancelToken cancelToken) throws StorageException, CancelledException, NetworkException, JsonException {
        HttpUrl2 url = getBaseUrl().addPathSegment("drives").addPathSegment(extractDriveId(id)).addPathSegment("items").addPathSegment(extractItemId(id));
        HttpRequest request = new HttpRequest(HttpMethod.GET, url);
        getSession().authorize(request);

        HttpResponse response = execute(request, cancelToken);

        checkGeneralResponse(response);

        String body = ((ResponseBody)response.getBody()).getText();

        return JsonMapper.JsonSerializer.read(body, DriveItem.class);
    }

    private StorageItem toStorageItem(DriveItem driveItem, String parentId) {
        // When a remote item is present, the folder test, the size and the id are all taken from
        // its remote part.
        boolean isRemote = driveItem.getRemoteItem() != null;
        // An item is a folder when it or its remote item has a folder facet and no file facet;
        // anything else, including an item with neither facet, becomes a file.
        boolean isFolder = (driveItem.getFolder() != null && driveItem.getFile() == null) ||
                (isRemote && driveItem.getRemoteItem().getFolder() != null && driveItem.getRemoteItem().getFile() == null);
        Date creationDate = parseDate(driveItem.getCreatedDateTime());
        Date modificationDate = parseDate(driveItem.getLastModifiedDateTime());
        long size = isRemote ? driveItem.getRemoteItem().getSize() : driveItem.getSize();
        // Ordinary children inherit the parent's drive id: parent
        // "d1**ONEDRIVE:ID:SEPARATOR**root" and child "abc" give "d1**ONEDRIVE:ID:SEPARATOR**abc".
        String id = composeId(extractDriveId(parentId), driveItem.getId());
        if (isRemote) {
            // For remote items the id is built from the remote item's parent drive and its own id,
            // so later operations on it are sent to that drive.
            id = composeId(driveItem.getRemoteItem().getParentReference().getDriveId(), driveItem.getRemoteItem().getId());
        }

        // The returned item keeps parentId as given, while its name always comes from the local
        // entry rather than the remote part.
        if (driveItem.getId() != null && driveItem.getName() != null) {
            if (isFolder) {
                return StorageItem.ofFolder(parentId, id, driveItem.getName())
                        .withCreationDate(creationDate)
                        .withModificationDate(modificationDate);
            } else {
                return StorageItem.ofFile(parentId, id, driveItem.getName(), size)
                        .withCreationDate(creationDate)
                        .withModificationDate(modificationDate);
            }
        } else {
            return null;
        }
    }

    // Tries each timestamp format in turn, from three fractional digits down to none; null if none matches
    private Date parseDate(String isoDate) {
        Date date;
        if (isoDate != null) {
            try {
                synchronized (MicrosoftGraphStorageOperator.isoDateMillis) {
                    date = MicrosoftGraphStorageOperator.isoDateMillis.parse(isoDate);
                }
                // Each successful parse is shifted by the base class's getTimeOffset before being
                // returned.
                return new Date(date.getTime() + getTimeOffset());
            } catch (Exception e) {}
            try {
                synchronized (MicrosoftGraphStorageOperator.isoDateCentis) {
                    date = MicrosoftGraphStorageOperator.isoDateCentis.parse(isoDate);
                }
                return new Date(date.getTime() + getTimeOffset());
            } catch (Exception e) {}
            try {
                synchronized (MicrosoftGraphStorageOperator.isoDateDeci) {
                    date = MicrosoftGraphStorageOperator.isoDateDeci.parse(isoDate);
                }
                return new Date(date.getTime() + getTimeOffset());
            } catch (Exception e) {}
            try {
                synchronized (MicrosoftGraphStorageOperator.isoDateSeconds) {
                    date = MicrosoftGraphStorageOperator.isoDateSeconds.parse(isoDate);
                }
                return new Date(date.getTime() + getTimeOffset());
            } catch (Exception e) {}
        }

        // Reached for null input as well as for text no pattern accepts, so callers receive a null
        // date in both cases.
        Logger.getInstance().error("microsoft-graph-storage-operator parse-date | could not parse date " + isoDate);
        return null;
    }

    /**
     * Maps an error response to a resource key in three passes: the status code sets a default,
     * the first matching code in the first chain replaces it, and the first match in the second
     * chain replaces that again. A 400 with the codes invalidRequest and invalidPath thus ends as
     * MSG_IllegalItemName.
     */
    private void checkGeneralResponse(HttpResponse response) throws StorageException {
        if (!response.getStatusCode().isSuccessful()){
            String message = null;
            String messageResourceKey = null;
            List<String> codes = new ArrayList<String>();
            try {
                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse error = JsonMapper.JsonSerializer.read(body.getText(), ErrorResponse.class);
                message = error.getError().getMessage();
                codes = extractErrorCodes(error);
            } catch (JsonException e) {
                Logger.getInstance().debug("microsoft-graph-storage-operator handle-general-error", e);
            }

            // Statuses not named in this switch leave the key null unless an error code below sets
            // one.
            switch (response.getStatusCode()) {
                case BadRequest:
                    messageResourceKey = "MSG_BadRequest";
                    break;
                case Unauthorized:
                    messageResourceKey = "MSG_Unauthorized";
                    break;
                case Forbidden:
                    messageResourceKey = "MSG_Forbidden";
                    break;
                case NotFound:
                case Gone:
                    messageResourceKey = "MSG_NotFound";
                    break;
                case MethodNotAllowed:
                    messageResourceKey = "MSG_NoWritePermission";
                    break;
                case Conflict:
                    messageResourceKey = "MSG_Conflict";
                    break;
                case PayloadTooLarge:
                    messageResourceKey = "MSG_FileTooLarge";
                    break;
                case TooManyRequests:
                    messageResourceKey = "MSG_TooManyRequests";
                    break;
                case InternalServerError:
                case ServiceUnavailable:
                    messageResourceKey = "MSG_NoConnectionToProvider";
                    break;
                case InsufficientStorage:
                    messageResourceKey = "MSG_QuotaExceeded";
                    break;
            }
            if (codes.contains("accessDenied")) {
                messageResourceKey = "MSG_Forbidden";
            } else if (codes.contains("activityLimitReached")) {
                messageResourceKey = "MSG_TooManyRequests";
            } else if (codes.contains("generalException")) {
                messageResourceKey = "MSG_NoConnectionToProvider";
            } else if (codes.contains("invalidRange") || codes.contains("invalidRequest")) {
                messageResourceKey = "MSG_BadRequest";
            } else if (codes.contains("itemNotFound")) {
                messageResourceKey = "MSG_NotFound";
            } else if (codes.contains("malwareDetected") || codes.contains("notAllowed")) {
                messageResourceKey = "MSG_Forbidden";
            } else if (codes.contains("nameAlreadyExists")) {
                // nameAlreadyExists throws at once without a key, but only when no earlier code in
                // this chain matched; with accessDenied also present the result is a MSG_Forbidden
                // StorageException instead.
                throw new StorageConflictException(response.getStatusCode(), message);
            } else if (codes.contains("notSupported")) {
                messageResourceKey = "MSG_NoWritePermission";
            } else if (codes.contains("serviceNotAvailable")) {
                messageResourceKey = "MSG_NoConnectionToProvider";
            } else if (codes.contains("quotaLimitReached")) {
                messageResourceKey = "MSG_QuotaExceeded";
            } else if (codes.contains("unauthenticated")) {
                messageResourceKey = "MSG_Unauthorized";
            }
            // This chain is independent of the first, so a match here overrides whatever the
            // status or the first chain chose.
            if (codes.contains("invalidPath")) {
                messageResourceKey = "MSG_IllegalItemName";
            } else if (codes.contains("invalidParameterFormat")) {
                messageResourceKey = "MSG_BadRequest";
            } else if (codes.contains("maxDocumentCountExceeded") || codes.contains("maxItemCountExceeded") || codes.contains("maxFolderCountExceeded")) {
                messageResourceKey = "MSG_QuotaExceeded";
            } else if (codes.contains("maxFileSizeExceeded") || codes.contains("maxFragmentLengthExceeded")) {
                messageResourceKey = "MSG_FileTooLarge";
            } else if (codes.contains("pathIsTooLong") || codes.contains("pathTooDeep")) {
                messageResourceKey = "MSG_PathTooLong";
            }

            // Thrown for every error status that reaches this point; the message is null when the
            // body was not error JSON, and the key is null when nothing above matched.
            throw new StorageException(response.getStatusCode(), message, messageResourceKey);
        }
    }

    /**
     * Flattens the nested error into a list, outermost code first and then each inner code in
     * turn, so the contains checks see a code at any depth; a null code is added as null.
     */
    private List<String> extractErrorCodes(ErrorResponse error) {
        List<String> errorCodes = new ArrayList<String>();
        errorCodes.add(error.getError().getCode());

        InnerError innerError = error.getError().getInnerError();
        while (innerError != null) {
            errorCodes.add(innerError.getCode());
            innerError = innerError.getInnerError();
        }

        return errorCodes;
    }
}
