/*
 * Supplies the WebDAV storage operator for one service account. It adds a fixed display name for
 * the root and a fixed set of supported capabilities to the shared WebDAV behaviour. Folder
 * copying is replaced with a recursive walk inherited from the base class.
 */
package com.zenrodor.java.f.e.n.storegate;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class StoregateOperator extends AbstractWebDavStorageOperator {

    /**
     * Eight capabilities are listed here; supports reports any other capability as unsupported.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
            Capability.CHECK_SUBFOLDER_ENCRYPTED,
            Capability.RENAME_FOLDER,
            Capability.RENAME_FILE,
            Capability.COPY_FOLDER,
            Capability.COPY_FILE,
            Capability.MOVE_FOLDER,
            Capability.MOVE_FILE);

    /**
     * Jackson restores the operator from the authenticator property, and the authenticator's
     * getProvider also calls this constructor, passing itself.
     */
    @JsonCreator
    public StoregateOperator(@JsonProperty("authenticator") StoregateAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Storegate";
    }

    @Override
    public boolean supports(Capability operationType) {
        return this.supportedFeatures.contains(operationType);
    }

    // Copies by walking the source recursively into the target
    @Override
    public void copyFolder(String sourceToken, String sourceItemName, String targetToken, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // The work goes to the inherited copyDirectoryRecursive with the target token, the item
        // name and the cancellation token. Any CloudStorageException or CancelledException raised
        // during the walk reaches the caller unchanged.
        copyDirectoryRecursive(targetToken, sourceItemName, cancellationToken);
    }
}
