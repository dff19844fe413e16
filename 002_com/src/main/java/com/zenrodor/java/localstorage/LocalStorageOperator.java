/*
 * Implements the storage-provider operations on the local file system, where each item id is a
 * file path and each folder id is a directory path. Uploads, downloads and copies stream bytes in
 * 4096-byte chunks. Before streaming, they delete any existing target and then call createFile,
 * which refuses to reuse an existing file. Moves and renames go through File.renameTo. Folder copy
 * and delete recurse over listFiles and check the cancellation token before each child.
 * containsDirectory keeps copy and move from placing a folder inside its own subtree.
 */
package com.zenrodor.java.localstorage;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.provider.EventPublishingProvider;
import com.zenrodor.java.cloud.provider.ProviderAdapter;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.ServerErrorException;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class LocalStorageOperator extends ProviderAdapter {

    /**
     * Chunk size in bytes for each read: a 10000-byte file is read as 4096, 4096 and 1808 bytes,
     * so progress reports 4096, 8192 and then 10000.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;
    @JsonProperty("rootId")
    private String rootId;
    /**
     * Capabilities reported by supports; any value not listed here makes supports return false.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    @JsonCreator
    public LocalStorageOperator(@JsonProperty("authenticator") EventPublishingProvider authenticator,
                                @JsonProperty("rootId") String rootId) {
        super(authenticator);
        this.rootId = rootId;
    }

    @Override
    public String getRootId() {
        return this.rootId;
    }

    @Override
    public String getRootName() {
        // With no root the fixed label is used; otherwise it is the last path segment, so
        // "/home/u/Docs" gives "Docs".
        if (this.rootId == null) {
            return "Local";
        }

        return new File(this.rootId).getName();
    }

    @Override
    public boolean supports(Capability operationType) {
        return this.supportedFeatures.contains(operationType);
    }

    /**
     * Copies the local file at folderName into the folder parentId under the same last name
     * segment and returns an item describing it; for example "/tmp/a/report.txt" with parentId
     * "/data" is written to "/data/report.txt".
     */
    @Override
    public CloudItem uploadFile(String rootPath, String parentId, String folderName, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

        File oldFolder = new File(folderName);
        String absFolderName = oldFolder.getName();
        String folderPath = parentId;
        File newFolder = new File(folderPath + File.separator + absFolderName);

        // Checked before the target is deleted, so a call cancelled up front leaves an existing
        // target untouched.
        cancellationToken.throwIfCancelled();

        // an existing target is removed before it is written again
        if (newFolder.exists()) {
            if (newFolder.isDirectory()) {
                this.deleteFolder(newFolder.getPath(), cancellationToken);
            } else {
                this.deleteFile(newFolder.getPath(), cancellationToken);
            }
        }

        // Must come after the delete, because createFile throws when the path already exists; it
        // also creates missing parent folders.
        this.createFile(parentId, absFolderName, cancellationToken);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(oldFolder);
            out = new FileOutputStream(newFolder);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;
            long totalSize = 0;

            // Cancellation is checked after each read and ends the loop; the streams are still
            // closed in finally, and the later throwIfCancelled raises CancelledException.
            while ((length = in.read(buffer)) != -1) {

                if (cancellationToken.isCancelled()) {
                    Logger.getStorages().info("local-storage-operator upload-file | cancelled");
                    break;
                }

                out.write(buffer, 0, length);

                totalSize += length;
                if (progressCallback != null) {
                    // Receives the running byte total, not the size of the chunk just written.
                    progressCallback.onCompleted(totalSize);
                }
            }

        } catch (IOException e) {
            Logger.getStorages().errorWithThrowable("local-storage-operator upload-file", e);
            // The IOException is logged here and not chained into the thrown exception.
            throw new CloudStorageException();
        } finally {
            // Close failures are only logged, so they never replace the copy result or an
            // exception already leaving the try block.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getStorages().warnWithThrowable("local-storage-operator upload-file", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.getStorages().warnWithThrowable("local-storage-operator upload-file", e);
                }
            }
        }

        cancellationToken.throwIfCancelled();

        // Built from the names alone; size and dates are not read back from the written file.
        CloudItem newItem = new CloudItem(parentId, rootPath, absFolderName, false);

        return newItem;
    }

    /**
     * Copies the file whose path is the item id to the path given by getLocalPath, replacing
     * whatever is there, and returns that local path; the chunked loop and the cancellation
     * handling match uploadFile.
     */
    @Override
    public String download(CloudItem item, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File oldFile = new File(item.getId());

        String id = this.getLocalPath(item);
        File newFile = new File(id);

        cancellationToken.throwIfCancelled();

        if (newFile.exists()) {
            if (newFile.isDirectory()) {
                this.deleteFolder(newFile.getPath(), cancellationToken);
            } else {
                this.deleteFile(newFile.getPath(), cancellationToken);
            }
        }

        // Parent and name are split back out because createFile joins them again with the
        // separator.
        this.createFile(newFile.getParent(), newFile.getName(), cancellationToken);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(oldFile);
            out = new FileOutputStream(newFile);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;
            long totalSize = 0;

            while ((length = in.read(buffer)) != -1) {

                if (cancellationToken.isCancelled()) {
                    Logger.getStorages().info("local-storage-operator download-file | cancelled");
                    break;
                }

                out.write(buffer, 0, length);

                totalSize += length;
                if (progressCallback != null) {
                    progressCallback.onCompleted(totalSize);
                }
            }
        } catch (IOException e) {
            Logger.getStorages().errorWithThrowable("local-storage-operator download-file", e);
            throw new CloudStorageException();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getStorages().warnWithThrowable("local-storage-operator download-file", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.getStorages().warnWithThrowable("local-storage-operator download-file", e);
                }
            }
        }

        cancellationToken.throwIfCancelled();
        return id;
    }

    /**
     * Returns false for a missing path and true for a regular file; a directory at the path is an
     * error rather than false.
     */
    @Override
    public boolean fileExists(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File file = new File(id);

        if (file.exists()) {
            if (file.isDirectory()) {
                throw new CloudStorageException();
            }

            return true;
        }
        return false;
    }

    /**
     * Mirror of fileExists: a regular file at the path throws instead of returning false.
     */
    @Override
    public boolean folderExists(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

        File folder = new File(id);

        if (folder.exists()) {
            if (!folder.isDirectory()) {
                throw new CloudStorageException();
            }

            return true;
        }

        return false;
    }

    /**
     * Copies sourceId into folder destinationID under the same name, overwriting any existing
     * entry; unlike uploadFile it reports no progress.
     */
    @Override
    public void copyFile(String rootPath, String destinationID, String sourceId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File src = new File(sourceId);
        File dest = new File(destinationID + File.separator + src.getName());

        cancellationToken.throwIfCancelled();

        // Copying a file onto itself would delete the source before reading it, so an identical
        // resolved path is rejected.
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            throw new CloudStorageException();
        }

        if (dest.exists()) {
            if (dest.isDirectory()) {
                this.deleteFolder(dest.getPath(), cancellationToken);
            } else {
                this.deleteFile(dest.getPath(), cancellationToken);
            }
        }

        this.createFile(destinationID, src.getName(), cancellationToken);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;

            // A cancel stops the loop after the current read, and the final throwIfCancelled then
            // throws.
            while ((length = in.read(buffer)) != -1) {

                if (cancellationToken.isCancelled()) {
                    break;
                }

                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Logger.getStorages().errorWithThrowable("local-storage-operator copy-file", e);
            throw new CloudStorageException();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getStorages().warnWithThrowable("local-storage-operator copy-file", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.getStorages().warnWithThrowable("local-storage-operator copy-file", e);
                }
            }
        }

        cancellationToken.throwIfCancelled();
    }

    /**
     * Recreates sourceId under destinationID and copies its children depth-first, each child going
     * through copyFolder or copyFile with the new folder as destination.
     */
    @Override
    public void copyFolder(String rootPath, String destinationID, String sourceId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File src = new File(sourceId);
        File dest = new File(destinationID + File.separator + src.getName());

        if (!src.exists() || !src.isDirectory()) {
            throw new ServerErrorException();
        }

        // Two guards follow. An identical path is refused, and so is a destination inside the
        // source: containsDirectory finds one that already exists, and the prefix test catches one
        // not yet created, such as source "/a" with destination "/a/b/a". The added separator
        // keeps "/ab" from matching "/a".
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            throw new CloudStorageException();
        }

        // recursively copying inside itself
        if (containsDirectory(src, dest) || dest.getAbsolutePath().startsWith(src.getAbsolutePath() + File.separator)) {
            throw new CloudStorageException();
        }

        cancellationToken.throwIfCancelled();

        // An existing destination is removed whole, so nothing is merged into it.
        if (dest.exists()) {
            if (dest.isDirectory()) {
                this.deleteFolder(dest.getPath(), cancellationToken);
            } else {
                this.deleteFile(dest.getPath(), cancellationToken);
            }
        }

        this.createFolder(destinationID, src.getName(), cancellationToken);

        // The guards above keep the new destination out of the source tree, so this listing cannot
        // include the folder being created.
        File[] files = src.listFiles();

        if (files != null) {
            for (File child : files) {
                // Checked before each child, so a cancelled copy stops with the children copied so
                // far left in place.
                cancellationToken.throwIfCancelled();

                if (child.isDirectory()) {
                    this.copyFolder(rootPath, dest.getPath(), child.getPath(), cancellationToken);
                } else {
                    this.copyFile(rootPath, dest.getPath(), child.getPath(), cancellationToken);
                }
            }
        }
    }

    /**
     * Moves by one File.renameTo into destinationId under the same name; a false return becomes
     * CloudStorageException.
     */
    @Override
    public void moveFile(String rootPath, String destinationId, String sourceId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File src = new File(sourceId);
        File dest = new File(destinationId + File.separator + src.getName());

        cancellationToken.throwIfCancelled();

        // A move onto its own path is refused before renameTo is tried.
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            throw new CloudStorageException();
        }

        if (!src.renameTo(dest)) {
            throw new CloudStorageException();
        }
    }

    /**
     * Delegates to moveFile after checking that the target path is not an existing directory
     * inside the source tree.
     */
    @Override
    public void moveFolder(String rootPath, String destinationId, String sourceId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

        File src = new File(sourceId);
        File dest = new File(destinationId + File.separator + src.getName());

        // a folder cannot be moved into its own subtree
        if (containsDirectory(src, dest)) {
            throw new CloudStorageException();
        }

        this.moveFile(rootPath, destinationId, sourceId, cancellationToken);
    }

    @Override
    public void renameFile(String id, String newName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File src = new File(id);

        cancellationToken.throwIfCancelled();

        // renames the item in place
        File dest = new File(src.getParent() + File.separator + newName);
        // renameTo gives only a boolean, so a false result becomes CloudStorageException.
        if (!src.renameTo(dest)) {
            throw new CloudStorageException();
        }
    }

    @Override
    public void renameFolder(String id, String newName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // Folders are renamed exactly like files, since renameTo handles both.
        this.renameFile(id, newName, cancellationToken);
    }

    /**
     * Deletes through File.delete, which also removes an empty directory; a false result becomes
     * CloudStorageException.
     */
    @Override
    public void deleteFile(String rootPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {

        File folder = new File(rootPath);

        cancellationToken.throwIfCancelled();

        if (!folder.delete()) {
            throw new CloudStorageException();
        }
    }

    /**
     * Empties the directory depth-first and then deletes it, because File.delete fails on a
     * non-empty directory.
     */
    @Override
    public void deleteFolder(String rootPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File folder = new File(rootPath);

        if (!folder.exists() || !folder.isDirectory()) {
            throw new ServerErrorException();
        }

        File[] files = folder.listFiles();

        if (files != null) {

            for (File file : files) {
                cancellationToken.throwIfCancelled();

                if (file.isDirectory()) {
                    this.deleteFolder(file.getPath(), cancellationToken);
                } else {
                    this.deleteFile(file.getPath(), cancellationToken);
                }
            }
        }

        // Reached only after every child was removed, since any failure above throws first.
        if (!folder.delete()) {
            throw new CloudStorageException();
        }

    }

    @Override
    public void setFlags(String id, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
        throw new RuntimeException();
    }

    /**
     * Reports Hidden only for an existing hidden path; a missing or visible path gets None.
     */
    @Override
    public EnumSet<Permission> getFlags(String rootId) {
        File file = new File(rootId);

        if (file.exists()) {
            if (file.isHidden()) {
                return EnumSet.of(Permission.Hidden);
            }
        }

        return EnumSet.of(Permission.None);
    }

    /**
     * Creates the folder and any missing parents and returns its path; an existing directory is
     * accepted as is, while an existing file there is an error.
     */
    @Override
    public String createFolder(String rootId, String absName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File file = new File(rootId + File.separator + absName);

        if (!file.exists()) {
            cancellationToken.throwIfCancelled();

            file.mkdirs();

            // The boolean from mkdirs is not used; existence afterwards decides success, which
            // also covers a folder that appeared meanwhile.
            if (!file.exists()) {
                throw new CloudStorageException();
            }
        } else if (!file.isDirectory()) {
            throw new CloudStorageException();
        }

        return file.getPath();
    }

    /**
     * Creates an empty file after making missing parent folders and returns its path; any existing
     * entry at the path, file or directory, makes it throw, so callers delete the target first.
     */
    @Override
    public String createFile(String rootId, String absName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File file = new File(rootId + File.separator + absName);

        if (!file.exists()) {
            cancellationToken.throwIfCancelled();

            file.getParentFile().mkdirs();

            if (file.getParentFile() == null || !file.getParentFile().exists()) {
                throw new CloudStorageException();
            }

            try {
                // The result of createNewFile is not checked; the exists test above already ruled
                // out an existing file.
                file.createNewFile();
            } catch (IOException e) {
                Logger.getStorages().errorWithThrowable("local-storage-operator create-file", e);
                throw new CloudStorageException();
            }

            return file.getPath();
        } else if (file.isDirectory()) {
            throw new CloudStorageException();
        }

        // an already existing file is not reused
        throw new CloudStorageException();
    }

    /**
     * Lists the direct entries of a folder as items whose id is the full path and whose parent is
     * rootPath; the order is whatever File.listFiles returns, which is not sorted.
     */
    @Override
    public List<CloudItem> listChildren(String rootPath, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        File rootFolder = new File(rootPath);

        if (!rootFolder.exists() || !rootFolder.isDirectory()) {
            throw new ServerErrorException();
        }

        File[] files = rootFolder.listFiles();
        List<CloudItem> itemList = new ArrayList<>();

        if (null != files) {
            for (File file : files) {
                cancellationToken.throwIfCancelled();

                // Directories report size 0, and the single last-modified time fills all three
                // date fields.
                long size = 0;
                Date modifiedAt = new Date(file.lastModified());
                EnumSet<Permission> flags = EnumSet.of(Permission.None);

                if (!file.isDirectory()) {
                    size = file.length();
                }

                itemList.add(new CloudItem(rootPath, file.getPath(), file.getName(), size, modifiedAt, modifiedAt, modifiedAt, file.isDirectory(), flags));
            }
        }

        return itemList;
    }

    /**
     * The root path serves as both the name and the id of the account.
     */
    @Override
    public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        AccountInfo info = new AccountInfo();

        info.setName(this.rootId);
        info.setId(this.rootId);
        info.setQuotaTotal(-1);
        info.setQuotaUsed(-1);

        Logger.getStorages().infoWithData("local-storage-operator get-account-info", info.toString());

        return info;
    }

    /**
     * Searches file1's directory tree depth-first for a directory whose absolute path equals
     * file2's; both must exist as directories, so a file2 not yet created yields false.
     */
    private boolean containsDirectory(File file1, File file2) {
        if (file1.isDirectory() && file2.isDirectory()) {
            File[] files = file1.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (file.getAbsolutePath().equals(file2.getAbsolutePath())) {
                            return true;
                        }

                        if (containsDirectory(file, file2)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


}
