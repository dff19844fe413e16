/*
 * Base for model objects that belong to an organization; it keeps the organization reference and,
 * when built from a JSON map, resolves it through the shared objects table.
 */
package com.zenrodor.java.model.user;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.key.KeySource;

import java.util.Map;

/**
 * Represents an object connected to an organization.
 *
 */
public abstract class OrganizationEntity extends BaseObject {

    public static final String ORGANIZATION_JSON_KEY = "organization";


    protected Organization organization;


    protected OrganizationEntity() {
    }

    /**
     * The no-argument and KeySource constructors leave organization null; only the map constructor
     * guarantees one.
     */
    protected OrganizationEntity(KeySource source) throws CryptoException {
        super(source);
    }

    protected OrganizationEntity(Map<String, Object> rawJson, Map<Integer, IdentifiedObject> objectsTable) {
        super(rawJson, objectsTable);

        Map<String, Object> organizationDictionary = (Map<String, Object>) rawJson.get(ORGANIZATION_JSON_KEY);
        // With no "organization" entry, a blank Organization (null name and salt, zero iterations,
        // empty lists) is set, so getOrganization is non-null after map construction.
        if (organizationDictionary == null) {
            this.organization = new Organization();
            return;
        }

        Integer id = (Integer) organizationDictionary.get("$id");
        // Reuse the instance already registered under "$id"; otherwise build one from the nested
        // map with the same table.
        organization = id != null ? (Organization) objectsTable.get(id) : null;

        if (organization == null) {
            organization = new Organization(organizationDictionary, objectsTable);
        }
    }


    // --------------------------------------------
    // Getters & Setters
    // --------------------------------------------

    public Organization getOrganization() {
        return this.organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}
