/*
 * Jackson binding for shared-folder details: a read_only flag, the parent shared folder id and the
 * modified_by value. read_only stays false when absent.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SharedFolderInfo {
    @JsonProperty("read_only")
    private boolean readOnly;
    @JsonProperty("parent_shared_folder_id")
    private String parentSharedFolderId;
    @JsonProperty("modified_by")
    private String modifiedBy;

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public String getParentSharedFolderId() {
        return this.parentSharedFolderId;
    }

    public String getModifiedBy() {
        return this.modifiedBy;
    }
}
