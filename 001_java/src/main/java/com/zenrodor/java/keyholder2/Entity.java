/*
 * A group on the key side (Team): a member in its own right, whose keys are unlocked with the
 * membership key of a membership that grants it. It keeps the hash and the member key holder ids
 * of the key-server model, by which ad-hoc groups are looked up, and tells a listener about
 * changes.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.i.service.ServiceListener;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.c.e.errors.ConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Entity extends Member implements Group {

    private String hash;

    private List<String> memberIds;

    private ServiceListener changeListener;

    protected Entity(CloudFile ksEntity, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        super(ksEntity, friendKeyCache, encryptionService);

        this.hash = ksEntity.getHash();
        this.memberIds = memberIdsOf(ksEntity);
    }

    private static List<String> memberIdsOf(CloudFile ksEntity) {
        List<String> ids = new ArrayList<>();
        for (CloudItem member : ksEntity.getMembers()) {
            if (member.getKeyHolder() != null && member.getKeyHolder().getId() != null) {
                ids.add(member.getKeyHolder().getId());
            }
        }
        return ids;
    }

    /**
     * Unlocks the group's keys with the key of a membership that grants it.
     */
    void unlockWithMembershipKey(com.zenrodor.java.crypto.key.Account membershipKey, CancelToken cancelToken) throws ConnectionException, CancelledException {
        unlockKeys(this.encryptionService.createCipherFromKey(membershipKey), cancelToken);
    }

    /**
     * Takes the memberships, hash and members of a newer copy of this group.
     */
    protected void mergeEntity(Entity entity, CancelToken cancelToken) throws ConnectionException, CancelledException {
        super.mergeMember(entity, cancelToken);

        this.hash = entity.hash;
        this.memberIds = new ArrayList<>(entity.memberIds);
    }

    public void setChangeListener(ServiceListener changeListener) {
        this.changeListener = changeListener;
    }

    protected void notifyChanged() {
        if (this.changeListener != null) {
            this.changeListener.flush();
        }
    }

    public String getHash() {
        return this.hash;
    }

    public List<String> getMemberIds() {
        return this.memberIds;
    }

    public abstract String getDisplayName();

    public abstract void updateFrom(Group group, CancelToken cancelToken) throws ConnectionException, CancelledException;
}
