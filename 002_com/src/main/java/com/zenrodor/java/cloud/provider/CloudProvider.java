/*
 * Operations shared by every supported storage service, addressing remote items by id and, for
 * remote work, taking a CancellationToken. Every method that takes a token declares both
 * CloudStorageException and CancelledException. Implementations are registered as JSON subtypes
 * under the same service names as the authenticators, except onedrivebusiness. ProviderAdapter
 * supplies the stored link to the authenticator.
 */
package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.provider.amazon.AmazonOperator;
import com.zenrodor.java.amazons3.S3StorageOperator;
import com.zenrodor.java.box.auth.BoxStorageOperator;
import com.zenrodor.java.dropbox.DropboxStorageOperator;
import com.zenrodor.java.egnyte.EgnyteStorageOperator;
import com.zenrodor.java.drive.GoogleDriveStorageOperator;
import com.zenrodor.java.cloud.services.hidrive.HiDriveStorageOperator;
import com.zenrodor.java.localstorage.LocalStorageOperator;
import com.zenrodor.java.provider.magentacloud.MagentaCloudStorage;
import com.zenrodor.java.f.onedrive.OneDriveStorageOperator;
import com.zenrodor.java.f.e.m.orange.OrangeStorageOperator;
import com.zenrodor.java.storage.provider.hubic.HubicStorageOperator;
import com.zenrodor.java.sugarsync.SugarSyncStorageOperator;
import com.zenrodor.java.f.e.n.cloudme.CloudMeOperator;
import com.zenrodor.java.f.e.n.cubby.CubbyOperator;
import com.zenrodor.java.f.e.n.gmx.GmxOperator;
import com.zenrodor.java.f.e.n.graudata.GraudataOperator;
import com.zenrodor.java.f.e.n.livedrive.LivedriveOperator;
import com.zenrodor.java.f.e.n.mailbox.MailboxOperator;
import com.zenrodor.java.f.e.n.psmail.PSMailOperator;
import com.zenrodor.java.f.e.n.webdav.WebDavOperator;
import com.zenrodor.java.f.e.n.storegate.StoregateOperator;
import com.zenrodor.java.f.e.n.smartdrive.SmartdriveOperator;
import com.zenrodor.java.yandex.YandexOperator;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.EnumSet;
import java.util.List;

/**
 * Same wrapper-object scheme as Authenticator: a stored operator is written as a one-key object
 * named by its service.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT, property = "type")
@JsonSubTypes({
        // These names are part of stored data and must stay stable; local maps to
        // LocalStorageOperator, matching LocalStorageAccount on the authenticator side.
        @JsonSubTypes.Type(value = DropboxStorageOperator.class, name = "dropbox"),
        @JsonSubTypes.Type(value = GoogleDriveStorageOperator.class, name = "gdrive"),
        @JsonSubTypes.Type(value = OneDriveStorageOperator.class, name = "skydrive"),
        @JsonSubTypes.Type(value = BoxStorageOperator.class, name = "box"),
        @JsonSubTypes.Type(value = SugarSyncStorageOperator.class, name = "sugarsync"),
        @JsonSubTypes.Type(value = S3StorageOperator.class, name = "amazons3"),
        @JsonSubTypes.Type(value = AmazonOperator.class, name = "amazonclouddrive"),
        @JsonSubTypes.Type(value = EgnyteStorageOperator.class, name = "egnyte"),
        @JsonSubTypes.Type(value = MagentaCloudStorage.class, name = "telekom"),
        @JsonSubTypes.Type(value = HiDriveStorageOperator.class, name = "strato"),
        @JsonSubTypes.Type(value = CubbyOperator.class, name = "cubby"),
        @JsonSubTypes.Type(value = PSMailOperator.class, name = "psmail"),
        @JsonSubTypes.Type(value = GmxOperator.class, name = "gmx"),
        @JsonSubTypes.Type(value = SmartdriveOperator.class, name = "webde"),
        @JsonSubTypes.Type(value = OrangeStorageOperator.class, name = "orange"),
        @JsonSubTypes.Type(value = CloudMeOperator.class, name = "cloudme"),
        @JsonSubTypes.Type(value = GraudataOperator.class, name = "graudata"),
        @JsonSubTypes.Type(value = StoregateOperator.class, name = "storegate"),
        @JsonSubTypes.Type(value = LivedriveOperator.class, name = "livedrive"),
        @JsonSubTypes.Type(value = YandexOperator.class, name = "yandex"),
        @JsonSubTypes.Type(value = MailboxOperator.class, name = "mailbox"),
        @JsonSubTypes.Type(value = WebDavOperator.class, name = "webdav"),
        @JsonSubTypes.Type(value = HubicStorageOperator.class, name = "hubic"),
        @JsonSubTypes.Type(value = LocalStorageOperator.class, name = "local"),
})
public interface CloudProvider {
    // JsonIgnore keeps these derived values out of stored JSON, so restoring an operator relies
    // only on its serialized fields.
    @JsonIgnore
    Authenticator getAuthenticator();

    @JsonIgnore
    String getRootId();

    @JsonIgnore
    String getRootName();

    @JsonIgnore
    boolean supports(Capability operationType);

    CloudItem uploadFile(String fileId, String parentId, String localPath, Callback2<Long> progress, CancellationToken token) throws CloudStorageException, CancelledException;

    // Takes the whole CloudItem rather than an id and returns a String. ProviderAdapter's
    // getLocalPath derives a temp-file path from the item id for this purpose.
    String download(CloudItem item, Callback2<Long> progress, CancellationToken token) throws CloudStorageException, CancelledException;

    boolean fileExists(String id, CancellationToken token) throws CloudStorageException, CancelledException;

    boolean folderExists(String id, CancellationToken token) throws CloudStorageException, CancelledException;

    // Copy and move take the previous parent as well as the target, and files and folders have
    // separate methods, so callers must know an item's kind before choosing one.
    void copyFile(String previousParentId, String targetId, String itemId, CancellationToken token) throws CloudStorageException, CancelledException;

    void copyFolder(String previousParentId, String targetId, String itemId, CancellationToken token) throws CloudStorageException, CancelledException;

    void moveFile(String previousParentId, String targetId, String itemId, CancellationToken token) throws CloudStorageException, CancelledException;

    void moveFolder(String previousParentId, String targetId, String itemId, CancellationToken token) throws CloudStorageException, CancelledException;

    // Rename takes only the id and the new name, with no parent, unlike copy and move.
    void renameFile(String id, String newName, CancellationToken token) throws CloudStorageException, CancelledException;

    void renameFolder(String id, String newName, CancellationToken token) throws CloudStorageException, CancelledException;

    void deleteFile(String id, CancellationToken token) throws CloudStorageException, CancelledException;

    void deleteFolder(String id, CancellationToken token) throws CloudStorageException, CancelledException;

    // Flags are set and read without a cancellation token, and getFlags declares no checked
    // exceptions, unlike the remote operations.
    @JsonIgnore
    void setFlags(String id, EnumSet<Permission> flags) throws CloudStorageException, CancelledException;

    @JsonIgnore
    EnumSet<Permission> getFlags(String id);

    String createFolder(String parentId, String name, CancellationToken token) throws CloudStorageException, CancelledException;

    String createFile(String parentId, String name, CancellationToken token) throws CloudStorageException, CancelledException;

    // Children come back as CloudItem objects, whose equality compares only id and name.
    List<CloudItem> listChildren(String parentId, CancellationToken token) throws CloudStorageException, CancelledException;

    @JsonIgnore
    AccountInfo getAccountInfo(CancellationToken token) throws CloudStorageException, CancelledException;
}
