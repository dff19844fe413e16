/*
 * Cloud storage operations that CloudApiFactory serves either through an OAuth session or from a
 * local key file. Every call takes a CancelToken and can end in ServerException or
 * CancelledException, so callers must handle both. Most operations address items by path string.
 * Downloading, locking and unlocking use an id instead.
 */
package com.zenrodor.java.protection.api;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.model.user.BaseObject;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.Organization;
import com.zenrodor.java.model.user.User;

public interface CloudApi {

    User getRoot(CancelToken cancelToken) throws ServerException, CancelledException;

    User getRecentItems(CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Takes a User and returns a User, so callers must use the returned object rather than the
     * argument.
     */
    User resolveNode(User user, CancelToken cancelToken) throws ServerException, CancelledException;

    void uploadFile(String path, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException;

    BaseObject getItem(String path, CancelToken cancelToken) throws ServerException, CancelledException;

    CloudFile getFile(String path, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Takes an existing CloudFile and returns a CloudFile; the result, not the argument, reflects
     * the call.
     */
    CloudFile refreshFile(CloudFile file, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Writes the download into the supplied targetFile instead of returning data.
     */
    void downloadFile(String objectId, CloudData targetFile, CancelToken cancelToken) throws ServerException, CancelledException;

    void deleteNode(String path, CancelToken cancelToken) throws ServerException, CancelledException;

    CloudItem createFolder(String path, CancelToken cancelToken) throws ServerException, CancelledException;

    CloudItem renameItem(CloudItem item, CancelToken cancelToken) throws ServerException, CancelledException;

    void updateFile(String path, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException;

    void unlinkNode(String path, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Returns an Organization for the given path, not a list of items.
     */
    Organization listFolder(String path, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Works on an id, like unlockNode, rather than on a path.
     */
    void lockNode(String id, CancelToken cancelToken) throws ServerException, CancelledException;

    void unlockNode(String id, CancelToken cancelToken) throws ServerException, CancelledException;
}
