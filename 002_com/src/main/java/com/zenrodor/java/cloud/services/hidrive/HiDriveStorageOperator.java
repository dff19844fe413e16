/*
 * Carries out file and folder operations against the storage service's REST API, addressing every
 * item by its path. Each operation builds a URL under the versioned API root and adds its
 * parameters. It then signs the request through the authenticator and sends it with the inherited
 * fetchWithRetry. Where a result is needed, the JSON reply is parsed into MetadataResponse,
 * AccountResponse or ZoneResponse. Paths returned by the service are decoded with
 * CertificateUtils.decodePath before they serve as ids or names. getBaseName turns paths into
 * display names and copy or move targets.
 */
package com.zenrodor.java.cloud.services.hidrive;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.cloud.services.hidrive.AccountResponse;
import com.zenrodor.java.cloud.services.hidrive.MetadataResponse;
import com.zenrodor.java.cloud.services.hidrive.ZoneResponse;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.DownloadRequest;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.StringContent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/** Storage operator implementation for hidrive */
public class HiDriveStorageOperator extends AuthRetryProvider {

    /* instance */

    private EnumSet<Capability> capabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
            Capability.CHECK_SUBFOLDER_ENCRYPTED,
            Capability.RENAME_FOLDER,
            Capability.RENAME_FILE,
            Capability.COPY_FOLDER,
            Capability.COPY_FILE,
            Capability.MOVE_FOLDER,
            Capability.MOVE_FILE);
    /**
     * Set by the constructor and serialized under rootId. getAccountInfo matches zone names
     * against it to find the user's quota.
     */
    @JsonProperty("rootId")
    private volatile String rootId;

    @Override
    public String getRootId() {
        return this.rootId;
    }

    @Override
    public String getRootName() {
        return "Strato HiDrive";
    }

    /**
     * Only the capabilities listed in the set above report true.
     */
    @Override
    public boolean supports(Capability capability) {
        return this.capabilities.contains(capability);
    }

    /**
     * Every id reports only Permission.None.
     */
    @Override
    public EnumSet<Permission> getFlags(String id) {
        return EnumSet.of(Permission.None);
    }

    @Override
    public void setFlags(String id, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Each call starts a new builder through create, so callers can append their own segments and
     * parameters.
     */
    protected UrlBuilder createApiUrl() {
        return UrlBuilder.create("https", "api.hidrive.strato.com")
                .addPathSegment("2.1");
    }

    /** constructor, also used for json deserialization */
    @JsonCreator
    public HiDriveStorageOperator(@JsonProperty("authenticator") AbstractProvider authenticator, @JsonProperty("rootId") String rootId) {
        // The authenticator is handed to the superclass, which provides getTypedAuthenticator and
        // fetchWithRetry.
        super(authenticator);
        this.rootId = rootId;
    }

    @Override
    public CloudItem uploadFile(String remoteId, String parentRemoteId, String toName, Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Only the last element of toName becomes the remote name, while the whole toName is read
        // as the local file. For example, a toName of /tmp/out/a.txt is stored as a.txt inside
        // parentRemoteId.
        String name = new File(toName).getName();
        try {
            UrlBuilder url = this.createApiUrl()
                    .addPathSegment("file")
                    .addHeader("dir", parentRemoteId)
                    .addHeader("name", name);
            ProgressRequest request = new ProgressRequest(HttpMethod.PUT, url, progress);
            this.getTypedAuthenticator().authenticate(request);
            FileContent fileContent = new FileContent(toName);
            fileContent.addHeader("Content-Type", "application/octet-stream");
            request.setContent(fileContent);
            // The reply body is read as a string and parsed as MetadataResponse to learn the
            // stored path.
            HttpExchange response = this.fetchWithRetry(request, cancellationToken);
            StringContent responseContent = (StringContent)response.getContent();
            String body = responseContent.getContentString();
            MetadataResponse responseForMetadata = Parsers.json.read(body, MetadataResponse.class);
            // The path in the reply is decoded before it goes into the CloudItem together with
            // parentRemoteId and the base name.
            String path = CertificateUtils.decodePath(responseForMetadata.getPath());
            return new CloudItem(parentRemoteId, path, name, false);
        } catch (ParserException e) {
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public String download(CloudItem item, Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // The value from encodeId is both where the DownloadRequest is given to write and what the
        // method returns, so the caller finds the local copy there.
        String targetPath = this.encodeId(item);

        UrlBuilder url = this.createApiUrl()
                .addPathSegment("file")
                .addHeader("path", item.getId());
        DownloadRequest request = new DownloadRequest(url, targetPath, progress);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);

        return targetPath;
    }

    @Override
    public boolean fileExists(String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // fetchMetadata returns null for a non-OK status or an unexpected failure, so both cases
        // read as not existing. A folder at the path also gives false here.
        MetadataResponse responseForMetadata = this.fetchMetadata(name, cancellationToken);

        if (responseForMetadata != null) {
            return responseForMetadata.getType().equals("file");
        } else return false;
    }

    @Override
    public boolean folderExists(String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Mirrors fileExists, but only the type dir counts.
        MetadataResponse responseForMetadata = this.fetchMetadata(name, cancellationToken);
        if (responseForMetadata != null) {
            return responseForMetadata.getType().equals("dir");
        } else  return false;
    }

    @Override
    public void renameFile(String name, String payload, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // name is the item's current path, and payload is sent as its new name.
        UrlBuilder url = this.createApiUrl()
                .addPathSegment("file")
                .addPathSegment("rename")
                .addHeader("path", name)
                .addHeader("name", payload);
        Request request = new Request(HttpMethod.POST, url);
        this.getTypedAuthenticator().authenticate(request);
        // Nothing in the reply is read; the method returns once fetchWithRetry completes.
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void renameFolder(String name, String payload, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        UrlBuilder url = this.createApiUrl()
                .addPathSegment("dir")
                .addPathSegment("rename")
                .addHeader("path", name)
                .addHeader("name", payload);
        Request request = new Request(HttpMethod.POST, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void deleteFile(String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        UrlBuilder url = this.createApiUrl()
                .addPathSegment("file")
                .addHeader("path", name);
        Request request = new Request(HttpMethod.DELETE, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void deleteFolder(String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // recursive is set to true, so the delete request covers the folder together with its
        // contents.
        UrlBuilder url = this.createApiUrl()
                .addPathSegment("dir")
                .addHeader("path", name)
                .addHeader("recursive", "true");
        Request request = new Request(HttpMethod.DELETE, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void copyFile(String parentId, String payload, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        //the target path is the target folder joined with the source's base name
        String target = "";
        // For example, a payload of /docs and a name of /a/b.txt give /docs/b.txt. A payload
        // already ending in / does not get a second slash.
        if (payload.endsWith("/")) {
            target = payload + getBaseName(name);
        } else {
            target = payload.concat("/") + getBaseName(name);
        }

        // src carries the full source path, and dst carries the composed target.
        UrlBuilder url = this.createApiUrl()
                .addPathSegment("file")
                .addPathSegment("copy")
                .addHeader("src", name)
                .addHeader("dst", target);
        Request request = new Request(HttpMethod.POST, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void copyFolder(String parentId, String payload, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        //the target path is the target folder joined with the source's base name
        String target = "";
        // Same target rule as copyFile: the folder's base name is appended to payload.
        if (payload.endsWith("/")) {
            target = payload + getBaseName(name);
        } else {
            target = payload.concat("/") + getBaseName(name);
        }

        UrlBuilder url = this.createApiUrl()
                .addPathSegment("dir")
                .addPathSegment("copy")
                .addHeader("src", name)
                .addHeader("dst", target);
        Request request = new Request(HttpMethod.POST, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void moveFile(String parentId, String payload, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        //the target path is the target folder joined with the source's base name
        String target = "";
        // Same target rule as copyFile, so a move keeps the item's base name.
        if (payload.endsWith("/")) {
            target = payload + getBaseName(name);
        } else {
            target = payload.concat("/") + getBaseName(name);
        }

        UrlBuilder url = this.createApiUrl()
                .addPathSegment("file")
                .addPathSegment("move")
                .addHeader("src", name)
                .addHeader("dst", target);
        Request request = new Request(HttpMethod.POST, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public void moveFolder(String parentId, String payload, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        //the target path is the target folder joined with the source's base name
        String target = "";
        // Same target rule as copyFile, applied to a folder path.
        if (payload.endsWith("/")) {
            target = payload + getBaseName(name);
        } else {
            target = payload.concat("/") + getBaseName(name);
        }

        UrlBuilder url = this.createApiUrl()
                .addPathSegment("dir")
                .addPathSegment("move")
                .addHeader("src", name)
                .addHeader("dst", target);
        Request request = new Request(HttpMethod.POST, url);
        this.getTypedAuthenticator().authenticate(request);
        this.fetchWithRetry(request, cancellationToken);
    }

    @Override
    public String createFolder(String id, String payload, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // Joins id and payload with exactly one slash, so /docs with new and /docs/ with new
            // both give /docs/new.
            String path = id.endsWith("/") ? id + payload : id.concat("/") + payload;
            UrlBuilder url = this.createApiUrl()
                    .addPathSegment("dir")
                    .addHeader("path", path);
            Request fetchRequest = new Request(HttpMethod.POST, url);
            this.getTypedAuthenticator().authenticate(fetchRequest);
            HttpExchange response = this.fetchWithRetry(fetchRequest, cancellationToken);

            //parse the response into a string
            StringContent responseContent = (StringContent)response.getContent();
            String body = responseContent.getContentString();
            MetadataResponse responseForMetadata = Parsers.json.read(body, MetadataResponse.class);
            // The decoded path from the reply is returned as the new folder's id, not the
            // requested path.
            return CertificateUtils.decodePath(responseForMetadata.getPath());
        } catch (ParserException e) {
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public String createFile(String parentId, String payload, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            // No content is set on this request; only the content type header is added after
            // signing.
            UrlBuilder url = this.createApiUrl()
                    .addPathSegment("file")
                    .addHeader("dir", parentId)
                    .addHeader("name", payload);
            Request request = new Request(HttpMethod.POST, url);
            this.getTypedAuthenticator().authenticate(request);
            request.addHeader("Content-Type", "application/octet-stream");
            HttpExchange response = this.fetchWithRetry(request, cancellationToken);
            StringContent responseContent = (StringContent)response.getContent();
            String body = responseContent.getContentString();
            MetadataResponse responseForMetadata = Parsers.json.read(body, MetadataResponse.class);
            return CertificateUtils.decodePath(responseForMetadata.getPath());
        } catch (ParserException e) {
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public List<CloudItem> listChildren(String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {

            // fields limits the reply to the members and the per-member values read below.
            UrlBuilder url = this.createApiUrl()
                    .addPathSegment("dir")
                    .addHeader("path", name)
                    .addHeader("fields", "members,members.ctime,members.mtime,members.name,members.path,members.size,members.type");
            Request request = new Request(HttpMethod.GET, url);
            this.getTypedAuthenticator().authenticate(request);
            HttpExchange response = this.fetchWithRetry(request, cancellationToken);

            //parse the response into a string
            StringContent responseContent = (StringContent)response.getContent();
            String body = responseContent.getContentString();

            //read the folder metadata from the string
            MetadataResponse metadataResponse = Parsers.json.read(body, MetadataResponse.class);

            // a folder listing must contain members
            if (metadataResponse.getMembers() == null) throw new CloudStorageException();

            List<CloudItem> items = new ArrayList<CloudItem>();
            // Each remaining member becomes one CloudItem whose parent is the listed path.
            for (MetadataResponse prepared : metadataResponse.getMembers()) {

                // decode the path and skip hidrive's internal folder
                String path = CertificateUtils.decodePath(prepared.getPath());
                // Entries whose base name is .hidrive are skipped before the cancellation check,
                // so they never appear in the result.
                String name_ = getBaseName(path);
                if (name_.equals(".hidrive")) continue;
                // Cancellation is checked once per kept member, so a long listing can stop
                // partway.
                cancellationToken.throwIfCancelled();

                //check if item is a directory
                boolean directory = !prepared.getType().equals("file");

                // Any type other than file counts as a directory and is flagged
                // Permission.Directory.
                EnumSet<Permission> attributes = EnumSet.of(Permission.None);
                if (directory)
                    attributes = EnumSet.of(Permission.Directory);

                //get time information (seconds)
                Date created = null;
                // Times arrive in seconds and are scaled to milliseconds, so 90 becomes 90000. A
                // value of zero or less leaves the date null.
                if (prepared.getCreated() > 0)
                    created = new Date(prepared.getCreated()*1000);

                Date modified = null;
                if (prepared.getModified() > 0)
                    modified = new Date(prepared.getModified()*1000);

                // Directories always report size 0, and the display name is taken again from the
                // decoded path.
                items.add(new CloudItem(name, path, getBaseName(path), (directory) ? 0 : prepared.getSize(), created, null, modified, directory, attributes));
            }
            return items;
        } catch (ParserException e) {
            throw new CloudStorageException();
        } catch (UnsupportedEncodingException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {

            // fields asks for alias, home and language, any of which may be missing from the
            // reply.
            UrlBuilder url = this.createApiUrl()
                    .addPathSegment("user")
                    .addPathSegment("me")
                    .addHeader("fields", "alias,home,language");
            Request request = new Request(HttpMethod.GET, url);
            this.getTypedAuthenticator().authenticate(request);
            HttpExchange response = this.fetchWithRetry(request, cancellationToken);

            //parse the response into a string
            StringContent responseContent = (StringContent)response.getContent();
            String body = responseContent.getContentString();

            //read the account response from the string
            AccountResponse accountResponse = Parsers.json.read(body, AccountResponse.class);

            //prepare the account info object and set the data
            AccountInfo info = new AccountInfo();
            // Alias is preferred for both id and name. Without it, the base name of the decoded
            // home path is used, and a decode failure leaves both unset. The language check that
            // follows runs in every case and stores the language as the country.
            if (accountResponse.getAlias() != null) {
                info.setId(accountResponse.getAlias());
                info.setName(accountResponse.getAlias());
            } else if (accountResponse.getHome() != null){
                try {
                    String name = getBaseName(CertificateUtils.decodePath(accountResponse.getHome()));
                    info.setId(name);
                    info.setName(name);
                } catch (UnsupportedEncodingException exception){}

            } if (accountResponse.getLanguage() != null)
                info.setCountry(accountResponse.getLanguage());


            //get the quota info
            url = this.createApiUrl()
                    .addPathSegment("zone")
                    .addHeader("scope", "user");
            request = new Request(HttpMethod.GET, url);
            // Each request is signed separately, so it carries whatever access token is current at
            // that moment.
            this.getTypedAuthenticator().authenticate(request);
            response = this.fetchWithRetry(request, cancellationToken);

            //parse the response into a string
            responseContent = (StringContent)response.getContent();
            body = responseContent.getContentString();

            //read the zone list from the string; the longest zone name contained in the root id wins
            List<ZoneResponse> zoneResponses = Parsers.json.readList(body, ZoneResponse.class);
            // Among zones whose name occurs in rootId and is no longer than it, the longest one
            // wins and supplies the quota. With rootId /users/ann and zones /users and /users/ann,
            // the second replaces the first. A quota that is absent or the text null falls back to
            // available, and used always comes from the winning zone. If no zone matches, both
            // quota values stay unset.
            int nameLenght = 0;
            if (zoneResponses != null) {
                for (ZoneResponse zone : zoneResponses) {
                    if (zone.getName() != null) {
                        if (this.getRootId().contains(zone.getName())) {
                            if (zone.getName().length() > nameLenght && zone.getName().length() <= this.getRootId().length()) {
                                nameLenght = zone.getName().length();
                                if (zone.getQuota() != null && !zone.getQuota().equals("null"))
                                    info.setQuotaTotal(Long.parseLong(zone.getQuota()));
                                else info.setQuotaTotal(zone.getAvailable());
                                info.setQuotaUsed(zone.getUsed());
                            }
                        }
                    }
                }
            }

            Logger.getStorages().infoWithData("strato-storage-operator get-account-info", info.toString(), new Object[0]);
            return info;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    /**
     * Returns the parsed metadata, or null when the status is not OK or an exception other than
     * cancellation or a parse error occurs. Cancellation is rethrown as is, and a parse error
     * becomes CloudStorageException. The exists checks treat the null as absent.
     */
    private MetadataResponse fetchMetadata(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

        try {
            UrlBuilder url = this.createApiUrl()
                    .addPathSegment("meta")
                    .addHeader("path", id);
            Request request = new Request(HttpMethod.GET, url);
            this.getTypedAuthenticator().authenticate(request);
            HttpExchange exchange = this.fetchWithRetry(request, cancellationToken);

            // A non-OK reply counts as missing before its body is read.
            if (exchange.getStatusCode() != HttpStatus.OK) return null;

            //parse the response into a string
            StringContent responseContent = (StringContent)exchange.getContent();
            String body = responseContent.getContentString();

            return Parsers.json.read(body, MetadataResponse.class);
        } catch (CancelledException exception) {
            throw exception;
        } catch (ParserException exception) {
            throw new CloudStorageException();
        } catch (Exception exception) {
        }
        return null;
    }

    // returns the last segment of a path
    private static String getBaseName(String name) {

        if (name.contains("/")) {
            String baseName = name.substring(name.lastIndexOf("/"));
            return baseName.replaceAll("/", "");
        } else return name;
    }
}
