/*
 * Jackson binding for three team sharing policies. The member and join policies bind to
 * MemberPolicy and JoinPolicy, while the link-creation policy is kept as a raw TypeTag whose tag
 * string callers interpret themselves. Absent keys leave null.
 */
package com.zenrodor.java.storage.dropbox.model;
import com.zenrodor.java.storage.services.dropbox.model.JoinPolicy;
import com.zenrodor.java.storage.services.dropbox.model.MemberPolicy;


import com.fasterxml.jackson.annotation.JsonProperty;

public class SharingPolicies {
    @JsonProperty("shared_folder_member_policy")
    private MemberPolicy sharedFolderMemberPolicy;
    @JsonProperty("shared_folder_join_policy")
    private JoinPolicy sharedFolderJoinPolicy;
    @JsonProperty("shared_link_create_policy")
    private TypeTag sharedLinkCreatePolicy;

    public MemberPolicy getSharedFolderMemberPolicy() {
        return this.sharedFolderMemberPolicy;
    }

    public JoinPolicy getSharedFolderJoinPolicy() {
        return this.sharedFolderJoinPolicy;
    }

    public TypeTag getSharedLinkCreatePolicy() {
        return this.sharedLinkCreatePolicy;
    }
}
