/*
 * Declares the file-system operations every storage backend provides, keyed by provider ids or
 * paths. Blocking calls take a CancelToken and declare StorageException, NetworkException and
 * CancelledException. listFiles instead returns an RxJava Observable, so its failures arrive
 * through the stream's error signal rather than as checked exceptions. getCapabilities declares
 * no checked exceptions, unlike its setter.
 */
package com.zenrodor.java.authenticator;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.amazon.AmazonCloudDrive;
import com.zenrodor.java.amazons3.AmazonS3StorageOperator;
import com.zenrodor.java.box.BoxStorageOperator;
import com.zenrodor.java.dropbox.DropboxStorageOperator;
import com.zenrodor.java.f.e.egnyte.EgnyteStorageOperator;
import com.zenrodor.java.googledrive.GoogleDriveOperator;
import com.zenrodor.java.hotbox.HotboxStorageOperator;
import com.zenrodor.java.local.LocalStorageOperator;
import com.zenrodor.java.magenta.MagentaCloudOperator;
import com.zenrodor.java.onedrive2.OneDriveStorageOperator;
import com.zenrodor.java.f.e.m.orange.OrangeStorageOperator;
import com.zenrodor.java.network.error.StratoRootOperator;
import com.zenrodor.java.cloud.client.SugarSyncOperator;
import com.zenrodor.java.storage.cloud.webdav.cloudme.CloudMeOperator;
import com.zenrodor.java.storage.cloud.webdav.cubby.CubbyOperator;
import com.zenrodor.java.storage.cloud.webdav.generic.WebDavOperator;
import com.zenrodor.java.cloud.providers.webdav.gmx.GmxOperator;
import com.zenrodor.java.cloud.providers.webdav.graudata.GrauDataOperator;
import com.zenrodor.java.cloud.providers.webdav.livedrive.LivedriveOperator;
import com.zenrodor.java.cloud.providers.webdav.mailbox.MailboxOperator;
import com.zenrodor.java.cloud.providers.webdav.nutstore.NutstoreOperator;
import com.zenrodor.java.cloud.providers.webdav.psmail.PsmailOperator;
import com.zenrodor.java.f.e.p.storegate.StoregateOperator;
import com.zenrodor.java.f.e.p.smartdrive.SmartdriveOperator;
import com.zenrodor.java.f.e.yandex.YandexStorageOperator;
import com.zenrodor.java.storage.provider.hubic.HubicStorageOperator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.reactivex.Observable;

import java.util.EnumSet;
import java.util.List;

