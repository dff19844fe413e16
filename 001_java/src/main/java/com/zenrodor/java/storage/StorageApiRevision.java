/*
 * The revision of a provider's app registration that an account was linked with, saved with the
 * account as its id; the revisions themselves are api.Revision.
 */
package com.zenrodor.java.storage;

import com.zenrodor.java.api.Revision;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = Revision.class)
public interface StorageApiRevision {

    int asId();

    static StorageApiRevision getCurrentRevision() {
        return Revision.getCurrentRevision();
    }
}
