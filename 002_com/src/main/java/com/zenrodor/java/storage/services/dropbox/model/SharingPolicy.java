/*
 * model grouping a team's three sharing policies, each a nested tag wrapper that Jackson maps from
 * its own JSON object
 */
package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SharingPolicy {
    /**
     * null if the key is absent from the JSON, so check it before reading its tag
     */
    @JsonProperty("shared_folder_member_policy")
    private MemberPolicy sharedFolderMemberPolicy;

    @JsonProperty("shared_folder_join_policy")
    private JoinPolicy sharedFolderJoinPolicy;

    @JsonProperty("shared_link_create_policy")
    private LinkCreatePolicy sharedLinkCreatePolicy;

    public MemberPolicy getSharedFolderMemberPolicy() {
        return sharedFolderMemberPolicy;
    }

    public JoinPolicy getSharedFolderJoinPolicy() {
        return sharedFolderJoinPolicy;
    }

    public LinkCreatePolicy getSharedLinkCreatePolicy() {
        return sharedLinkCreatePolicy;
    }
}