/**
 * Uses the same wrapper scheme as Authenticator2: an operator is written as a one-key object named
 * by its type, for example {"box": {...}}, and that key picks the class when reading.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        property = "type"
)
@JsonSubTypes({
        // Every name here also appears in Authenticator2's list for the matching provider, for
        // example "strato" for StratoRootOperator and "local" for LocalStorageOperator. Changing a
        // name stops previously saved operators from being read.
        @JsonSubTypes.Type(value = DropboxStorageOperator.class, name = "dropbox")
        , @JsonSubTypes.Type(value = GoogleDriveOperator.class, name = "gdrive")
        , @JsonSubTypes.Type(value = OneDriveStorageOperator.class, name = "skydrive")
        , @JsonSubTypes.Type(value = BoxStorageOperator.class, name = "box")
        , @JsonSubTypes.Type(value = SugarSyncOperator.class, name = "sugarsync")
        , @JsonSubTypes.Type(value = AmazonS3StorageOperator.class, name = "amazons3")
        , @JsonSubTypes.Type(value = AmazonCloudDrive.class, name = "amazonclouddrive")
        , @JsonSubTypes.Type(value = EgnyteStorageOperator.class, name = "egnyte")
        , @JsonSubTypes.Type(value = MagentaCloudOperator.class, name = "telekom")
        , @JsonSubTypes.Type(value = StratoRootOperator.class, name = "strato")
        , @JsonSubTypes.Type(value = CubbyOperator.class, name = "cubby")
        , @JsonSubTypes.Type(value = PsmailOperator.class, name = "psmail")
        , @JsonSubTypes.Type(value = GmxOperator.class, name = "gmx")
        , @JsonSubTypes.Type(value = SmartdriveOperator.class, name = "webde")
        , @JsonSubTypes.Type(value = OrangeStorageOperator.class, name = "orange")
        , @JsonSubTypes.Type(value = CloudMeOperator.class, name = "cloudme")
        , @JsonSubTypes.Type(value = GrauDataOperator.class, name = "graudata")
        , @JsonSubTypes.Type(value = StoregateOperator.class, name = "storegate")
        , @JsonSubTypes.Type(value = LivedriveOperator.class, name = "livedrive")
        , @JsonSubTypes.Type(value = YandexStorageOperator.class, name = "yandex")
        , @JsonSubTypes.Type(value = MailboxOperator.class, name = "mailbox")
        , @JsonSubTypes.Type(value = HotboxStorageOperator.class, name = "hotbox")
        , @JsonSubTypes.Type(value = NutstoreOperator.class, name = "nutstore")
        , @JsonSubTypes.Type(value = WebDavOperator.class, name = "webdav")
        , @JsonSubTypes.Type(value = LocalStorageOperator.class, name = "local")
        , @JsonSubTypes.Type(value = HubicStorageOperator.class, name = "hubic")
})
public interface CloudOperator {

    /**
     * Gets the corresponding authenticator bound to this cloud service
     *
     * @return The authenticator
     */
    @JsonIgnore
    Authenticator2 getAuthenticator();

    /**
     * Gets the root item id
     *
     * @return The id of root item
     */
    @JsonIgnore
    String getRootId();

    /**
     * Gets the root item name
     *
     * @return The name of root item
     */
    @JsonIgnore
    String getRootName();

    /**
     * Indicate whether file system supports particular feature or capability etc.
     *
     * @param capability The {@link Capability}
     * @return true if is supported; otherwise false
     */
    @JsonIgnore
    boolean supports(Capability capability);

    /**
     * Uploads a local file as a new file into a folder, under the local file's name.
     *
     * @param parentId    The id of the folder to upload into
     * @param localPath   The path of the local file to upload
     * @param listener    The progress listener, told the bytes sent so far
     * @param cancelToken The cancel token
     * @return The uploaded file
     * @throws StorageException The storage exception
     * @throws NetworkException The network exception
     */
    StorageItem uploadFile(String parentId, String localPath, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Replaces the content of an existing file with a local file.
     *
     * @param fileId      The id of the file to replace; it must not be null
     * @param parentId    The id of the folder holding the file
     * @param localPath   The path of the local file with the new content
     * @param listener    The progress listener, told the bytes sent so far
     * @param cancelToken The cancel token
     * @return The updated file
     * @throws StorageException The storage exception
     * @throws NetworkException The network exception
     */
    StorageItem updateFile(String fileId, String parentId, String localPath, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Downloads a file to a local temporary path.
     *
     * @param item        The file to download
     * @param listener    The progress listener, told the bytes received so far
     * @param cancelToken The cancel token
     * @return The local path the file was written to
     * @throws StorageException The exception
     */
    String downloadFile(StorageItem item, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Tells whether a file with this id exists.
     *
     * @param fileId      The file id
     * @param cancelToken The cancel token
     * @return true if the id names an existing file; false if nothing (or no file) is there
     * @throws StorageException The exception
     */
    boolean fileExists(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Tells whether a folder with this id exists.
     *
     * @param folderId    The folder id
     * @param cancelToken The cancel token
     * @return true if the id names an existing folder; false if nothing (or no folder) is there
     * @throws StorageException The exception
     */
    boolean folderExists(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Copies a folder with its content into another folder.
     *
     * @param sourceParentId The id of the folder holding the source (no operator reads it)
     * @param targetFolderId The id of the folder to copy into
     * @param folderId       The id of the folder to copy
     * @param cancelToken    The cancel token
     * @throws StorageException The exception
     */
    void copyFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Moves a file into another folder.
     *
     * @param sourceParentId The id of the folder holding the source (no operator reads it)
     * @param targetFolderId The id of the folder to move into
     * @param fileId         The id of the file to move
     * @param cancelToken    The cancel token
     * @throws StorageException The exception
     */
    void moveFile(String sourceParentId, String targetFolderId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Copies a file into another folder.
     *
     * @param sourceParentId The id of the folder holding the source (no operator reads it)
     * @param targetFolderId The id of the folder to copy into
     * @param fileId         The id of the file to copy
     * @param cancelToken    The cancel token
     * @throws StorageException The exception
     */
    void copyFile(String sourceParentId, String targetFolderId, String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Moves a folder with its content into another folder.
     *
     * @param sourceParentId The id of the folder holding the source (no operator reads it)
     * @param targetFolderId The id of the folder to move into
     * @param folderId       The id of the folder to move
     * @param cancelToken    The cancel token
     * @throws StorageException The exception
     */
    void moveFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Renames a file in its folder.
     *
     * @param fileId      The id of the file to rename
     * @param newName     The new file name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void renameFile(String fileId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Renames a folder in its parent folder.
     *
     * @param folderId    The id of the folder to rename
     * @param newName     The new folder name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void renameFolder(String folderId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Creates a folder.
     *
     * @param parentId    The id of the folder to create it in
     * @param name        The name of the new folder
     * @param cancelToken The cancel token
     * @return The id of the new folder
     */
    String createFolder(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Creates an empty file. Only the local operator supports it; the others throw
     * RuntimeException.
     *
     * @param parentId    The id of the folder to create it in
     * @param name        The name of the new file
     * @param cancelToken The cancel token
     * @return The id of the new file
     */
    String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Deletes a file.
     *
     * @param fileId      The id of the file to delete
     * @param cancelToken The cancel token
     * @throws StorageException The exception storage failed
     */
    void deleteFile(String fileId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Deletes a folder with its content.
     *
     * @param folderId    The id of the folder to delete
     * @param cancelToken The cancel token
     * @throws StorageException The exception storage failed
     */
    void deleteFolder(String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Sets the permissions of an object.
     *
     * @param objectPath   The object path
     * @param capabilities The permissions
     */
    @JsonIgnore
    void setCapabilities(String objectPath, EnumSet<Permission> capabilities) throws StorageException, NetworkException, CancelledException;

    /**
     * Gets the permissions of an object.
     *
     * @param objectPath The object path
     * @return The permissions
     */
    @JsonIgnore
    EnumSet<Permission> getCapabilities(String objectPath);

    /**
     * Gets items inside the folder.
     *
     * @param folderId The the folder id.
     * @param token    The cancel token
     * @return The list of items
     */
    Observable<List<StorageItem>> listFiles(String folderId, CancelToken token);


    /**
     * Gets the client account information.
     *
     * @param cancelToken The cancel token
     * @return The account information
     * @throws StorageException The storage exception
     * @throws NetworkException The network connection failed
     */
    @JsonIgnore
    AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;
}
