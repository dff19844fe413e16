/*
 * Represents a named group built from a CloudFile key-server model on top of Entity, which holds
 * its keys and memberships. setName stores the name and then calls notifyChanged. updateFrom
 * merges entity state through mergeEntity and then copies the name directly, without that
 * notification. The display name is the name itself.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.c.e.errors.ConnectionException;

import java.util.HashMap;
import java.util.Map;

public class Team extends Entity {
    
    /**
     * The name
     */
    private String name;

    /**
     * Joins the team locally represented by the ks model object
     * 
     * @param ksTeam the ks model object to use for joining
     * @param encryptionService the service to use for cryptographic operations
     */
    public Team(CloudFile ksTeam, EncryptionService encryptionService) throws ConnectionException {
        // A fresh cache means this team shares no instances with any other construction.
        this(ksTeam, new HashMap<IdentifiedObject, Object>(), encryptionService);
    }

    /**
     * Joins the team locally represented by the ks model object
     * @param ksTeam the ks model object to use for joining
     * @param friendKeyCache the location of a cache to avoid duplicated decryption operations
     * @param encryptionService the service to use for cryptographic operations
     */
    public Team(CloudFile ksTeam, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        super(ksTeam, friendKeyCache, encryptionService);
        
        name = ksTeam.getName();
    }

    /**
     * Gets the name
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name
     * @param value the name
     */
    public void setName(String value) {
        name = value;

        notifyChanged();
    }

    @Override
    public String getDisplayName() {
        return name;
    }
    
    @Override
    public void updateFrom(Group group, CancelToken cancelToken) throws ConnectionException, CancelledException {
        // The Group argument is cast to Team, so any other Group type throws ClassCastException.
        // If mergeEntity throws, the name is left unchanged.
        super.mergeEntity((Team)group, cancelToken);
        
        this.name = ((Team)group).getName();
    }
}
