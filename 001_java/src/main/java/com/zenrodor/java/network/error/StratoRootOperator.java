/*
 * Points the shared HiDrive storage logic at the 2.1 API host and adjusts the root listing. The
 * constructor passes the authenticator and root id to AbstractStratoStorage, and getBaseUri
 * supplies the base URL. parseMembers takes the list the base class built and, for the root folder
 * only, appends a Public entry unless one already exists.
 */
package com.zenrodor.java.network.error;

import com.annimon.stream.Stream;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.network.error.FileMetadata;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.request.HttpUrl2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class StratoRootOperator extends AbstractStratoStorage {
    /**
     * Fixed value used for the added Public entry instead of an id from the listing.
     */
    private static final String ROOT_PUBLIC_PATH = "root/public";

    private static final String PUBLIC_FOLDER_NAME = "Public";

    @Override
    protected HttpUrl2 getBaseUri() {
        // Same host and 2.1 path that StratoAccount uses to look up the home folder.
        return HttpUrl2.create("https", "api.hidrive.strato.com").addPathSegments("2.1");
    }

    @JsonCreator
    public StratoRootOperator(@JsonProperty("authenticator") Authenticator authenticator,
                              @JsonProperty("rootId") String rootId) {
        super(authenticator, rootId);
    }

    @Override
    public String getRootName()
    {
        return "Strato HiDrive";
    }

    @Override
    protected List<StorageItem> parseMembers(String folderId, FileMetadata metadata, CancelToken cancelToken) throws CancelledException {
        List<StorageItem> members = super.parseMembers(folderId, metadata, cancelToken);

        // add public folder to root
        if (folderId.equals(this.getRootId())) {
            // The name match ignores case, so an existing public or PUBLIC entry suppresses the
            // added one. The new item is built from the root id, the path root/public and the name
            // Public.
            if (!Stream.of(members).filter(item -> item.getName().equalsIgnoreCase(PUBLIC_FOLDER_NAME)).findFirst().isPresent()) {
                members.add(StorageItem.create(folderId, ROOT_PUBLIC_PATH, PUBLIC_FOLDER_NAME));
            }
        }

        return members;
    }
}
