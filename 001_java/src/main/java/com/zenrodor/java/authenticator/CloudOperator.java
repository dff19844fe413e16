/*
 * Declares the file-system operations every storage backend provides, keyed by provider ids or
 * paths. Blocking calls take a CancelToken and declare StorageException, NetworkException and
 * CancelledException. listFiles instead returns an RxJava Observable, so its failures arrive
 * through the stream's error signal rather than as checked exceptions. In createFolder and
 * uploadFile, the ProgressListener<Long> is the parameter named token and the CancelToken is the
 * one named method. getCapabilities declares no checked exceptions, unlike its setter.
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
     * Creates the folder.
     *
     * @param id     The folder id
     * @param name   The folder name
     * @param listener The progress listener
     * @param cancelToken The cancel token
     * @return The cloud storage item
     * @throws StorageException The storage exception
     * @throws NetworkException The network exception
     */
    StorageItem createFolder(String id, String name, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Uploads the file.
     *
     * @param id     The cloud storage's parent id
     * @param name   The cloud storage item name
     * @param path   The path to file
     * @param listener The progress listener
     * @param cancelToken The cancel token
     * @return The cloud storage item
     * @throws StorageException The storage exception
     * @throws NetworkException The network exception
     */
    StorageItem uploadFile(String id, String name, String path, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Gets the share link to file.
     *
     * @param item     The item to share
     * @param listener The progress listener
     * @param cancelToken The cancel token
     * @return The url to file
     * @throws StorageException The exception
     */
    String getShareLink(StorageItem item, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Gets the value indicates whether file exists
     *
     * @param id     The file id
     * @param cancelToken The cancel token
     * @return The value that indicates whether file exists
     * @throws StorageException The exception
     */
    boolean exists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Gets the value indicates whether folder empty.
     *
     * @param id     The folder id
     * @param cancelToken The cancel token
     * @return The value
     * @throws StorageException The exception
     */
    boolean isFolderEmpty(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Copies file
     *
     * @param id          The file Id
     * @param parentId    The parent Id
     * @param name        The file name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void copyFile(String id, String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Moves file
     *
     * @param id          The file Id
     * @param parentId    The parent Id
     * @param name        The file name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void moveFile(String id, String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Renames file.
     *
     * @param id          The file Id
     * @param parentId    The parent Id
     * @param newName     The new file name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void renameFile(String id, String parentId, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Deletes file.
     *
     * @param id          The file Id
     * @param parentId    The parent Id
     * @param name        The file name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void deleteFile(String id, String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Creates directory.
     *
     * @param id          The parent directory id
     * @param name        The directory name
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void createDir(String id, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Deletes directory.
     *
     * @param parentId    The parent directory id
     * @param name        The name of directory
     * @param cancelToken The cancel token
     * @throws StorageException The exception
     */
    void removeDir(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Gets upload URL.
     *
     * @param parentId    The parent id
     * @param name        The name of item
     * @param cancelToken The cancel token
     * @return The upload URL
     */
    String getUploadUrl(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Gets download URL.
     *
     * @param parentId    The parent id
     * @param name        The name of item
     * @param cancelToken The cancel token
     * @return The download URL
     */
    String getDownloadUrl(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Moves files to trash bin.
     *
     * @param path        The file path
     * @param cancelToken The cancel token
     * @throws StorageException The exception storage failed
     */
    void trashFile(String path, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

    /**
     * Restores file.
     *
     * @param path        The file path
     * @param cancelToken The cancel token
     * @throws StorageException The exception storage failed
     */
    void restoreFile(String path, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException;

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
