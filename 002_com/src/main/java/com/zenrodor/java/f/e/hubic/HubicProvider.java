package com.zenrodor.java.f.e.hubic;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.provider.ProviderAdapter;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.provider.hubic.HubicStorage;
import com.zenrodor.java.storage.provider.hubic.HubicStorageOperator;
import com.zenrodor.java.task.CancelToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The {@code CloudProvider} of a hubiC account: hands every operation on to the
 * {@link HubicStorageOperator}, which does the work on the account's OpenStack storage
 * with the account's tokens, and converts the items, account infos, cancel tokens and errors between the two.
 */
public class HubicProvider extends ProviderAdapter {
    private final StorageOperator operator;

    public HubicProvider(HubicAuthenticator authenticator, String openStackBaseUrl) {
        super(authenticator);
        this.operator = new HubicStorageOperator(HubicStorage.withTokens(authenticator.getRefreshToken(),
                authenticator.getAccessToken(), authenticator.getOpenStackAccessToken(), openStackBaseUrl), openStackBaseUrl);
    }

    @Override
    public String getRootId() {
        return operator.getRootId();
    }

    @Override
    public String getRootName() {
        return operator.getRootName();
    }

    @Override
    public boolean supports(Capability operationType) {
        return operator.supports(operationType);
    }

    @Override
    public CloudItem uploadFile(String parentId, String name, String path, Callback2<Long> progress, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            // the first argument is the file to replace; without one (a new file, as 002's
            // LegacyCloudFacade uploads) the 001 operator's upload of a new file takes it
            return toCloudItem(parentId == null ? operator.uploadFile(name, path, toListener(progress), toCancelToken(token))
                    : operator.updateFile(parentId, name, path, toListener(progress), toCancelToken(token)));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public String download(CloudItem item, Callback2<Long> progress, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            return operator.downloadFile(toStorageItem(item), toListener(progress), toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public boolean fileExists(String id, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            return operator.fileExists(id, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public boolean folderExists(String id, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            return operator.folderExists(id, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void copyFile(String id, String targetId, String name, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.copyFile(id, targetId, name, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void copyFolder(String id, String targetId, String name, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.copyFolder(id, targetId, name, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void moveFile(String id, String targetId, String name, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.moveFile(id, targetId, name, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void moveFolder(String id, String targetId, String name, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.moveFolder(id, targetId, name, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void renameFile(String id, String parentId, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.renameFile(id, parentId, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void renameFolder(String id, String parentId, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.renameFolder(id, parentId, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void deleteFile(String id, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.deleteFile(id, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void deleteFolder(String id, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            operator.deleteFolder(id, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public void setFlags(String id, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
        try {
            operator.setCapabilities(id, flags);
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public EnumSet<Permission> getFlags(String id) {
        return operator.getCapabilities(id);
    }

    @Override
    public String createFolder(String id, String name, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            return operator.createFolder(id, name, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public String createFile(String id, String name, CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            return operator.createFile(id, name, toCancelToken(token));
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    @Override
    public List<CloudItem> listChildren(String parentId, CancellationToken token) throws CloudStorageException, CancelledException {
        List<CloudItem> children = new ArrayList<>();
        try {
            for (List<StorageItem> page : operator.listFiles(parentId, toCancelToken(token)).blockingIterable()) {
                for (StorageItem item : page) {
                    children.add(toCloudItem(item));
                }
            }
        } catch (RuntimeException e) {
            // the observable hands checked errors on wrapped
            Throwable cause = e.getCause();
            if (cause instanceof CancelledException) {
                throw (CancelledException) cause;
            }
            if (cause instanceof StorageException || cause instanceof NetworkException) {
                throw toCloudStorageException((Exception) cause);
            }
            throw e;
        }
        return children;
    }

    @Override
    public AccountInfo getAccountInfo(CancellationToken token) throws CloudStorageException, CancelledException {
        try {
            com.zenrodor.java.api.AccountInfo info = operator.getClient(toCancelToken(token));
            AccountInfo result = new AccountInfo();
            result.setId(info.getId());
            result.setName(info.getName());
            result.setCountry(info.getCountry());
            result.setReferralLink(info.getReferralLink());
            result.setQuotaTotal(info.getQuotaTotal());
            result.setQuotaUsed(info.getQuotaUsed());
            return result;
        } catch (StorageException | NetworkException e) {
            throw toCloudStorageException(e);
        }
    }

    private static CancelToken toCancelToken(CancellationToken token) {
        // reads the 002 token on every check, so a cancel during the operation reaches the operator
        return new CancelToken() {
            @Override
            public boolean isCancelled() {
                return super.isCancelled() || token != null && token.isCancelled();
            }
        };
    }

    private static ProgressListener<Long> toListener(Callback2<Long> progress) {
        return progress == null ? null : progress::onCompleted;
    }

    private static CloudStorageException toCloudStorageException(Exception e) {
        CloudStorageException exception = new CloudStorageException();
        exception.initCause(e);
        return exception;
    }

    private static CloudItem toCloudItem(StorageItem item) {
        return new CloudItem(item.getParentId(), item.getId(), item.getName(), item.getSize(), item.getCreated(),
                item.getChanged(), item.getLastModified(), item.isDirectory(), item.getFlags());
    }

    private static StorageItem toStorageItem(CloudItem item) {
        StorageItem storageItem = item.isDirectory()
                ? StorageItem.createFolder(item.getParentId(), item.getId(), item.getName())
                : StorageItem.createFile(item.getParentId(), item.getId(), item.getName(), item.getSize());
        for (Permission flag : item.getFlags()) {
            storageItem.addFlag(flag);
        }
        return storageItem.setCreated(item.getCreated()).setChanged(item.getClientModified()).setLastModified(item.getLastModified());
    }
}
